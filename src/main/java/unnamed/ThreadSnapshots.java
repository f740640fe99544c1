/*
 * Logs which threads of the current process are running by reading the Linux per-thread entries
 * under `/proc/<pid>/task`. `listThreads` keeps the threads whose `comm` name passes
 * `isMatchingThread`, takes the `State` line from `status` and the user and system CPU times from
 * `stat`, and sorts the threads busiest first. `logThreadSnapshot` adds the phase, `modelPath`,
 * task and the given Java thread to one message, lists at most 32 threads, and turns any failure
 * into a warning. The helpers return empty text, zeros or a caller-chosen default instead of
 * throwing on unreadable files or bad numbers.
 */
package unnamed;

import android.os.Process;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ThreadSnapshots {
    private static final String TAG = "QnnThreadSnapshot";
    private static final String STAT_FILE_NAME = "stat";
    private static final String STATUS_FILE_NAME = "status";
    private static final String COMM_FILE_NAME = "comm";
    private static final String STATE_LINE_PREFIX = "State:";
    private static final String GAMESKILL_QNN_WORKER_PREFIX = "gameskill-qnn";
    /**
     * Indexes count from the first field after the command name. There the state field is index 0,
     * so the user time field is index 11 and the system time field is index 12.
     */
    private static final int STAT_USER_TIME_INDEX = 11;
    private static final int STAT_SYSTEM_TIME_INDEX = 12;
    /**
     * Caps how many threads are written into one log message.
     */
    private static final int MAX_THREAD_LINES = 32;

    /**
     * A null or empty name never matches. An exact match with a non-empty expected name always
     * does. Any other name is decided by the prefix test.
     */
    public static boolean isMatchingThread(String threadName, String expectedThreadName) {
        if (threadName == null || threadName.isEmpty()) {
            return false;
        }
        if (expectedThreadName != null && !expectedThreadName.isEmpty()
                && expectedThreadName.equals(threadName)) {
            return true;
        }
        return threadName.startsWith("")
                || threadName.startsWith(GAMESKILL_QNN_WORKER_PREFIX);
    }

    public static List<ThreadInfo> listThreads(int processId, String expectedThreadName) {
        // Each subdirectory of `task` is one thread, named by its numeric thread id.
        File taskDirectory = new File("/proc/" + processId + "/task");
        File[] taskEntries = taskDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null && pathname.isDirectory();
            }
        });
        // `listFiles` returns null when the directory cannot be read, and that case becomes an
        // empty list.
        if (taskEntries == null || taskEntries.length == 0) {
            return Collections.emptyList();
        }

        List<ThreadInfo> threadInfos = new ArrayList<>();
        for (File taskEntry : taskEntries) {
            // A non-numeric directory name parses to -1 and is skipped.
            int threadId = parseIntOr(taskEntry.getName(), -1);
            if (threadId <= 0) {
                continue;
            }
            String threadName = readFileText(new File(taskEntry, COMM_FILE_NAME));
            if (!isMatchingThread(threadName, expectedThreadName)) {
                continue;
            }
            String threadState = readStateLine(new File(taskEntry, STATUS_FILE_NAME));
            // An unreadable `stat` file gives zero times, but the thread is still listed.
            ProcStat procStat = parseStatFields(readFileText(new File(taskEntry, STAT_FILE_NAME)));
            threadInfos.add(new ThreadInfo(
                    threadId,
                    threadName,
                    threadState,
                    procStat.userTime,
                    procStat.systemTime));
        }
        // Busiest threads (user + system time) first, then by thread id.
        Collections.sort(threadInfos, new Comparator<ThreadInfo>() {
            @Override
            public int compare(ThreadInfo left, ThreadInfo right) {
                long leftTotal = left.userTime + left.systemTime;
                long rightTotal = right.userTime + right.systemTime;
                // Right is compared before left, so higher totals sort first. For example, totals
                // of 50 and 20 put the 50 thread first, and equal totals fall back to ascending
                // thread id.
                int totalCompare = Long.compare(rightTotal, leftTotal);
                if (totalCompare != 0) {
                    return totalCompare;
                }
                return Integer.compare(left.tid, right.tid);
            }
        });
        return threadInfos;
    }

    public static void logThreadSnapshot(String phase, String modelPath, String task, Thread expectedThread) {
        try {
            int processId = Process.myPid();
            int currentThreadId = Process.myTid();
            String javaWorker = expectedThread == null ? "null"
                    : "" + expectedThread.getId() + ", name=" + expectedThread.getName()
                            + ", alive=" + expectedThread.isAlive();
            // The Java thread's name is passed as the expected name so that a thread with that
            // exact kernel name is kept by `isMatchingThread`.
            List<ThreadInfo> threadInfos = listThreads(processId, expectedThread == null ? null : expectedThread.getName());

            StringBuilder message = new StringBuilder();
            message.append("phase=").append(nullToEmpty(phase));
            message.append(", pid=").append(processId);
            message.append(", currentTid=").append(currentThreadId);
            message.append(", currentThread=").append(Thread.currentThread().getName());
            message.append(", owner=").append(nullToEmpty(modelPath));
            message.append(", task=").append(nullToEmpty(task));
            message.append(", javaWorker={")
                    .append(javaWorker)
                    .append('}');
            message.append(", matchingThreads=").append(threadInfos.size());

            // With 40 matching threads, 32 are written and the message ends with `omitted=8`.
            int emittedCount = Math.min(threadInfos.size(), MAX_THREAD_LINES);
            for (int index = 0; index < emittedCount; index++) {
                message.append("")
                        .append(index)
                        .append("={")
                        .append(threadInfos.get(index).describe(currentThreadId))
                        .append('}');
            }
            if (threadInfos.size() > emittedCount) {
                message.append(", omitted=")
                        .append(threadInfos.size() - emittedCount);
            }
            AppLogger.info(TAG, message.toString());
        } catch (Throwable throwable) {
            AppLogger.warning(TAG, "snapshot failed: " + messageOf(throwable));
        }
    }

    /**
     * `parseInt` also throws `NumberFormatException` for null text, so null yields the default as
     * well.
     */
    public static int parseIntOr(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Same contract as `parseIntOr`, for long values; null text also yields the default.
     */
    public static long parseLongOr(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    // Reads utime and stime from the fields that follow the parenthesised command name.
    public static ProcStat parseStatFields(String statText) {
        if (statText == null) {
            return ProcStat.empty();
        }
        // The last `)` is used because the command name itself may contain `)` or spaces. For `"12
        // (a) b) S …"`, the name ends at the second `)`.
        int nameEnd = statText.lastIndexOf(')');
        // The `+ 2` skips the closing `)` and the space after it, so at least one character must
        // follow.
        if (nameEnd < 0 || nameEnd + 2 >= statText.length()) {
            return ProcStat.empty();
        }
        String tail = statText.substring(nameEnd + 2).trim();
        if (tail.isEmpty()) {
            return ProcStat.empty();
        }
        String[] fields = tail.split("");
        // Index 12 must exist, so at least 13 fields are needed.
        if (fields.length <= STAT_SYSTEM_TIME_INDEX) {
            return ProcStat.empty();
        }
        long userTime = parseLongOr(fields[STAT_USER_TIME_INDEX], 0L);
        long systemTime = parseLongOr(fields[STAT_SYSTEM_TIME_INDEX], 0L);
        // The result is marked valid even when a field fails to parse and falls back to 0.
        return new ProcStat(true, userTime, systemTime);
    }

    /**
     * Returns the text after `State:`, trimmed. It returns "" when the file is missing, empty or
     * has no such line.
     */
    public static String readStateLine(File statusFile) {
        String statusText = readFileText(statusFile);
        if (statusText == null || statusText.isEmpty()) {
            return "";
        }
        String[] lines = statusText.split("");
        for (String line : lines) {
            if (line != null && line.startsWith(STATE_LINE_PREFIX)) {
                return line.substring(STATE_LINE_PREFIX.length()).trim();
            }
        }
        return "";
    }

    /**
     * Reads the whole file as UTF-8 and trims it. A null path, a path that is not a regular file,
     * or an `IOException` all give "".
     */
    public static String readFileText(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * A blank or missing message falls back to `String.valueOf`, which gives "null" for a null
     * throwable.
     */
    public static String messageOf(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        return message != null && !message.trim().isEmpty() ? message : String.valueOf(throwable);
    }

    /**
     * Immutable record of one thread's id, name, state line and CPU times.
     */
    public static final class ThreadInfo {
        public final int tid;
        public final String threadName;
        public final String state;
        public final long userTime;
        public final long systemTime;

        public ThreadInfo(int tid, String threadName, String state, long userTime, long systemTime) {
            this.tid = tid;
            this.threadName = threadName;
            this.state = state;
            this.userTime = userTime;
            this.systemTime = systemTime;
        }

        /**
         * `current=true` marks the thread that is taking the snapshot.
         */
        public String describe(int currentThreadId) {
            StringBuilder builder = new StringBuilder("");
            builder.append(tid)
                    .append(", name=").append(threadName)
                    .append(", state=").append(state)
                    .append(", utime=").append(userTime)
                    .append(", stime=").append(systemTime)
                    .append(", current=").append(tid == currentThreadId);
            return builder.toString();
        }
    }

    /**
     * CPU times parsed from a `stat` line; `valid` is false only for the `empty` result.
     */
    public static final class ProcStat {
        public final boolean valid;
        public final long userTime;
        public final long systemTime;

        public ProcStat(boolean valid, long userTime, long systemTime) {
            this.valid = valid;
            this.userTime = userTime;
            this.systemTime = systemTime;
        }

        public static ProcStat empty() {
            return new ProcStat(false, 0L, 0L);
        }
    }
}
