/*
 * Copies length bytes, starting at the given offset, out of a buffer into a new array.
 */
package unnamed;

public final class ByteSlicer implements pn5 {
    public ByteSlicer() {
    }

    @Override
    public final byte[] a(byte[] buffer, int newOffset, int length) {
        byte[] raw = new byte[length];
        // Throws IndexOutOfBoundsException when offset plus length runs past the buffer. For
        // example, offset 2 and length 3 copy bytes 2 to 4.
        System.arraycopy(buffer, newOffset, raw, 0, length);
        return raw;
    }

    public ByteSlicer(mm5 marker) {
        this();
    }
}
