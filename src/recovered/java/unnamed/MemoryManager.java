/*
 * Keeps one process-wide MemoryManager whose p51 pool is built from the application context.
 * initialize must run before getInstance returns an instance.
 */
package unnamed;

import android.content.Context;

public class MemoryManager {
    public static volatile MemoryManager instance;
    public p51 pool;

    public MemoryManager(Context ctx) {
        this.pool = new p51(ctx.getApplicationContext());
    }

    public static void initialize(Context context) {
        // Double-checked locking on a volatile field creates a single instance. The first caller's
        // context wins, and later initialize calls are ignored.
        if (instance == null) {
            synchronized (MemoryManager.class) {
                if (instance == null) {
                    instance = new MemoryManager(context);
                }
            }
        }
    }

    public static MemoryManager getInstance() {
        // When not yet initialized, r72.a is called with the message and null is returned, so
        // callers must handle null.
        if (instance == null) {
            r72.a("MemoryManager has not been initialized. Call initialize() first.");
            return null;
        }
        return instance;
    }


}
