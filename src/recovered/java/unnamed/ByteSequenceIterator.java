package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ByteSequenceIterator implements Iterator {
    public final ByteString sequence;

    public int position = 0;

    public final int size;

    public ByteSequenceIterator(ByteString sequence) {
        this.sequence = sequence;
        this.size = sequence.size();
    }

    /**
     * Advances position before byteAt runs, so position moves past size even when the read fails.
     * Out-of-range reads surface as NoSuchElementException, which the Iterator contract expects.
     */
    public final byte nextByte() {
        try {
            return sequence.byteAt(position++);
        } catch (IndexOutOfBoundsException e) {
            // Turn this into a NoSuchElementException
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public final boolean hasNext() {
        // size is read once in the constructor and not queried again.
        return position < size;
    }

    /**
     * {@inheritDoc}
     *
     * @return A {@code Byte} boxing a primitive byte value.
     */
    @Override
    public final Object next() {
        // Boxing calls Byte.valueOf(byte), which does not instantiate.
        return Byte.valueOf(nextByte());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
