/*
 * Decodes ZigZag-encoded values back to signed 32- and 64-bit integers.
 */
package unnamed;

public abstract class ZigZag {

    public static final int UNSET = 0;

    public ZigZag(ff4 marker) {
    }

    public static int zigZagDecode32(int value){
        // Example: 3 becomes 1 ^ -1 = -2, and 4 becomes 2 ^ 0 = 2.
        return (value >>> 1) ^ -(value & 1);
    }

    public static long zigZagDecode64(long value){
        return (value >>> 1) ^ -(value & 1L);
    }
}
