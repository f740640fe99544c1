/*
 * Returns the connectivity manager's current default network, or null when none is active.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

public abstract class ActiveNetworkHelper {
    public static final Network getActiveNetwork(final ConnectivityManager connectivityManager) {
        return connectivityManager.getActiveNetwork();
    }
}
