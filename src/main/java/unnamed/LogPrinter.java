package unnamed;

import android.util.Log;

/**
 * Writes one log line to logcat and, when file logging is on, to the debug log file.
 */
public class LogPrinter {

    public static void log(char level, String tag, String msg, Throwable throwable) {
        String text = throwable == null ? msg : msg + '\n' + Log.getStackTraceString(throwable);
        switch (level) {
            case 'E':
                Log.e(tag, text);
                break;
            case 'W':
                Log.w(tag, text);
                break;
            case 'I':
                Log.i(tag, text);
                break;
            default:
                Log.d(tag, text);
                break;
        }
        FileLogger.write(level, tag, text);
    }
}
