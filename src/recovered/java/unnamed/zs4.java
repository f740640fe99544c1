/*
 * Abstract fail-fast iterator over the index positions of an su4 map; each subclass turns an index
 * into an element through a. Iteration starts at map.i() and advances with map.j until a negative
 * index. remove deletes the element at the last returned index and keeps the expected modification
 * count in step.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public abstract class zs4 implements Iterator {
    public final su4 d;
    public int a;
    public int b;
    public int c;

    public zs4(su4 map, us4 marker) {
        this.d = map;
        // c() compares this snapshot with the map's current count and throws
        // ConcurrentModificationException on any difference.
        this.a = su4.e(map);
        this.b = map.i();
        this.c = -1;
    }

    public final void c() {
        if (su4.e(this.d) != this.a) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext() {
        return this.b >= 0;
    }

    @Override
    public final Object next() {
        c();
        if (hasNext()) {
            this.c = this.b;
            Object output = a(this.c);
            this.b = this.d.j(this.b);
            return output;
        }
        // When no element is left, zv2.a() is called instead of returning an element.
        zv2.a();
        return null;
    }

    @Override
    public final void remove() {
        c();
        mg6.d(this.c >= 0, "no calls to next() since the last call to remove()");
        // Keeps the expected count in step with the map's own modification counter.
        this.a += 32;
        int current = this.c;
        su4 map = this.d;
        map.remove(su4.k(map, current));
        // c is reset to -1, so a second remove without a new next fails the mg6.d check.
        this.b--;
        this.c = -1;
    }

    public abstract Object a(int index);
}
