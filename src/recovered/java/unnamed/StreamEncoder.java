package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes an {@link InputStream} to a cache file using a pooled byte array for reads/writes and
 * the provided {@link unnamed.ArrayPool}.
 *
 * <p>The {@link InputStream} is not closed by this class and should be closed by the caller.
 */
public class StreamEncoder implements ResourceEncoder<InputStream> {
    private static final String TAG = "StreamEncoder";
    private static final int BUFFER_SIZE_BYTES = 64 * 1024;

    public final ArrayPool byteArrayPool;

    public StreamEncoder(ArrayPool byteArrayPool) {
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public boolean encode(InputStream data, File destination, Options options) {
        return writeStream(data, destination, options);
    }

    public boolean writeStream(InputStream data, File destination, Options options) {
        OutputStream os = null;
        boolean success = false;
        byte[] buffer = (byte[]) byteArrayPool.get(BUFFER_SIZE_BYTES, byte[].class);
        try {
            os = new FileOutputStream(destination);
            int read;
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.close();
            success = true;
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            byteArrayPool.put(buffer);
        }
        return success;
    }
}
