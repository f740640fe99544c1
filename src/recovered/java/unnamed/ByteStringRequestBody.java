/*
 * Request body that writes a whole ByteString to the sink and reports the ByteString's size as the
 * content length.
 */
package unnamed;

public final class ByteStringRequestBody extends RequestBody {
    public final MediaType contentType;
    public final ByteString byteString;

    public ByteStringRequestBody(MediaType contentType, ByteString byteString) {
        this.contentType = contentType;
        this.byteString = byteString;
    }

    @Override
    public long contentLength() {
        return (long) this.byteString.size();
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) {
        // getClass() throws NullPointerException on a null sink before anything is written.
        sink.getClass();
        sink.write(this.byteString);
    }
}
