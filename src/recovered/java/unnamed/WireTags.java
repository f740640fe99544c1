/*
 * Packs a three-bit kind into the low bits and the field number minus one above them in one int,
 * unpacks both, and formats a tag as text. makeTag holds the range checks; the eight tagN helpers
 * and the 32 constants are all built through it, and describe reads a tag back through getWireType
 * and getFieldNumber.
 */
package unnamed;

/**
 * Provides constants and helpers for packed tag values: a three-bit kind and a 1-based number.
 */
public abstract class WireTags {

    // == Fields ======================================================================================================

    public static final int TAG_7_1 = tag0(1);
    /**
     * tag0 of 1 through 4 yields 0, 8, 16 and 24; each later block of four repeats this with its
     * kind added, so the 32 constants together take every value from 0 to 31 exactly once.
     */
    public static final int TAG_3_1 = tag0(2);
    public static final int TAG_2_1 = tag0(3);
    public static final int TAG_5_1 = tag0(4);

    public static final int TAG_4_1 = tag1(1);
    public static final int TAG_6_1 = tag1(2);
    public static final int TAG_1_1 = tag1(3);
    public static final int TAG_0_1 = tag1(4);

    public static final int TAG_2_2 = tag2(1);
    public static final int TAG_2_3 = tag2(2);
    public static final int TAG_2_4 = tag2(3);
    public static final int TAG_3_2 = tag2(4);

    public static final int TAG_3_3 = tag3(1);
    public static final int TAG_3_4 = tag3(2);
    public static final int TAG_4_2 = tag3(3);
    public static final int TAG_4_3 = tag3(4);

    public static final int TAG_4_4 = tag4(1);
    public static final int TAG_5_2 = tag4(2);
    public static final int TAG_5_3 = tag4(3);
    public static final int TAG_5_4 = tag4(4);

    public static final int TAG_6_2 = tag5(1);
    public static final int TAG_6_3 = tag5(2);
    public static final int TAG_6_4 = tag5(3);
    public static final int TAG_7_2 = tag5(4);

    public static final int TAG_7_3 = tag6(1);
    public static final int TAG_7_4 = tag6(2);
    public static final int TAG_1_2 = tag6(3);
    public static final int TAG_1_3 = tag6(4);

    public static final int TAG_0_2 = tag7(1);
    public static final int TAG_0_3 = tag7(2);
    public static final int TAG_0_4 = tag7(3);
    public static final int TAG_1_4 = tag7(4);

    /**
     * Each tagN helper fixes the kind and leaves the range checks to makeTag, so tag3(2) is 3 + 8
     * = 11.
     */
    public static final int tag7(int fieldNumber) {
        return makeTag(7, fieldNumber);
    }

    public static final int tag3(int fieldNumber) {
        return makeTag(3, fieldNumber);
    }

    public static final int tag2(int fieldNumber) {
        return makeTag(2, fieldNumber);
    }

    public static final int tag5(int fieldNumber) {
        return makeTag(5, fieldNumber);
    }

    public static final int tag4(int fieldNumber) {
        return makeTag(4, fieldNumber);
    }

    public static final int tag6(int fieldNumber) {
        return makeTag(6, fieldNumber);
    }

    public static final int tag1(int fieldNumber) {
        return makeTag(1, fieldNumber);
    }

    public static final int tag0(int fieldNumber) {
        return makeTag(0, fieldNumber);
    }

    public static final int getFieldNumber(int tag) {
        // Reverses makeTag's packing by dropping the three kind bits and restoring the 1-based
        // number: 18 >> 3 is 2, plus 1 gives 3. The shift is arithmetic, so a negative tag such as
        // -1 yields 0.
        return (tag >> 3) + 1;
    }

    public static final int getWireType(int tag) {
        // Keeps only the low three bits, so the result is always 0 to 7; for example 18 & 7 is 2.
        return tag & 7;
    }

    public static final int makeTag(int wireType, int fieldNumber) {
        // Accepted numbers are 1 to 511 and kinds 0 to 7, so the largest tag is 7 + (510 << 3) =
        // 4087; makeTag(2, 3) gives 2 + 16 = 18.
        if (fieldNumber > 0 && fieldNumber < 512) {
            if (wireType >= 0 && wireType < 8) {
                // Subtraction binds tighter than the shift, so this is (fieldNumber - 1) << 3;
                // storing the number minus one lets field 1 start at 0.
                return (wireType & 7) + (fieldNumber - 1 << 3);
            }
            // The number is checked before the kind; both failure paths call v31.a and, if it
            // returns, give 0, the same value as makeTag(0, 1).
            v31.a("");
            return 0;
        } else {
            v31.a("");
            return 0;
        }
    }

    public static final String describe(int tag) {
        String str;

        // The case is chosen by the low three bits, so tag 18 selects case 2.
        switch (getWireType(tag)) {
            case 0:
                str = "";
                break;
            case 1:
                str = "";
                break;
            case 2:
                str = "";
                break;
            case 3:
                str = "";
                break;
            case 4:
                str = "";
                break;
            case 5:
                str = "";
                break;
            case 6:
                str = "";
                break;
            case 7:
                str = "";
                break;
            default:
                throw new UnsupportedOperationException("" + tag);
        }

        int fieldNumber = getFieldNumber(tag);

        // Numbers up to 4 take the shorter form, and larger numbers get one more literal after the
        // number; a negative tag such as -1 gives number 0 and so the shorter form.
        if (fieldNumber <= 4) {
            return str + "" + fieldNumber;
        } else {
            return str + "" + fieldNumber + "";
        }
    }
}
