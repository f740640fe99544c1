/*
 * Lets a running task be disposed through a single atomic slot. The slot holds the current Future
 * or one of two sentinel tasks. setFuture installs a future unless the slot is FINISHED, in which
 * case it is ignored, or DISPOSED, in which case it is cancelled at once. d() moves the slot to
 * DISPOSED and cancels whatever future was there.
 */
package unnamed;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FutureDisposable extends AtomicReference implements r30 {
    /**
     * Sentinels are compared by identity only; FINISHED and DISPOSED are separate instances, so
     * they never match each other.
     */
    public static final FutureTask FINISHED = new FutureTask(ng0.b, null);
    public static final FutureTask DISPOSED = new FutureTask(ng0.b, null);
    public final boolean interruptOnCancel;

    public Thread runner;
    public final Runnable runnable;

    public FutureDisposable(Runnable runnable, boolean interruptOnCancel) {
        this.runnable = runnable;
        this.interruptOnCancel = interruptOnCancel;
    }

    /**
     * Cancelling from the runner thread itself never interrupts; other threads interrupt only when
     * interruptOnCancel is set.
     */
    public final void cancelFuture(Future future) {
        if (runner == Thread.currentThread()) {
            future.cancel(false);
        } else {
            future.cancel(interruptOnCancel);
        }
    }

    public final void setFuture(Future futureToSet) {
        Future curr;
        do {
            curr = (Future) get();
            if (curr == FINISHED) {
                return;
            }
            if (curr == DISPOSED) {
                cancelFuture(futureToSet);
                return;
            }
        } while (!compareAndSet(curr, futureToSet));
    }

    @Override
    public final void d() {
        Future f = (Future) get();
        if (f != FINISHED) {
            FutureTask futureTask = DISPOSED;
            // Only the thread whose compareAndSet wins cancels. A null slot still becomes
            // DISPOSED, so a later setFuture cancels its future.
            if (f != futureTask && compareAndSet(f, futureTask) && f != null) {
                cancelFuture(f);
            }
        }
    }

    @Override
    public String toString() {
        // Shows the class name with Finished, Disposed, Running on the runner thread, or Waiting,
        // e.g. "Name[Disposed]".
        String status;
        Future f = (Future) get();
        if (f == FINISHED) {
            status = "Finished";
        } else if (f == DISPOSED) {
            status = "Disposed";
        } else if (runner != null) {
            status = "Running on " + runner;
        } else {
            status = "Waiting";
        }
        return getClass().getSimpleName() + "[" + status + "]";
    }
}
