/*
 * Three UTF-8 routines. validateUtf8 checks a byte range and reports whether it is complete,
 * malformed or cut off; encodeUtf8 writes a char sequence into an output window and returns the
 * index after the last byte; decodeUtf8 turns a byte range into a String. Each starts with a fast
 * ASCII loop before handling whole sequences.
 */
package unnamed;

public final class Utf8Codec2 extends Utf8Base {
    @Override
    public final int validateUtf8(int state, byte[] bytes, int start, int end) {
        int i = start;
        // Skips the ASCII prefix; non-negative signed bytes are 0x00 to 0x7F.
        while (i < end && bytes[i] >= 0) {
            i++;
        }
        if (i >= end) {
            return 0;
        }
        while (i < end) {
            int i2 = i + 1;
            byte b1 = bytes[i];
            if (b1 < 0) {
                // Leads below 0xE0 (-32) start two-byte sequences. Leads below 0xC2 (-62) are
                // overlong and rejected, and the continuation byte must be at most 0xBF (-65).
                if (b1 < -32) {
                    // A two-byte lead as the last byte returns the lead itself as the carry-over
                    // state.
                    if (i2 >= end) {
                        return b1;
                    }
                    if (b1 >= -62) {
                        i = i2 + 1;
                        if (bytes[i2] <= -65) {
                            continue;
                        }
                    }
                    return -1;
                } else if (b1 < -16) {
                    if (i2 >= end - 1) {
                        return Utf8Helper.incompleteState(bytes, i2, end);
                    }
                    i = i2 + 1;
                    byte b2 = bytes[i2];
                    // Rejects E0 followed by a byte under A0, which is overlong, and ED followed
                    // by A0 or higher, which would encode a surrogate.
                    if (b2 <= -65 && ((b1 != -32 || b2 >= -96) && (b1 != -19 || b2 < -96))) {
                        i2 = i + 1;
                        if (bytes[i] <= -65) {
                            i = i2;
                            continue;
                        }
                    }
                    return -1;
                } else if (i2 >= end - 2) {
                    return Utf8Helper.incompleteState(bytes, i2, end);
                } else {
                    i = i2 + 1;
                    byte b3 = bytes[i2];
                    if (b3 <= -65) {
                        i2 = i + 1;
                        // Checks the lead and second byte together so only U+10000 to U+10FFFF
                        // pass. For lead F0 (-16) the shifted term is 0, so second byte 90 (-112)
                        // gives 0 and passes, while 8F (-113) gives -1 and is rejected.
                        if ((((b1 << 28) + (b3 + 112)) >> 30) == 0) {
                            if (bytes[i] <= -65) {
                                i = i2 + 1;
                                if (bytes[i2] <= -65) {
                                    continue;
                                }
                            }
                        }
                    }
                    return -1;
                }
            }
            i = i2;
        }
        return 0;
    }

    @Override
    public final int encodeUtf8(CharSequence in, byte[] out, int outIdx, int outLen) {
        char c;
        int inLen = in.length();
        int outIdx2 = outIdx + outLen;
        int i = 0;
        while (i < inLen) {
            int outIxLimit = outIdx + i;
            // ASCII fast path; it stops at the first non-ASCII char or when the window is full.
            if (outIxLimit >= outIdx2 || (c = in.charAt(i)) >= 128) {
                break;
            }
            out[outIxLimit] = (byte) c;
            i++;
        }
        if (i == inLen) {
            return outIdx + inLen;
        }
        int outIx = outIdx + i;
        while (i < inLen) {
            char c2 = in.charAt(i);
            // Non-ASCII chars, and ASCII chars that no longer fit, go through the multi-byte
            // branches; an ASCII char with no room ends in the exception below.
            if (c2 >= 128 || outIx >= outIdx2) {
                if (c2 < 2048 && outIx <= outIdx2 - 2) {
                    int outIx2 = outIx + 1;
                    // For chars below 0x800, the byte cast keeps the low 8 bits, so OR with 960
                    // yields the 110xxxxx lead, and '?' (63) masks the low six bits.
                    out[outIx] = (byte) ((c2 >>> 6) | 960);
                    out[outIx2] = (byte) ((c2 & '?') | 128);
                    outIx = outIx2 + 1;
                } else if ((c2 < 55296 || 57343 < c2) && outIx <= outIdx2 - 3) {
                    int outIx3 = outIx + 1;
                    out[outIx] = (byte) ((c2 >>> '\f') | 480);
                    int outIx4 = outIx3 + 1;
                    out[outIx3] = (byte) (((c2 >>> 6) & 63) | 128);
                    out[outIx4] = (byte) ((c2 & '?') | 128);
                    outIx = outIx4 + 1;
                } else if (outIx <= outIdx2 - 4) {
                    int j = i + 1;
                    if (j != in.length()) {
                        char low = in.charAt(j);
                        if (Character.isSurrogatePair(c2, low)) {
                            int codePoint = Character.toCodePoint(c2, low);
                            int outIx5 = outIx + 1;
                            out[outIx] = (byte) ((codePoint >>> 18) | 240);
                            int outIx6 = outIx5 + 1;
                            out[outIx5] = (byte) (((codePoint >>> 12) & 63) | 128);
                            int outIx7 = outIx6 + 1;
                            out[outIx6] = (byte) (((codePoint >>> 6) & 63) | 128);
                            outIx = outIx7 + 1;
                            out[outIx7] = (byte) ((codePoint & 63) | 128);
                            i = j + 1;
                            continue;
                        } else {
                            i = j;
                        }
                    }
                    throw new Utf8ReadException(i - 1, inLen);
                } else {
                    // Reached only when the window is too small: an unpaired surrogate is still
                    // reported as such, and anything else as ArrayIndexOutOfBoundsException.
                    if (55296 <= c2 && c2 <= 57343) {
                        if (i + 1 == in.length() || !Character.isSurrogatePair(c2, in.charAt(i + 1))) {
                            throw new Utf8ReadException(i, inLen);
                        }
                    }
                    throw new ArrayIndexOutOfBoundsException(new StringBuilder(37).append("Failed writing ").append(c2).append(" at index ").append(outIx).toString());
                }
            } else {
                out[outIx] = (byte) c2;
                outIx++;
            }
            i++;
        }
        return outIx;
    }

    @Override
    public final String decodeUtf8(byte[] bytes, int index, int size) throws Utf8ErrorException {
        // The OR is negative if any part is, so one test catches a negative index, a negative size
        // or a range past the end. For length 10, index 8 and size 5, 10-8-5 = -3, so it throws.
        if ((index | size | ((bytes.length - index) - size)) < 0) {
            throw new ArrayIndexOutOfBoundsException(String.format("buffer length=%d, index=%d, size=%d", new Object[]{Integer.valueOf(bytes.length), Integer.valueOf(index), Integer.valueOf(size)}));
        }
        int offset = index;
        int limit = offset + size;
        // size chars are enough: each byte yields at most one char, and a four-byte sequence
        // yields two.
        char[] chars = new char[size];
        int charsIndex = 0;
        while (offset < limit) {
            byte b = bytes[offset];
            if (!Utf8Decoder.isOneByte(b)) {
                break;
            }
            offset++;
            int index2 = charsIndex;
            Utf8Decoder.decodeOneByte(b, chars, index2);
            charsIndex = index2 + 1;
        }
        int charsWritten = charsIndex;
        while (true) {
            if (offset >= limit) {
                break;
            }
            int pos = offset + 1;
            byte b2 = bytes[offset];
            // After a multi-byte sequence, a following run of ASCII bytes is copied in a tight
            // inner loop.
            if (Utf8Decoder.isOneByte(b2)) {
                int charsWritten2 = charsWritten + 1;
                Utf8Decoder.decodeOneByte(b2, chars, charsWritten);
                charsWritten = charsWritten2;
                offset = pos;
                while (true) {
                    if (offset >= limit) {
                        break;
                    }
                    byte byte1 = bytes[offset];
                    if (!Utf8Decoder.isOneByte(byte1)) {
                        break;
                    }
                    offset++;
                    int index22 = charsWritten;
                    Utf8Decoder.decodeOneByte(byte1, chars, index22);
                    charsWritten = index22 + 1;
                }
            } else if (Utf8Decoder.isTwoBytePrefix(b2)) {
                // A lead whose continuation bytes would lie past limit throws invalidUtf8 instead
                // of reading beyond the range.
                if (pos >= limit) {
                    throw Utf8ErrorException.invalidUtf8();
                }
                offset = pos + 1;
                Utf8Decoder.decodeTwoBytes(b2, bytes[pos], chars, charsWritten);
                charsWritten++;
            } else if (Utf8Decoder.isThreeBytePrefix(b2)) {
                if (pos >= limit - 1) {
                    throw Utf8ErrorException.invalidUtf8();
                }
                int pos2 = pos + 1;
                byte b22 = bytes[pos];
                offset = pos2 + 1;
                Utf8Decoder.decodeThreeBytes(b2, b22, bytes[pos2], chars, charsWritten);
                charsWritten++;
            } else if (pos >= limit - 2) {
                throw Utf8ErrorException.invalidUtf8();
            } else {
                byte b23 = bytes[pos];
                int pos3 = pos + 1;
                byte b32 = bytes[pos3];
                int pos4 = pos3 + 1;
                offset = pos4 + 1;
                Utf8Decoder.decodeFourBytes(b2, b23, b32, bytes[pos4], chars, charsWritten);
                charsWritten += 2;
            }
        }
        return new String(chars, 0, charsWritten);
    }
}
