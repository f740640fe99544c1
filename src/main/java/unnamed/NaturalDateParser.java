/*
 * Turns free text into a time range. The text is normalized, a time-of-day window is picked from
 * keywords, and then the day is chosen, in this order, by an explicit date, a week keyword, a
 * day-offset keyword or the window alone. buildRangeWithFlag adds the window's minutes to that
 * day's midnight. Every computation is static and runs in the caller's TimeZone. TimeRange holds
 * the resulting millisecond bounds plus minute-of-day limits, which containsTime checks later.
 */
package unnamed;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NaturalDateParser {
    public static final Pattern MONTH_DAY_PATTERN = Pattern.compile("");
    public static final Pattern FULL_DATE_PATTERN = Pattern.compile("");

    /**
     * Immutable result: a half-open interval from startMillis up to but not including endMillis, a
     * label, minute-of-day bounds and an exact flag that explicit dates set to true.
     */
    public static final class TimeRange {
        public final String label;
        public final int endMinute;
        public final boolean exact;
        public final int startMinute;
        public final long endMillis;
        public final long startMillis;

        public TimeRange(long startMillis, long endMillis, String label, int startMinute, int endMinute, boolean exact) {
            super();
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            // A null label is replaced here, so getLabel never returns null.
            this.label = label == null ? "" : label;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.exact = exact;
        }

        /**
         * Ranges built without the flag count as not exact.
         */
        public TimeRange(long startMillis, long endMillis, String label, int startMinute, int endMinute) {
            this(startMillis, endMillis, label, startMinute, endMinute, false);
        }

        /**
         * Checks the millisecond interval first. If the range has minute limits, it also checks
         * the time of day in the given zone, or in the default zone when none is given. Example:
         * with bounds 360 to 720, a time of 09:30 gives 570 and passes, while 12:00 gives 720 and
         * fails.
         */
        public boolean containsTime(long timeMillis, TimeZone timeZone) {
            if (timeMillis < this.startMillis || timeMillis >= this.endMillis) {
                return false;
            }

            if (!hasMinuteLimit()) {
                return true;
            }

            Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
            calendar.setTimeInMillis(timeMillis);
            int minuteOfDay = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            return minuteOfDay >= startMinute && minuteOfDay < endMinute;
        }

        public long getEndMillis() {
            return endMillis;
        }

        public String getLabel() {
            return label;
        }

        public long getStartMillis() {
            return startMillis;
        }

        /**
         * Returns false only for the full-day bounds 0 and 1440, which lets containsTime skip the
         * Calendar lookup. Bounds of 360 and 720 return true.
         */
        public boolean hasMinuteLimit() {
            return startMinute > 0 || endMinute < 1440;
        }

        public boolean isExact() {
            return exact;
        }
    }

    public static final class TimeWindow {
        public final String label;
        public final int endMinute;
        public final int startMinute;

        public TimeWindow(String label, int startMinute, int endMinute) {
            this.label = label;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }

        /**
         * Full-day window of 0 to 1440 minutes, used wherever a null window is passed.
         */
        public static TimeWindow defaultWindow() {
            return new TimeWindow("", 0, 1440);
        }
    }

    /**
     * Example: clamp(13, 1, 12) gives 12 and clamp(0, 1, 12) gives 1.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null or blank text normalizes to empty and returns false before any keyword or pattern
     * check.
     */
    public static boolean hasDateHint(String text) {
        String normalized = normalize(text);
        if (normalized.isEmpty()) {
            return false;
        }

        return normalized.contains("") || normalized.contains("") || normalized.contains("")
                || normalized.contains("") || normalized.contains("") || normalized.contains("")
                || normalized.contains("") || normalized.contains("") || normalized.contains("")
                || normalized.contains("") || normalized.contains("") || MONTH_DAY_PATTERN.matcher(normalized).find()
                || FULL_DATE_PATTERN.matcher(normalized).find();
    }

    /**
     * Steps back to the Monday at or before today's midnight, which becomes the end. The start is
     * seven days earlier, so the range covers the previous Monday-to-Monday week. If today is
     * Monday, the end is today's midnight.
     */
    public static TimeRange weekRange(long nowMillis, TimeZone timeZone, TimeWindow timeWindow) {
        Calendar weekStart = startOfDay(nowMillis, timeZone);
        weekStart.setFirstDayOfWeek(Calendar.MONDAY);
        while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            weekStart.add(Calendar.DAY_OF_MONTH, -1);
        }

        // The clone must come before the seven-day subtraction. Without it, both bounds would
        // share one Calendar and move together.
        Calendar weekEnd = (Calendar) weekStart.clone();
        weekStart.add(Calendar.DAY_OF_MONTH, -7);
        // Unlike buildRangeWithFlag, the millisecond bounds here are whole days and are not
        // shifted by the window. The window only becomes minute limits, which containsTime applies
        // to each day.
        return new TimeRange(weekStart.getTimeInMillis(), weekEnd.getTimeInMillis(), "" + (timeWindow == null ? "" : timeWindow.label), (timeWindow == null ? TimeWindow.defaultWindow() : timeWindow).startMinute, (timeWindow == null ? TimeWindow.defaultWindow() : timeWindow).endMinute);
    }

    /**
     * Lowercasing with Locale.ROOT keeps keyword matching independent of the device locale.
     * Removing spaces lets the keyword checks ignore spacing.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
    }

    /**
     * Returns null for null or blank text, and also when no date, week, day or window keyword is
     * found. A null zone is replaced with the default before any Calendar is built.
     */
    public static TimeRange parse(String text, long nowMillis, TimeZone timeZone) {
        String normalized = normalize(text);
        if (normalized.isEmpty()) {
            return null;
        }

        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        // The window is worked out once and reused by every branch below, so a time-of-day keyword
        // narrows whichever day is picked.
        TimeWindow window = windowFor(normalized);
        TimeRange explicitRange = parseExplicitDate(normalized, nowMillis, timeZone, window);
        if (explicitRange != null) {
            return explicitRange;
        }

        if (normalized.contains("")) {
            return weekRange(nowMillis, timeZone, window);
        }

        Integer dayOffset = null;
        String dayLabel = "";
        if (normalized.contains("")) {
            dayOffset = -2;
        } else {
            dayLabel = "";
            if (normalized.contains("")) {
                dayOffset = -1;
            } else {
                dayLabel = "";
                if (normalized.contains("")) {
                    dayOffset = 0;
                } else {
                    dayLabel = null;
                }
            }
        }

        // Example: if now is Wednesday 15:00 and the offset is -1, the day becomes Tuesday 00:00,
        // and the window's minutes are then added to that.
        if (dayOffset != null) {
            Calendar day = startOfDay(nowMillis, timeZone);
            day.add(Calendar.DAY_OF_MONTH, dayOffset.intValue());
            return buildRange(day, window, dayLabel);
        }

        // When only a window keyword is present, it applies to today.
        if (window == null) {
            return null;
        }
        return buildRange(startOfDay(nowMillis, timeZone), window, window.label);
    }

    /**
     * The full-date pattern is tried before the month-day one. Both results are marked exact.
     */
    public static TimeRange parseExplicitDate(String text, long nowMillis, TimeZone timeZone, TimeWindow timeWindow) {
        Matcher matcher = FULL_DATE_PATTERN.matcher(text);
        if (matcher.find()) {
            // Groups that are missing or not numeric become 0, and clamp then raises them to 1.
            int year = parseIntOrZero(matcher.group(1));
            int month = parseIntOrZero(matcher.group(2));
            int day = parseIntOrZero(matcher.group(3));
            Calendar date = startOfDay(nowMillis, timeZone);
            date.set(Calendar.YEAR, year);
            // Calendar months count from zero, so a parsed month of 13 is clamped to 12 and stored
            // as 11.
            date.set(Calendar.MONTH, clamp(month, 1, 12) - 1);
            // Calendar is lenient by default, so day 31 in a 30-day month rolls over to the 1st of
            // the next month.
            date.set(Calendar.DAY_OF_MONTH, clamp(day, 1, 31));
            return buildRangeWithFlag(date, timeWindow, year + "" + month + "" + day + "", true);
        }

        Matcher monthDayMatcher = MONTH_DAY_PATTERN.matcher(text);
        if (monthDayMatcher.find()) {
            int month = parseIntOrZero(monthDayMatcher.group(1));
            int day = parseIntOrZero(monthDayMatcher.group(2));
            // The year comes from nowMillis.
            Calendar date = startOfDay(nowMillis, timeZone);
            date.set(Calendar.MONTH, clamp(month, 1, 12) - 1);
            date.set(Calendar.DAY_OF_MONTH, clamp(day, 1, 31));
            // A month and day later than today refers to last year.
            if (date.after(startOfDay(nowMillis, timeZone))) {
                // Example: if now is in month 3 and the text gives month 12, the date would land
                // later this year, so it moves back to the previous year.
                date.add(Calendar.YEAR, -1);
            }
            return buildRangeWithFlag(date, timeWindow, month + "" + day + "", true);
        }

        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing group also
     * yields 0. Example: "07" gives 7 and "abc" gives 0.
     */
    public static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException unused) {
            return 0;
        }
    }

    public static TimeRange buildRange(Calendar calendar, TimeWindow timeWindow, String label) {
        return buildRangeWithFlag(calendar, timeWindow, label, false);
    }

    /**
     * Works on clones, so the caller's calendar is left unchanged. Example: with a window of 720
     * to 1080 and a day at 00:00, the range runs from 12:00 to 18:00 that day. An endMinute of
     * 1440 reaches the next midnight.
     */
    public static TimeRange buildRangeWithFlag(Calendar calendar, TimeWindow timeWindow, String prefix, boolean exact) {
        TimeWindow window = timeWindow == null ? TimeWindow.defaultWindow() : timeWindow;
        Calendar start = (Calendar) calendar.clone();
        start.add(Calendar.MINUTE, window.startMinute);
        Calendar end = (Calendar) calendar.clone();
        end.add(Calendar.MINUTE, window.endMinute);
        // A null prefix uses the window's own label. Otherwise the prefix is followed by the
        // supplied window's label, if a window was given.
        String label = prefix == null ? window.label : prefix + (timeWindow == null ? "" : timeWindow.label);
        return new TimeRange(start.getTimeInMillis(), end.getTimeInMillis(), label, window.startMinute, window.endMinute, exact);
    }

    /**
     * The checks run in sequence and the first match wins, so text holding several keywords gets
     * the earliest window listed. The 660 to 840 window overlaps both of its neighbors. Returns
     * null when no keyword matches. The text must not be null.
     */
    public static TimeWindow windowFor(String text) {
        if (text.contains("")) {
            return new TimeWindow("", 0, 360);
        }
        String str2 = "";
        if (text.contains("") || text.contains("")) {
            return new TimeWindow(text.contains("") ? "" : str2, 360, 720);
        } else if (text.contains("")) {
            return new TimeWindow("", 660, 840);
        } else {
            if (text.contains("")) {
                return new TimeWindow("", 720, 1080);
            }
            String str3 = "";
            if (!text.contains("") && !text.contains("")) {
                return null;
            }
            return new TimeWindow(text.contains("") ? "" : str3, 1080, 1440);
        }
    }

    /**
     * Drops the time of day in the given zone and keeps the date.
     */
    public static Calendar startOfDay(long timeMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
