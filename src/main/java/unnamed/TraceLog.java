package unnamed;

/**
 * Every method is a no-op, and logLevel always returns -1.
 */
public abstract class TraceLog {

    public static void logEvent(String category, Object name, Object value) {
    }

    public static void logEventWithParams(String eventName, Object category, Object action, Object params) {
    }

    public static void logInfo(String message) {
    }

    public static int logLevel(String tag) {
        return -1;
    }

    public static void flush() {
    }

    public static void logCount(String name, int count) {
    }

}
