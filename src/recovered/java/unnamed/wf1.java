/*
 * Records every state passed to a() in c, forwards tf1.b.c states to d through p() and tf1.b.a
 * failures through q(failure.a()); the constructor reports tf1.b as the initial state.
 */
package unnamed;

public class wf1 implements tf1 {
    public final pa1 c = new pa1();
    public final e92 d = e92.t();

    public wf1() {
        a(tf1.b);
    }

    public void a(tf1.b state) {
        c.l(state);
        if (state instanceof tf1.b.c) {
            d.p((tf1.b.c) state);
            return;
        }
        if (state instanceof tf1.b.a) {
            tf1.b.a failure = (tf1.b.a) state;
            d.q(failure.a());
        }
    }
}
