/*
 * The constructor ignores its options argument and passes xf3.F() to the superclass.
 */
package unnamed;

public final class wf3 extends zf4 implements uh4 {
    public wf3(vf3 options) {
        super(xf3.F());
    }
}
