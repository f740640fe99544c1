/*
 * Counts the bytes read through the wrapped stream and turns an end of stream that comes before
 * expectedLength bytes into an IOException instead of a plain -1. Every read override passes its
 * result through onBytesRead, so counting and checking happen in one place.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LengthLimitedInputStream extends FilterInputStream {
    public int bytesRead;
    public final long expectedLength;

    public LengthLimitedInputStream(InputStream inputStream, long expectedLength) {
        super(inputStream);
        this.expectedLength = expectedLength;
    }

    public static InputStream wrap(InputStream inputStream, long expectedLength) {
        return new LengthLimitedInputStream(inputStream, expectedLength);
    }

    /**
     * A non-negative count is added to the total. A negative count means end of stream; it throws
     * only while bytes are still owed (e.g. expected 100, read 60), and otherwise passes -1 on.
     */
    public final int onBytesRead(int count) throws IOException {
        if (count >= 0) {
            this.bytesRead += count;
        } else if (this.expectedLength - this.bytesRead > 0) {
            throw new IOException("Failed to read all expected data, expected: " + this.expectedLength + ", but read: " + this.bytesRead);
        }
        return count;
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still owed and what the inner stream reports, e.g.
        // expected 100, read 40, inner 10 gives 60.
        return (int) Math.max(this.expectedLength - this.bytesRead, this.in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int value = super.read();
        // A single-byte read reports 1 or -1, so the byte's value never reaches the counter.
        onBytesRead(value >= 0 ? 1 : -1);
        return value;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        return onBytesRead(super.read(buffer, offset, length));
    }
}
