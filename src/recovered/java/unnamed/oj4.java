/*
 * zf4 subclass whose constructor passes pj4.F() to its superclass.
 */
package unnamed;

public final class oj4 extends zf4 implements uh4 {
    public oj4(jj4 marker) {
        super(pj4.F());
    }
}
