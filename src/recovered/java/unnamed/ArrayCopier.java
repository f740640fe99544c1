/*
 * Copies a byte range into a new array.
 */
package unnamed;

import java.util.Arrays;

public final class ArrayCopier implements ByteCopier {
    public ArrayCopier() {
    }

    @Override
    public final byte[] copyRange(byte[] bytes, int startIndex, int length) {
        // The end index is start plus length, and copyOfRange pads with zeros past the array end:
        // 5 bytes, start 3, length 4 gives 4 bytes, the last two of them zero.
        return Arrays.copyOfRange(bytes, startIndex, length + startIndex);
    }

    public ArrayCopier(CopierInitMarker marker) {
        this();
    }
}
