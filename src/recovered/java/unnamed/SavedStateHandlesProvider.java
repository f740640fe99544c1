/*
 * Collects saved state for the registry under one key. restoreState merges the bundle the registry
 * returns for that key into restoredState once, then sets the restored flag. a() starts its result
 * from restoredState. The view model comes through viewModelLazy.getValue(), whose supplier is a
 * ViewModelInitializer for the owner.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class SavedStateHandlesProvider implements h62.c {

    public final h62 registry;
    public final xv0 viewModelLazy;
    public boolean restored;
    public Bundle restoredState;

    public SavedStateHandlesProvider(h62 registry, ox2 viewModelStoreOwner) {
        this.registry = registry;
        this.viewModelLazy = dw0.a(new ViewModelInitializer(viewModelStoreOwner));
    }

    public final f62 getViewModel() {
        return (f62) this.viewModelLazy.getValue();
    }

    @Override
    public Bundle a() {
        Bundle bundle = new Bundle();
        // Copies the merged restored state into a new bundle, so the stored restoredState is not
        // changed by the result.
        Bundle restored = this.restoredState;
        if (restored != null) {
            bundle.putAll(restored);
        }
        Iterator it = getViewModel().d().entrySet().iterator();
        if (!it.hasNext()) {
            // With no entries in the view model's map, the restored flag is cleared, so the next
            // restoreState call merges from the registry again.
            this.restored = false;
            return bundle;
        }
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String) entry.getKey();
        u03.a(entry.getValue());
        throw null;
    }

    public final void restoreState() {
        // Runs only while not yet restored. The registry bundle is put after the earlier
        // restoredState, so its values win on duplicate keys.
        if (!this.restored) {
            Bundle bundle = this.registry.b("androidx.lifecycle.internal.SavedStateHandlesProvider");
            Bundle bundle2 = new Bundle();
            Bundle bundle3 = this.restoredState;
            if (bundle3 != null) {
                bundle2.putAll(bundle3);
            }
            if (bundle != null) {
                bundle2.putAll(bundle);
            }
            this.restoredState = bundle2;
            this.restored = true;
            // The result is discarded; the call obtains the view model from viewModelLazy.
            getViewModel();
        }
    }
}
