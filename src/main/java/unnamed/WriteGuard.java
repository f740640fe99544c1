package unnamed;

import android.os.Looper;

/** Memory database writes belong on a worker thread; a write on the main thread is logged. */
public final class WriteGuard {
    public static void check() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLogger.warning("WriteGuard", "memory database write on the main thread");
        }
    }
}
