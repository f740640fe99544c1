/*
 * Walks the bytes of a ByteBufferData from first to last, one per nextByte call; the limit is the
 * size taken at construction.
 */
package unnamed;

public final class ByteBufferIterator extends UnmodifiableIterator {
    public final ByteBufferData bytes;
    public int position = 0;
    public final int limit;

    public ByteBufferIterator(ByteBufferData byteBufferData) {
        this.bytes = byteBufferData;
        this.limit = byteBufferData.size();
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.limit;
    }

    @Override
    public final byte nextByte() {
        int i = this.position;
        // At or past the limit, the no-such-element helper is called instead of reading a byte.
        if (i >= this.limit) {
            NoSuchElementThrower.throwNoSuchElement();
            return 0;
        }
        this.position = i + 1;
        return this.bytes.byteAt(i);
    }
}
