/*
 * Runs proactive speech requests: a cloud LLM reply spoken through TTS, a one-shot reply passed
 * through a transformer and then spoken, or given text spoken directly. Each public start method
 * checks input, the feature switch, proactive-TTS permission, voice-interaction state and the busy
 * flag on the caller's thread. It then hands the work to one daemon thread shared by every
 * instance. Progress reaches a ReplySink, wrapped so that its callbacks stop after close or
 * bumpGeneration. While a game is active, speech goes through RtcManager; otherwise
 * LocalRtcManager speaks sentence by sentence as the LLM streams.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CloudReplyClient;
import unnamed.Diagnostics;
import unnamed.FeatureSwitches;
import unnamed.RtcManager;

public final class CloudSpeaker implements Closeable {
    /**
     * Two-minute limit on waiting for the streamed TTS queue to drain after the LLM stream ends;
     * only the streaming path uses it.
     */
    private static final int STREAM_TIMEOUT_MS = 120000;

    /**
     * Receives progress for one request: onChunk carries stage names such as
     * cloud_llm_request_start rather than reply text, and the full reply arrives through onReply.
     * isActive is polled before steps and during playback, and a false result cancels the request.
     */
    public interface ReplySink {
        void onChunk(String stage);

        void onReply(String reply);

        void onError(String stage, String message);

        boolean isActive();
    }

    private final Context appContext;
    /**
     * Claimed by a start method's compare-and-set and cleared in each worker's finally, so an
     * instance runs at most one request; a start while it is set gets request_rejected.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Captured by wrapSink at each start; incrementing it makes every earlier wrapped sink stop
     * forwarding and report inactive.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final Object lock = new Object();

    /**
     * Once set it is never cleared: workers fail at checkNotReleased, and wrapped sinks forward
     * nothing.
     */
    private volatile boolean released;

    public CloudSpeaker(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Checks run in a fixed order. An empty prompt or a disabled feature reports onError. A denied
     * proactive-TTS check, a blocked voice state or a busy speaker reports request_rejected. Each
     * of these returns false without queuing. Only after busy is claimed is the request counted
     * and queued, and the worker releases both.
     */
    public boolean startLlmSpeech(CloudReplyClient.ReplyRequest request, ReplySink sink) {
        ReplySink wrapped = wrapSink(sink);
        if (request == null || TextUtils.isEmpty(request.getUserContent())) {
            emitError(wrapped, "参数校验失败", "prompt is empty");
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            emitError(wrapped, "LLM + TTS 流程已关闭", "请先在我的页面开启 LLM + TTS 流程。");
            return false;
        }
        if (!LocalRtcManager.allowProactiveTts(appContext, "cloud-request")) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        if (isVoiceBlocked()) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        // compareAndSet claims busy atomically, so two callers racing here cannot both queue work.
        if (!busy.compareAndSet(false, true)) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        // Counted before execute, so hasPendingRequests is already true while the task waits in
        // the queue.
        activeRequests.incrementAndGet();
        executor.execute(() -> runLlmSpeech(wrapped, request));
        return true;
    }

    /**
     * Same gates as startLlmSpeech, but the worker always makes one non-streaming request and
     * passes the reply through transformer, which may be null, before speaking.
     */
    public boolean startReplyThenSpeak(CloudReplyClient.ReplyRequest request, TextTransformer transformer,
                                       ReplySink sink) {
        ReplySink wrapped = wrapSink(sink);
        if (request == null || TextUtils.isEmpty(request.getUserContent())) {
            emitError(wrapped, "参数校验失败", "prompt is empty");
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            emitError(wrapped, "LLM + TTS 流程已关闭", "请先在我的页面开启 LLM + TTS 流程。");
            return false;
        }
        if (!LocalRtcManager.allowProactiveTts(appContext, "cloud-reply-then-speak")) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        if (isVoiceBlocked()) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        if (!busy.compareAndSet(false, true)) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        activeRequests.incrementAndGet();
        executor.execute(() -> runReplyThenSpeak(wrapped, request, transformer));
        return true;
    }

    /**
     * Speaks the given text without contacting the LLM; the gates match startLlmSpeech except that
     * the text itself is validated.
     */
    public boolean speakText(String text, ReplySink sink) {
        ReplySink wrapped = wrapSink(sink);
        if (TextUtils.isEmpty(text)) {
            emitError(wrapped, "参数校验失败", "text is empty");
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            emitError(wrapped, "LLM + TTS 流程已关闭", "请先在我的页面开启 LLM + TTS 流程。");
            return false;
        }
        if (!LocalRtcManager.allowProactiveTts(appContext, "cloud-local-speak")) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        if (isVoiceBlocked()) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        if (!busy.compareAndSet(false, true)) {
            emitStage(wrapped, "request_rejected");
            return false;
        }
        activeRequests.incrementAndGet();
        executor.execute(() -> runSpeakText(wrapped, text));
        return true;
    }

    public boolean isBusy() {
        return busy.get();
    }

    /**
     * Invalidates every sink wrapped so far without touching busy; queued or running work
     * continues, but its callbacks are dropped and throwIfInactive cancels it at its next check.
     */
    public void bumpGeneration() {
        generation.incrementAndGet();
    }

    @Override
    public void close() {
        // busy is cleared here without waiting for a running worker. A later start can still
        // queue, but its worker fails at checkNotReleased, and its wrapped sink forwards nothing
        // because released is set.
        bumpGeneration();
        synchronized (lock) {
            released = true;
        }
        busy.set(false);
    }

    /**
     * A single daemon thread shared by all instances, so requests from different speakers run one
     * after another and do not keep the process alive.
     */
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "gameskill-cloud-prompt-speaker");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Counts queued and running requests across all instances; start methods increment it, and
     * each worker's finally decrements it, never below zero.
     */
    private static final AtomicInteger activeRequests = new AtomicInteger(0);

    public static boolean hasPendingRequests() {
        return activeRequests.get() > 0;
    }

    /**
     * Returns true only while a voice interaction is active, and even then false when a game is
     * active, no speech is detected and no reply is in progress. Example: interaction active, game
     * active and speech detected gives true; interaction inactive gives false whatever the rest.
     */
    public static boolean isVoiceBlocked() {
        if (!LocalRtcManager.isVoiceInteractionActive()) {
            return false;
        }
        return !(RtcManager.isGameActive()
                && !LocalRtcManager.isSpeechDetected()
                && !LocalRtcManager.isReplyInProgress());
    }

    /**
     * The blocked check is repeated because voice state may change while the task waits in the
     * queue. Any failure, including the CancellationException from an expired sink, becomes one
     * onError, which the wrapped sink drops once the speaker is released or the generation moves
     * on.
     */
    private void runLlmSpeech(ReplySink sink, CloudReplyClient.ReplyRequest request) {
        try {
            if (isVoiceBlocked()) {
                emitStage(sink, "request_rejected");
                return;
            }
            checkNotReleased();
            emitStage(sink, "cloud_llm_request_start");
            streamLlmReply(request, sink);
        } catch (Throwable throwable) {
            emitError(sink, "云端 LLM / Melo-TTS 失败", describeError(throwable));
        } finally {
            // Releasing busy and the counter in finally keeps the speaker usable after failures
            // and early returns.
            busy.set(false);
            activeRequests.updateAndGet(n -> Math.max(0, n - 1));
        }
    }

    private void runReplyThenSpeak(ReplySink sink, CloudReplyClient.ReplyRequest request,
                                    TextTransformer transformer) {
        try {
            if (isVoiceBlocked()) {
                emitStage(sink, "request_rejected");
                return;
            }
            checkNotReleased();
            emitStage(sink, "cloud_llm_request_start");
            // False covers an empty reply, an empty transformed reply and voice becoming blocked
            // after the reply; all are turned into one error here.
            if (!requestAndSpeak(request, transformer, sink)) {
                throw new IllegalStateException("voice interaction became active before playback");
            }
        } catch (Throwable throwable) {
            emitError(sink, "云端 LLM / Melo-TTS 失败", describeError(throwable));
        } finally {
            busy.set(false);
            activeRequests.updateAndGet(n -> Math.max(0, n - 1));
        }
    }

    private void runSpeakText(ReplySink sink, String text) {
        try {
            if (isVoiceBlocked()) {
                emitStage(sink, "request_rejected");
                return;
            }
            checkNotReleased();
            speakReply(text, sink);
        } catch (Throwable throwable) {
            emitError(sink, "Melo-TTS 失败", describeError(throwable));
        } finally {
            busy.set(false);
            activeRequests.updateAndGet(n -> Math.max(0, n - 1));
        }
    }

    private void checkNotReleased() {
        synchronized (lock) {
            if (released) {
                throw new IllegalStateException("speaker already released");
            }
        }
    }

    /**
     * Non-streaming request with no transformer; returns whether the reply was spoken.
     */
    private boolean requestReply(CloudReplyClient.ReplyRequest request, ReplySink sink)
            throws Exception {
        return requestAndSpeak(request, null, sink);
    }

    /**
     * With a game active, one full request is spoken through RtcManager. Otherwise the LLM stream
     * is cut into sentences that go to a TtsBatchScheduler as each completes, so speech can start
     * before the reply ends. The raw text is also collected for one final onReply.
     */
    private void streamLlmReply(CloudReplyClient.ReplyRequest request, ReplySink sink)
            throws Exception {
        throwIfInactive(sink);
        if (RtcManager.isGameActive()) {
            if (!requestReply(request, sink)) {
                throw new IllegalStateException("Cloud LLM reply is empty or voice interaction became active");
            }
            return;
        }
        final StringBuilder fullReply = new StringBuilder();
        // Records whether any non-empty chunk arrived, which decides between rethrowing and
        // falling back below.
        AtomicBoolean hasReply = new AtomicBoolean(false);
        // Closed by try-with-resources on every exit, including the fallback return and thrown
        // errors.
        try (TtsBatchScheduler scheduler = new TtsBatchScheduler(
                (text, callback) -> streamFromLlm(sink, text, callback))) {
            SentenceSplitter.SentenceBuffer splitter = new SentenceSplitter.SentenceBuffer();
            try {
                CloudReplyClient.streamReply(request, new CloudReplyClient.ReplyListener() {
                    @Override
                    public void onChunk(String chunk) {
                        // Throwing inside the listener aborts the stream once the sink expires.
                        throwIfInactive(sink);
                        if (TextUtils.isEmpty(chunk)) {
                            return;
                        }
                        hasReply.set(true);
                        fullReply.append(chunk);
                        // Only complete sentences come back from feed; the rest stays buffered
                        // until a later chunk or flush.
                        queueSentences(splitter.feed(chunk), scheduler);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            } catch (IOException e) {
                // Text has already streamed and may be queued for speech, so the partial reply is
                // reported and the IOException propagates instead of requesting the reply again.
                if (hasReply.get()) {
                    flushReply(fullReply, sink);
                    throw e;
                }
                // Nothing streamed yet: fall back to a single non-streaming request.
                if (!requestReply(request, sink)) {
                    throw new IllegalStateException("Cloud LLM reply is empty or voice interaction became active");
                }
                return;
            }
            // Pushes trailing text that never ended a sentence, then tells the scheduler no more
            // input is coming.
            feedSentences(splitter.flush(), scheduler);
            scheduler.onStreamDone();
            String finalReply = fullReply.toString().trim();
            if (TextUtils.isEmpty(finalReply)) {
                throw new IllegalStateException("Cloud LLM reply is empty");
            }
            emitStage(sink, "cloud_llm_request_success");
            emitReply(sink, finalReply);
            // Waits for queued segments to finish, with STREAM_TIMEOUT_MS as the limit, before
            // reporting queue completion.
            scheduler.awaitIdle(STREAM_TIMEOUT_MS);
            emitStage(sink, "melo_tts_queue_complete");
        }
    }

    /**
     * Fetches the whole reply in one call, optionally transforms it, reports it and speaks it.
     * Sink expiry is checked after the network call and after the transform. Returns false without
     * speaking when the reply or transformed text is empty, or when voice becomes blocked; in that
     * last case onReply has already fired.
     */
    private boolean requestAndSpeak(CloudReplyClient.ReplyRequest request, TextTransformer transformer,
                                    ReplySink sink) throws Exception {
        String reply = CloudReplyClient.requestReply(request);
        throwIfInactive(sink);
        if (TextUtils.isEmpty(reply)) {
            Diagnostics.log("Cloud LLM reply is empty");
            return false;
        }
        if (transformer != null) {
            reply = transformer.transform(reply);
        }
        throwIfInactive(sink);
        if (TextUtils.isEmpty(reply)) {
            Diagnostics.log("Cloud LLM reply transformer returned empty text");
            return false;
        }
        emitStage(sink, "cloud_llm_request_success");
        emitReply(sink, reply);
        // Rechecked because voice state may change while the request runs.
        if (isVoiceBlocked()) {
            emitStage(sink, "request_rejected");
            return false;
        }
        speakReply(reply, sink);
        return true;
    }

    /**
     * A disabled feature or an active voice interaction returns with only a log and no stage; a
     * denied proactive-TTS check or a refused RtcManager enqueue reports request_rejected.
     */
    private void speakReply(String reply, ReplySink sink) throws Exception {
        throwIfInactive(sink);
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            Diagnostics.log("LLM + TTS flow is disabled.");
            return;
        }
        if (RtcManager.isGameActive()) {
            // Maps turn events to stages: onStart reports request_queued, onStop reports
            // melo_tts_playback_start, and onDone reports playback and then queue completion. The
            // turn continues only while the wrapped sink is active.
            boolean enqueued = RtcManager.trySpeak(appContext, reply, new LocalRtcManager.TurnCallback() {
                @Override
                public boolean isActive() {
                    return sink == null || sink.isActive();
                }

                @Override
                public void onDone() {
                    reportStage(sink, "melo_tts_playback_complete");
                    reportStage(sink, "melo_tts_queue_complete");
                }

                @Override
                public void onError(Throwable throwable) {
                    reportError(sink, "连续 RTC 主动播报失败", errorMessage(throwable));
                }

                @Override
                public void onStart() {
                    reportStage(sink, "request_queued");
                }

                @Override
                public void onStop() {
                    reportStage(sink, "melo_tts_playback_start");
                }
            });
            if (!enqueued) {
                emitStage(sink, "request_rejected");
            }
            return;
        }
        if (LocalRtcManager.isVoiceInteractionActive()) {
            Diagnostics.log("voice interaction is active; skip proactive Melo-TTS playback");
            return;
        }
        if (!LocalRtcManager.allowProactiveTts(appContext, "cloud-speak-internal")) {
            emitStage(sink, "request_rejected");
            return;
        }
        // Each segment from SpeechText is spoken through streamSpeak; queue completion is reported
        // after synthesize returns.
        SpeechText.synthesize(reply, (text, callback) -> speakFromQueue(sink, text, callback));
        emitStage(sink, "melo_tts_queue_complete");
    }

    private void streamFromLlm(ReplySink sink, String text, TtsBatchScheduler.SegmentCallback callback) {
        streamSpeak(text, sink, callback);
    }

    private void speakFromQueue(ReplySink sink, String text, TtsBatchScheduler.SegmentCallback callback) {
        streamSpeak(text, sink, callback);
    }

    /**
     * Speaks one segment for the scheduler or SpeechText. Failures, including a disabled feature
     * or an active voice interaction, go to callback.onError instead of being thrown. A denied
     * proactive-TTS check reports request_rejected and then completes the segment normally, so the
     * caller moves on.
     */
    private void streamSpeak(String text, ReplySink sink, TtsBatchScheduler.SegmentCallback callback) {
        try {
            throwIfInactive(sink);
            if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
                throw new IllegalStateException("LLM + TTS flow is disabled.");
            }
            if (LocalRtcManager.isVoiceInteractionActive()) {
                throw new IllegalStateException("voice interaction is active; skip proactive Melo-TTS playback");
            }
            if (!LocalRtcManager.allowProactiveTts(appContext, "cloud-stream-speak")) {
                emitStage(sink, "request_rejected");
                callback.onComplete();
                return;
            }
            LocalRtcManager.speakDefault(appContext, text, new LocalRtcManager.TtsPlaybackCallback() {
                @Override
                public boolean isActive() {
                    // Playback stops once the segment is superseded or the sink expires.
                    return callback.isStillCurrent() && (sink == null || sink.isActive());
                }

                @Override
                public void onStarted() {
                    emitStage(sink, "melo_tts_synth_start");
                }

                @Override
                public void onFirstAudio(long offset) {
                    emitStage(sink, "melo_tts_synth_success");
                    emitStage(sink, "melo_tts_playback_start");
                }

                @Override
                public void onPlaybackDone(long offset) {
                    emitStage(sink, "melo_tts_playback_complete");
                }
            });
            callback.onComplete();
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    // Forwards callbacks only while this speaker is unreleased and no newer generation has started.
    private ReplySink wrapSink(ReplySink sink) {
        // Generation at wrap time; for example, wrapped at 3, a bumpGeneration makes it 4 and this
        // sink stops forwarding.
        final int expectedGeneration = generation.get();
        return new ReplySink() {
            private boolean isCurrent() {
                return !released && generation.get() == expectedGeneration;
            }

            @Override
            public boolean isActive() {
                return isCurrent() && (sink == null || sink.isActive());
            }

            @Override
            public void onChunk(String stage) {
                if (isCurrent() && sink != null) sink.onChunk(stage);
            }

            @Override
            public void onReply(String reply) {
                // Reply text also needs the inner sink to be active, whereas stages and errors
                // only need the speaker to be current.
                if (isActive() && sink != null) sink.onReply(reply);
            }

            @Override
            public void onError(String stage, String message) {
                if (isCurrent() && sink != null) sink.onError(stage, message);
            }
        };
    }

    /**
     * Applied to the complete non-streaming reply; an empty result makes requestAndSpeak return
     * false.
     */
    public interface TextTransformer {
        String transform(String text);
    }

    /**
     * Uses the exception message, or "unknown error" for a null throwable or an empty message.
     */
    private static String describeError(Throwable throwable) {
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            return throwable.getMessage();
        }
        return "unknown error";
    }

    private static String errorMessage(Throwable throwable) {
        return describeError(throwable);
    }

    private static void emitError(ReplySink sink, String stage, String message) {
        if (sink != null) sink.onError(stage, message);
    }

    private static void emitReply(ReplySink sink, String reply) {
        if (sink != null) sink.onReply(reply);
    }

    private static void emitStage(ReplySink sink, String stage) {
        if (sink != null) sink.onChunk(stage);
    }

    private static void reportStage(ReplySink sink, String stage) {
        emitStage(sink, stage);
    }

    private static void reportError(ReplySink sink, String stage, String message) {
        emitError(sink, stage, message);
    }

    private static void queueSentences(List<String> sentences, TtsBatchScheduler scheduler) {
        feedSentences(sentences, scheduler);
    }

    /**
     * Normalizes each sentence for speech and skips any that become empty.
     */
    private static void feedSentences(List<String> sentences, TtsBatchScheduler scheduler) {
        for (String sentence : sentences) {
            String speakable = SpeechText.normalizeForSpeech(sentence);
            if (!TextUtils.isEmpty(speakable)) {
                scheduler.onChunk(speakable);
            }
        }
    }

    /**
     * Reports the trimmed partial reply only if it is non-empty.
     */
    private static void flushReply(StringBuilder fullReply, ReplySink sink) {
        String reply = fullReply == null ? "" : fullReply.toString().trim();
        if (!TextUtils.isEmpty(reply)) {
            emitReply(sink, reply);
        }
    }

    /**
     * A null sink never cancels; an inactive one raises CancellationException, which the run
     * methods report through onError.
     */
    private static void throwIfInactive(ReplySink sink) {
        if (sink != null && !sink.isActive()) {
            throw new CancellationException("proactive speech context expired");
        }
    }
}
