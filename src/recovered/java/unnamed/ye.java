/*
 * Supplies a loader that turns a File into ByteBuffer data. buildLoadData pairs a dd1 key for the
 * file with a FileFetcher. The fetcher's loadData reads the file through bf.a and passes the
 * result, or the IOException, to the callback. The nested factory b returns a new loader on every
 * build.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ye implements h91 {

    public static final class FileFetcher implements vu {
        public final File file;

        public FileFetcher(File file) {
            this.file = file;
        }

        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public void loadData(tq1 priority, vu.a callback) {
            try {
                callback.e(bf.a(this.file));
            } catch (IOException e) {
                // 3 is Log.DEBUG, so the failure is logged only when debug logging is on for this
                // tag; the callback receives the error either way.
                if (Log.isLoggable("ByteBufferFileLoader", 3)) {
                    Log.d("ByteBufferFileLoader", "Failed to obtain ByteBuffer for file", e);
                }
                callback.d(e);
            }
        }

        @Override
        public xu getDataSource() {
            return xu.LOCAL;
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }
    }

    public static class b implements i91 {
        @Override
        public h91 build(ka1 multiFactory) {
            return new ye();
        }
    }

    /**
     * Accepts every file, so handles is true for any File; a model that is not a File fails the
     * cast with ClassCastException.
     */
    public boolean canHandle(File file) {
        return true;
    }

    @Override
    public h91.a buildLoadData(Object model, int width, int height, ig1 options) {
        return buildLoadDataForFile((File) model, width, height, options);
    }

    /**
     * Width, height and options do not affect the result.
     */
    public h91.a buildLoadDataForFile(File file, int width, int height, ig1 options) {
        return new h91.a(new dd1(file), new FileFetcher(file));
    }

    @Override
    public boolean handles(Object model) {
        return canHandle((File) model);
    }
}
