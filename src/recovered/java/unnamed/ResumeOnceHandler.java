/*
 * Forwards a Throwable cause to a continuation at most once: the atomic compare-and-set on
 * _invoked lets only the first z call, from any thread, reach continuation.l.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class ResumeOnceHandler extends ct0 {
    public static final AtomicIntegerFieldUpdater INVOKED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(ResumeOnceHandler.class, "_invoked");
    private volatile int _invoked;
    public final lf0 continuation;

    public ResumeOnceHandler(lf0 continuation) {
        this.continuation = continuation;
    }

    @Override
    public Object l(Object cause) {
        // Casts its argument to Throwable, so a non-Throwable argument throws ClassCastException.
        z((Throwable) cause);
        return lt2.a;
    }

    @Override
    public void z(Throwable cause) {
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            this.continuation.l(cause);
        }
    }
}
