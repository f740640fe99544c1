/*
 * zf4 subclass whose constructor passes pi3.F() to its superclass.
 */
package unnamed;

public final class oi3 extends zf4 implements uh4 {
    public oi3(hi3 marker) {
        super(pi3.F());
    }
}
