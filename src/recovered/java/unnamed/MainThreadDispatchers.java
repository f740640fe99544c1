/*
 * Supplies the three executors a TaskExecutor needs. The main executor posts each runnable to a
 * Handler on the main looper. A SerialExecutor wraps the executor passed to the constructor, and
 * the coroutine dispatcher is built from that wrapped worker executor, so work sent through the
 * dispatcher runs on the same worker executor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadDispatchers implements TaskExecutor {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            mainHandler.post(runnable);
        }
    };
    public final SerialExecutor workerExecutor;
    public final BaseCoroutineDispatcher scope;

    public MainThreadDispatchers(Executor executor) {
        workerExecutor = new SerialExecutor(executor);
        scope = ScopeFactory2.fromExecutor(workerExecutor);
    }

    @Override
    public BaseCoroutineDispatcher getScope() {
        return scope;
    }

    @Override
    public SerialExecutor getWorkerExecutor() {
        return workerExecutor;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }
}
