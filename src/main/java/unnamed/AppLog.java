/*
 * Sends each logging call to LogPrinter with a level character and a tag, where d and e take the
 * caller's tag and the rest use the fixed GameSkill tag; fail writes nothing.
 */
package unnamed;

/**
 * Short logging calls; {@link #fail} stops the caller with an IllegalStateException.
 */
public class AppLog {

    private static final String TAG = "GameSkill";

    public static void d(String tag, String msg) {
        LogPrinter.log('D', tag, msg, null);
    }

    public static void e(String tag, String msg) {
        LogPrinter.log('E', tag, msg, null);
    }

    public static void log(String msg) {
        LogPrinter.log('I', TAG, msg, null);
    }

    public static void warn(String msg) {
        LogPrinter.log('W', TAG, msg, null);
    }

    /**
     * Same level and tag as warn.
     */
    public static void report(String msg) {
        LogPrinter.log('W', TAG, msg, null);
    }

    public static void error(String msg) {
        LogPrinter.log('E', TAG, msg, null);
    }

    /**
     * Same level and tag as error.
     */
    public static void reportError(String msg) {
        LogPrinter.log('E', TAG, msg, null);
    }

    public static void fail(String msg) {
        throw new IllegalStateException(msg);
    }
}
