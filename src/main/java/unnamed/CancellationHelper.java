/*
 * Coordinates one-shot cancellation across a registered listener and an optional platform
 * CancellationSignal, using this object's own monitor. cancel2 sets the flags under the lock, then
 * runs the callbacks outside it while waitingForCancelNotification stays true. setOnCancelListener
 * waits for that flag to clear before swapping listeners, so a listener is not replaced while a
 * cancel callback is running.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancellationHelper {
    public boolean cancelled;
    public OnCancelListener listener;
    public Object cancellationSignalObj;
    public boolean waitingForCancelNotification;

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * The caller must hold this object's monitor, since wait() requires it; an interrupt is
     * swallowed and the loop checks the flag again.
     */
    public final void waitForCancelFinishedLocked() {
        while (this.waitingForCancelNotification) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void cancel2() {
        OnCancelListener onCancelListener;
        Object cancellationSignal;
        synchronized (this) {
            // Only the first call does any work; every later call returns at once.
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.waitingForCancelNotification = true;
            onCancelListener = this.listener;
            cancellationSignal = this.cancellationSignalObj;
        }
        // Callbacks run outside the lock, so a listener can call back into this object without
        // deadlock; the finally block clears the flag and wakes waiters even if a callback throws.
        try {
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
            if (cancellationSignal != null) {
                ((CancellationSignal) cancellationSignal).cancel();
            }
        } finally {
            synchronized (this) {
                this.waitingForCancelNotification = false;
                notifyAll();
            }
        }
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        synchronized (this) {
            waitForCancelFinishedLocked();
            if (this.listener == onCancelListener) {
                return;
            }
            this.listener = onCancelListener;
            // A listener registered after cancellation is fired at once, outside the lock.
            if (!this.cancelled || onCancelListener == null) {
                return;
            }
        }
        onCancelListener.onCancel();
    }
}
