/*
 * Builds the prefixed log tag once when the class loads, and getTag returns that same string.
 */
package unnamed;

public abstract class StorageLowTags {
    public static final String TAG;

    static {
        String tag = Logger3.tagWithPrefix("StorageNotLowTracker");
        TAG = tag;
    }

    public static final String getTag() {
        return TAG;
    }
}
