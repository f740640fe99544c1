/*
 * Runnable that replays lifecycle callbacks to a LifecycleCallback, up to the owner's current
 * state number. It calls onCreate with the saved bundle under key when the state is above 0, then
 * onStart at 2, onResume at 3, onStop at 4 and onDestroy at 5. For example, state 3 gives
 * onCreate, onStart and onResume only. The state is re-read before each step, so a callback that
 * changes it affects the later steps.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public final class LifecycleDispatch implements Runnable {
    public final LifecycleFragmentHost owner;
    public final LifecycleCallback callback;
    public final String key;

    public LifecycleDispatch(LifecycleFragmentHost owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (LifecycleFragmentHost.getState(this.owner) > 0) {
            LifecycleCallback lifecycleCallback = this.callback;
            // The bundle is null when the owner has no saved state or no entry under key.
            Bundle bundle = LifecycleFragmentHost.getSavedState(this.owner) != null ? LifecycleFragmentHost.getSavedState(this.owner).getBundle(this.key) : null;
            lifecycleCallback.onCreate(bundle);
        }
        if (LifecycleFragmentHost.getState(this.owner) >= 2) {
            this.callback.onStart();
        }
        if (LifecycleFragmentHost.getState(this.owner) >= 3) {
            this.callback.onResume();
        }
        if (LifecycleFragmentHost.getState(this.owner) >= 4) {
            this.callback.onStop();
        }
        if (LifecycleFragmentHost.getState(this.owner) >= 5) {
            this.callback.onDestroy();
        }
    }
}
