package unnamed;

import java.io.IOException;

/** Throws an IOException for a file-system step that failed on the given path. */
public abstract class IoErrors {
    public static void fail(String message, String path) throws IOException {
        throw new IOException(message + path);
    }
}
