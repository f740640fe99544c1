package unnamed;

/**
 * Logs what went wrong; {@link #fail} and {@link #illegalState} stop the caller with an
 * IllegalStateException.
 */
public class Diagnostics {

    private static final String TAG = "GameSkill";

    public static void log(String msg) {
        LogPrinter.log('I', TAG, msg, null);
    }

    public static void warn(String msg) {
        LogPrinter.log('W', TAG, msg, null);
    }

    public static void report(String msg) {
        LogPrinter.log('W', TAG, msg, null);
    }

    /**
     * The value is joined to the message by string concatenation, so a null value appears as
     * "null".
     */
    public static void report(String msg, Object value) {
        LogPrinter.log('W', TAG, msg + value, null);
    }

    public static void reportError(String msg) {
        LogPrinter.log('E', TAG, msg, null);
    }

    public static void fail(String msg) {
        throw new IllegalStateException(msg);
    }

    public static void illegalState(String msg) {
        throw new IllegalStateException(msg);
    }
}
