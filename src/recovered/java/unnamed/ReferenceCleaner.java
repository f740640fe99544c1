/*
 * Runnable that blocks on a reference queue and calls clean on each dequeued CleanableReference
 * until the shared set is empty.
 */
package unnamed;

import java.lang.ref.ReferenceQueue;
import java.util.Set;

public final class ReferenceCleaner implements Runnable {
    public final ReferenceQueue queue;
    public final Set references;

    public ReferenceCleaner(ReferenceQueue referenceQueue, Set set) {
        this.queue = referenceQueue;
        this.references = set;
    }

    @Override
    public final void run() {
        ReferenceQueue referenceQueue;
        referenceQueue = this.queue;
        // The set is checked only before each blocking remove; an interrupt is swallowed and the
        // loop checks again.
        while (!this.references.isEmpty()) {
            try {
                ((CleanableReference) referenceQueue.remove()).clean();
            } catch (InterruptedException e) {
            }
        }
    }
}
