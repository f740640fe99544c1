/*
 * Hands a task's value to the owner's listener, if one is set, while holding the owner's lock.
 */
package unnamed;

public final class DeliverResultRunnable implements Runnable {
    public final SuccessCallbackHolder owner;
    public final mj2 task;

    public DeliverResultRunnable(SuccessCallbackHolder owner, mj2 task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // The listener is read twice, once for the check and once for the call. Holding the lock
        // keeps both reads consistent with code that sets the listener under the same lock.
        synchronized (SuccessCallbackHolder.lockOf(this.owner)) {
            if (SuccessCallbackHolder.listenerOf(this.owner) != null) {
                SuccessCallbackHolder.listenerOf(this.owner).a(this.task.f());
            }
        }
    }
}
