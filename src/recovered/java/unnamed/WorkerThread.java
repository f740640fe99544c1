/*
 * Lazily creates one shared instance whose Handler runs on a dedicated HandlerThread named
 * "MLHandler". execute and submit run work on MainExecutor.INSTANCE rather than on that thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class WorkerThread {

    public final Handler handler;
    public static final Object LOCK = new Object();
    public static WorkerThread instance = null;

    public static Executor getExecutor() {
        return MainExecutor.INSTANCE;
    }

    public static WorkerThread getInstance() {
        WorkerThread workerThread;
        // Creation happens under LOCK, so concurrent first calls start only one HandlerThread.
        // start must run before getLooper, which returns the looper of a started thread.
        synchronized (LOCK) {
            if (instance == null) {
                HandlerThread handlerThread = new HandlerThread("MLHandler", 9);
                handlerThread.start();
                instance = new WorkerThread(handlerThread.getLooper());
            }
            workerThread = instance;
        }
        return workerThread;
    }

    public void execute(Runnable command) {
        getExecutor().execute(command);
    }

    public static Handler getHandler(WorkerThread instance) {
        return instance.handler;
    }

    public WorkerThread(Looper looper) {
        this.handler = new HandlerImpl(looper);
    }

    public mj2 submit(Callable callable) {
        oj2 taskSource = new oj2();
        // Wraps the callable and the oj2 task source in a CallableRunnable, then returns
        // taskSource.a() right after handing the work to execute.
        execute(new CallableRunnable(callable, taskSource));
        return taskSource.a();
    }
}
