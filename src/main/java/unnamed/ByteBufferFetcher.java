/*
 * Lets Glide reread the same ByteBuffer: rewindAndGet moves the position back to zero and returns
 * that same buffer. The nested factory builds one rewinder per buffer for the ByteBuffer data
 * class.
 */
package unnamed;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements DataRewinder {
    public final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
    }

    /**
     * Only the position is reset; limit and mark are kept. Calling position through Buffer avoids
     * the covariant override ByteBuffer gained in Java 9.
     */
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Factory for producing {@link ByteBufferFetcher}s from {@link ByteBuffer}s.
     */
    public static class ByteBufferFetcherFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder build(ByteBuffer data) {
            return createFetcher(data);
        }

        public DataRewinder createFetcher(ByteBuffer data) {
            return new ByteBufferFetcher(data);
        }
    }
}
