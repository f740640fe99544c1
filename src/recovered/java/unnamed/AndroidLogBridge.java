/*
 * Routes java.util.logging output to Android's Log. A static map gives each known logger name its
 * Android tag. configureLoggers walks that map and sets up each named Logger once: it stops parent
 * handlers, picks a level from the tag's current loggability and adds d4.a as a handler. log turns
 * a logger name into a tag, drops the message unless the tag is loggable at the given level, and
 * prints it line by line in pieces of at most 4000 characters.
 */
package unnamed;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AndroidLogBridge {
    public static final AndroidLogBridge INSTANCE = new AndroidLogBridge();
    /**
     * Records Loggers already configured; Set.add returning false is what stops a second setup.
     */
    public static final CopyOnWriteArraySet configuredLoggers = new CopyOnWriteArraySet();
    /**
     * Logger name to Android tag, consulted both by configureLogger setup and by tagFor.
     */
    public static final Map loggerNames;

    static {
        LinkedHashMap map = new LinkedHashMap();
        Package pkg = be1.class.getPackage();
        // The package entry is added only when the class reports a package.
        String name = pkg != null ? pkg.getName() : null;
        if (name != null) {
            map.put(name, "OkHttp");
        }
        map.put(be1.class.getName(), "");
        map.put(gn0.class.getName(), "");
        map.put(ak2.class.getName(), "okhttp.TaskRunner");
        map.put("okhttp3.mockwebserver.MockWebServer", "okhttp.MockWebServer");
        loggerNames = s31.p((Map)map);
    }

    /**
     * loggerName and message must not be null; the getClass calls throw NullPointerException on
     * null. A throwable adds its stack trace after a newline.
     */
    public final void log(String loggerName, int logLevel, String message, Throwable t) {
        loggerName.getClass();
        message.getClass();
        String tag = this.tagFor(loggerName);
        if (Log.isLoggable(tag, logLevel)) {
            if (t != null) {
                message = message + '\n' + Log.getStackTraceString(t);
            }

            int length = message.length();
            int start = 0;

            // Log line by line, splitting long lines into chunks of at most 4000 characters.
            while (start < length) {
                int newline = bg2.R(message, '\n', start, false, 4, null);
                // -1 means no further newline, so the rest of the message is treated as one line.
                if (newline == -1) {
                    newline = length;
                }

                while(true) {
                    // Example: a 9000-character line starting at 0 prints 0–4000, 4000–8000, then
                    // 8000–9000.
                    int end = Math.min(newline, start + 4000);
                    Log.println(logLevel, tag, message.substring(start, end));
                    if (end >= newline) {
                        // Adding 1 skips the newline itself so it is never printed.
                        start = end + 1;
                        break;
                    }

                    start = end;
                }
            }

        }
    }

    public final void configureLoggers() {
        Iterator iterator = loggerNames.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            configureLogger((String)entry.getKey(), (String)entry.getValue());
        }

    }

    public final void configureLogger(String loggerName, String tag) {
        Logger logger = Logger.getLogger(loggerName);
        // add returns false for a Logger already seen, so its handler is never attached twice.
        if (configuredLoggers.add(logger)) {
            logger.setUseParentHandlers(false);
            Level level;
            // Log level 3 is DEBUG and 4 is INFO: a DEBUG-loggable tag gets FINE, an INFO-loggable
            // one INFO, and any other tag WARNING.
            if (Log.isLoggable(tag, 3)) {
                level = Level.FINE;
            } else if (Log.isLoggable(tag, 4)) {
                level = Level.INFO;
            } else {
                level = Level.WARNING;
            }

            logger.setLevel(level);
            logger.addHandler(d4.a);
        }

    }

    /**
     * Uses the mapped tag when there is one; otherwise the tag comes from eg2.w0 applied to the
     * logger name with 23.
     */
    public final String tagFor(String loggerName) {
        String tag = (String)loggerNames.get(loggerName);
        if (tag == null) {
            tag = eg2.w0(loggerName, 23);
        }

        return tag;
    }
}
