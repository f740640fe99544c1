/*
 * Subclass of zf4 whose constructor ignores its argument and passes ow3.F() to the superclass.
 */
package unnamed;

public final class ProtoWrapper extends zf4 implements uh4 {
  public ProtoWrapper(iw3 builder) {
    super(ow3.F());
  }
}
