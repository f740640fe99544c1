/*
 * Pairs a Runnable with the Executor that is to run it.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorTask {
    public final Executor executor;
    public final Runnable runnable;

    public ExecutorTask(Executor executor, Runnable runnable, TaskOptions taskOptions) {
        this.executor = executor;
        this.runnable = runnable;
    }
}
