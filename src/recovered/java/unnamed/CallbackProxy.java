/*
 * Holds one callback value for a ServiceClient and hands it to onDeliver, then removes itself from
 * the client's proxy collection. deliver reads the value under the lock, calls onDeliver outside
 * the lock, marks the proxy delivered and then unregisters. clearValue nulls the value, so a later
 * deliver skips onDeliver. A second deliver only logs a warning and then runs again.
 */
package unnamed;

import android.util.Log;

public abstract class CallbackProxy {

    public Object mCallback;
    public boolean mDelivered;
    public final ServiceClient client;

    public CallbackProxy(ServiceClient client, Object obj) {
        this.client = client;
        this.mCallback = obj;
        this.mDelivered = false;
    }

    public abstract void onDeliver(Object arg1);

    public abstract void onUnregister();

    public final void deliver() {
        Object obj;
        synchronized (this) {
            obj = this.mCallback;
            if (this.mDelivered) {
                Log.w("GmsClient", "Callback proxy " + this.toString() + " being reused. This is not safe.");
            }
        }
        // A null value, as after clearValue, skips onDeliver but the proxy is still marked
        // delivered and unregistered.
        if (obj != null) {
            this.onDeliver(obj);
        }
        synchronized (this) {
            this.mDelivered = true;
        }
        this.unregister();
    }

    public final void clearValue() {
        synchronized (this) {
            this.mCallback = null;
        }
    }

    public final void unregister() {
        this.clearValue();
        // Locks the same collection object it removes from, so the removal is serialized with
        // other code that locks that collection.
        synchronized (ServiceClient.callbackProxies(this.client)) {
            ServiceClient.callbackProxies(this.client).remove(this);
        }
    }
}
