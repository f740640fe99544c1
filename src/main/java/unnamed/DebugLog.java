package unnamed;

import android.util.Log;

import java.util.function.Consumer;

/**
 * Debug trace of the voice pipeline: to logcat while enabled, and to a sink (the RTC test page's log)
 * while one is set.
 */
public class DebugLog {

    private static final String TAG = "GameSkillDebug";
    public static volatile boolean enabled = true;
    public static volatile Consumer<String> sink;

    public static boolean isEnabled() {
        return enabled || sink != null;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setSink(Consumer<String> value) {
        sink = value;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
        Consumer<String> current = sink;
        if (current != null) {
            current.accept(msg);
        }
    }

    public static void logBanner(String msg) {
        log("==== " + msg + " ====");
    }
}
