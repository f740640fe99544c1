/*
 * Wraps android.util.Log for one tag, putting a bracketed list of info strings before each message
 * and formatting arguments with String.format in Locale.US. The constructor finds the lowest level
 * that Log.isLoggable accepts for the tag. debug checks that level, while error logs without
 * checking.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

public class Logger4 {

    public final String prefix;
    public final String tag;
    public final TaggedLogger tagLogger;
    public final int level;

    public Logger4(String tag, String... info) {
        String prefixStr = "";
        if (info.length != 0) {
            // For example, info "a" and "b" give the prefix "[a,b] "; with no info the prefix is
            // empty.
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for(int i = 0; i < info.length; i++) {
                String s = info[i];
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(s);
            }
            sb.append("] ");
            prefixStr = sb.toString();
        }
        this.prefix = prefixStr;
        this.tag = tag;
        this.tagLogger = new TaggedLogger(this.tag);
        // Scans levels 2 to 7 (VERBOSE to ASSERT) for the first one the tag allows. If none is
        // allowed, the loop ends with i at 8, so isLoggable rejects every level.
        int i = 2;
        do {
            if (i > 7 || Log.isLoggable(this.tag, i)) {
                break;
            }
            i++;
        } while (i <= 7);

        this.level = i;
    }

    public void debug(String template, Object... args) {
        if (!this.isLoggable(3)) {
            return;
        }
        String message = this.format(template, args);
        Log.d(this.tag, message);
    }

    public void error(String template, Object... args) {
        String message = this.format(template, args);
        Log.e(this.tag, message);
    }

    /**
     * Formats only when arguments are given, so a message passed without arguments is kept as is
     * even if it contains %.
     */
    public String format(String message, Object... args) {
        String formatted = args != null && args.length > 0
                ? String.format(Locale.US, message, args)
                : message;
        return this.prefix.concat(formatted);
    }

    public boolean isLoggable(int messageLevel) {
        return this.level <= messageLevel;
    }
}
