package unnamed;

/**
 * The marker is ignored; the superclass always gets bt3.F().
 */
public final class zs3 extends zf4 implements uh4 {
    public zs3(xs3 marker) {
        super(bt3.F());
    }
}
