/*
 * Base for fixed-length hash values. Two values are equal only when their bit counts match and
 * isEqualTo agrees, and the text form is lowercase hex of the bytes.
 */
package unnamed;

public abstract class HashCode {
  public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  
  public abstract byte[] getBytesUnsafe();
  public abstract boolean isEqualTo(HashCode hashCode);
  
  public abstract int asInt();
  
  /** Returns the number of bits in the hash code. */
  public abstract int bits();
  
  public abstract byte[] getBytes();
  
  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof HashCode) {
      HashCode that = (HashCode) obj;
      return this.bits() == that.bits() 
          && this.isEqualTo(that);
    }
    return false;
  }
  
  @Override
  public final int hashCode() {
    // Hashes of at least 32 bits supply their own int value.
    if (bits() >= 32) {
      return asInt();
    }
    // Shorter hashes pack their bytes little-endian, so the bytes 0x01, 0x02 give 0x0201, which is
    // 513; at least one byte is required.
    byte[] bytes = getBytesUnsafe();
    int val = (bytes[0] & 0xFF);
    for (int i = 1; i < bytes.length; i++) {
      val |= ((bytes[i] & 0xFF) << (i * 8));
    }
    return val;
  }
  
  @Override
  public final String toString() {
    byte[] bytes = getBytesUnsafe();
    StringBuilder sb = new StringBuilder(2 * bytes.length);
    for (byte b : bytes) {
      // The mask after the shift removes sign extension, so the byte 0xAB prints as ab.
      sb.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
    }
    return sb.toString();
  }

}
