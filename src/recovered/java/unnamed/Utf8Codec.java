/*
 * Measures, writes and checks UTF-8 without building intermediate arrays. encodedLength and
 * encodeUtf8 throw ej4 on an unpaired surrogate. isValidUtf8 rejects overlong forms, surrogate
 * code points and values above U+10FFFF, and hands a sequence cut off at limit to
 * partialCodePoint.
 */
package unnamed;

public abstract class Utf8Codec  {

  /**
   * Starts from the char count, adds 1 for each char in U+0080..U+07FF and 2 for each other char,
   * so a surrogate pair's two chars total 4 bytes. For "aé€" that is 3 + 1 + 2 = 6.
   */
  public static int encodedLength(String in) {

    int outLength = in.length();
    int i = 0;
    // Skips the ASCII prefix; each of its chars is one byte, already counted.
    for (; i < outLength && in.charAt(i) < 0x80; ++i) {
    }
    while (true) {

      if (i < outLength) {
        char c = in.charAt(i);

        if (c < 0x800) {

          // (0x7f - c) >>> 31 is 1 only when c exceeds 0x7f: for c = 0xE9 the difference is
          // negative, so its sign bit adds one byte.
          outLength += ((0x7f - c) >>> 31);
          ++i;
        } else {

          // From the first char at or above U+0800, the rest of the string is measured in this
          // inner loop, which also checks surrogates.
          int j = in.length();
          for (; i < j; ++i) {
            c = in.charAt(i);
            if (c < 0x800) {
              outLength += ((0x7f - c) >>> 31);
            } else {
              outLength += 2;
              if (Character.isSurrogate(c)) {
                final int cp = Character.codePointAt(in, i);
                // codePointAt returns the surrogate itself when it is unpaired, so a value below
                // 0x10000 means no valid pair.
                if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                  throw new ej4(i, j);
                }
                ++i;
              }
            }
          }
          break;
        }
      } else {
        break;
      }
    }

    // A total beyond Integer.MAX_VALUE wraps negative and falls below the char count; adding 2^32
    // in the message shows the true length.
    if (outLength < in.length()) {

      throw new IllegalArgumentException("UTF-8 length does not fit in int: " + (outLength + (1L << 32)));
    }
    return outLength;
  }


  /**
   * Writes from offset and never past offset + length, returning the index after the last byte
   * written; ArrayIndexOutOfBoundsException signals that the range is too small.
   */
  public static int encodeUtf8(String in, byte[] out, int offset, int length) {
    int utf16Length = in.length();
    int j = offset;
    int i = 0;
    final int limit = offset + length;

    // While j still equals offset, i + j is the output index for the ASCII fast path.
    while (i < utf16Length && i + j < limit) {
      char c = in.charAt(i);
      if (c >= 0x80) {
        break;
      }
      out[j + i] = (byte) c;
      i++;
    }
    if (i == utf16Length) {
      return offset + utf16Length;
    }
    j += i;
    for (char initial; i < utf16Length; i++) {
      initial = in.charAt(i);
      if (initial < 0x80 && j < limit) {
        out[j++] = (byte) initial;
      } else if (initial < 0x800 && j <= limit - 2) {
        // 0xF << 6 is 0x3C0, and the byte cast keeps the 0xC0 lead with the top five bits: é
        // (0xE9) becomes 0xC3 0xA9.
        out[j++] = (byte) ((0xF << 6) | (initial >>> 6));
        out[j++] = (byte) (0x80 | (0x3F & initial));
      } else if ((initial < Character.MIN_SURROGATE || Character.MAX_SURROGATE < initial)
          && j <= limit - 3) {
        // 0xF << 5 is 0x1E0, which the cast turns into the 0xE0 three-byte lead.
        out[j++] = (byte) ((0xF << 5) | (initial >>> 12));
        out[j++] = (byte) (0x80 | (0x3F & (initial >>> 6)));
        out[j++] = (byte) (0x80 | (0x3F & initial));
      } else if (j <= limit - 4) {

        if (i + 1 != in.length()) {
          final char low = in.charAt(i + 1);
          if (Character.isSurrogatePair(initial, low)) {
            final int codePoint = Character.toCodePoint(initial, low);
            // 0xF << 4 is 0xF0, the four-byte lead.
            out[j++] = (byte) ((0xF << 4) | (codePoint >>> 18));
            out[j++] = (byte) (0x80 | (0x3F & (codePoint >>> 12)));
            out[j++] = (byte) (0x80 | (0x3F & (codePoint >>> 6)));
            out[j++] = (byte) (0x80 | (0x3F & codePoint));
            i++;
            continue;
          }
          i++;
        }
        throw new ej4(i - 1, utf16Length);
      } else if (Character.MIN_SURROGATE <= initial && initial <= Character.MAX_SURROGATE) {

        if ((i + 1 == in.length()) || !Character.isSurrogatePair(initial, in.charAt(i + 1))) {
          throw new ej4(i, utf16Length);
        }


      }
      throw new ArrayIndexOutOfBoundsException("Failed writing " + initial + " at index " + j);
    }
    return j;
  }


  /**
   * Checks bytes from index up to limit. Bytes are signed, so only continuation bytes 0x80..0xBF
   * pass a test of at most (byte) 0xBF.
   */
  public static boolean isValidUtf8(byte[] bytes, int index, int limit) {
    int i = index;

    while (i < limit && bytes[i] >= 0) {
      i++;
    }
    if (i >= limit) {
      return true;
    }
    while (i < limit) {
      int byte1 = bytes[i++];
      if (byte1 >= 0) {

        continue;
      }

      if (byte1 < (byte) 0xE0) {

        if (i >= limit) {
          return false;
        }

        // Leads 0xC0 and 0xC1 would give overlong two-byte forms.
        if (byte1 < (byte) 0xC2 || bytes[i++] > (byte) 0xBF) {
          return false;
        }
      } else if (byte1 < (byte) 0xF0) {

        if (i >= limit - 1) {
          return partialCodePoint(bytes, i, limit) == 0;
        }
        byte byte2 = bytes[i++];

        // After E0 the second byte must be at least 0xA0, or the form is overlong; after ED it
        // must be below 0xA0, or it encodes U+D800..U+DFFF.
        if (byte2 > (byte) 0xBF
            || (byte1 == (byte) 0xE0 && byte2 < (byte) 0xA0)
            || (byte1 == (byte) 0xED && byte2 >= (byte) 0xA0)
            || bytes[i++] > (byte) 0xBF) {
          return false;
        }
      } else {

        if (i >= limit - 2) {
          return partialCodePoint(bytes, i, limit) == 0;
        }
        byte byte2 = bytes[i++];

        if (byte2 > (byte) 0xBF
            || ((byte1 << 28) + (byte2 + 0x70)) >> 30 != 0
            || bytes[i++] > (byte) 0xBF
            || bytes[i++] > (byte) 0xBF) {
          return false;
        }
      }
    }

    return true;
  }

  // Packs the bytes of an unfinished sequence into one value, or returns -1 when they are malformed.
  public static int partialCodePoint(byte[] bytes, int index, int limit) {
    final int byte1 = bytes[index - 1];
    // limit - index counts the bytes after byte1; the callers pass 0, 1 or 2.
    switch (limit - index) {
      case 0:
        // (byte) 0xF4 is -12, so this rejects leads F5..FF.
        return byte1 > (byte) 0xF4 ? -1 : byte1;
      case 1: {
        byte byte2 = bytes[index];
        if (byte1 > (byte) 0xF4 || byte2 > (byte) 0xBF) {
          return -1;
        }
        // Packs byte1 into the low byte and byte2 into the next; XOR is used because the signed
        // bytes are sign-extended.
        return byte1 ^ (byte2 << 8);
      }
      case 2: {
        byte byte2 = bytes[index];
        byte byte3 = bytes[index + 1];
        if (byte1 > (byte) 0xF4 || byte2 > (byte) 0xBF || byte3 > (byte) 0xBF) {
          return -1;
        }
        return byte1 ^ (byte2 << 8) ^ (byte3 << 16);
      }
      default:
        throw new AssertionError();
    }
  }

  public static final int UNSET_MARKER;

  static {
    UNSET_MARKER = 0;
    // Probes the runtime capabilities; the value read is not used.
    if (cj4.C() && cj4.D()) {
      int probe = he4.a;
    }
  }
}
