/*
 * Runs proactive prompt requests on one daemon worker thread. requestPrompt checks switches, voice
 * activity and a busy flag; the worker then loads the local LLM under a scheduler lease, generates
 * and cleans a reply, applies an optional transform, frees the model and speaks the text. All
 * state is static: lock guards the model and context, and two flags keep requests and prewarms
 * from overlapping. Cancellation is an id watermark that is checked between steps.
 */
package com.example.rtczipformer;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.llm.LocalLlmSetup;
import com.cyrato.gameskill.llm.Qwen3GenieWrapper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AppLogger;
import unnamed.Diagnostics;
import unnamed.FeatureSwitches;
import unnamed.QnnSerialCoordinator;
import unnamed.ReplyText;
import unnamed.RtcManager;
import unnamed.TraceLog;

public abstract class LocalPromptSpeaker {
    private static final String TAG = "LocalPromptSpeaker";

    /**
     * ensureReady and ensureLlmLoaded throw IllegalStateException while this is null; reset clears
     * it.
     */
    public static Context appContext;
    /**
     * Null until ensureLlmLoaded builds it; releaseLlm closes and clears it.
     */
    public static Qwen3GenieWrapper localLlm;
    /**
     * One daemon thread runs prewarm tasks and prompt requests one after another, in submission
     * order.
     */
    public static final ExecutorService speakerExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gameskill-local-prompt-speaker");
        thread.setDaemon(true);
        return thread;
    });
    public static final Object lock = new Object();
    /**
     * Set when requestPrompt hands work to the worker and cleared in the worker's finally; while
     * it is set, new requests, prewarm and the idle release all back off.
     */
    public static final AtomicBoolean promptBusy = new AtomicBoolean(false);
    public static final AtomicBoolean prewarmRunning = new AtomicBoolean(false);
    /**
     * incrementAndGet makes the first id 1, and cancelledUpTo starts at 0, so no request counts as
     * cancelled until markCancelled runs.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);
    // Every request id up to this value counts as cancelled.
    public static final AtomicInteger cancelledUpTo = new AtomicInteger(0);

    /**
     * Returns true when the model is already loaded or a load task was queued; a load that fails
     * inside the task is only logged and traced.
     */
    public static boolean prewarm(Context context) {
        if (context == null) {
            AppLogger.error(TAG, "prewarm skipped: context is null");
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(context)) {
            AppLogger.info(TAG, "prewarm skipped: LLM+TTS flow is disabled");
            return false;
        }
        setContext(context.getApplicationContext());
        if (LocalRtcManager.isVoiceInteractionActive()) {
            AppLogger.info(TAG, "prewarm skipped: voice interaction is active");
            return false;
        }
        synchronized (lock) {
            if (hasLlm()) {
                AppLogger.info(TAG, "prewarm skipped: local LLM already ready");
                return true;
            }
        }
        if (promptBusy.get()) {
            AppLogger.info(TAG, "prewarm skipped: local prompt request is busy");
            return false;
        }
        // Claims the prewarm slot; the finally below frees it whether the task loads, skips or
        // throws.
        if (!prewarmRunning.compareAndSet(false, true)) {
            AppLogger.info(TAG, "prewarm skipped: local LLM prewarm is already running");
            return false;
        }
        speakerExecutor.execute(() -> {
            TraceLog.Span span = TraceLog.startSpan("local_llm", "prewarm", "");
            try {
                // Rechecked on the worker because the task may wait in the queue while voice state
                // changes.
                if (LocalRtcManager.isVoiceInteractionActive()) {
                    AppLogger.info(TAG, "prewarm cancelled before run: voice interaction is active");
                    span.end("skipped=voice_active");
                } else {
                    // hasLlm is tested again under lock because the model may have been loaded
                    // since the first check.
                    QnnSerialCoordinator.runAction("llm", "local-prompt-prewarm", () -> {
                        synchronized (lock) {
                            if (hasLlm()) {
                                AppLogger.info(TAG, "prewarm finished early: local LLM already ready");
                                return;
                            }
                        }
                        ensureReady();
                    });
                    AppLogger.info(TAG, "prewarm success: local LLM ready");
                    span.end("ready");
                }
            } catch (Throwable throwable) {
                span.error(throwable);
                AppLogger.error(TAG, "prewarm failed", throwable);
            } finally {
                prewarmRunning.set(false);
            }
        });
        return true;
    }

    /**
     * Work already running is not interrupted, and ensureReady throws until setContext runs again.
     */
    public static void reset() {
        synchronized (lock) {
            releaseLlm();
            appContext = null;
        }
        promptBusy.set(false);
        prewarmRunning.set(false);
    }

    /**
     * Releases the idle local LLM before proactive TTS. Returns false while a prompt request or
     * prewarm is running, or when the release fails.
     */
    public static boolean releaseForProactiveTts(String reason) {
        if (promptBusy.get()
                || prewarmRunning.get()) {
            return false;
        }
        synchronized (lock) {
            // Rechecked under lock because either flag may have been set since the first read.
            if (promptBusy.get()
                    || prewarmRunning.get()) {
                return false;
            }
            if (localLlm == null) {
                return true;
            }
            try {
                releaseLlm();
                AppLogger.info(
                        TAG,
                        "released idle local LLM for proactive TTS: "
                                + (reason == null ? "unspecified" : reason));
                return true;
            } catch (Throwable error) {
                AppLogger.warning(
                        TAG,
                        "idle local LLM release failed before proactive TTS",
                        error);
                return false;
            }
        }
    }

    /**
     * Frees the local LLM once the reply is done, before shared TTS is started.
     */
    public static void releaseAfterReply() {
        // Ignores promptBusy because requestPrompt calls it from the worker while its own request
        // still holds that flag.
        synchronized (lock) {
            if (localLlm == null) {
                return;
            }
            releaseLlm();
        }
        AppLogger.info(TAG, "released local LLM after reply before proactive TTS");
    }

    /**
     * Callers in this class hold lock. The field is nulled in finally, so a failing close still
     * drops the reference while its exception propagates.
     */
    public static void releaseLlm() {
        Qwen3GenieWrapper llm = localLlm;
        if (llm == null) {
            return;
        }
        try {
            llm.close();
        } finally {
            localLlm = null;
        }
    }

    /**
     * Returns true only when work is handed to the worker; each false return has already sent a
     * failure or the request_queued status, and accepted work reports later through the callback.
     */
    public static boolean requestPrompt(Context context, String prompt, TextTransform textTransform, PromptCallback callback) {
        if (TextUtils.isEmpty(prompt)) {
            notifyFailure(callback, "\u53c2\u6570\u6821\u9a8c\u5931\u8d25", "prompt is empty");
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(context)) {
            notifyFailure(callback, "LLM + TTS \u6d41\u7a0b\u5df2\u5173\u95ed", "\u8bf7\u5148\u5728\u6211\u7684\u9875\u9762\u5f00\u542f LLM + TTS \u6d41\u7a0b\u3002");
            return false;
        }
        if (!LocalRtcManager.allowProactiveTts(context.getApplicationContext(), "local-request")) {
            notifyState(callback, "request_queued");
            return false;
        }
        if (isVoiceBlocking()) {
            AppLogger.info(TAG, "local prompt request skipped: voice interaction is active");
            notifyState(callback, "request_queued");
            return false;
        }
        // Allows one request at a time; the worker's finally clears the flag on every path,
        // including the early returns inside the lambda.
        if (!promptBusy.compareAndSet(false, true)) {
            notifyState(callback, "request_queued");
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        // Example: after a cancel, counter is 4 and cancelledUpTo is 4; this request gets 5, and 4
        // >= 5 is false, so it is live.
        final int requestId = requestCounter.incrementAndGet();
        speakerExecutor.execute(() -> {
            try {
                if (isCancelledSince(requestId)) {
                    AppLogger.info(TAG, "local prompt request cancelled before worker run");
                    notifyState(callback, "request_cancelled");
                } else if (isVoiceBlocking()) {
                    AppLogger.info(TAG, "local prompt request cancelled before run: voice interaction is active");
                    notifyState(callback, "tts_skipped_voice_active");
                } else {
                    final String reply;
                    // A null lease means the scheduler refused the proactive job; a real lease is
                    // closed right after generation, before the reply is transformed or spoken.
                    try (ModelScheduler.Lease lease =
                            ModelScheduler.tryAcquireProactive(
                                    ModelScheduler.JobType.PROACTIVE_LLM)) {
                        if (lease == null) {
                            AppLogger.info(TAG,
                                    "local prompt request cancelled: user/local-model turn owns scheduler");
                            notifyState(callback, "tts_skipped_voice_active");
                            return;
                        }
                        // generateReply yields null when cancelled or when the cleaned reply is
                        // empty.
                        reply = (String) QnnSerialCoordinator.runNormal(
                                "llm",
                                "local-prompt-request",
                                () -> generateReply(
                                        applicationContext,
                                        prompt,
                                        callback,
                                        requestId));
                    }
                    if (!TextUtils.isEmpty(reply)) {
                        String transformedReply = applyReplyPolicy(reply, textTransform);
                    // Last cancel point before anything is published: a cancel or a pending
                    // scheduler candidate drops the finished reply.
                    if (isCancelledSince(requestId)
                            || ModelScheduler.isCandidatePending()) {
                        AppLogger.info(
                                TAG,
                                "local prompt request cancelled after final reply policy");
                        notifyState(callback, "request_cancelled");
                        return;
                    }
                        // Order matters: the model is freed first, then the success status, the
                        // result and the speech follow.
                        releaseAfterReply();
                        notifyState(callback, "local_llm_request_success");
                        notifyResult(callback, transformedReply);
                        speakReply(toSpeechText(transformedReply), callback, requestId);
                    } else if (isCancelledSince(requestId)) {
                        notifyState(callback, "request_cancelled");
                    }
                    AppLogger.info(TAG, "local prompt request finished");
                }
            } catch (Throwable throwable) {
                AppLogger.error(TAG, "local prompt request failed", throwable);
                notifyFailure(callback, "\u672c\u5730\u4e3b\u52a8\u63a8\u7406\u5931\u8d25", throwable.getMessage() == null ? "unknown error" : throwable.getMessage());
            } finally {
                promptBusy.set(false);
            }
        });
        return true;
    }

    /**
     * Cancellation is checked after the possibly slow load and again after generation; the first
     * check sends request_cancelled, while the second returns null silently and leaves that status
     * to requestPrompt.
     */
    public static String generateReply(Context context, String prompt, PromptCallback callback, int requestId) throws IOException {
        setContext(context);
        ensureReady();
        if (isCancelledSince(requestId)) {
            AppLogger.info(TAG, "local prompt request cancelled after ensureReady");
            notifyState(callback, "request_cancelled");
            return null;
        }
        notifyState(callback, "local_llm_request_start");
        // Reset so each prompt is answered without earlier context; the empty token callback means
        // only the full returned text is used.
        localLlm.resetConversation();
        String reply = sanitizeReply(localLlm.generate(prompt, token -> {
        }));
        if (TextUtils.isEmpty(reply)) {
            Diagnostics.fail("Local LLM reply is empty");
            return null;
        }
        if (isCancelledSince(requestId)) {
            AppLogger.info(TAG, "local prompt request cancelled after LLM reply");
            return null;
        }
        return reply;
    }

    /**
     * While a game is active the whole text goes to RtcManager.trySpeak; otherwise
     * SpeechText.synthesize splits it and each segment plays through LocalRtcManager, with
     * cancellation and gates rechecked for each segment.
     */
    public static void speakReply(String text, PromptCallback callback, int requestId) throws Exception {
        String normalizedReply = text == null ? "" : text.trim();
        if (normalizedReply.isEmpty()) {
            return;
        }
        // A null callback counts as active.
        if (isCancelledSince(requestId) || (callback != null && !callback.isActive())) {
            AppLogger.info(TAG, "local prompt request cancelled before shared TTS");
            notifyState(callback, "request_cancelled");
            return;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            Diagnostics.fail("LLM + TTS flow is disabled.");
            return;
        }
        if (RtcManager.isGameActive()) {
            // Maps game-route events to statuses: start as request_queued, stop as playback start,
            // done as playback complete. A false from trySpeak reports resource busy, and in
            // either case the local route below is skipped.
            if (!RtcManager.trySpeak(appContext, normalizedReply, new LocalRtcManager.TurnCallback() {
                @Override
                public boolean isActive() {
                    return !isCancelled(requestId) && (callback == null || callback.isActive());
                }

                @Override
                public void onStart() {
                    reportState(callback, "request_queued");
                }

                @Override
                public void onStop() {
                    reportState(callback, "melo_tts_playback_start");
                }

                @Override
                public void onDone() {
                    reportState(callback, "melo_tts_playback_complete");
                }

                @Override
                public void onError(Throwable throwable) {
                    reportError(
                            callback,
                            "连续 RTC 主动播报失败",
                            throwable == null || TextUtils.isEmpty(throwable.getMessage())
                                    ? "continuous proactive speech failed"
                                    : throwable.getMessage());
                }
            })) {
                notifyState(callback, "tts_skipped_resource_busy");
            }
            return;
        }
        if (LocalRtcManager.isVoiceInteractionActive()) {
            Diagnostics.fail("voice interaction is active; skip proactive Melo-TTS playback");
            return;
        }
        if (!LocalRtcManager.allowProactiveTts(
                appContext, "local-shared-tts")) {
            notifyState(callback, "tts_skipped_resource_busy");
            return;
        }
        // Every path ends in handle.onComplete or handle.onError: a cancel or a refused gate
        // completes quietly, while a disabled flow or active voice throws so that it reaches
        // onError.
        SpeechText.synthesize(normalizedReply, (segment, handle) -> {
            try {
                if (isCancelledSince(requestId) || (callback != null && !callback.isActive())) {
                    AppLogger.info(TAG, "local prompt request cancelled before shared TTS segment");
                    notifyState(callback, "request_cancelled");
                    handle.onComplete();
                    return;
                }
                if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
                    throw new IllegalStateException("LLM + TTS flow is disabled.");
                }
                if (LocalRtcManager.isVoiceInteractionActive()) {
                    throw new IllegalStateException("voice interaction is active; skip proactive Melo-TTS playback");
                }
                if (LocalRtcManager.allowProactiveTts(
                        appContext, "local-shared-tts-segment")) {
                    // Each segment gets its own listener with the same id, so a later cancel stops
                    // its playback.
                    LocalRtcManager.speakDefault(appContext, segment, new LocalPlaybackListener(requestId, callback));
                    handle.onComplete();
                } else {
                    notifyState(callback, "tts_skipped_resource_busy");
                    handle.onComplete();
                }
            } catch (Throwable throwable) {
                handle.onError(throwable);
            }
        });
    }

    public static void reportError(PromptCallback callback, String code, String message) {
        notifyFailure(callback, code, message);
    }

    public static void reportState(PromptCallback callback, String state) {
        notifyState(callback, state);
    }

    /**
     * Same test as isCancelledSince, used by LocalPlaybackListener.
     */
    public static boolean isCancelled(int requestId) {
        return isCancelledSince(requestId);
    }

    /**
     * Without a transform, the reply (already cleaned by generateReply) is returned as is;
     * transform output is cleaned again, and an empty result gives null after Diagnostics.fail.
     */
    public static String applyReplyPolicy(String reply, TextTransform textTransform) {
        if (textTransform == null) {
            return reply;
        }
        String transformedReply = sanitizeReply(textTransform.transform(reply));
        if (!TextUtils.isEmpty(transformedReply)) {
            return transformedReply;
        }
        Diagnostics.fail("Local LLM reply was rejected by final reply policy");
        return null;
    }

    /**
     * Does not clear promptBusy or interrupt generation; the worker notices the cancel at its next
     * check.
     */
    public static void cancelPrompt() {
        markCancelled();
        LocalRtcManager.stopExternalTts("local-prompt-cancel");
        AppLogger.info(TAG, "local prompt request/playback cancel requested");
    }

    /**
     * max keeps the watermark from moving back. Example: counter 7 and cancelledUpTo 3 gives 7, so
     * ids 1 to 7 read as cancelled and the next id, 8, does not.
     */
    public static void markCancelled() {
        int current = requestCounter.get();
        cancelledUpTo.accumulateAndGet(current, Math::max);
    }

    public static String sanitizeReply(String text) {
        return ReplyText.clean(text);
    }

    /**
     * Used only for the spoken text; onResult receives the unconverted reply.
     */
    public static String toSpeechText(String text) {
        return ReplyText.forSpeech(text);
    }

    /**
     * The notify helpers drop the event when callback is null, so callers may pass null.
     */
    public static void notifyFailure(PromptCallback callback, String code, String message) {
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }

    public static void notifyResult(PromptCallback callback, String text) {
        if (callback != null) {
            callback.onResult(text);
        }
    }

    public static void notifyState(PromptCallback callback, String state) {
        if (callback != null) {
            callback.onStatus(state);
        }
    }

    /**
     * Builds the model only while localLlm is null, after preparing paths and configuring native
     * library paths; if any step throws, localLlm stays null and the next call retries.
     */
    public static void ensureLlmLoaded() throws IOException {
        synchronized (lock) {
            if (appContext == null) {
                throw new IllegalStateException("LocalPromptSpeaker is not initialized.");
            }
            if (localLlm == null) {
                LocalLlmSetup.LocalLlmPaths llmPaths = LocalLlmSetup.prepareLocalLlm(appContext);
                LocalLlmSetup.configureNativeLibraryPaths(appContext);
                localLlm = new Qwen3GenieWrapper(llmPaths.modelDir.getAbsolutePath(), llmPaths.htpConfigFile.getAbsolutePath(), llmPaths.runtimeDir.getAbsolutePath());
            }
        }
    }

    public static void ensureReady() throws IOException {
        synchronized (lock) {
            if (appContext == null) {
                throw new IllegalStateException("LocalPromptSpeaker is not initialized.");
            }
            ensureLlmLoaded();
        }
    }

    /**
     * A null context throws here, which is why prewarm checks for null first.
     */
    public static void setContext(Context context) {
        synchronized (lock) {
            appContext = context.getApplicationContext();
        }
    }

    public static boolean isCancelledSince(int requestId) {
        return cancelledUpTo.get() >= requestId;
    }

    public static boolean isReady() {
        synchronized (lock) {
            return hasLlm();
        }
    }

    public static boolean hasLlm() {
        return localLlm != null;
    }

    public static boolean isPromptBusy() {
        return promptBusy.get();
    }

    /**
     * Outside a game any voice interaction blocks; during a game only detected speech or a reply
     * in progress does. Example: game active, voice active and idle gives false.
     */
    public static boolean isVoiceBlocking() {
        return LocalRtcManager.isVoiceInteractionActive() && (!RtcManager.isGameActive() || LocalRtcManager.isSpeechDetected() || LocalRtcManager.isReplyInProgress());
    }

    /**
     * An output that cleans to empty rejects the reply.
     */
    public interface TextTransform {
        String transform(String reply);
    }

    /**
     * isActive is polled before speech, for each segment and by the playback listeners.
     */
    public interface PromptCallback {
        boolean isActive();

        void onFailure(String code, String detail);

        void onResult(String reply);

        void onStatus(String state);
    }
}
