/*
 * Supplies executors backed by a pool of two threads with an unbounded queue.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorProvider implements ExecutorFactory {
    @Override
    public final ExecutorService createExecutor(int i, int i2) {
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Core and maximum sizes are both 2 and the queue is unbounded, so extra tasks wait
        // instead of adding threads; with core timeout allowed, idle threads end after 60 seconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The wrapper hides the ThreadPoolExecutor, so callers cannot change its settings.
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }
}
