package unnamed;

import java.io.IOException;

/** Throws an IOException for a file that could not be created, listed or found. */
public final class FileErrors {

    private FileErrors() {
    }

    public static void fail(String message, String path) throws IOException {
        throw new IOException(message + path);
    }

    public static void report(String message, Object first, String detail, Object second) throws IOException {
        throw new IOException(message + first + detail + second);
    }
}
