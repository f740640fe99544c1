package unnamed;

import java.io.IOException;

/** Throws an IOException for a directory that could not be created. */
public final class LogHelper {

    private LogHelper() {
    }

    public static void log(String message, String path) throws IOException {
        throw new IOException(message + path);
    }
}
