/*
 * Iterates a si4 in two phases. Indexes below si4.b(d) come from the array si4.l(d), and after
 * those the entry set of si4.i(d) is walked through an iterator created on first use. Field a is
 * the last array index returned, starting at -1, and b allows one remove per next.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class oi4 implements Iterator {
    public boolean b;
    public Iterator c;
    public final si4 d;
    public int a;

    public oi4(si4 map, ni4 marker) {
        d = map;
        a = -1;
    }

    public final Iterator a() {
        if (c == null) {
            c = si4.i(d).entrySet().iterator();
        }
        return c;
    }

    @Override
    public final boolean hasNext() {
        int next = a + 1;
        si4 map = this.d;
        // Past the array part, more elements remain only while the map part is non-empty and its
        // iterator has more; e.g. with b(d)=3 and a=2 the answer comes from i(d).
        if (next >= si4.b(map)) {
            return !si4.i(map).isEmpty() && a().hasNext();
        }
        return true;
    }

    @Override
    public final Object next() {
        b = true;
        int next = a + 1;
        a = next;
        si4 map = this.d;
        if (next < si4.b(map)) {
            return (mi4) si4.l(map)[next];
        }
        return (Map.Entry) a().next();
    }

    @Override
    public final void remove() {
        if (b) {
            b = false;
            si4.j(this.d);
            int index = this.a;
            si4 map = this.d;
            if (index < si4.b(map)) {
                // Stepping a back by one makes the following next() read the same index again.
                this.a = index - 1;
                si4.f(map, index);
                return;
            }
            a().remove();
            return;
        }
        // Reached when remove runs without a preceding next, or twice for one element.
        r72.a("remove() was called before next()");
    }
}
