/*
 * Lets a ByteSource be used as a ByteAccessor by forwarding byteAt and size to it unchanged, with
 * no bounds checks of its own.
 */
package unnamed;

public final class ByteSourceAdapter implements ByteAccessor {

    public final ByteSource buffer;

    public ByteSourceAdapter(ByteSource buffer) {
        this.buffer = buffer;
    }

    @Override
    public final byte byteAt(int i) {
        return buffer.byteAt(i);
    }

    @Override
    public final int size() {
        return buffer.size();
    }
}
