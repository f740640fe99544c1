/*
 * Parses text in a given radix into an Integer or a Long. It returns null instead of throwing when
 * the text is empty, is a lone sign, has a bad character, has a first character below '0' other
 * than a sign, or overflows. Both parsers build the value as a negative number so that the full
 * negative range fits. They negate it at the end unless a minus sign was read.
 */
package unnamed;

public abstract class NumberParser extends xf2 {
    public static Integer parseInt(String str) {
        return parseIntRadix(str, 10);
    }

    public static final Integer parseIntRadix(String str, int radix) {
        yh.a(radix);
        // A null string throws NullPointerException here.
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int result = 0;
        char firstChar = str.charAt(0);
        // A first character below '0' is read as a sign; only '+' or '-' are allowed, and anything
        // else returns null.
        int compare = ObjectUtils2.compare(firstChar, 48);
        // The lowest value the negative sum may reach for a positive result, which is
        // -Integer.MAX_VALUE; a minus sign widens it to Integer.MIN_VALUE.
        int limit = -2147483647;
        int index;
        boolean isNegative;
        if (compare < 0) {
            index = 1;
            if (length == 1) {
                return null;
            }
            if (firstChar != '+') {
                if (firstChar != '-') {
                    return null;
                }
                limit = Integer.MIN_VALUE;
                isNegative = true;
            } else {
                isNegative = false;
            }
        } else {
            isNegative = false;
            index = 0;
        }
        // Integer.MIN_VALUE / 36; replaced by limit / radix the first time it is exceeded
        int limitBeforeMul = -59652323;
        for (; index < length; index++) {
            int digit = yh.b(str.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            // A sum below this cutoff could overflow when multiplied. The first crossing refines
            // the cutoff to limit / radix, and any later crossing returns null.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -59652323) {
                    return null;
                }
                limitBeforeMul = limit / radix;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            int product = result * radix;
            // product - digit must stay at or above limit; "2147483648" reaches product
            // -2147483640, against limit + 8 = -2147483639, and so returns null.
            if (product < limit + digit) {
                return null;
            }
            result = product - digit;
        }
        // For "-12" the sum goes to -1 and then -12 and is returned as it is; "+5" builds -5 and
        // returns 5.
        if (isNegative) {
            return result;
        }
        return -result;
    }

    public static Long parseLong(String str) {
        return parseLongRadix(str, 10);
    }

    public static final Long parseLongRadix(String str, int radix) {
        yh.a(radix);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        char firstChar = str.charAt(0);
        int compare = ObjectUtils2.compare(firstChar, 48);
        long limit = -9223372036854775807L;
        boolean isNegative;
        // Uses the same scheme as parseIntRadix with long arithmetic. isNegative is set first and
        // then cleared again for '+'.
        if (compare < 0) {
            isNegative = true;
            if (length == 1) {
                return null;
            }
            if (firstChar != '+') {
                if (firstChar != '-') {
                    return null;
                }
                limit = Long.MIN_VALUE;
                index = 1;
            } else {
                isNegative = false;
                index = 1;
            }
        } else {
            isNegative = false;
        }
        long result = 0L;
        // Long.MIN_VALUE / 36; replaced by limit / radix the first time it is exceeded
        long limitBeforeMul = -256204778801521550L;
        for (; index < length; index++) {
            int digit = yh.b(str.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -256204778801521550L) {
                    return null;
                }
                limitBeforeMul = limit / radix;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            long product = result * radix;
            long digitValue = digit;
            if (product < limit + digitValue) {
                return null;
            }
            result = product - digitValue;
        }
        if (isNegative) {
            return result;
        }
        return -result;
    }
}
