package unnamed;

import java.io.IOException;

/** Throws an IOException for a path that could not be created, replaced or found. */
public final class PathErrors {

    private PathErrors() {
    }

    public static void report(String message, String path) throws IOException {
        throw new IOException(message + path);
    }
}
