package unnamed;

import java.io.File;

/**
 * Maps Digestible cache keys to files. clearMatching removes only the files of one key that the
 * matcher accepts.
 */
public interface FileStore {

    /**
     * Used to create file stores.
     */
    interface Builder {

        /**
         * Builds a {@link FileStore} instance.
         */
        FileStore build();
    }

    /**
     * Resolves the given {@link Digestible} key to a {@link File}.
     */
    File resolveFile(Digestible keyToCache);

    /**
     * Clears files for the given key that the given {@link FileMatcher} accepts.
     *
     * @param key the {@link Digestible} cache key for which to clear files
     * @param matcher a filter used to selectively clear files
     */
    void clearMatching(Digestible key, FileMatcher matcher);

    interface FileMatcher {
        /**
         * Whether or not the {@link File} should be cleared.
         */
        boolean matches(File cacheFile);
    }
}
