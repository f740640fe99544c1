/*
 * Abstract HTTP request body with factory methods. Subclasses report a content type and length and
 * write themselves to a BufferedSink. The Companion builds the concrete bodies from a byte-array
 * slice, a ByteString or a File, and the static create methods forward to it. The create$default
 * helpers fill omitted arguments from a bit mask, and every byte-array route ends in create(bytes,
 * mediaType, offset, byteCount), which checks the range. Bodies are neither duplex nor one-shot
 * unless a subclass overrides this.
 */
package unnamed;

import java.io.File;
import java.nio.charset.Charset;

public abstract class RequestBody {
    public static final Companion Companion = new Companion(null);

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract void writeTo(BufferedSink sink);

    public boolean isDuplex() {
        return false;
    }

    public boolean isOneShot() {
        return false;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }

        public static RequestBody create$default(Companion companion, MediaType mediaType, byte[] bytes, int offset, int byteCount, int mask, Object marker) {
            // Mask bits mark the arguments left at their defaults: bit 4 sets offset to 0 and bit
            // 8 sets byteCount to bytes.length. Mask 12 (4|8) therefore sends the whole array.
            if ((mask & 4) != 0) {
                offset = 0;
            }
            if ((mask & 8) != 0) {
                byteCount = bytes.length;
            }
            return companion.create(mediaType, bytes, offset, byteCount);
        }

        public static RequestBody create$default(Companion companion, byte[] bytes, MediaType mediaType, int offset, int byteCount, int mask, Object marker) {
            // This overload has a different parameter order, so its bits differ: 1 clears the
            // media type, 2 zeroes the offset and 4 takes the full length.
            if ((mask & 1) != 0) {
                mediaType = null;
            }
            if ((mask & 2) != 0) {
                offset = 0;
            }
            if ((mask & 4) != 0) {
                byteCount = bytes.length;
            }
            return companion.create(bytes, mediaType, offset, byteCount);
        }

        public final RequestBody create(ByteString byteString, MediaType mediaType) {
            // getClass() throws NullPointerException on a null ByteString before a body is built.
            byteString.getClass();
            return new ByteStringRequestBody(mediaType, byteString);
        }

        public final RequestBody create(MediaType mediaType, ByteString byteString) {
            byteString.getClass();
            return create(byteString, mediaType);
        }

        public final RequestBody create(MediaType mediaType, byte[] bytes) {
            bytes.getClass();
            // The zeros passed here are replaced because mask 12 is set, so the whole array is
            // used.
            return create$default(this, mediaType, bytes, 0, 0, 12, null);
        }

        public final RequestBody create(MediaType mediaType, byte[] bytes, int offset, int byteCount) {
            bytes.getClass();
            // Swaps the argument order to reach the overload that checks the range.
            return create(bytes, mediaType, offset, byteCount);
        }

        public final RequestBody create(File file, MediaType mediaType) {
            file.getClass();
            return new FileRequestBody(mediaType, file);
        }

        public final RequestBody create(String str, MediaType mediaType) {
            str.getClass();
            // UTF-8 is used when the media type is null or has no charset.
            Charset charset = Charsets.UTF_8;
            if (mediaType != null) {
                // Looks up the media type's own charset; null here leads to the UTF-8 branch.
                Charset resolved = MediaType.charset$default(mediaType, null, 1, null);
                if (resolved == null) {
                    // No charset given: fall back to UTF-8 and say so in the media type.
                    mediaType = MediaType.Companion.parse(mediaType + "; charset=utf-8");
                } else {
                    charset = resolved;
                }
            }
            // Text is encoded once here, so the body's length is the encoded byte count; for
            // example, "é" takes 2 bytes in UTF-8.
            byte[] bytes = str.getBytes(charset);
            bytes.getClass();
            return create(bytes, mediaType, 0, bytes.length);
        }

        public final RequestBody create(byte[] bytes, MediaType mediaType, int offset, int byteCount) {
            bytes.getClass();
            // Checks the slice against the array length before the body exists; for example,
            // offset 8 with count 3 overruns a 10-byte array.
            ArrayChecks.checkOffsetAndCount(bytes.length, offset, byteCount);
            return new ByteArrayRequestBody(mediaType, byteCount, bytes, offset);
        }
    }

    /**
     * Static shortcuts that forward to Companion.
     */
    public static final RequestBody create(File file, MediaType mediaType) {
        return Companion.create(file, mediaType);
    }

    public static final RequestBody create(String str, MediaType mediaType) {
        return Companion.create(str, mediaType);
    }

    public static final RequestBody create(MediaType mediaType, ByteString byteString) {
        return Companion.create(mediaType, byteString);
    }

    public static final RequestBody create(MediaType mediaType, byte[] bytes) {
        return Companion.create(mediaType, bytes);
    }
}
