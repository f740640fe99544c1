package unnamed;

/**
 * Logs a failure with its cause; {@link #fail} stops the caller with an IllegalStateException.
 */
public class ErrorLog {

    private static final String TAG = "GameSkill";

    public static void log(String msg, Throwable cause) {
        LogPrinter.log('E', TAG, msg, cause);
    }

    public static void report(String msg, Throwable cause) {
        LogPrinter.log('E', TAG, msg, cause);
    }

    public static void error(String msg, Throwable cause) {
        LogPrinter.log('E', TAG, msg, cause);
    }

    public static void fail(String msg, Throwable cause) {
        throw new IllegalStateException(msg, cause);
    }
}
