package unnamed;

/**
 * Logs a message followed by the value it concerns (a file, a model name).
 */
public class ValueLogger {

    private static final String TAG = "GameSkill";

    public static void log(String msg, Object value) {
        LogPrinter.log('W', TAG, msg + value, null);
    }

    public static void report(String msg, Object value) {
        LogPrinter.log('W', TAG, msg + value, null);
    }

    public static void warning(String msg, Object value) {
        LogPrinter.log('W', TAG, msg + value, null);
    }
}
