/*
 * Orders byte arrays lexicographically, reading each byte as 0 to 255; an array that is a prefix
 * of a longer one sorts first.
 */
package unnamed;

import java.util.Comparator;

public enum UnsignedBytesComparator implements Comparator<byte[]> {
    INSTANCE;

    @Override
    public int compare(byte[] left, byte[] right) {
        int minLength = Math.min(left.length, right.length);
        for (int i = 0; i < minLength; i++) {
            // Masking with 255 makes (byte) -1 count as 255, so 0x7F sorts before 0x80; each
            // difference stays within -255 to 255.
            int diff = (left[i] & 255) - (right[i] & 255);
            if (diff != 0) {
                return diff;
            }
        }
        return left.length - right.length;
    }

    @Override
    public String toString() {
        return "UnsignedBytes.lexicographicalComparator() (pure Java version)";
    }
}
