/*
 * Formats a millisecond duration as a signed string such as "+1h2m3s4ms" into a shared static
 * buffer, then prints it. Printing holds LOCK because every call writes the same buffer, so code
 * calling formatDuration directly must hold LOCK too. A non-zero field length zero-pads inner
 * units and left-pads the whole string with spaces.
 */
package unnamed;

import java.io.PrintWriter;

public abstract class TimeFormatter {
    public static char[] buffer = new char[24];
    public static final Object LOCK = new Object();

    /**
     * Returns the width of one unit: its digits plus factor characters for the suffix (1 for
     * d/h/m/s, 2 for "ms"). A forced unit is widened to width digits, and an unforced zero takes
     * no room. Example: digitWidth(2, 1, true, 2) is 3, for "02m".
     */
    public static int digitWidth(int value, int factor, boolean force, int width) {
        if (value <= 99 && (!force || width < 3)) {
            if (value <= 9 && (!force || width < 2)) {
                return (force || value > 0) ? factor + 1 : 0;
            }
            return factor + 2;
        }
        return factor + 3;
    }

    /**
     * A zero time prints "--"; otherwise prints the signed time minus now.
     */
    public static void printDelta(long time, long now, PrintWriter writer) {
        if (time == 0) {
            writer.print("--");
        } else {
            printDuration(time - now, writer);
        }
    }

    public static void printDuration(long duration, PrintWriter writer) {
        printPadded(duration, writer, 0);
    }

    public static void printPadded(long duration, PrintWriter writer, int fieldLength) {
        synchronized (LOCK) {
            int length = formatDuration(duration, fieldLength);
            writer.print(new String(buffer, 0, length));
        }
    }

    /**
     * Zero prints only "0", right-aligned in fieldLength with no sign; field 3 gives "  0".
     * Otherwise 3723004 ms splits into 1 h, 2 m, 3 s and 4 ms, giving "+1h2m3s4ms" unpadded, or
     * "+1h02m03s004ms" (width 14, matching the computed totalWidth) when a field length is given.
     * A field of 16 adds two leading spaces. The buffer grows when the field is longer than it.
     */
    public static int formatDuration(long duration, int fieldLength) {
        int remaining = fieldLength;
        char[] chars = buffer;
        if (chars.length < remaining) {
            chars = new char[remaining];
            buffer = chars;
        }
        if (duration == 0) {
            int pos = 0;
            while (true) {
                remaining--;
                if (remaining <= 0) {
                    break;
                }
                chars[pos++] = ' ';
            }
            chars[pos] = '0';
            return pos + 1;
        }
        int sign = duration > 0 ? 43 : 45;
        if (duration < 0) {
            duration = -duration;
        }
        int millis = (int) (duration % 1000);
        int seconds = (int) Math.floor(duration / 1000);
        int days = seconds > 86400 ? seconds / 86400 : 0;
        if (seconds > 86400) {
            seconds -= 86400 * days;
        }
        int hours = seconds > 3600 ? seconds / 3600 : 0;
        if (seconds > 3600) {
            seconds -= hours * 3600;
        }
        int minutes = seconds > 60 ? seconds / 60 : 0;
        if (seconds > 60) {
            seconds -= minutes * 60;
        }
        int pos = 0;
        if (fieldLength != 0) {
            int dayWidth = digitWidth(days, 1, false, 0);
            int hourWidth = dayWidth + digitWidth(hours, 1, dayWidth > 0, 2);
            int minuteWidth = hourWidth + digitWidth(minutes, 1, hourWidth > 0, 2);
            int secondWidth = minuteWidth + digitWidth(seconds, 1, minuteWidth > 0, 2);
            int totalWidth = secondWidth + digitWidth(millis, 2, true, secondWidth > 0 ? 3 : 0) + 1;
            // left-pad with spaces up to the requested field length
            while (totalWidth < fieldLength) {
                chars[pos] = ' ';
                pos++;
                totalWidth++;
            }
        }
        chars[pos] = (char) sign;
        int start = pos + 1;
        boolean padded = fieldLength != 0;
        int afterDays = writeUnit(chars, days, 'd', start, false, 0);
        int afterHours = writeUnit(chars, hours, 'h', afterDays, afterDays != start, padded ? 2 : 0);
        int afterMinutes = writeUnit(chars, minutes, 'm', afterHours, afterHours != start, padded ? 2 : 0);
        int afterSeconds = writeUnit(chars, seconds, 's', afterMinutes, afterMinutes != start, padded ? 2 : 0);
        int end = writeUnit(chars, millis, 'm', afterSeconds, true, (!padded || afterSeconds == start) ? 0 : 3);
        chars[end] = 's';
        return end + 1;
    }

    /**
     * Writes up to three digits and the unit letter, then returns the next free index. A zero
     * value with no divider writes nothing, so leading zero units are skipped. After an earlier
     * unit, startValue 2 or 3 zero-pads to that many digits. Once a hundreds digit is written the
     * tens digit always follows, so 105 stays "105". Digits are stored as '0' plus the digit.
     */
    public static int writeUnit(char[] chars, int value, char unit, int index, boolean printDivider, int startValue) {
        int offset;
        int num = value;
        if (printDivider || num > 0) {
            if ((printDivider && startValue >= 3) || num > 99) {
                int div = num / 100;
                chars[index] = (char) (div + 48);
                num -= div * 100;
                offset = index + 1;
            } else {
                offset = index;
            }
            if ((printDivider && startValue >= 2) || num > 9 || index != offset) {
                int div2 = num / 10;
                chars[offset] = (char) (div2 + 48);
                num -= div2 * 10;
                offset++;
            }
            chars[offset] = (char) (num + 48);
            chars[offset + 1] = unit;
            return offset + 2;
        }
        return index;
    }
}
