package unnamed;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NaturalDateParser {
    public static final Pattern MONTH_DAY_PATTERN = Pattern.compile("");
    public static final Pattern FULL_DATE_PATTERN = Pattern.compile("");

    public static final class TimeRange {
        public final String label;
        public final int endMinute;
        public final boolean exact;
        public final int startMinute;
        public final long endMillis;
        public final long startMillis;

        public TimeRange(long j, long j2, String str, int i, int i2, boolean z) {
            super();
            this.startMillis = j;
            this.endMillis = j2;
            this.label = str == null ? "" : str;
            this.startMinute = i;
            this.endMinute = i2;
            this.exact = z;
        }

        public TimeRange(long j, long j2, String str, int i, int i2) {
            this(j, j2, str, i, i2, false);
        }

        public boolean containsTime(long j, TimeZone timeZone) {
            if (j < this.startMillis || j >= this.endMillis) {
                return false;
            }

            if (!hasMinuteLimit()) {
                return true;
            }

            Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
            calendar.setTimeInMillis(j);
            int i = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            return i >= startMinute && i < endMinute;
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

        public TimeWindow(String str, int i, int i2) {
            this.label = str;
            this.startMinute = i;
            this.endMinute = i2;
        }

        public static TimeWindow defaultWindow() {
            return new TimeWindow("", 0, 1440);
        }
    }

    public static int clamp(int i, int i2, int i3) {
        return Math.max(i2, Math.min(i3, i));
    }

    public static boolean hasDateHint(String str) {
        String normalize = normalize(str);
        if (normalize.isEmpty()) {
            return false;
        }

        return normalize.contains("") || normalize.contains("") || normalize.contains("")
                || normalize.contains("") || normalize.contains("") || normalize.contains("")
                || normalize.contains("") || normalize.contains("") || normalize.contains("")
                || normalize.contains("") || normalize.contains("") || MONTH_DAY_PATTERN.matcher(normalize).find()
                || FULL_DATE_PATTERN.matcher(normalize).find();
    }

    public static TimeRange weekRange(long j, TimeZone timeZone, TimeWindow timeWindow) {
        Calendar startOfDay = startOfDay(j, timeZone);
        startOfDay.setFirstDayOfWeek(Calendar.MONDAY);
        while (startOfDay.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            startOfDay.add(Calendar.DAY_OF_MONTH, -1);
        }

        Calendar calendar = (Calendar) startOfDay.clone();
        startOfDay.add(Calendar.DAY_OF_MONTH, -7);
        return new TimeRange(startOfDay.getTimeInMillis(), calendar.getTimeInMillis(), "" + (timeWindow == null ? "" : timeWindow.label), (timeWindow == null ? TimeWindow.defaultWindow() : timeWindow).startMinute, (timeWindow == null ? TimeWindow.defaultWindow() : timeWindow).endMinute);
    }

    public static String normalize(String str) {
        if (str == null) {
            return "";
        }
        return str.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
    }

    public static TimeRange parse(String str, long j, TimeZone timeZone) {
        String normalize = normalize(str);
        if (normalize.isEmpty()) {
            return null;
        }

        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        TimeWindow windowFor = windowFor(normalize);
        TimeRange parseExplicitDate = parseExplicitDate(normalize, j, timeZone, windowFor);
        if (parseExplicitDate != null) {
            return parseExplicitDate;
        }

        if (normalize.contains("")) {
            return weekRange(j, timeZone, windowFor);
        }

        Integer num = null;
        String str2 = "";
        if (normalize.contains("")) {
            num = -2;
        } else {
            str2 = "";
            if (normalize.contains("")) {
                num = -1;
            } else {
                str2 = "";
                if (normalize.contains("")) {
                    num = 0;
                } else {
                    str2 = null;
                }
            }
        }

        if (num != null) {
            Calendar d = startOfDay(j, timeZone);
            d.add(Calendar.DAY_OF_MONTH, num.intValue());
            return buildRange(d, windowFor, str2);
        }

        if (windowFor == null) {
            return null;
        }
        return buildRange(startOfDay(j, timeZone), windowFor, windowFor.label);
    }

    public static TimeRange parseExplicitDate(String str, long j, TimeZone timeZone, TimeWindow timeWindow) {
        Matcher matcher = FULL_DATE_PATTERN.matcher(str);
        if (matcher.find()) {
            int parseIntOrZero = parseIntOrZero(matcher.group(1));
            int parseIntOrZero2 = parseIntOrZero(matcher.group(2));
            int parseIntOrZero3 = parseIntOrZero(matcher.group(3));
            Calendar d = startOfDay(j, timeZone);
            d.set(Calendar.YEAR, parseIntOrZero);
            d.set(Calendar.MONTH, clamp(parseIntOrZero2, 1, 12) - 1);
            d.set(Calendar.DAY_OF_MONTH, clamp(parseIntOrZero3, 1, 31));
            return buildRangeWithFlag(d, timeWindow, parseIntOrZero + "" + parseIntOrZero2 + "" + parseIntOrZero3 + "", true);
        }

        Matcher matcher2 = MONTH_DAY_PATTERN.matcher(str);
        if (matcher2.find()) {
            int parseIntOrZero4 = parseIntOrZero(matcher2.group(1));
            int parseIntOrZero5 = parseIntOrZero(matcher2.group(2));
            Calendar d = startOfDay(j, timeZone);
            d.set(Calendar.MONTH, clamp(parseIntOrZero4, 1, 12) - 1);
            d.set(Calendar.DAY_OF_MONTH, clamp(parseIntOrZero5, 1, 31));
            // A month and day later than today refers to last year.
            if (d.after(startOfDay(j, timeZone))) {
                d.add(Calendar.YEAR, -1);
            }
            return buildRangeWithFlag(d, timeWindow, parseIntOrZero4 + "" + parseIntOrZero5 + "", true);
        }

        return null;
    }

    public static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return 0;
        }
    }

    public static TimeRange buildRange(Calendar calendar, TimeWindow timeWindow, String str) {
        return buildRangeWithFlag(calendar, timeWindow, str, false);
    }

    public static TimeRange buildRangeWithFlag(Calendar calendar, TimeWindow timeWindow, String str, boolean z) {
        TimeWindow defaultWindow = timeWindow == null ? TimeWindow.defaultWindow() : timeWindow;
        Calendar calendar2 = (Calendar) calendar.clone();
        calendar2.add(Calendar.MINUTE, defaultWindow.startMinute);
        Calendar calendar3 = (Calendar) calendar.clone();
        calendar3.add(Calendar.MINUTE, defaultWindow.endMinute);
        String label = str == null ? defaultWindow.label : str + (timeWindow == null ? "" : timeWindow.label);
        return new TimeRange(calendar2.getTimeInMillis(), calendar3.getTimeInMillis(), label, defaultWindow.startMinute, defaultWindow.endMinute, z);
    }

    public static TimeWindow windowFor(String str) {
        if (str.contains("")) {
            return new TimeWindow("", 0, 360);
        }
        String str2 = "";
        if (str.contains("") || str.contains("")) {
            return new TimeWindow(str.contains("") ? "" : str2, 360, 720);
        } else if (str.contains("")) {
            return new TimeWindow("", 660, 840);
        } else {
            if (str.contains("")) {
                return new TimeWindow("", 720, 1080);
            }
            String str3 = "";
            if (!str.contains("") && !str.contains("")) {
                return null;
            }
            return new TimeWindow(str.contains("") ? "" : str3, 1080, 1440);
        }
    }

    public static Calendar startOfDay(long j, TimeZone timeZone) {
        Calendar instance = Calendar.getInstance(timeZone);
        instance.setTimeInMillis(j);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }
}
