/*
 * Request body backed by a slice of a byte array. writeTo sends bytes[offset, offset+byteCount) in
 * one call, and the reported length is byteCount, not the array length.
 */
package unnamed;

public final class ByteArrayRequestBody extends RequestBody {
    public final MediaType contentType;
    public final int byteCount;
    public final byte[] bytes;
    public final int offset;

    public ByteArrayRequestBody(MediaType contentType, int byteCount, byte[] bytes, int offset) {
        this.contentType = contentType;
        this.byteCount = byteCount;
        // The array is kept by reference, so changes made to it before writeTo show up in the
        // body.
        this.bytes = bytes;
        this.offset = offset;
    }

    @Override
    public long contentLength() {
        return (long) this.byteCount;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) {
        // getClass() acts as a null check, throwing NullPointerException for a null sink.
        sink.getClass();
        sink.write(this.bytes, this.offset, this.byteCount);
    }
}
