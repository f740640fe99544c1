/*
 * Yields the bytes of a ByteString in order, one per nextByte call, up to the size captured when
 * the iterator is created.
 */
package unnamed;

public final class ByteStringIterator extends ByteIterator {
    public final ByteString bytes;
    public int position = 0;
    public final int limit;

    public ByteStringIterator(ByteString byteString) {
        this.bytes = byteString;
        this.limit = byteString.size();
    }

    @Override
    public final byte nextByte() {
        int i = this.position;
        // Reading past the end goes to the no-such-element helper and advances nothing.
        if (i >= this.limit) {
            NoSuchElementThrower.throwNoSuchElement();
            return 0;
        }
        this.position = i + 1;
        return this.bytes.byteAt(i);
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.limit;
    }
}
