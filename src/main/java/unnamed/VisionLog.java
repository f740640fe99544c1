/*
 * Formats messages with String.format and logs them under the fixed tag "Vision", but only when
 * that tag is loggable at the call's level. Each method returns Log's result, or 0 when the
 * message is suppressed without being formatted.
 */
package unnamed;

import android.util.Log;

public abstract class VisionLog {
    public static int logError(String format, Object... args) {
        if (Log.isLoggable("Vision", Log.ERROR)) {
            return Log.e("Vision", String.format(format, args));
        }

        return 0;
    }

    /**
     * A full stack trace is attached only when DEBUG is also loggable. Otherwise the exception's
     * toString is appended after ": ", and String.valueOf renders a null throwable as "null".
     */
    public static int logThrowable(Throwable e, String format, Object... args) {
        if (Log.isLoggable("Vision", Log.ERROR)) {
                if (Log.isLoggable("Vision", Log.DEBUG)) {
                    return Log.e("Vision", String.format(format, args), e);
                }

                String message = String.format(format, args);
                String errorText = String.valueOf(e);
                StringBuilder sb = new StringBuilder(message.length() + 2 + errorText.length());
                sb.append(message);
                sb.append(": ");
                sb.append(errorText);
                return Log.e("Vision", sb.toString());
        }

        return 0;
    }

    public static int logInfo(String format, Object... args) {
        if (Log.isLoggable("Vision", Log.INFO)) {
            return Log.i("Vision", String.format(format, args));
        }
        return 0;
    }

    public static int logVerbose(String format, Object... args) {
        if (Log.isLoggable("Vision", Log.VERBOSE)) {
            return Log.v("Vision", String.format(format, args));
        }
        return 0;
    }
}
