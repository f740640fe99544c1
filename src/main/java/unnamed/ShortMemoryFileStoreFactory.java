/*
 * Lazily creates one shared ShortMatchMemoryStore rooted at the application's files directory. It
 * uses double-checked locking on the volatile field, so the store is built at most once.
 */
package unnamed;

import android.content.Context;

/** The process-wide store of per-match memory files under files/memory/short_matches. */
public final class ShortMemoryFileStoreFactory {
    public static volatile ShortMatchMemoryStore store;

    public static ShortMatchMemoryStore get(Context context) {
        ShortMatchMemoryStore current = store;
        // A null context returns whatever is already stored, possibly null, and creates nothing.
        if (current != null || context == null) {
            return current;
        }
        synchronized (ShortMemoryFileStoreFactory.class) {
            if (store == null) {
                store = new ShortMatchMemoryStore(context.getApplicationContext().getFilesDir());
            }
            return store;
        }
    }
}
