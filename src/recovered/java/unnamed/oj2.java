/*
 * Wraps one hg6, exposed through a() as an mj2 and through static f. b and c pass an exception or
 * result to l and m, while d and e pass them to o and p and return their boolean.
 */
package unnamed;

public class oj2 {
    public final hg6 a = new hg6();

    public oj2(rg token) {
        // Registers an ib6 built around this instance with token.b.
        token.b(new ib6(this));
    }

    public static hg6 f(oj2 source) {
        return source.a;
    }

    public mj2 a() {
        return a;
    }

    public void b(Exception e) {
        a.l(e);
    }

    public void c(Object result) {
        a.m(result);
    }

    public boolean d(Exception e) {
        return a.o(e);
    }

    public boolean e(Object result) {
        return a.p(result);
    }

    public oj2() {}
}
