/*
 * Wraps one host object, which the constructor sets to an `Activity`. The `has…` checks test the
 * host's type, and the matching getters cast it, throwing `ClassCastException` when the type does
 * not match.
 */
package unnamed;

import android.app.Activity;

public class ComponentHost {
    public final Object host;

    public ComponentHost(Activity activity) {
        cq1.i(activity, "Activity must not be null");
        this.host = activity;
    }

    public final Activity getActivity() {
        return (Activity) this.host;
    }

    public final boolean hasActivity() {
        return this.host instanceof Activity;
    }

    public final boolean hasFragmentHost() {
        return this.host instanceof kd0;
    }

    public final kd0 getFragmentHost() {
        return (kd0) this.host;
    }
}
