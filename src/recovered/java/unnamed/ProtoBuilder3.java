/*
 * Class whose constructor hands `rv3.F()` to its `AbstractBinding` base.
 */
package unnamed;

public final class ProtoBuilder3 extends AbstractBinding implements uh4 {
    public ProtoBuilder3(lv3 marker) {
        super(rv3.F());
    }
}
