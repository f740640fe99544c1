/*
 * Holds an optional instant in milliseconds and an optional time zone and turns them into a
 * Calendar, using the current time and the default zone for whichever one is null.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarSpec {
    public static final CalendarSpec DEFAULT = new CalendarSpec(null, null);

    public final TimeZone timeZone;
    public final Long millis;

    public CalendarSpec(Long millis, TimeZone timeZone) {
        this.millis = millis;
        this.timeZone = timeZone;
    }

    public static CalendarSpec getDefault() {
        return DEFAULT;
    }

    public Calendar toCalendar() {
        return toCalendarIn(this.timeZone);
    }

    /**
     * A non-null zone given here overrides the stored one; with millis unset the Calendar keeps
     * the current time from Calendar.getInstance.
     */
    public Calendar toCalendarIn(TimeZone zone) {
        Calendar instance = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        if (this.millis != null) {
            instance.setTimeInMillis(this.millis.longValue());
        }
        return instance;
    }
}
