package unnamed;

/**
 * Decodes one UTF-8 sequence per call into a char array, throwing Utf8ErrorException on malformed
 * input. All range checks compare signed bytes, so 0x80 to 0xFF are negative and order below every
 * ASCII byte.
 */
public abstract class Utf8Decoder {
    public static void decodeFourBytes(byte prev, byte current, byte currentNext, byte next, char[] dst,
                                       int currentIndex) throws Utf8ErrorException {
        writeSurrogatePair(prev, current, currentNext, next, dst, currentIndex);
    }

    public static void decodeThreeBytes(byte current, byte next, byte nextNext, char[] dst,
                                        int currentIndex) throws Utf8ErrorException {
        writeThreeByteChar(current, next, nextNext, dst, currentIndex);
    }

    public static void decodeTwoBytes(byte first, byte second, char[] dst, int currentIndex)
            throws Utf8ErrorException {
        writeTwoByteChar(first, second, dst, currentIndex);
    }

    public static void decodeOneByte(byte word, char[] dst, int currentIndex) {
        writeOneByteChar(word, dst, currentIndex);
    }

    public static boolean isOneByte(byte b) {
        return isAscii(b);
    }

    /**
     * Writes two chars, at charIndex and charIndex + 1, so the array needs room for both. In the
     * range check, lead 0xF0 contributes 0 and 0xF4 contributes 0x40000000. A second byte of 0x90
     * adds 0 and 0x8F adds -1, so only F0 90..BF through F4 80..8F give 0 after the shift by 30.
     */
    public static void writeSurrogatePair(byte zero, byte one, byte two, byte three, char[] resultArr,
                                          int charIndex) throws Utf8ErrorException {
        // Rejects bad trailing bytes and code points outside the four-byte range.
        if (!isNotTrailingByte(one) &&
                (((zero << 28) + (one + 0x70)) >> 30) == 0 && !isNotTrailingByte(two) &&
                !isNotTrailingByte(three)) {
            // Example: U+1F600 gives 0x7D + 0xD7C0 = 0xD83D for the high half, and 0x200 + 0xDC00
            // = 0xDE00 for the low half.
            final int codepoint = ((zero & 0x07) << 18)
                    | ((one & 0x3F) << 12)
                    | ((two & 0x3F) << 6)
                    | (three & 0x3F);
            // High surrogate: the supplementary offset is folded into the base value.
            resultArr[charIndex] = (char) ((codepoint >>> 10)
                    + (Character.MIN_HIGH_SURROGATE - (Character.MIN_SUPPLEMENTARY_CODE_POINT >>> 10)));

            // This is the other part of the pair
            resultArr[charIndex + 1] =
                    (char) ((codepoint & 0x03FF) + Character.MIN_LOW_SURROGATE);
        } else {
            throw Utf8ErrorException.invalidUtf8();
        }
    }

    /**
     * The lead byte is not range-checked here, so the caller must already have classified it as a
     * three-byte lead. (byte) 0xA0 is -96, so trailing bytes 0x80 to 0x9F compare below it.
     */
    public static void writeThreeByteChar(byte firstByte, byte secondByte, byte thirdByte, char[] dst,
                                          int index) throws Utf8ErrorException {
        // Combines the low four bits of the first byte with the low six bits of the
        // second and third bytes, rejecting overlong forms and surrogate code points.
        if (isNotTrailingByte(secondByte) ||
                (firstByte == (byte) 0xE0 && secondByte < (byte) 0xA0) ||
                (firstByte == (byte) 0xED && secondByte >= (byte) 0xA0) ||
                isNotTrailingByte(thirdByte)) {
            throw Utf8ErrorException.invalidUtf8();
        } else {
            dst[index] =
                    (char) (((firstByte & 0x0F) << 12)
                            | ((secondByte & 0x3F) << 6)
                            | (thirdByte & 0x3F));
        }
    }

    /**
     * The upper bound of the lead byte is left to the caller's classification.
     */
    public static void writeTwoByteChar(byte firstByte, byte secondByte, char[] dst, int index)
            throws Utf8ErrorException {
        // Combines the low five bits of the first byte with the low six bits of the second.
        if (isNotTrailingByte(secondByte)) {
            throw Utf8ErrorException.invalidUtf8();
        } else {
            // Lead bytes 0xC0 and 0xC1 could only encode overlong forms.
            if (firstByte < (byte) 0xC2) {
                throw Utf8ErrorException.invalidUtf8();
            } else {
                dst[index] = (char) ((firstByte & 0x1F) << 6 | (secondByte & 0x3F));
            }
        }
    }

    /**
     * Only valid for non-negative bytes. A negative byte sign-extends to a char in 0xFF80 to
     * 0xFFFF.
     */
    public static void writeOneByteChar(byte byte1, char[] dst, int index) {
        dst[index] = (char) byte1;
    }

    public static boolean isTwoBytePrefix(byte b) {
        return isTwoByteLead(b);
    }

    public static boolean isThreeBytePrefix(byte b) {
        return isThreeByteLead(b);
    }

    public static boolean isAscii(byte b) {
        return b >= 0;
    }

    /**
     * True for 0x80 to 0xDF, which includes trailing bytes but no ASCII. It only picks a two-byte
     * lead once isAscii and isNotTrailingByte have been ruled out.
     */
    public static boolean isTwoByteLead(byte b) {
        return b < (byte) 0xE0;
    }

    /**
     * Also true for every byte isTwoByteLead accepts, so the two tests must be made in that order.
     */
    public static boolean isThreeByteLead(byte b) {
        return b < (byte) 0xF0;
    }

    /**
     * True for ASCII and for 0xC0 to 0xFF, meaning anything outside 0x80 to 0xBF.
     */
    public static boolean isNotTrailingByte(byte input) {
        return input > (byte) 0xBF;
    }
}
