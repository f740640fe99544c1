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

/**
 * Runs QNN tasks one at a time on a single daemon thread. Queued tasks run NORMAL before
 * BACKGROUND, then in submission order. Listed owners also take a cross-process file lock, and
 * some of them a fair in-process exclusive lock.
 */
public abstract class QnnSerialCoordinator {

    /**
     * Set by the thread factory so that runTask can tell when it is already on the serial thread.
     * It then runs inline instead of queueing behind itself and blocking forever.
     */
    public static final AtomicReference serialThread = new AtomicReference();
    public static final AtomicReference currentOwner = new AtomicReference();
    public static final AtomicReference currentTask = new AtomicReference();
    public static final AtomicReference exclusiveOwner = new AtomicReference();
    public static final AtomicReference exclusiveTask = new AtomicReference();
    /**
     * Deadline in elapsedRealtime milliseconds; any value at or below now means no wait.
     */
    public static final AtomicLong cooldownUntil = new AtomicLong(0L);
    /**
     * Fair, so waiting threads acquire in arrival order.
     */
    public static final ReentrantLock exclusiveLock = new ReentrantLock(true);
    // Per-thread reentry depth of the cross-process file lock.
    public static final ThreadLocal lockDepth;
    public static final AtomicLong taskSequence = new AtomicLong(0L);
    /**
     * One core and one maximum thread over a priority queue, so this process never runs two tasks
     * at once. The queue orders PrioritizedTask by compareTo.
     */
    public static final ThreadPoolExecutor executor;
    public static volatile File lockFile;

    /**
     * A lower level sorts first, so NORMAL tasks overtake queued BACKGROUND ones.
     */
    public enum Priority {
        NORMAL(0),
        BACKGROUND(1);

        public final int level;

        Priority(int i) {
            this.level = i;
        }
    }

    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public interface Action {
        void run() throws RemoteException, IOException, InterruptedException;
    }

    static {
        // Every thread starts at depth 0.
        Supplier supplier = () -> 0;
        lockDepth = ThreadLocal.withInitial(supplier);
        PriorityBlockingQueue priorityBlockingQueue = new PriorityBlockingQueue();
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "gk-qnn-serial");
                thread.setDaemon(true);
                QnnSerialCoordinator.serialThread.set(thread);
                return thread;
            }
        };
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        executor = new ThreadPoolExecutor(1, 1, 0L, timeUnit, priorityBlockingQueue, threadFactory);
    }

    /**
     * Returns null when the owner needs no cross-process lock, no lock file is set, or the
     * directory cannot be made; only the process-local queue then applies. A nested call on a
     * thread that already holds the lock raises the depth and returns a placeholder that holds no
     * file lock.
     */
    public static ProcessLock acquireProcessLock(String str, String str2) throws IOException {
        if (!isCrossProcessOwner(str)) {
            return null;
        }
        ThreadLocal threadLocal = lockDepth;
        int iIntValue = ((Integer) threadLocal.get()).intValue();
        if (iIntValue > 0) {
            int i2 = iIntValue + 1;
            threadLocal.set(Integer.valueOf(i2));
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock reenter owner=" + str + ", task=" + str2 + ", depth=" + i2);
            return ProcessLock.unlocked();
        }
        File file = lockFile;
        if (file == null) {
            AppLogger.warning("QnnSerialCoordinator", "cross-process DSP lock is not configured; falling back to process-local queue");
            return null;
        }
        File parentFile = file.getParentFile();
        // The second exists check covers the directory appearing between the first check and
        // mkdirs.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs() && !parentFile.exists()) {
            Logger2.warning("Cannot create QNN lock dir: ", parentFile.getAbsolutePath());
            return null;
        }
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        FileChannel channel = randomAccessFile.getChannel();
        FileLock fileLock = null;
        try {
            // Blocks until no other process holds a lock on this file.
            fileLock = channel.lock();
            long jMax = Math.max(0L, SystemClock.elapsedRealtime() - jElapsedRealtime);
            // The depth is set only once the lock is held, so a failed acquire leaves it at 0.
            threadLocal.set(1);
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock acquired owner=" + str + ", task=" + str2 + ", wait=" + jMax + " ms");
            AnalyticsLogger.record("qnn_serial", "cross_process.lock.acquired", "owner=" + str + ", task=" + str2 + ", waitMs=" + jMax);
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
     * Returns true only when the lock was taken, and each true needs exactly one
     * releaseExclusiveLock. A reentrant call raises the hold count.
     */
    public static boolean acquireExclusiveLock(String str, String str2) throws InterruptedException {
        if (!isExclusiveOwner(str)) {
            return false;
        }
        ReentrantLock reentrantLock = exclusiveLock;
        if (reentrantLock.isHeldByCurrentThread()) {
            reentrantLock.lock();
            AppLogger.info("QnnSerialCoordinator", "exclusive lock reenter owner=" + str + ", task=" + str2 + ", holdCount=" + reentrantLock.getHoldCount());
            return true;
        }
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        AtomicReference atomicReference = exclusiveOwner;
        // Read before waiting and used only for the log line, so they may already be out of date.
        String str3 = (String) atomicReference.get();
        AtomicReference atomicReference2 = exclusiveTask;
        String str4 = (String) atomicReference2.get();
        if (reentrantLock.isLocked()) {
            StringBuilder sb = new StringBuilder();
            sb.append("exclusive lock waiting owner=");
            sb.append(str);
            sb.append(", task=");
            sb.append(str2);
            sb.append(", blockingOwner=");
            sb.append(normalizeName(str3));
            sb.append(", blockingTask=");
            sb.append(normalizeName(str4));
            AppLogger.warning("QnnSerialCoordinator", sb.toString());
        }
        reentrantLock.lockInterruptibly();
        long jMax = Math.max(0L, SystemClock.elapsedRealtime() - jElapsedRealtime);
        // Written only after the lock is held, so they name the actual holder.
        atomicReference.set(str);
        atomicReference2.set(str2);
        AppLogger.info("QnnSerialCoordinator", "exclusive lock acquired owner=" + str + ", task=" + str2 + ", wait=" + jMax + " ms");
        AnalyticsLogger.record("qnn_serial", "exclusive.lock.acquired", "owner=" + str + ", task=" + str2 + ", waitMs=" + jMax);
        return true;
    }

    /**
     * An interruption does not count as a failure. For cross-process owners, the deadline moves to
     * 1500 ms from now but never earlier: deadline 5000 at now 3000 stays max(5000, 4500) = 5000.
     */
    public static void applyCooldown(String str, String str2, Throwable th) {
        if (th instanceof InterruptedException) {
            return;
        }
        if (isCrossProcessOwner(str)) {
            long jElapsedRealtime = SystemClock.elapsedRealtime() + 1500;
            cooldownUntil.updateAndGet(new LongUnaryOperator() {
                @Override
                public final long applyAsLong(long j2) {
                    return Math.max(j2, jElapsedRealtime);
                }
            });
            AppLogger.warning("QnnSerialCoordinator", "cooldown scheduled after failed owner=" + str + ", task=" + str2 + ", duration=1500 ms, error=" + describeError(th));
        }
    }

    /**
     * Sleeps for the remaining time: deadline 10000 at now 9200 sleeps 800 ms. It runs on the
     * serial thread, so every queued task waits as well.
     */
    public static void awaitCooldown(String str, String str2) throws InterruptedException {
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        long j2 = cooldownUntil.get();
        if (j2 <= jElapsedRealtime) {
            return;
        }
        long j3 = j2 - jElapsedRealtime;
        AppLogger.warning("QnnSerialCoordinator", "cooldown before owner=" + str + ", task=" + str2 + ", delay=" + j3 + " ms");
        Thread.sleep(j3);
    }

    public static String describeError(Throwable th) {
        String message = th == null ? null : th.getMessage();
        // Uses String.valueOf of the throwable when the message is null or blank.
        return (message == null || message.trim().isEmpty()) ? String.valueOf(th) : message;
    }

    /**
     * Null or blank becomes "unknown"; anything else is trimmed.
     */
    public static String normalizeName(String str) {
        if (str == null) {
            return "unknown";
        }
        String strTrim = str.trim();
        return strTrim.isEmpty() ? "unknown" : strTrim;
    }

    /**
     * A null handle is a no-op, matching the null returns of acquireProcessLock. Only the
     * outermost release, at depth 1, frees the file lock; inner releases just decrement.
     */
    public static void releaseProcessLock(ProcessLock processLock, String str, String str2) {
        if (processLock == null) {
            return;
        }
        ThreadLocal threadLocal = lockDepth;
        int iIntValue = ((Integer) threadLocal.get()).intValue();
        if (iIntValue > 1) {
            int i2 = iIntValue - 1;
            threadLocal.set(Integer.valueOf(i2));
            AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock depth release owner=" + str + ", task=" + str2 + ", remainingDepth=" + i2);
            return;
        }
        // Resets this thread to the initial depth 0.
        threadLocal.remove();
        // A placeholder handle has no lock, channel or file to close.
        if (processLock.released) {
            return;
        }
        try {
            processLock.lock.release();
        } catch (Throwable th) {
            AppLogger.warning("QnnSerialCoordinator", "cross-process DSP lock release failed owner=" + str + ", task=" + str2, th);
        }
        try {
            processLock.channel.close();
        } catch (Throwable unused) {
        }
        try {
            processLock.file.close();
        } catch (Throwable unused2) {
        }
        AppLogger.info("QnnSerialCoordinator", "cross-process DSP lock released owner=" + str + ", task=" + str2);
    }

    /**
     * A call from a thread that does not hold the lock is logged and ignored instead of throwing
     * IllegalMonitorStateException.
     */
    public static void releaseExclusiveLock(String str, String str2) {
        ReentrantLock reentrantLock = exclusiveLock;
        if (!reentrantLock.isHeldByCurrentThread()) {
            StringBuilder sb = new StringBuilder();
            sb.append("exclusive lock release skipped; current thread does not hold it, owner=");
            sb.append(str);
            sb.append(", task=");
            sb.append(str2);
            AppLogger.warning("QnnSerialCoordinator", sb.toString());
            return;
        }
        int holdCount = reentrantLock.getHoldCount();
        // Owner and task are cleared only on the last unlock and before unlocking, so the next
        // holder's values are never overwritten.
        if (holdCount == 1) {
            exclusiveOwner.set(null);
            exclusiveTask.set(null);
        }
        reentrantLock.unlock();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("exclusive lock released owner=");
        sb2.append(str);
        sb2.append(", task=");
        sb2.append(str2);
        sb2.append(", remainingHoldCount=");
        sb2.append(Math.max(0, holdCount - 1));
        AppLogger.info("QnnSerialCoordinator", sb2.toString());
    }

    public static <T> T runBackground(String str, String str2, ThrowingSupplier<T> throwingSupplier) {
        return runTask(str, str2, Priority.BACKGROUND, throwingSupplier);
    }

    public static <T> T runNormal(String str, String str2, ThrowingSupplier<T> throwingSupplier) {
        return runTask(str, str2, Priority.NORMAL, throwingSupplier);
    }

    /**
     * Runs inline on the serial thread, or queues the task and blocks until it finishes. Checked
     * exceptions from the supplier reach the caller unwrapped.
     */
    public static <T> T runTask(String str, String str2, Priority priority, ThrowingSupplier<T> throwingSupplier) {
        try {
            if (throwingSupplier == null) {
                Precondition.fail("QNN supplier is null");
                return null;
            }
            final String strNormalizeName = normalizeName(str);
            final String strNormalizeName2 = normalizeName(str2);
            // Taken at submission, so the logged queue time includes time spent in the queue.
            final long jElapsedRealtime = SystemClock.elapsedRealtime();
            if (Thread.currentThread() == serialThread.get()) {
                return runTaskBody(strNormalizeName, strNormalizeName2, throwingSupplier, jElapsedRealtime);
            }
            PrioritizedTask prioritizedTask = new PrioritizedTask(new ThrowingSupplier() {
                @Override
                public final Object get() throws Exception {
                    return QnnSerialCoordinator.runTaskBody(strNormalizeName, strNormalizeName2, throwingSupplier, jElapsedRealtime);
                }
            }, priority, taskSequence.getAndIncrement());
            executor.execute(prioritizedTask);
            try {
                return (T) prioritizedTask.get();
            } catch (InterruptedException e) {
                // Cancelling drops a task that has not started yet. The interrupt flag is restored
                // for the caller.
                prioritizedTask.cancel(true);
                Thread.currentThread().interrupt();
                throw new Exception("QNN task interrupted: " + strNormalizeName2, e);
            } catch (ExecutionException e2) {
                // Unwrapped so callers see the supplier's own exception rather than
                // ExecutionException.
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
     * Saves and restores the current owner and task, so after a nested inline call the outer task
     * is reported again. Order: cooldown, process lock, exclusive lock, then work; the locks are
     * released in reverse.
     */
    public static <T> T runTaskBody(String str, String str2, ThrowingSupplier<T> throwingSupplier, long j2) throws Exception {
        String str3 = (String) currentOwner.get();
        String str4 = (String) currentTask.get();
        awaitCooldown(str, str2);
        // Queued time includes any cooldown sleep; work time does not.
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        long jMax = Math.max(0L, jElapsedRealtime - j2);
        currentOwner.set(str);
        currentTask.set(str2);
        AppLogger.info("QnnSerialCoordinator", "start owner=" + str + ", task=" + str2 + ", queued=" + jMax + " ms");
        AnalyticsLogger.record("qnn_serial", "task.start", "owner=" + str + ", task=" + str2 + ", queuedMs=" + jMax);
        QnnThreadQos.onStage("task.start", str, str2, (Thread) serialThread.get());
        ProcessLock processLock = null;
        // Released only when acquired, because acquireExclusiveLock returns false for owners that
        // do not use it.
        boolean exclusiveAcquired = false;
        try {
            processLock = acquireProcessLock(str, str2);
            exclusiveAcquired = acquireExclusiveLock(str, str2);
            QnnThreadQos.onStage("native.before", str, str2, (Thread) serialThread.get());
            return throwingSupplier.get();
        } catch (Throwable th) {
            AnalyticsLogger.record("qnn_serial", "task.failed", "owner=" + str + ", task=" + str2 + ", error=" + describeError(th));
            // A failure in any step, lock acquisition included, schedules a cooldown.
            applyCooldown(str, str2, th);
            if (th instanceof Exception) {
                throw ((Exception) th);
            }
            if (th instanceof Error) {
                throw ((Error) th);
            }
            throw new RuntimeException(th);
        } finally {
            if (exclusiveAcquired) {
                releaseExclusiveLock(str, str2);
            }
            releaseProcessLock(processLock, str, str2);
            long jMax2 = Math.max(0L, SystemClock.elapsedRealtime() - jElapsedRealtime);
            AppLogger.info("QnnSerialCoordinator", "finish owner=" + str + ", task=" + str2 + ", work=" + jMax2 + " ms");
            AnalyticsLogger.record("qnn_serial", "task.finish", "owner=" + str + ", task=" + str2 + ", workMs=" + jMax2);
            QnnThreadQos.onStage("task.finish", str, str2, (Thread) serialThread.get());
            currentOwner.set(str3);
            currentTask.set(str4);
        }
    }

    public static void runAction(String str, String str2, final Action action) {
        runNormal(str, str2, new ThrowingSupplier() {
            @Override
            public final Object get() throws Exception {
                action.run();
                return null;
            }
        });
    }

    /**
     * Owners that take the cross-process file lock. Any other name gets only in-process
     * serialization.
     */
    public static boolean isCrossProcessOwner(String str) {
        return "asr".equals(str) || "bge".equals(str) || "llm".equals(str) || "qnn_model1".equals(str) || "tts".equals(str);
    }

    /**
     * These owners also take exclusiveLock.
     */
    public static boolean isExclusiveOwner(String str) {
        return "qnn_model1".equals(str) || "tts".equals(str);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Handle for a held file lock. The no-argument form is the placeholder for nested
     * acquisitions.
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

    public static final class PrioritizedTask extends FutureTask implements Comparable {
        public final Priority priority;
        public final long sequence;

        public PrioritizedTask(final ThrowingSupplier throwingSupplier, Priority priority, long j) {
            super(new Callable() {
                @Override
                public final Object call() throws Exception {
                    return throwingSupplier.get();
                }
            });
            this.priority = priority == null ? Priority.NORMAL : priority;
            this.sequence = j;
        }

        /**
         * Negative means this task runs first: lower priority level first, then lower sequence. A
         * null other task sorts after this one.
         */
        public int compareWith(PrioritizedTask task) {
            if (task == null) {
                return -1;
            }
            int iCompare = Integer.compare(this.priority.level, task.priority.level);
            return iCompare != 0 ? iCompare : Long.compare(this.sequence, task.sequence);
        }

        @Override // java.lang.Comparable
        public int compareTo(Object obj) {
            return compareWith((PrioritizedTask) obj);
        }
    }
}
