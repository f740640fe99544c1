package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Whole days from a point in time to now. The time is a millisecond timestamp in text (the
 * server's createTime, or a stored first-seen time) or a date "yyyy-MM-dd[ HH:mm[:ss]]".
 */
public abstract class DayCounter {
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** The days since {@code time}, or null when it is blank, unreadable or later than now. */
    public static Long daysSince(String time, long nowMs) {
        Long start = parse(time);
        if (start == null || start > nowMs) {
            return null;
        }
        return (nowMs - start) / DAY_MS;
    }

    private static Long parse(String time) {
        if (time == null || time.trim().isEmpty()) {
            return null;
        }
        String text = time.trim();
        if (text.matches("\\d+")) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }
}
