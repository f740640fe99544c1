/*
 * Logs each launch, then stores the game label, season mode and wall-clock time in the private
 * launch_history preferences.
 */
package unnamed;

import android.content.Context;

/** Remembers the last game recognition started for, with its season mode. */
public final class LaunchRecorder {
    public static void recordLaunch(Context context, String label, String seasonMode) {
        AppLogger.info("LaunchRecorder", "recognition launched: game=" + label + ", mode=" + seasonMode);
        // Without a context the launch is only logged.
        if (context == null) {
            return;
        }
        // apply saves asynchronously, so this call does not wait for disk.
        context.getSharedPreferences("launch_history", Context.MODE_PRIVATE).edit()
                .putString("last_game", label)
                .putString("last_mode", seasonMode)
                .putLong("last_launch_at", System.currentTimeMillis())
                .apply();
    }
}
