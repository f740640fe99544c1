/*
 * Request body that streams a file. Its length is read from the file on every contentLength call.
 * writeTo opens a fresh source, copies it fully into the sink and then closes it.
 */
package unnamed;

import java.io.File;

public final class FileRequestBody extends RequestBody {
    public final MediaType contentType;
    public final File file;

    public FileRequestBody(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public long contentLength() {
        // File.length returns 0 for a file that does not exist.
        return this.file.length();
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) {
        sink.getClass();
        Source source = FileSources.source(this.file);
        try {
            // On failure the throwable is rethrown, and the finally block passes it to
            // closeFinally. On success the source is closed with null.
            sink.writeAll(source);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                Closeables.closeFinally(source, th);
            }
        }
        Closeables.closeFinally(source, null);
    }
}
