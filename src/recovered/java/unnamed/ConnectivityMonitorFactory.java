package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Builds a {@link DefaultNetworkMonitor} when the {@code ACCESS_NETWORK_STATE} permission is
 * granted, otherwise a {@link NoopNetworkMonitor}.
 */
public class ConnectivityMonitorFactory implements NetworkMonitorFactory {
  @Override
  public NetworkMonitor build(Context context, NetworkMonitor.Listener listener) {
    // Checks whether the permission is granted to the app.
    boolean hasPermission = ContextPermissions.check(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    if (Log.isLoggable("ConnectivityMonitor", Log.DEBUG)) {
      if (hasPermission) {
        Log.d("ConnectivityMonitor", "ACCESS_NETWORK_STATE permission granted, registering connectivity monitor");
      } else {
        Log.d("ConnectivityMonitor", "ACCESS_NETWORK_STATE permission missing, cannot register connectivity monitor");
      }
    }
    return hasPermission ? new DefaultNetworkMonitor(context, listener) : new NoopNetworkMonitor();
  }
}
