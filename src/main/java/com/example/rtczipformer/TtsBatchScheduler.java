/*
 * Merges streamed text fragments into larger TTS requests and plays them one at a time. onChunk
 * adds fragments to pendingText. flushBatch turns that text into a queued Segment when the next
 * fragment would pass 60 speech characters, when 60 is reached, when the 600 ms timer fires, or at
 * onStreamDone. dispatchNext starts the head segment only while none is in flight, and each
 * completion, failure or timeout calls it again. All mutable state is guarded by lock; a failure
 * records error and discards queued work, and awaitIdle waits on lock for drain or failure.
 */
package com.example.rtczipformer;

import android.os.SystemClock;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.DebugLog;
import unnamed.Precondition;

/**
 * GameSkill TTS 调度器：把流式文本的小片段先放入等待区，再合并成实际 TTS 请求排队。
 *
 * 设计目标：
 * 1. 文本片段先进入“待合并区”，避免每个短片段立即触发一次 TTS 请求。
 * 2. 待合并区满 {@code MAX_BATCH_CHARS} 字、短片段等待满 {@code BATCH_TIMEOUT_MS} 毫秒、输入结束时会 flush。
 * 3. flush 出来的合并文本进入 TTS 请求队列，同一时间只允许一个请求 in-flight。
 * 4. 当前请求完成后才发送下一个；请求失败或超时会清空队列并记录错误。
 * 5. 每个请求最多等待 {@link #estimateTimeoutMillis(String)}。
 */
public final class TtsBatchScheduler implements Closeable {
    /**
     * The merge window is measured from the first fragment of a batch, because scheduleBatchTimer
     * leaves an already running timer alone.
     */
    private static final long BATCH_TIMEOUT_MS = 600L;
    private static final int MAX_BATCH_CHARS = 60;
    /**
     * The per-request timeout is BASE plus PER_CHAR times the speech characters, clamped to the
     * MIN to MAX range (see estimateTimeoutMillis).
     */
    private static final long BASE_TIMEOUT_MS = 3500L;
    private static final long MIN_TIMEOUT_MS = 32000L;
    private static final long MAX_TIMEOUT_MS = 45000L;
    private static final long PER_CHAR_TIMEOUT_MS = 180L;

    public interface Speaker {
        /**
         * The callback should receive one outcome. Only the first report counts and later ones are
         * ignored; if none arrives, the request fails by timeout.
         */
        void speak(String text, SegmentCallback callback);
    }

    public interface SegmentCallback {
        void onComplete();

        void onError(Throwable error);

        /**
         * Lets the speaker ask whether its work still matters. It turns false once the request has
         * settled or timed out, after close, or once an error is recorded.
         */
        boolean isStillCurrent();
    }

    public interface CancelHandle {
        void cancel();
    }

    public interface ScheduleBackend {
        CancelHandle schedule(long delayMs, Runnable task);

        void execute(Runnable task);
    }

    public static final class Segment {
        /**
         * The scheduler generation at queue time. A later mismatch marks the segment as stale.
         */
        public final int generation;
        public final int sequence;
        public final String text;
        public final int chunkCount;
        public final long queuedAt;
        /**
         * Set when runSegment starts the request. Until then it is 0, which elapsedMillis reports
         * as 0 ms.
         */
        public long startedAt;

        public Segment(int generation, int sequence, String text, int chunkCount, long queuedAt) {
            this.generation = generation;
            this.sequence = sequence;
            this.text = text;
            this.chunkCount = chunkCount;
            this.queuedAt = queuedAt;
        }
    }

    public static final class ExecutorBackend implements ScheduleBackend {
        /**
         * Shared by every scheduler built with the one-argument constructor, so they all share one
         * timer thread and one worker thread.
         */
        public static final ExecutorBackend INSTANCE = new ExecutorBackend();

        public final ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "gameskill-tts-batch-timer");
                thread.setDaemon(true);
                return thread;
            }
        });
        public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "gameskill-tts-batch-worker");
                thread.setDaemon(true);
                return thread;
            }
        });

        @Override
        public CancelHandle schedule(long delayMs, Runnable task) {
            // Negative delays are clamped to 0. cancel(false) stops a timer that has not started
            // but does not interrupt one already running.
            ScheduledFuture<?> future = timerExecutor.schedule(task, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
            return new CancelHandle() {
                @Override
                public void cancel() {
                    future.cancel(false);
                }
            };
        }

        @Override
        public void execute(Runnable task) {
            // With a single worker thread, runSegment and therefore speaker.speak calls happen one
            // after another on that thread.
            workerExecutor.execute(task);
        }
    }

    public final Speaker speaker;
    public final ScheduleBackend backend;
    /**
     * Monitor for every mutable field below and for the wait/notify handshake with awaitIdle.
     */
    public final Object lock = new Object();
    public final StringBuilder pendingText = new StringBuilder();
    public final Queue<Segment> requestQueue = new ArrayDeque<>();

    public CancelHandle batchTimer;
    public boolean requestInFlight;
    /**
     * Holds -1 whenever requestInFlight is false; otherwise it is the generation of the segment
     * being spoken.
     */
    public int inFlightGeneration = -1;
    /**
     * Only close increments it, which turns pending timers and queued or running segments stale.
     */
    public int generation;
    public int batchCounter;
    public int chunkCount;
    public int pendingChunks;
    public boolean inputDone;
    public boolean closed;
    /**
     * The first failure of the current generation. Once it is set, new input is ignored, dispatch
     * stops and awaitIdle rethrows it.
     */
    public Throwable error;

    public TtsBatchScheduler(Speaker speaker) {
        this(speaker, ExecutorBackend.INSTANCE);
    }

    public TtsBatchScheduler(Speaker speaker, ScheduleBackend backend) {
        if (speaker == null) {
            Precondition.throwNullPointer("speaker is null");
            throw null;
        }
        if (backend == null) {
            Precondition.throwNullPointer("backend is null");
            throw null;
        }
        this.speaker = speaker;
        this.backend = backend;
    }

    /**
     * Blank or null fragments are dropped before the lock is taken, and nothing is accepted after
     * close or a failure. dispatchNext runs after the lock is released, so a flushed segment can
     * start at once.
     */
    public void onChunk(String text) {
        String cleaned = text == null ? "" : text.trim();
        if (cleaned.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (closed || error != null) {
                return;
            }
            chunkCount++;
            if (DebugLog.isEnabled()) {
                DebugLog.log("batch.onChunk[" + chunkCount + "]: 收到待合并片段, len=" + cleaned.length()
                        + ", speechLen=" + countSpeechChars(cleaned)
                        + ", pendingSpeechLenBefore=" + countSpeechChars(pendingText)
                        + ", pendingChunksBefore=" + pendingChunks
                        + ", text=\"" + cleaned + "\"");
            }
            // The existing batch is flushed first if the new fragment would push it past 60 speech
            // characters. A merged batch therefore stays at 60 or below unless a single fragment
            // is longer. Example: 50 pending plus a fragment of 15 is 65, so the 50 go out alone
            // and the 15 start a new batch.
            if (pendingText.length() > 0
                    && countSpeechChars(pendingText) + countSpeechChars(cleaned) > MAX_BATCH_CHARS) {
                cancelTimer();
                flushBatch("追加后超过 60 字合并上限，先下发已有 batch");
            }
            pendingText.append(cleaned);
            pendingChunks++;
            if (DebugLog.isEnabled()) {
                DebugLog.log("batch.pending: chunk[" + chunkCount + "] 已加入等待区, pendingLen=" + pendingText.length()
                        + ", pendingSpeechLen=" + countSpeechChars(pendingText)
                        + ", pendingChunks=" + pendingChunks
                        + ", endsWithStrongPunctuation=" + endsWithStrongPunctuation(cleaned));
            }
            // A batch that has reached the cap goes out now; otherwise the 600 ms window starts.
            // Example: 40 pending plus a fragment of 20 is exactly 60, which is not over the cap,
            // so both merge and flush together.
            if (countSpeechChars(pendingText) >= MAX_BATCH_CHARS) {
                cancelTimer();
                flushBatch("达到 60 字合并上限");
            } else {
                scheduleBatchTimer();
            }
        }
        dispatchNext();
    }

    public void onStreamDone() {
        synchronized (lock) {
            if (closed || error != null) {
                return;
            }
            // Setting inputDone is what lets isDrained become true, so awaitIdle cannot return
            // normally before this call.
            inputDone = true;
            if (DebugLog.isEnabled()) {
                DebugLog.log("batch.onStreamDone: 输入结束，立即 flush 等待区, pendingSpeechLen="
                        + countSpeechChars(pendingText) + ", pendingChunks=" + pendingChunks);
            }
            cancelTimer();
            flushBatch("输入结束");
            // Wakes awaitIdle if the final flush queued nothing and no request is running.
            notifyStateChanged();
        }
        dispatchNext();
    }

    /**
     * Waits on lock, which releases it, until the scheduler is drained, has failed or has passed
     * the deadline. The loop rechecks after every wakeup, including spurious ones. A timeoutMs of
     * 0 or less fails at once unless the scheduler is already drained or failed.
     */
    public void awaitIdle(long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        synchronized (lock) {
            while (true) {
                if (error != null) {
                    rethrow(error);
                }
                if (isDrained()) {
                    return;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    throw new IllegalStateException("TTS scheduler await timeout");
                }
                lock.wait(remaining);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // This does not stop a request already handed to the speaker. Raising generation and
            // setting closed make that request's isStillCurrent return false.
            closed = true;
            generation++;
            pendingChunks = 0;
            pendingText.setLength(0);
            requestQueue.clear();
            cancelTimer();
            if (DebugLog.isEnabled()) {
                DebugLog.log("batch.close: 关闭调度器，清空等待区和队列");
            }
            lock.notifyAll();
        }
    }

    /**
     * The caller must hold lock. The pending area is emptied even when its trimmed text is empty;
     * in that case no segment is queued and batchCounter does not advance, so sequence numbers
     * count only real requests.
     */
    public final void flushBatch(String reason) {
        String text = pendingText.toString().trim();
        int mergedChunks = pendingChunks;
        pendingText.setLength(0);
        pendingChunks = 0;
        if (text.isEmpty()) {
            if (DebugLog.isEnabled()) {
                if (mergedChunks > 0) {
                    DebugLog.log("batch.flush: 等待区清洗后为空, reason=" + reason
                            + ", mergedChunks=" + mergedChunks);
                }
            }
            return;
        }
        int sequence = ++batchCounter;
        Segment segment = new Segment(generation, sequence, text, mergedChunks, SystemClock.elapsedRealtime());
        requestQueue.add(segment);
        if (DebugLog.isEnabled()) {
            DebugLog.log("batch.flush[" + sequence + "]: 下发为一次实际 TTS 请求"
                    + ", reason=" + reason
                    + ", mergedChunks=" + mergedChunks
                    + ", len=" + text.length()
                    + ", speechLen=" + countSpeechChars(text)
                    + ", queueSizeAfter=" + requestQueue.size()
                    + ", text=\"" + text + "\"");
        }
    }

    /**
     * The caller must hold lock, and nothing happens if a window is already open. The one-slot
     * array lets the task compare itself with batchTimer when it runs, because the handle only
     * exists after schedule returns.
     */
    public final void scheduleBatchTimer() {
        if (batchTimer != null) {
            return;
        }
        final int expectedGeneration = generation;
        final CancelHandle[] handle = new CancelHandle[1];
        batchTimer = handle[0] = backend.schedule(BATCH_TIMEOUT_MS, new Runnable() {
            @Override
            public void run() {
                onBatchTimerFired(expectedGeneration, handle);
            }
        });
        if (DebugLog.isEnabled()) {
            DebugLog.log("batch.timer: 等待 600ms 继续合并小片段, pendingSpeechLen="
                    + countSpeechChars(pendingText) + ", pendingChunks=" + pendingChunks);
        }
    }

    /**
     * Runs the timer logic without the handle identity check, so only the closed, generation and
     * error checks apply.
     */
    public final void onBatchTimerFired(int expectedGeneration) {
        onBatchTimerFired(expectedGeneration, null);
    }

    private void onBatchTimerFired(int expectedGeneration, CancelHandle[] handle) {
        synchronized (lock) {
            // The identity check discards a timer that was cancelled or replaced but ran anyway.
            // The generation check discards a timer from before close.
            if (closed || expectedGeneration != generation || error != null
                    || (handle != null && batchTimer != handle[0])) {
                return;
            }
            batchTimer = null;
            flushBatch("600ms 合并窗口到期");
        }
        dispatchNext();
    }

    public final void cancelTimer() {
        if (batchTimer != null) {
            batchTimer.cancel();
            batchTimer = null;
        }
    }

    /**
     * Takes at most one segment and marks it in flight under lock, then hands it to the backend
     * outside the lock. When nothing can start, it still calls notifyStateChanged, which is how
     * awaitIdle learns that the queue has emptied.
     */
    public final void dispatchNext() {
        final Segment segment;
        synchronized (lock) {
            if (closed || requestInFlight || error != null || requestQueue.isEmpty()) {
                notifyStateChanged();
                return;
            }
            segment = requestQueue.remove();
            requestInFlight = true;
            inFlightGeneration = segment.generation;
        }
        backend.execute(new Runnable() {
            @Override
            public void run() {
                runSegment(segment);
            }
        });
    }

    public final void runSegment(Segment segment) {
        // Works as a settled flag rather than only a timeout flag. The first of completion, error,
        // timeout or a thrown exception sets it, and only that outcome is acted on.
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        long timeoutMs = estimateTimeoutMillis(segment.text);
        segment.startedAt = SystemClock.elapsedRealtime();
        if (DebugLog.isEnabled()) {
            DebugLog.log("queue.start[" + segment.sequence + "]: 开始处理实际 TTS 请求"
                    + ", mergedChunks=" + segment.chunkCount
                    + ", waitInQueue=" + (segment.startedAt - segment.queuedAt) + "ms"
                    + ", timeout=" + timeoutMs + "ms"
                    + ", text=\"" + segment.text + "\"");
        }
        final CancelHandle timeout = backend.schedule(timeoutMs, new Runnable() {
            @Override
            public void run() {
                onRequestTimeout(timedOut, segment);
            }
        });
        try {
            synchronized (lock) {
                // A segment that went stale while queued completes without being spoken. Setting
                // the flag keeps the timeout armed above from failing it later.
                if (closed || segment.generation != generation || error != null) {
                    timeout.cancel();
                    timedOut.set(true);
                    completeRequest(segment);
                    return;
                }
            }
            speaker.speak(segment.text, new SegmentCallback() {
                @Override
                public boolean isStillCurrent() {
                    synchronized (lock) {
                        return !timedOut.get() && !closed && segment.generation == generation && error == null;
                    }
                }

                @Override
                public void onComplete() {
                    if (timedOut.compareAndSet(false, true)) {
                        timeout.cancel();
                        completeRequest(segment);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (timedOut.compareAndSet(false, true)) {
                        timeout.cancel();
                        failRequest(segment, throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            if (timedOut.compareAndSet(false, true)) {
                timeout.cancel();
                failRequest(segment, throwable);
            }
        }
    }

    /**
     * Runs on the timer thread. It does nothing if a completion or error has already settled the
     * segment.
     */
    public final void onRequestTimeout(AtomicBoolean timedOut, Segment segment) {
        if (timedOut.compareAndSet(false, true)) {
            failRequest(segment, new IllegalStateException("TTS segment timeout"));
        }
    }

    public final void completeRequest(Segment segment) {
        synchronized (lock) {
            if (requestInFlight && inFlightGeneration == segment.generation) {
                requestInFlight = false;
                inFlightGeneration = -1;
            }
            if (DebugLog.isEnabled()) {
                long now = SystemClock.elapsedRealtime();
                DebugLog.log("queue.finish[" + segment.sequence + "]: 实际 TTS 请求完成"
                        + ", requestDuration=" + elapsedMillis(segment.startedAt, now) + "ms"
                        + ", totalSinceFlush=" + elapsedMillis(segment.queuedAt, now) + "ms"
                        + ", remainingQueue=" + requestQueue.size());
            }
            notifyStateChanged();
        }
        // Calling dispatchNext after the lock is released starts the next queued segment, keeping
        // requests strictly one after another.
        dispatchNext();
    }

    public final void failRequest(Segment segment, Throwable throwable) {
        synchronized (lock) {
            if (requestInFlight && inFlightGeneration == segment.generation) {
                requestInFlight = false;
                inFlightGeneration = -1;
            }
            if (DebugLog.isEnabled()) {
                DebugLog.log("queue.error[" + segment.sequence + "]: 实际 TTS 请求失败"
                        + ", error=" + errorMessage(throwable));
            }
            // A stale segment's failure frees the in-flight slot but neither records an error nor
            // clears newer work. A current failure wipes the queue, pending text and timer, so
            // nothing further is spoken.
            if (segment.generation == generation) {
                error = throwable == null ? new IllegalStateException("TTS segment failed") : throwable;
                requestQueue.clear();
                pendingText.setLength(0);
                pendingChunks = 0;
                cancelTimer();
            }
            // Wakes awaitIdle so it rechecks the state and rethrows any recorded error.
            lock.notifyAll();
        }
        dispatchNext();
    }

    /**
     * The caller must hold lock, because notifyAll needs its monitor. Waiters are woken only when
     * drained or failed, the two states besides the deadline that end awaitIdle.
     */
    public final void notifyStateChanged() {
        if (isDrained() || error != null) {
            lock.notifyAll();
        }
    }

    public final boolean isDrained() {
        // Requires inputDone, so even an empty scheduler is not drained until onStreamDone has
        // been called.
        return inputDone && !requestInFlight && requestQueue.isEmpty() && pendingText.length() == 0 && error == null;
    }

    public static long elapsedMillis(long from, long to) {
        // A start time of 0 or less means the request never started and is reported as 0; negative
        // spans are also clamped to 0.
        if (from <= 0L) {
            return 0L;
        }
        return Math.max(0L, to - from);
    }

    public static int countSpeechChars(CharSequence text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp) || isCjkCodePoint(cp)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: 60 speech characters give 3500 + 60 × 180 = 14300 ms, which is raised to 32000. The
     * minimum is first exceeded at 159 characters (32120 ms), and 231 or more are capped at 45000.
     */
    public static long estimateTimeoutMillis(String text) {
        int speechChars = countSpeechChars(text);
        long timeout = BASE_TIMEOUT_MS + (long) speechChars * PER_CHAR_TIMEOUT_MS;
        if (timeout < MIN_TIMEOUT_MS) {
            return MIN_TIMEOUT_MS;
        }
        return Math.min(timeout, MAX_TIMEOUT_MS);
    }

    /**
     * Scans backwards, skipping trailing whitespace and closing quotes or brackets, then tests the
     * last other code point. Example: Done!") is true, Done, is false, and an empty or
     * all-whitespace string is false. onChunk uses it for debug logging.
     */
    public static boolean endsWithStrongPunctuation(String text) {
        if (text == null) {
            return false;
        }
        int i = text.length();
        while (i > 0) {
            int cp = Character.codePointBefore(text, i);
            i -= Character.charCount(cp);
            if (Character.isWhitespace(cp) || isClosingPunctuation(cp)) {
                continue;
            }
            return isStrongPunctuation(cp);
        }
        return false;
    }

    public static boolean isCjkCodePoint(int cp) {
        return (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x20000 && cp <= 0x2A6DF)
                || (cp >= 0x2A700 && cp <= 0x2B73F)
                || (cp >= 0x2B740 && cp <= 0x2B81F)
                || (cp >= 0x2B820 && cp <= 0x2CEAF);
    }

    /**
     * The same set as SentenceSplitter.isSentenceEnd plus the ASCII semicolon.
     */
    public static boolean isStrongPunctuation(int cp) {
        return cp == 0x3002
                || cp == 0xFF01
                || cp == '!'
                || cp == 0xFF1F
                || cp == '?'
                || cp == 0xFF1B
                || cp == ';';
    }

    public static boolean isClosingPunctuation(int cp) {
        return cp == '"'
                || cp == '\''
                || cp == 0x201D
                || cp == 0x2019
                || cp == 0x300D
                || cp == 0x300F
                || cp == ')'
                || cp == ']'
                || cp == '}'
                || cp == 0xFF09
                || cp == 0x3011
                || cp == 0x300B;
    }

    /**
     * Exceptions, checked or unchecked, are rethrown unchanged. An Error or any other
     * non-Exception throwable is wrapped in a RuntimeException.
     */
    public static void rethrow(Throwable throwable) throws Exception {
        if (throwable instanceof Exception) {
            throw (Exception) throwable;
        }
        throw new RuntimeException(throwable);
    }

    public static String errorMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "unknown error";
        }
        return throwable.getMessage();
    }
}
