/*
 * Runs native model work one task at a time on a single daemon thread, with some owners also
 * serialized across processes and a smaller set also kept apart by an in-process exclusive lock.
 * runTask hands a PrioritizedTask to a one-thread executor whose priority queue orders waiting
 * work, or runs it inline when already on that thread, and the caller blocks for the result.
 * runTaskBody waits out any failure cooldown, publishes the current owner and task, takes the file
 * lock and then the exclusive lock as the owner requires, runs the supplier and releases both in
 * reverse order. setLockFile must be called before file locking takes effect; until then
 * cross-process owners rely on the local queue alone.
 */
package unnamed;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

public abstract class QnnSerialCoordinator {

    /**
     * Set by the thread factory to the executor's worker; runTask compares against it to spot
     * calls made from inside a running task.
     */
    public static final AtomicReference serialThread = new AtomicReference();
    /**
     * Owner and task of the work now running on the serial thread; an inline nested task puts the
     * outer values back when it finishes.
     */
    public static final AtomicReference currentOwner = new AtomicReference();
    public static final AtomicReference currentTask = new AtomicReference();
    /**
     * Holder of exclusiveLock, kept only so a waiting thread can log who blocks it; cleared on the
     * outermost release.
     */
    public static final AtomicReference exclusiveOwner = new AtomicReference();
    public static final AtomicReference exclusiveTask = new AtomicReference();
    /**
     * Elapsed-realtime deadline before which no task may start; 0, or any past time, means no
     * cooldown.
     */
    public static final AtomicLong cooldownUntil = new AtomicLong(0L);
    /**
     * Fair, so threads waiting for it acquire in arrival order.
     */
    public static final ReentrantLock exclusiveLock = new ReentrantLock(true);
    // Per-thread reentry depth of the cross-process file lock.
    public static final ThreadLocal lockDepth;
    /**
     * Increasing tie-breaker so tasks of equal priority run in submission order.
     */
    public static final AtomicLong taskSequence = new AtomicLong(0L);
    public static final ThreadPoolExecutor executor;
    /**
     * Volatile so a file set from any thread is seen by the serial thread without further locking.
     */
    public static volatile File lockFile;

    /**
     * Lower level runs first, so NORMAL tasks run before BACKGROUND ones.
     */
    public enum Priority {
        NORMAL(0),
        BACKGROUND(1);

        public final int level;

        Priority(int level) {
            this.level = level;
        }
    }

    /**
     * Lets task bodies throw checked exceptions, which runTask passes to the caller unchanged.
     */
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public interface Action {
        void run() throws RemoteException, IOException, InterruptedException;
    }

    static {
        // Depth 0 means this thread holds no file lock yet.
        Supplier supplier = () -> 0;
        lockDepth = ThreadLocal.withInitial(supplier);
        // Unbounded, so the pool never grows past its single thread; queued PrioritizedTask
        // objects come out in compareTo order. The first task on an idle pool starts its worker
        // directly without passing through the queue.
        PriorityBlockingQueue priorityBlockingQueue = new PriorityBlockingQueue();
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "gk-qnn-serial");
                thread.setDaemon(true);
                // Recording the worker lets runTask run nested calls inline; queuing them and
                // waiting would block the only thread forever.
                QnnSerialCoordinator.serialThread.set(thread);
                return thread;
            }
        };
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        executor = new ThreadPoolExecutor(1, 1, 0L, timeUnit, priorityBlockingQueue, threadFactory);
    }

    /**
     * Returns null when no file lock applies (owner not cross-process, no lock file, directory
     * unusable), which releaseProcessLock treats as a no-op. A thread already holding the lock
     * gets a lockless handle and a deeper count, so a nested task doesn't wait on its own lock.
     */
    public static ProcessLock acquireProcessLock(String owner, String task) throws IOException {
        if (!isCrossProcessOwner(owner)) {
            return null;
        }
        ThreadLocal threadLocal = lockDepth;
        int depth = ((Integer) threadLocal.get()).intValue();
        if (depth > 0) {
            int newDepth = depth + 1;
            threadLocal.set(Integer.valueOf(newDepth));
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock reenter owner=" + owner + ", task=" + task + ", depth=" + newDepth);
            return ProcessLock.unlocked();
        }
        File file = lockFile;
        if (file == null) {
            AppLogger.warning("QnnSerialCoordinator", "cross-process DSP lock is not configured; falling back to process-local queue");
            return null;
        }
        File parentFile = file.getParentFile();
        // The second exists check accepts a directory created by someone else between the first
        // check and mkdirs.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs() && !parentFile.exists()) {
            ValueLogger.warning("Cannot create QNN lock dir: ", parentFile.getAbsolutePath());
            return null;
        }
        long startedAt = SystemClock.elapsedRealtime();
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        FileChannel channel = randomAccessFile.getChannel();
        FileLock fileLock = null;
        try {
            // Blocks until no other process holds a lock on the file.
            fileLock = channel.lock();
            long waitMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
            threadLocal.set(1);
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock acquired owner=" + owner + ", task=" + task + ", wait=" + waitMs + " ms");
            AnalyticsLogger.record("qnn_serial", "cross_process.lock.acquired", "owner=" + owner + ", task=" + task + ", waitMs=" + waitMs);
            return new ProcessLock(channel, fileLock, randomAccessFile);
        } catch (Throwable th) {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (Throwable unused) {
                }
            }
            try {
                channel.close();
            } catch (Throwable unused2) {
            }
            try {
                randomAccessFile.close();
            } catch (Throwable unused3) {
            }
            throw th;
        }
    }

    /**
     * Returns false for owners outside isExclusiveOwner, telling runTaskBody not to release;
     * returns true once the lock is held, counting re-entries on the same thread.
     */
    public static boolean acquireExclusiveLock(String owner, String task) throws InterruptedException {
        if (!isExclusiveOwner(owner)) {
            return false;
        }
        ReentrantLock reentrantLock = exclusiveLock;
        if (reentrantLock.isHeldByCurrentThread()) {
            reentrantLock.lock();
            AppLogger.info("QnnSerialCoordinator", "exclusive lock reenter owner=" + owner + ", task=" + task + ", holdCount=" + reentrantLock.getHoldCount());
            return true;
        }
        long startedAt = SystemClock.elapsedRealtime();
        // Snapshot of the current holder, read before waiting and used only for the warning below;
        // it may already be stale.
        AtomicReference atomicReference = exclusiveOwner;
        String blockingOwner = (String) atomicReference.get();
        AtomicReference atomicReference2 = exclusiveTask;
        String blockingTask = (String) atomicReference2.get();
        if (reentrantLock.isLocked()) {
            StringBuilder sb = new StringBuilder();
            sb.append("exclusive lock waiting owner=");
            sb.append(owner);
            sb.append(", task=");
            sb.append(task);
            sb.append(", blockingOwner=");
            sb.append(normalizeName(blockingOwner));
            sb.append(", blockingTask=");
            sb.append(normalizeName(blockingTask));
            AppLogger.warning("QnnSerialCoordinator", sb.toString());
        }
        // An interrupt while waiting throws InterruptedException, which applyCooldown ignores.
        reentrantLock.lockInterruptibly();
        long waitMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
        // Set only after the lock is held, so these name the thread that actually owns it.
        atomicReference.set(owner);
        atomicReference2.set(task);
        AppLogger.info("QnnSerialCoordinator", "exclusive lock acquired owner=" + owner + ", task=" + task + ", wait=" + waitMs + " ms");
        AnalyticsLogger.record("qnn_serial", "exclusive.lock.acquired", "owner=" + owner + ", task=" + task + ", waitMs=" + waitMs);
        return true;
    }

    /**
     * Only failures of cross-process owners schedule a cooldown, and interrupts never do. Taking
     * the maximum keeps a later deadline: at now 10,000 the new deadline is 11,500, but an
     * existing 12,000 stays.
     */
    public static void applyCooldown(String owner, String task, Throwable error) {
        if (error instanceof InterruptedException) {
            return;
        }
        if (isCrossProcessOwner(owner)) {
            long deadline = SystemClock.elapsedRealtime() + 1500;
            cooldownUntil.updateAndGet(new LongUnaryOperator() {
                @Override
                public final long applyAsLong(long current) {
                    return Math.max(current, deadline);
                }
            });
            AppLogger.warning("QnnSerialCoordinator", "cooldown scheduled after failed owner=" + owner + ", task=" + task + ", duration=1500 ms, error=" + describeError(error));
        }
    }

    /**
     * Sleeps the whole remaining gap at once; a deadline of 11,500 checked at 11,200 sleeps 300
     * ms. On the serial thread this holds back queued tasks too, and a cooldown set during the
     * sleep isn't rechecked.
     */
    public static void awaitCooldown(String owner, String task) throws InterruptedException {
        long now = SystemClock.elapsedRealtime();
        long deadline = cooldownUntil.get();
        if (deadline <= now) {
            return;
        }
        long delay = deadline - now;
        AppLogger.warning("QnnSerialCoordinator", "cooldown before owner=" + owner + ", task=" + task + ", delay=" + delay + " ms");
        Thread.sleep(delay);
    }

    /**
     * A null or blank message falls back to the throwable's toString, which gives "null" for a
     * null throwable.
     */
    public static String describeError(Throwable th) {
        String message = th == null ? null : th.getMessage();
        return (message == null || message.trim().isEmpty()) ? String.valueOf(th) : message;
    }

    /**
     * Null or blank names become "unknown", and such an owner matches neither owner list.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return "unknown";
        }
        String trimmed = name.trim();
        return trimmed.isEmpty() ? "unknown" : trimmed;
    }

    /**
     * Mirrors acquireProcessLock: a null handle does nothing, and a depth above 1 only lowers the
     * count. The outermost release clears the depth and, for a real handle, releases the lock and
     * then closes the channel and the file.
     */
    public static void releaseProcessLock(ProcessLock processLock, String owner, String task) {
        if (processLock == null) {
            return;
        }
        ThreadLocal threadLocal = lockDepth;
        int depth = ((Integer) threadLocal.get()).intValue();
        if (depth > 1) {
            int remainingDepth = depth - 1;
            threadLocal.set(Integer.valueOf(remainingDepth));
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock depth release owner=" + owner + ", task=" + task + ", remainingDepth=" + remainingDepth);
            return;
        }
        threadLocal.remove();
        if (processLock.released) {
            return;
        }
        // A failed release is only logged and closing still goes ahead, since closing the channel
        // also drops its locks.
        try {
            processLock.lock.release();
        } catch (Throwable th) {
            AppLogger.warning("QnnSerialCoordinator", "cross-process DSP lock release failed owner=" + owner + ", task=" + task, th);
        }
        try {
            processLock.channel.close();
        } catch (Throwable unused) {
        }
        try {
            processLock.file.close();
        } catch (Throwable unused2) {
        }
        AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock released owner=" + owner + ", task=" + task);
    }

    /**
     * A call from a thread that doesn't hold the lock is logged and ignored, so unlock never
     * throws here.
     */
    public static void releaseExclusiveLock(String owner, String task) {
        ReentrantLock reentrantLock = exclusiveLock;
        if (!reentrantLock.isHeldByCurrentThread()) {
            StringBuilder sb = new StringBuilder();
            sb.append("exclusive lock release skipped; current thread does not hold it, owner=");
            sb.append(owner);
            sb.append(", task=");
            sb.append(task);
            AppLogger.warning("QnnSerialCoordinator", sb.toString());
            return;
        }
        int holdCount = reentrantLock.getHoldCount();
        // Clearing before unlock keeps this call from wiping the owner and task set by the next
        // thread to acquire.
        if (holdCount == 1) {
            exclusiveOwner.set(null);
            exclusiveTask.set(null);
        }
        reentrantLock.unlock();
        StringBuilder message = new StringBuilder();
        message.append("exclusive lock released owner=");
        message.append(owner);
        message.append(", task=");
        message.append(task);
        message.append(", remainingHoldCount=");
        message.append(Math.max(0, holdCount - 1));
        AppLogger.info("QnnSerialCoordinator", message.toString());
    }

    /**
     * BACKGROUND tasks wait behind every queued NORMAL task.
     */
    public static <T> T runBackground(String owner, String task, ThrowingSupplier<T> throwingSupplier) {
        return runTask(owner, task, Priority.BACKGROUND, throwingSupplier);
    }

    public static <T> T runNormal(String owner, String task, ThrowingSupplier<T> throwingSupplier) {
        return runTask(owner, task, Priority.NORMAL, throwingSupplier);
    }

    /**
     * Blocks the caller until the task finishes and returns its result. Any failure reaches the
     * caller as the original throwable through sneakyThrow, checked or not.
     */
    public static <T> T runTask(String owner, String task, Priority priority, ThrowingSupplier<T> throwingSupplier) {
        try {
            if (throwingSupplier == null) {
                Precondition.fail("QNN supplier is null");
                return null;
            }
            final String ownerName = normalizeName(owner);
            final String taskName = normalizeName(task);
            // Taken before queuing, so the start log's queued time includes time spent waiting
            // behind other tasks.
            final long submittedAt = SystemClock.elapsedRealtime();
            // Already on the serial thread, so the task runs inline; waiting on a queued task
            // would deadlock the only worker.
            if (Thread.currentThread() == serialThread.get()) {
                return runTaskBody(ownerName, taskName, throwingSupplier, submittedAt);
            }
            PrioritizedTask prioritizedTask = new PrioritizedTask(new ThrowingSupplier() {
                @Override
                public final Object get() throws Exception {
                    return QnnSerialCoordinator.runTaskBody(ownerName, taskName, throwingSupplier, submittedAt);
                }
            }, priority, taskSequence.getAndIncrement());
            executor.execute(prioritizedTask);
            try {
                return (T) prioritizedTask.get();
            } catch (InterruptedException e) {
                // cancel(true) interrupts the serial thread if the task has started; the caller's
                // interrupt flag is restored before the wrapping exception is thrown.
                prioritizedTask.cancel(true);
                Thread.currentThread().interrupt();
                throw new Exception("QNN task interrupted: " + taskName, e);
            } catch (ExecutionException e2) {
                // Unwraps the executor's wrapper so callers see the task's own exception.
                Throwable cause = e2.getCause();
                if (cause instanceof Exception) {
                    throw ((Exception) cause);
                }
                if (cause instanceof Error) {
                    throw ((Error) cause);
                }
                ThrowableHandler.handle(cause);
                return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void setLockFile(File file) {
        if (file == null) {
            return;
        }
        lockFile = file;
        AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock file=" + file.getAbsolutePath());
    }

    public static String getCurrentOwner() {
        return (String) currentOwner.get();
    }

    public static String getCurrentTask() {
        return (String) currentTask.get();
    }

    /**
     * Runs on the serial thread. Previous owner and task are saved and restored in finally so an
     * inline nested task leaves the outer values intact, and both locks are released there whether
     * the supplier returns or throws.
     */
    public static <T> T runTaskBody(String owner, String task, ThrowingSupplier<T> throwingSupplier, long submittedAt) throws Exception {
        String previousOwner = (String) currentOwner.get();
        String previousTask = (String) currentTask.get();
        // Waits before taking any lock, so a cooldown never holds the file or exclusive lock.
        awaitCooldown(owner, task);
        long startedAt = SystemClock.elapsedRealtime();
        long queuedMs = Math.max(0L, startedAt - submittedAt);
        currentOwner.set(owner);
        currentTask.set(task);
        AppLogger.info("QnnSerialCoordinator", "start owner=" + owner + ", task=" + task + ", queued=" + queuedMs + " ms");
        AnalyticsLogger.record("qnn_serial", "task.start", "owner=" + owner + ", task=" + task + ", queuedMs=" + queuedMs);
        QnnThreadQos.onStage("task.start", owner, task, (Thread) serialThread.get());
        ProcessLock processLock = null;
        boolean exclusiveAcquired = false;
        try {
            // File lock first, exclusive lock second, and finally releases them in reverse. If the
            // file lock throws, neither lock is held and processLock stays null.
            processLock = acquireProcessLock(owner, task);
            exclusiveAcquired = acquireExclusiveLock(owner, task);
            QnnThreadQos.onStage("native.before", owner, task, (Thread) serialThread.get());
            return throwingSupplier.get();
        } catch (Throwable th) {
            AnalyticsLogger.record("qnn_serial", "task.failed", "owner=" + owner + ", task=" + task + ", error=" + describeError(th));
            // Every failure is recorded, but only cross-process owners get a cooldown, and
            // interrupts get none.
            applyCooldown(owner, task, th);
            if (th instanceof Exception) {
                throw ((Exception) th);
            }
            if (th instanceof Error) {
                throw ((Error) th);
            }
            // Reached only for throwables that are neither Exception nor Error.
            throw new RuntimeException(th);
        } finally {
            if (exclusiveAcquired) {
                releaseExclusiveLock(owner, task);
            }
            releaseProcessLock(processLock, owner, task);
            long workMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
            AppLogger.info("QnnSerialCoordinator", "finish owner=" + owner + ", task=" + task + ", work=" + workMs + " ms");
            AnalyticsLogger.record("qnn_serial", "task.finish", "owner=" + owner + ", task=" + task + ", workMs=" + workMs);
            QnnThreadQos.onStage("task.finish", owner, task, (Thread) serialThread.get());
            currentOwner.set(previousOwner);
            currentTask.set(previousTask);
        }
    }

    /**
     * Runs a void action at NORMAL priority and discards the null result.
     */
    public static void runAction(String owner, String task, final Action action) {
        runNormal(owner, task, new ThrowingSupplier() {
            @Override
            public final Object get() throws Exception {
                action.run();
                return null;
            }
        });
    }

    /**
     * Owners serialized through the file lock; the exclusive owners below are all in this list, so
     * they take both locks.
     */
    public static boolean isCrossProcessOwner(String owner) {
        return "asr".equals(owner) || "bge".equals(owner) || "llm".equals(owner) || "qnn_model1".equals(owner) || "tts".equals(owner);
    }

    /**
     * Owners that also take the in-process exclusive lock.
     */
    public static boolean isExclusiveOwner(String owner) {
        return "qnn_model1".equals(owner) || "tts".equals(owner);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handle returned by acquireProcessLock; a real handle owns the channel, lock and file that
     * releaseProcessLock closes.
     */
    public static final class ProcessLock {
        public final FileChannel channel;
        public final FileLock lock;
        // True for a reentrant handle that holds no file lock of its own.
        public final boolean released;
        public final RandomAccessFile file;

        public static ProcessLock unlocked() {
            return new ProcessLock();
        }

        public ProcessLock() {
            this.released = true;
            this.channel = null;
            this.lock = null;
            this.file = null;
        }

        public ProcessLock(FileChannel fileChannel, FileLock fileLock, RandomAccessFile randomAccessFile) {
            this.released = false;
            this.channel = fileChannel;
            this.lock = fileLock;
            this.file = randomAccessFile;
        }
    }

    /**
     * Queue entry ordered by priority level, then by sequence. A BACKGROUND task with sequence 5
     * still waiting when a NORMAL task with sequence 7 arrives compares as level 1 against 0, so
     * the NORMAL task runs first.
     */
    public static final class PrioritizedTask extends FutureTask implements Comparable {
        public final Priority priority;
        public final long sequence;

        public PrioritizedTask(final ThrowingSupplier throwingSupplier, Priority priority, long sequence) {
            super(new Callable() {
                @Override
                public final Object call() throws Exception {
                    return throwingSupplier.get();
                }
            });
            // A null priority is treated as NORMAL.
            this.priority = priority == null ? Priority.NORMAL : priority;
            this.sequence = sequence;
        }

        public int compareWith(PrioritizedTask task) {
            if (task == null) {
                // Orders a non-null task before a null one.
                return -1;
            }
            int byPriority = Integer.compare(this.priority.level, task.priority.level);
            return byPriority != 0 ? byPriority : Long.compare(this.sequence, task.sequence);
        }

        @Override // java.lang.Comparable
        public int compareTo(Object obj) {
            return compareWith((PrioritizedTask) obj);
        }
    }
}
