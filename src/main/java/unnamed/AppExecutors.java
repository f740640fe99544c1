/*
 * Shares one background pool of daemon threads and one Handler that posts to the main looper, so
 * callers need neither their own executor nor their own main-thread Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The app's shared background pool and main-thread handler. */
public class AppExecutors {

    public static final Executor background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gameskill-background");
        // The cached pool reuses idle threads and creates more with no upper limit; being daemons,
        // they never keep the JVM alive on their own.
        thread.setDaemon(true);
        return thread;
    });

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
