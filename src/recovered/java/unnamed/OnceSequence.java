/*
 * Wraps another Sequence and hands out its iterator a single time, guarded by an atomic reference.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A sequence that can be consumed only once.
 */
public final class OnceSequence implements Sequence {
    public final AtomicReference source;

    public OnceSequence(Sequence source) {
        this.source = new AtomicReference(source);
    }

    @Override
    public Iterator iterator() {
        // getAndSet clears the source atomically, so among concurrent callers only one receives
        // it, and every later call goes to Diagnostics.fail.
        Sequence current = (Sequence)source.getAndSet(null);
        if (current != null) {
            return current.iterator();
        }
        Diagnostics.fail("This sequence can be consumed only once.");
        return null;
    }
}
