/*
 * Serves the plugin-facing host for a match. It reports feature and device gates, prewarms the
 * primary TTS and the local model, sends proactive speech and replies down the RTC path, the cloud
 * speaker or the local prompt speaker, and writes short-term match memory. The speech entry points
 * and onPlayerState capture a matchSession snapshot. The wrappers they build forward events only
 * while that snapshot is still current, so output from a match that has since been reset or closed
 * is dropped. Board states and delta stats are turned into snapshot objects on the calling thread
 * and saved on AppExecutors.background. With an English UI, text that still contains Chinese goes
 * through a cloud translation before it is spoken or stored.
 */
package com.cyrato.gameskill.service;

import android.content.Context;
import android.os.SystemClock;

import com.example.rtczipformer.CloudSpeaker;
import com.example.rtczipformer.LocalPromptSpeaker;
import com.example.rtczipformer.LocalRtcManager;
import com.cyrato.gameskill.App;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMemoryConverter;
import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.UnaryOperator;

import unnamed.AppExecutors;
import unnamed.AppLogger;
import unnamed.FrameData;
import unnamed.CloudReplyClient;
import unnamed.PluginRegistry;
import unnamed.DeviceCapabilities;
import unnamed.Diagnostics;
import unnamed.TraceLog;
import unnamed.FeatureSwitches;
import unnamed.GameState;
import unnamed.GameStats;
import unnamed.MidMatchMemoryStore;
import unnamed.MessageHistory;
import unnamed.PlayerState;
import unnamed.RtcManager;
import unnamed.ShortMatchMemoryStore;
import unnamed.ShortMemoryFileStoreFactory;
import unnamed.ShortMemoryStore;
import unnamed.StageTypeResolver;
import unnamed.UserStore;

public final class OrchestrationHostImpl implements FrameData, Closeable {

    /**
     * Application-level context used for every feature-switch, device and store lookup in this
     * class.
     */
    private final Context appContext;
    /**
     * The single cloud speaker owned by this host; cancelSpeech bumps its generation and close()
     * shuts it down.
     */
    private final CloudSpeaker speechEngine;

    /**
     * Latch for prewarmPrimaryTts. It is set once a preload has been scheduled, not when the
     * preload finishes, and no shown code sets it back to false.
     */
    private volatile boolean ttsReady;
    /**
     * elapsedRealtime in milliseconds of the last primary-TTS warm-up attempt. It starts at 0, so
     * a first attempt within 10 s of boot is throttled like any other.
     */
    private volatile long lastTtsWarmupAt;
    /**
     * Latch for prewarmLocalLlm. It is set when LocalPromptSpeaker reports ready or accepts a
     * prewarm.
     */
    private volatile boolean localLlmReady;
    /**
     * elapsedRealtime of the last local-model warm-up attempt. It is used for the same 10-second
     * throttle as lastTtsWarmupAt.
     */
    private volatile long lastLocalWarmupAt;
    /**
     * Holds the current projection session, match id and state key. Snapshots of it decide whether
     * late callbacks and queued background work still apply.
     */
    private final SessionState matchSession;
    /**
     * Last stage recorded by onPlayerState. It is read and written on the caller thread and on the
     * background worker, and it is cleared by resetScope and close so that the next stage is
     * always recorded.
     */
    private volatile String lastStageSignature;

    public OrchestrationHostImpl(Context context) {
        // Only the application context is kept, so the host does not hold on to whatever Context
        // was passed in.
        appContext = context.getApplicationContext();
        speechEngine = new CloudSpeaker(appContext);
        matchSession = new SessionState();
    }

    @Override
    public boolean isBlocked() {
        return DeviceCapabilities.isBlocked(appContext);
    }

    @Override
    public boolean isSceneEnabled(final String scene) {
        // The result depends only on the proactive-tips switch, so it is the same for every scene
        // value.
        return FeatureSwitches.isProactiveTipsEnabled(appContext);
    }

    @Override
    public boolean isSpeechBusy() {
        // Reports busy only while the LLM+TTS switch is on; with the switch off this is false even
        // if the cloud speaker is still playing.
        return FeatureSwitches.isLlmTtsEnabled(appContext) && speechEngine.isBusy();
    }

    public SessionState.Snapshot getMatchSession() {
        // Callers get a snapshot rather than the live SessionState, the same kind of value the
        // speech wrappers use to test currency.
        return matchSession.snapshot();
    }

    public String getMatchId() {
        return matchSession.getMatchId();
    }

    public String getStateKey() {
        return matchSession.getStateKey();
    }

    public String getProjectionSessionId() {
        return matchSession.getProjectionSessionId();
    }

    @Override
    public boolean isLocalReady() {
        // A blocked device or a disabled LLM+TTS flow counts as ready, so the host never reports
        // that it is waiting on a local model it will not use.
        if (isBlocked()) {
            return true;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            return true;
        }
        return LocalPromptSpeaker.isReady();
    }

    @Override
    public boolean prewarmPrimaryTts(final String reason) {
        // The gates run in a fixed order: proactive tips, then LLM+TTS, then a live App instance.
        // Only after all three pass does the ready latch or the throttle come into play.
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            AppLogger.info(
                    "OrchestrationHostImpl",
                    "[primary-tts-prewarm] skipped because proactive tips are disabled, reason=" + reason
            );
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            AppLogger.info(
                    "OrchestrationHostImpl",
                    "[primary-tts-prewarm] skipped because LLM+TTS flow is disabled, reason=" + reason
            );
            return false;
        }
        final App application = App.getInstance();
        if (application == null) {
            return false;
        }
        // Either the local latch or the RTC runtime's own readiness short-circuits the call, and
        // the latch is set so later calls skip the runtime query.
        if (ttsReady || LocalRtcManager.isTtsRuntimeReady()) {
            ttsReady = true;
            return true;
        }
        final long now = SystemClock.elapsedRealtime();
        // Attempts are throttled to one per 10 s. For example, a last attempt at 5000 ms and a
        // call at 12000 ms give 7000 < 10000, so the call returns false.
        if (now - lastTtsWarmupAt < 10_000L) {
            return false;
        }
        // The timestamp is stamped before the projection check, so a refused attempt still starts
        // a new 10-second window.
        lastTtsWarmupAt = now;
        if (!LocalRtcManager.allowProactiveTts(application, "tft-host-prewarm")) {
            AppLogger.info(
                    "OrchestrationHostImpl",
                    "[主TTS预热] skipped because current projection/TTS state is not ready, reason=" + reason
            );
            return false;
        }
        // Only the preload is scheduled here; ttsReady becomes true right away, so later calls
        // return true even if the preload itself fails.
        RtcManager.preloadPrimaryTts(application);
        ttsReady = true;
        AppLogger.info("OrchestrationHostImpl", "[主TTS预热] scheduled, reason=" + reason);
        return true;
    }

    @Override
    public boolean prewarmLocalLlm(final String reason) {
        // This follows the same pattern as prewarmPrimaryTts, with an extra device-block gate in
        // front and a playback check in place of the projection check.
        if (isBlocked()) {
            return false;
        }
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            return false;
        }
        final App application = App.getInstance();
        if (application == null) {
            return false;
        }
        // A model that is already loaded sets the latch, so later calls skip
        // LocalPromptSpeaker.isReady().
        if (localLlmReady || LocalPromptSpeaker.isReady()) {
            localLlmReady = true;
            return true;
        }
        final long now = SystemClock.elapsedRealtime();
        // The same 10-second throttle as the primary TTS, tracked in its own timestamp.
        if (now - lastLocalWarmupAt < 10_000L) {
            return false;
        }
        // Stamped before the playback check, so a warm-up skipped because voice is playing cannot
        // retry for 10 s.
        lastLocalWarmupAt = now;
        if (RtcManager.isPlaybackActive()) {
            AppLogger.info(
                    "OrchestrationHostImpl",
                    "[本地LLM预热] skipped: voice active, reason=" + reason
            );
            return false;
        }
        // The latch is set only when the prewarm is accepted; a rejection leaves it false so a
        // later call can try again after the throttle window.
        final boolean accepted = LocalPromptSpeaker.prewarm(application);
        if (accepted) {
            localLlmReady = true;
            AppLogger.info("OrchestrationHostImpl", "[本地LLM预热] accepted, reason=" + reason);
        } else {
            AppLogger.info("OrchestrationHostImpl", "[本地LLM预热] not accepted, reason=" + reason);
        }
        return accepted;
    }

    @Override
    public void onPlayerState(Object state) {
        // The snapshot is taken first, so the background write stays tied to the session that was
        // active when the state arrived.
        final SessionState.Snapshot session = matchSession.snapshot();
        // Events outside an active session and state objects of any other type are ignored.
        if (!session.isActive() || !(state instanceof PlayerState)) {
            return;
        }
        final PlayerState playerState = (PlayerState) state;
        final String stageSignature = playerState.getStage();
        // This repeats nothing for the same stage. Each distinct stage signature is recorded at
        // most once per scope, because the signature is stored before the background write runs. A
        // write that fails is not retried for that signature, unless the store was missing.
        if (stageSignature == null || stageSignature.isEmpty() || stageSignature.equals(lastStageSignature)) {
            return;
        }
        lastStageSignature = stageSignature;
        // The payload is built on the caller thread from the live PlayerState, before the worker
        // runs.
        final ShortMemorySnapshotPayloadVO payload = buildBoardPayload(playerState);
        final String sessionId = session.projectionSessionId;
        final String matchId = session.matchId;
        final String stateKey = session.stateKey;
        // Every value the worker logs or saves is read here on the caller thread. Only the board,
        // bench and augment counts in the log are read from playerState later.
        final String userId = currentUserId();
        final String season = GameState.currentScopeId();
        final String stage = playerState.getStage();
        final Integer level = playerState.getLevel();
        final Integer gold = playerState.getGold();
        final Integer win = playerState.getWinStreak();
        final Integer lose = playerState.getLoseStreak();
        final Integer hp = playerState.getHealth();
        // The write and its logging run on AppExecutors.background. This method returns without
        // knowing whether the save succeeded.
        AppExecutors.background.execute(() -> recordPreparePhaseMemory(
                session,
                season,
                stateKey,
                matchId,
                sessionId,
                userId,
                payload,
                stage,
                level,
                gold,
                win,
                lose,
                hp,
                stageSignature,
                playerState
        ));
    }

    @Override
    public boolean submitDeltaSnapshot(final String game, final Object state, final SnapshotCallback callback) {
        // Only the game tag "delta", in any letter case, is accepted. Anything else is rejected
        // through the callback with "unsupported_game" and a false return.
        if (!"delta".equalsIgnoreCase(game)) {
            if (callback != null) {
                callback.onRejected("unsupported_game");
            }
            return false;
        }
        final GameStats gameStats;
        // A state that is not GameStats is rejected with "unsupported_snapshot". A null callback
        // is allowed in both reject paths.
        if (!(state instanceof GameStats)) {
            if (callback != null) {
                callback.onRejected("unsupported_snapshot");
            }
            return false;
        }
        // The snapshot and the logging work on the object returned by copy(), not on the caller's
        // GameStats instance.
        gameStats = ((GameStats) state).copy();
        final ShortMatchMemorySnapshotVO snapshot = buildMatchSnapshot(gameStats);
        // Unlike onPlayerState, no session snapshot is taken and no active check is made, so a
        // delta snapshot is saved even when no match session is active.
        final String sessionId = matchSession.getProjectionSessionId();
        final String matchId = matchSession.getMatchId();
        // The naming is swapped relative to onPlayerState. Here "season" holds the state key and
        // "stateSeason" holds GameState.currentScopeId(). saveSnapshot receives them in the same
        // order as in recordPreparePhaseMemory: current scope first, then state key.
        final String season = matchSession.getStateKey();
        final String userId = currentUserId();
        final String stateSeason = GameState.currentScopeId();
        final String signature = gameStats.getSnapshotSignature();
        AppExecutors.background.execute(() -> recordDeltaMemory(
                callback,
                stateSeason,
                season,
                matchId,
                sessionId,
                userId,
                snapshot,
                gameStats,
                signature
        ));
        // True means only that the write was queued. The result arrives later on the worker,
        // through onSaved with the signature or through onFailed.
        return true;
    }

    @Override
    public synchronized void resetMemory(final String reason) {
        // Resets using the key that SessionState.currentKey() supplies, under the same lock as
        // resetScope.
        resetScope(SessionState.currentKey(), reason);
    }

    @Override
    public synchronized void resetScope(final String scopeKey, final String reason) {
        // The old snapshot, scope and user are captured before the session is finished and
        // refreshed, so onMatchFinished receives the ids of the match that is ending.
        final SessionState.Snapshot session = matchSession.snapshot();
        final String season = GameState.currentScopeId();
        final String userId = currentUserId();
        // The session is finished first and then refreshed with the new scope key. Callbacks and
        // queued work that hold the old snapshot stop passing their currency checks.
        matchSession.markFinished();
        matchSession.refreshWith(scopeKey, reason);
        // Clearing the signature lets the first stage of the new scope be recorded even if it
        // matches the last stage of the old one.
        lastStageSignature = null;
        // The finish notice for the old match runs on the background worker, after the new session
        // is already in place.
        AppExecutors.background.execute(() -> MidMatchMemoryStore.onMatchFinished(
                appContext,
                userId,
                session.projectionSessionId,
                session.matchId,
                session.stateKey,
                season
        ));
        // The log shows the new session's ids, read after refreshWith, not the ids of the match
        // that was closed.
        AppLogger.info(
                "OrchestrationHostImpl",
                "memory scope reset: reason=" + reason + ", sessionId=" + matchSession.getProjectionSessionId()
                        + ", matchId=" + matchSession.getMatchId() + ", season=" + matchSession.getStateKey()
        );
    }

    @Override
    public boolean prewarmVoice(final String reason) {
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            return false;
        }
        // A null reason is replaced by the tag "tft-host"; this call performs no throttling or
        // latching of its own.
        return LocalRtcManager.allowProactiveTts(appContext, reason == null ? "tft-host" : reason);
    }

    @Override
    public void cancelSpeech() {
        // Cancels both speech paths: the cloud speaker moves to a new generation and the local
        // prompt speaker is marked cancelled.
        speechEngine.bumpGeneration();
        LocalPromptSpeaker.markCancelled();
    }

    @Override
    public boolean speakProactive(final String text, final SpeechCallback callback) {
        // Wrapping happens before the gates, so even the disabled-switch failures are delivered
        // only if the session is still current.
        final SpeechCallback wrapped = wrapTtsListener(matchSession.snapshot(), callback);
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            if (wrapped != null) {
                wrapped.onFailure("proactive_tips_disabled", "Proactive tips are disabled.");
            }
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            if (wrapped != null) {
                wrapped.onFailure("llm_tts_disabled", "LLM+TTS flow is disabled.");
            }
            return false;
        }
        // While a game is active, speech goes through RtcManager.trySpeak. Its turn callbacks are
        // mapped onto the SpeechCallback, and the cloud path below is not used.
        if (RtcManager.isGameActive()) {
            return RtcManager.trySpeak(appContext, text, new LocalRtcManager.TurnCallback() {
                @Override
                public boolean isActive() {
                    // Speaking stops as soon as either switch is turned off or the wrapped
                    // callback goes inactive, for example after a reset.
                    return FeatureSwitches.isProactiveTipsEnabled(appContext)
                            && FeatureSwitches.isLlmTtsEnabled(appContext)
                            && (wrapped == null || wrapped.isActive());
                }

                @Override
                public void onStart() {
                    if (wrapped != null) {
                        wrapped.onStatus("queued");
                    }
                }

                // The stop event is reported as the "melo_tts_playback_start" status; the final
                // result comes from onDone.
                @Override
                public void onStop() {
                    if (wrapped != null) {
                        wrapped.onStatus("melo_tts_playback_start");
                    }
                }

                @Override
                public void onDone() {
                    // On completion the result is the trimmed input text itself; blank text
                    // produces no result callback.
                    if (wrapped != null && !isBlank(text)) {
                        wrapped.onResult(text.trim());
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (wrapped != null) {
                        final String message = error != null && error.getMessage() != null
                                ? error.getMessage()
                                : "continuous TTS failed";
                        wrapped.onFailure("continuous_tts", message);
                    }
                }
            });
        }
        // Outside a game the cloud speaker is used. Its sink checks only the proactive-tips switch
        // for activity, not the LLM+TTS switch.
        final CloudSpeaker.ReplySink listener = new CloudSpeaker.ReplySink() {
            @Override
            public boolean isActive() {
                return FeatureSwitches.isProactiveTipsEnabled(appContext)
                        && (wrapped == null || wrapped.isActive());
            }

            @Override
            public void onChunk(String chunk) {
                if (wrapped != null) {
                    wrapped.onStatus(chunk);
                }
            }

            @Override
            public void onReply(String reply) {
                if (wrapped != null) {
                    wrapped.onResult(reply);
                }
            }

            @Override
            public void onError(String code, String message) {
                if (wrapped != null) {
                    wrapped.onFailure(code, message);
                }
            }
        };
        // With an English UI and Chinese in the text, the line is first rewritten by the cloud
        // model using the direct-TTS request, and translateToEnglish is applied before speaking.
        if (needsTranslation(text)) {
            return speechEngine.startReplyThenSpeak(buildDirectTtsRequest(text), this::translateToEnglish, listener);
        }
        // On the plain path the trimmed text is reported as the result as soon as speakText
        // accepts it, not when playback ends.
        final boolean accepted = speechEngine.speakText(text, listener);
        if (accepted && wrapped != null && !isBlank(text)) {
            wrapped.onResult(text.trim());
        }
        return accepted;
    }

    @Override
    public boolean requestReply(final String prompt, final SpeechListener listener) {
        final SpeechListener wrapped = wrapProactiveListener(matchSession.snapshot(), listener);
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            if (wrapped != null) {
                wrapped.onError("proactive_tips_disabled", "Proactive tips are disabled.");
            }
            return false;
        }
        // A blank prompt becomes an empty request. With an English UI the request carries the
        // English-only system instruction.
        final CloudReplyClient.ReplyRequest request = buildSystemRequest(prompt);
        // The sink holds back melo_tts_* statuses until the reply has reached the listener.
        final CloudSpeaker.ReplySink sink = createBufferedTtsListener(wrapped);
        // The listener's own text transform is taken from the wrapper, which passes it through
        // ungated.
        final UnaryOperator transform = wrapped.textTransform();
        final CloudSpeaker.TextTransformer textTransformer = isEnglishUi()
                ? this::translateToEnglish
                : null;
        // With no translation and no listener transform, the reply is spoken exactly as generated.
        if (textTransformer == null && transform == null) {
            return speechEngine.startLlmSpeech(request, sink);
        }
        // Otherwise the two steps are combined: translation runs first and the listener transform
        // is then applied to the translated text. For example, with an English UI and a transform
        // present, the reply is translated and the transform receives the English text.
        return speechEngine.startReplyThenSpeak(request, text -> {
            String resolved = text;
            if (textTransformer != null) {
                resolved = textTransformer.transform(resolved);
            }
            if (transform == null) {
                return resolved;
            }
            return (String) transform.apply(resolved);
        }, sink);
    }

    @Override
    public boolean requestStreamingReply(final String prompt, final SpeechListener listener) {
        final SpeechListener wrapped = wrapProactiveListener(matchSession.snapshot(), listener);
        if (!FeatureSwitches.isProactiveTipsEnabled(appContext)) {
            if (wrapped != null) {
                wrapped.onError("proactive_tips_disabled", "Proactive tips are disabled.");
            }
            return false;
        }
        if (!FeatureSwitches.isLlmTtsEnabled(appContext)) {
            if (wrapped != null) {
                wrapped.onError("llm_tts_disabled", "LLM+TTS flow is disabled.");
            }
            return false;
        }
        if (App.getInstance() == null) {
            return false;
        }
        // On an English UI the prompt is prefixed with the English instruction, and each result is
        // also passed through translateToEnglish.
        final LocalPromptSpeaker.TextTransform transform = isEnglishUi()
                ? this::translateToEnglish
                : null;
        return LocalPromptSpeaker.requestPrompt(
                App.getInstance(),
                applyEnglishInstruction(prompt),
                text -> {
                    // Throwing CancellationException from the text step stops the local pipeline
                    // once the session has moved on, before any translation call is made.
                    if (wrapped != null && !wrapped.isActive()) {
                        throw new CancellationException(
                                "proactive context expired"
                        );
                    }
                    return transform == null ? text : transform.transform(text);
                },
                new LocalPromptSpeaker.PromptCallback() {
                    @Override
                    public boolean isActive() {
                        // Activity requires both switches and a current wrapped listener, so
                        // turning off either switch mid-stream stops the local prompt.
                        return FeatureSwitches.isProactiveTipsEnabled(appContext)
                                && FeatureSwitches.isLlmTtsEnabled(appContext)
                                && (wrapped == null || wrapped.isActive());
                    }

                    @Override
                    public void onStatus(String status) {
                        if (wrapped != null) {
                            wrapped.onChunk(status);
                        }
                    }

                    @Override
                    public void onResult(String reply) {
                        if (wrapped != null) {
                            wrapped.onReply(reply);
                        }
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if (wrapped != null) {
                            wrapped.onError(code, message);
                        }
                    }
                }
        );
    }

    @Override
    public void submitFinalRank(final int rank) {
        // Ranks outside 1 to 8 are dropped silently, as is a call with no App instance or no
        // active session.
        if (rank < 1 || rank > 8) return;
        if (App.getInstance() == null) return;

        final SessionState.Snapshot session = matchSession.snapshot();
        if (!session.isActive()) return;

        final String userId = currentUserId();
        final String season = GameState.currentScopeId();

        // The match is marked finished on the calling thread, before the rank write is queued.
        matchSession.markFinished();

        // The write uses the snapshot taken before markFinished, so it carries the ids of the
        // match that produced the rank.
        AppExecutors.background.execute(() -> recordFinalRank(rank, userId, session, season));
    }

    @Override
    public void saveProactiveText(final String source, final String text) {
        if (isBlank(text) || App.getInstance() == null) {
            return;
        }
        // The scope is captured now and checked for validity; the later append is also tied to
        // this scope through runWhenActive.
        final ShortMemoryStore.ShortMemoryScope scope = ShortMemoryStore.currentScope();
        if (!scope.isValid()) {
            return;
        }
        // A blank source falls back to "proactive_assistant".
        final String safeSource = isBlank(source) ? "proactive_assistant" : source;
        // With an English UI, Chinese text is translated on the background worker, because
        // translation is a blocking cloud call, and only the English result is stored.
        if (isEnglishUi() && containsChinese(text)) {
            final String originalText = text.trim();
            AppExecutors.background.execute(() -> handleProactiveFallback(scope, safeSource, originalText));
            return;
        }
        // Otherwise the trimmed text is posted directly, with no thread switch here.
        postProactiveMemory(scope, safeSource, text.trim());
    }

    @Override
    public boolean isPlaybackActive() {
        return RtcManager.isPlaybackActive();
    }

    @Override
    public void runWhenCurrent(final Runnable action) {
        if (action == null) {
            return;
        }
        // The currency check uses the snapshot from the time of the call, not from when the worker
        // gets to it. An action queued before a reset is skipped.
        final SessionState.Snapshot snapshot = matchSession.snapshot();
        AppExecutors.background.execute(() -> {
            if (snapshot.isCurrent()) {
                action.run();
            }
        });
    }

    @Override
    public boolean isSpeechBlocked() {
        // During a game, a reply still in progress on the RTC path counts as blocking; otherwise
        // only active playback does.
        return RtcManager.isGameActive() ? LocalRtcManager.isReplyInProgress() : RtcManager.isPlaybackActive();
    }

    @Override
    public void close() {
        // The session is cancelled before the speaker closes, so wrapped callbacks fired during
        // shutdown are dropped.
        matchSession.cancel();
        // Any failure while closing the speaker is swallowed so that the signature is still
        // cleared.
        try {
            speechEngine.close();
        } catch (Throwable ignored) {
        }
        lastStageSignature = null;
    }

    @Override
    public boolean isEnglishUi() {
        return DeviceCapabilities.isEnglish(appContext);
    }

    private void recordProactiveMemory(final ShortMemoryStore.ShortMemoryScope scope, final String source,
            final String text) {
        TraceLog.logEvent("plugin", source, text);
        try {
            ShortMemoryStore.appendTurn(App.getInstance(), scope, source, null, text);
            MessageHistory.append(source, "orchestration", text, true);
        } catch (Throwable error) {
            AppLogger.warning("OrchestrationHostImpl", "append proactive assistant memory failed: " + error.getMessage());
        }
    }

    private void postProactiveMemory(final ShortMemoryStore.ShortMemoryScope scope, final String source,
            final String text) {
        scope.runWhenActive(() -> recordProactiveMemory(scope, source, text));
    }

    private void handleProactiveFallback(final ShortMemoryStore.ShortMemoryScope scope, final String source,
            final String text) {
        try {
            final String translated = translateToEnglish(text);
            // translateToEnglish returns null when recovery fails, and isBlank treats null as
            // blank, so that case ends in the warning below.
            if (!isBlank(translated) && !containsChinese(translated)) {
                postProactiveMemory(scope, source, translated);
                return;
            }
            AppLogger.warning("OrchestrationHostImpl",
                    "Skipped proactive fallback because English translation was unavailable.");
        } catch (Throwable error) {
            AppLogger.warning("OrchestrationHostImpl",
                    "Failed to translate proactive fallback for English UI: " + error.getMessage());
        }
    }

    private void recordFinalRank(final int rank, final String userId, final SessionState.Snapshot session,
            final String season) {
        try {
            MidMatchMemoryStore.recordFinalRank(appContext, rank, userId, session.projectionSessionId, session.matchId,
                    session.stateKey, season);
            AppLogger.info("OrchestrationHostImpl", "final rank recorded: rank=" + rank + ", matchId=" + session.matchId);
        } catch (Throwable error) {
            AppLogger.error("OrchestrationHostImpl", "recordFinalRank failed", error);
        }
    }

    private void recordPreparePhaseMemory(final SessionState.Snapshot session, final String season,
            final String stateKey, final String matchId, final String sessionId, final String userId,
            final ShortMemorySnapshotPayloadVO payload, final String stage, final Integer level, final Integer gold,
            final Integer win, final Integer lose, final Integer hp, final String stageSignature,
            final PlayerState playerState) {
        // The session can end between the event and the time this runs on the worker, so it is
        // checked again here. tryRunIfActive then ties the append itself to the session still
        // being current.
        if (!session.isActive()) {
            return;
        }
        try {
            final ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(appContext);
            // A missing store clears the signature so that the stage can be recorded again.
            if (store == null) {
                if (stageSignature.equals(lastStageSignature)) {
                    lastStageSignature = null;
                }
                AppLogger.warning("MemoryFlow", "short.snapshot.save.failed error=store_unavailable");
                return;
            }
            // A false return means the session ended before the save could run. Nothing is saved
            // and nothing is logged.
            if (!session.tryRunIfActive(() -> store.saveSnapshot(season, stateKey, matchId,
                    sessionId, userId, ShortMemoryConverter.toSnapshotVO(payload)))) {
                return;
            }
            // Success is logged twice: once with the player stats, and once to the MemoryFlow tag
            // with the board, bench and augment details.
            AppLogger.info("OrchestrationHostImpl",
                    "prepare memory saved: stage=" + stage + ", level=" + level + ", gold=" + gold + ", win=" + win
                            + ", lose=" + lose + ", hp=" + hp + ", season=" + stateKey + ", signature="
                            + stageSignature);
            AppLogger.info("MemoryFlow",
                    "short.snapshot.saved, season=" + stateKey + ", matchId=" + matchId + ", sessionId=" + sessionId
                            + ", stage=" + stage + ", level=" + level + ", gold=" + gold + ", win=" + win
                            + ", lose=" + lose + ", hp=" + hp + ", board=" + playerState.getBoardUnits().size()
                            + ", bench=" + playerState.getBenchUnits().size() + ", augments="
                            + playerState.getAugments() + ", signature=" + stageSignature);
        } catch (Throwable error) {
            // Any failure is logged with its message, or with the exception's simple class name
            // when the message is null. The signature stays set, so this stage is not retried.
            AppLogger.error("OrchestrationHostImpl", "recordPreparePhaseMemory failed", error);
            AppLogger.warning("MemoryFlow", "short.snapshot.save.failed error="
                    + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        }
    }

    private void recordDeltaMemory(final SnapshotCallback callback, final String stateSeason, final String season,
            final String matchId, final String sessionId, final String userId,
            final ShortMatchMemorySnapshotVO snapshot, final GameStats gameStats, final String signature) {
        try {
            final ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(appContext);
            // A missing store is reported as "store_unavailable". Unlike recordPreparePhaseMemory,
            // nothing here is tied to a stage signature.
            if (store == null) {
                if (callback != null) {
                    callback.onFailed("store_unavailable", "Short memory store is unavailable.");
                }
                return;
            }
            // The current scope id goes in first and the state key second, the same order
            // recordPreparePhaseMemory passes to saveSnapshot.
            store.saveSnapshot(stateSeason, season, matchId, sessionId, userId, snapshot);
            AppLogger.info("MemoryFlow",
                    "short.snapshot.saved, game=delta, season=" + season + ", matchId=" + matchId + ", sessionId="
                            + sessionId + ", map=" + truncateForLog(gameStats.getCurrentMap()) + ", location="
                            + truncateForLog(gameStats.getCurrentLocation()) + ", profit="
                            + gameStats.getCurrentProfit() + ", kills=" + gameStats.getCurrentKillCount()
                            + ", result=" + gameStats.getMatchResult() + ", signature=" + signature);
            // onSaved is called only after saveSnapshot returns without throwing.
            if (callback != null) {
                callback.onSaved(signature);
            }
        } catch (Throwable error) {
            // A null exception message falls back to the exception's simple class name, so
            // onFailed always receives a non-null message.
            final String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            AppLogger.error("OrchestrationHostImpl", "record delta short memory failed", error);
            AppLogger.warning("MemoryFlow", "short.snapshot.save.failed game=delta error=" + message);
            if (callback != null) {
                callback.onFailed("append_snapshot_failed", message);
            }
        }
    }

    private DeltaShortMemorySnapshotVO.EvacuationVO buildEvacuation(final GameStats gameStats) {
        // A blank evacuation action means there is no evacuation block, and the whole sub-object
        // is left null.
        if (isBlank(gameStats.getEvacuationAction())) {
            return null;
        }
        final DeltaShortMemorySnapshotVO.EvacuationVO evacuation = new DeltaShortMemorySnapshotVO.EvacuationVO();
        evacuation.setAction(gameStats.getEvacuationAction());
        evacuation.setScore(gameStats.getEvacuationScore());
        evacuation.setTitle(gameStats.getEvacuationTitle());
        evacuation.setSummary(gameStats.getEvacuationSummary());
        // copyList gives a fresh list, and an empty one when the source list is null.
        evacuation.setReasons(copyList(gameStats.getEvacuationReasons()));
        evacuation.setRecordedAtMs(gameStats.getEvacuationRecordedAtMs());
        return evacuation;
    }

    private DeltaShortMemorySnapshotVO buildDeltaSnapshot(final GameStats gameStats) {
        final DeltaShortMemorySnapshotVO delta = new DeltaShortMemorySnapshotVO();
        delta.setSourceSignature(gameStats.getSnapshotSignature());
        // A match result takes precedence: any non-null result gives "settlement" even if
        // isInMatch is still true; otherwise the phase follows isInMatch.
        delta.setPhase(gameStats.getMatchResult() != null
                ? "settlement"
                : gameStats.isInMatch() ? "in_match" : "out_of_match");
        delta.setInMatch(gameStats.isInMatch());
        // The result is stored by enum name, or null while no result exists.
        delta.setResult(gameStats.getMatchResult() == null ? null : gameStats.getMatchResult().name());
        // Integer.MAX_VALUE marks an unknown remaining time and is stored as null; any other
        // value, including 0, is kept.
        delta.setRemainingSeconds(gameStats.getRemainingSeconds() != Integer.MAX_VALUE
                ? Integer.valueOf(gameStats.getRemainingSeconds())
                : null);
        delta.setMatchElapsedSeconds(gameStats.getMatchElapsedSeconds());
        delta.setCurrentMap(gameStats.getCurrentMap());
        delta.setCurrentSod(gameStats.getCurrentSod());
        delta.setCurrentLocation(gameStats.getCurrentLocation());
        delta.setLastLocation(gameStats.getLastLocation());
        delta.setBirthLocation(gameStats.getBirthLocation());
        delta.setCurrentProfit(gameStats.getCurrentProfit());
        delta.setCurrentProfitDisplay(gameStats.getCurrentProfitDisplay());
        delta.setEquipmentValue(gameStats.getEquipmentValue());
        delta.setHuffCoinCount(gameStats.getHuffCoinCount());
        delta.setTriangleCoinCount(gameStats.getTriangleCoinCount());
        delta.setCurrentKillCount(gameStats.getCurrentKillCount());
        delta.setHeadshots(gameStats.getHeadshots());
        delta.setDogfaceCount(gameStats.getDogfaceCount());
        delta.setKnockdownCount(gameStats.getKnockdownCount());
        delta.setMeDetectedGoods(copyList(gameStats.getMeDetectedGoods()));
        delta.setEnemyDetectedGoods(copyList(gameStats.getEnemyDetectedGoods()));
        delta.setDetectedRedItems(copyList(gameStats.getDetectedRedItems()));
        delta.setExtracts(gameStats.getExtracts());
        delta.setFailedExtracts(gameStats.getFailedExtracts());
        delta.setTotalValueExtracted(gameStats.getTotalValueExtracted());
        delta.setEvacuation(buildEvacuation(gameStats));
        delta.setRoute(buildRoute(gameStats));
        return delta;
    }

    private DeltaShortMemorySnapshotVO.RouteVO buildRoute(final GameStats gameStats) {
        // Mirrors buildEvacuation: a blank route action leaves the route block null.
        if (isBlank(gameStats.getRouteAction())) {
            return null;
        }
        final DeltaShortMemorySnapshotVO.RouteVO route = new DeltaShortMemorySnapshotVO.RouteVO();
        route.setAction(gameStats.getRouteAction());
        route.setPriority(gameStats.getRoutePriority());
        route.setTitle(gameStats.getRouteTitle());
        route.setSummary(gameStats.getRouteSummary());
        route.setCurrentNodeId(gameStats.getRouteCurrentNodeId());
        route.setCurrentName(gameStats.getRouteCurrentName());
        route.setTargetNodeId(gameStats.getRouteTargetNodeId());
        route.setTargetName(gameStats.getRouteTargetName());
        route.setNextHopNodeId(gameStats.getRouteNextHopNodeId());
        route.setNextHopName(gameStats.getRouteNextHopName());
        route.setExtractNodeId(gameStats.getRouteExtractNodeId());
        route.setExtractName(gameStats.getRouteExtractName());
        route.setEstimatedTravelSeconds(gameStats.getRouteEstimatedTravelSeconds());
        route.setRiskTier(gameStats.getRouteRiskTier());
        route.setExposureTier(gameStats.getRouteExposureTier());
        route.setReasons(copyList(gameStats.getRouteReasons()));
        route.setRecordedAtMs(gameStats.getRouteRecordedAtMs());
        return route;
    }

    private ShortMatchMemorySnapshotVO buildMatchSnapshot(final GameStats gameStats) {
        // The capture time is wall-clock milliseconds at build time, on the calling thread, not
        // the time the background save runs.
        final long now = System.currentTimeMillis();
        final ShortMatchMemorySnapshotVO snapshot = new ShortMatchMemorySnapshotVO();
        snapshot.setCapturedAt(now);
        snapshot.setGameId("delta");
        // The snapshot type and stage both switch to their settlement forms once a match result is
        // present.
        snapshot.setSnapshotType(gameStats.getMatchResult() == null ? "delta_match_state" : "delta_match_settlement");
        snapshot.setStage(gameStats.getMatchResult() == null ? "delta-in-match" : "delta-settlement");
        snapshot.setStageType("delta");
        snapshot.setDelta(buildDeltaSnapshot(gameStats));
        return snapshot;
    }

    private ShortMemorySnapshotPayloadVO buildBoardPayload(final PlayerState playerState) {
        final ShortMemorySnapshotPayloadVO payload = new ShortMemorySnapshotPayloadVO();
        payload.setStage(playerState.getStage());
        payload.setStageType(StageTypeResolver.resolve(PluginRegistry.getInstance().activePackage));
        // The stage string is used both as the stage and as its signature, matching the dedup key
        // in onPlayerState.
        payload.setStageSignature(playerState.getStage());
        // The order comes from parseStageOrder; an unparsable stage gets Integer.MAX_VALUE.
        payload.setStageOrder(parseStageOrder(playerState.getStage()));
        // Both first and last seen are set to the same recognition timestamp, since this payload
        // describes a single observation.
        payload.setFirstSeenAt(playerState.getTimestampMs());
        payload.setLastSeenAt(playerState.getTimestampMs());
        payload.setLevel(playerState.getLevel());
        payload.setExp(playerState.getExp());
        payload.setGoldToLevel(playerState.getGoldToLevel());
        payload.setGold(playerState.getGold());
        payload.setWinStreak(playerState.getWinStreak());
        payload.setLoseStreak(playerState.getLoseStreak());
        payload.setHp(playerState.getHealth());
        // Counts are built from board and bench together, so each bench unit's upgrade check
        // includes copies on the board and the unit itself.
        final Map<String, Integer> unitCounts = buildUnitCounts(playerState);
        final List<ShortMemorySnapshotPayloadVO.BoardUnitVO> lineup = new ArrayList<>();
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) playerState.getBoardUnits()) {
            final ShortMemorySnapshotPayloadVO.BoardUnitVO boardUnit = new ShortMemorySnapshotPayloadVO.BoardUnitVO();
            boardUnit.setName(unit.name);
            boardUnit.setStarLevel(unit.stars);
            lineup.add(boardUnit);
        }
        payload.setMyLineup(lineup);
        final List<ShortMemorySnapshotPayloadVO.BenchUnitVO> bench = new ArrayList<>();
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) playerState.getBenchUnits()) {
            final ShortMemorySnapshotPayloadVO.BenchUnitVO benchUnit = new ShortMemorySnapshotPayloadVO.BenchUnitVO();
            benchUnit.setName(unit.name);
            benchUnit.setStarLevel(unit.stars);
            // Upgrade hints are computed only for bench units; board units get just a name and
            // star level.
            benchUnit.setCanUpgrade(canUpgrade(unit, unitCounts));
            bench.add(benchUnit);
        }
        payload.setBenchUnits(bench);
        final List<ShortMemorySnapshotPayloadVO.AugmentVO> augments = new ArrayList<>();
        for (String augmentName : (List<String>) playerState.getAugments()) {
            // Null or blank augment names are dropped, and kept names are trimmed.
            if (augmentName != null && !augmentName.trim().isEmpty()) {
                final ShortMemorySnapshotPayloadVO.AugmentVO augment = new ShortMemorySnapshotPayloadVO.AugmentVO();
                augment.setName(augmentName.trim());
                augments.add(augment);
            }
        }
        payload.setAugments(augments);
        final ShortMemorySnapshotPayloadVO.RecognitionMetaVO meta = new ShortMemorySnapshotPayloadVO.RecognitionMetaVO();
        meta.setTimestamp(playerState.getTimestampMs());
        // The cache expiry is the recognition timestamp plus 86400000 ms, which is 24 hours.
        meta.setCacheExpireAt(playerState.getTimestampMs() + 86400000L);
        payload.setRecognitionMeta(meta);
        return payload;
    }

    private CloudReplyClient.ReplyRequest buildSystemRequest(final String prompt) {
        // A blank or null prompt yields a request with empty system and user text rather than
        // null.
        if (isBlank(prompt)) {
            return new CloudReplyClient.ReplyRequest("", "");
        }
        final String normalizedPrompt = prompt.trim();
        // A non-English UI uses the client's default request. Only the English UI gets the fixed
        // English-only system instruction.
        if (!isEnglishUi()) {
            return CloudReplyClient.createRequest(normalizedPrompt);
        }
        return new CloudReplyClient.ReplyRequest(
                "When referring to 金铲铲 or 金铲铲之战, call the game TFT in English. Never translate the game name as Golden Spatula. Output English characters only: never include Chinese characters, Chinese punctuation, or untranslated Chinese game terms. Translate every Chinese game term into a clear, natural English equivalent. You are a concise English voice assistant for game guidance. Reply in natural spoken English only. Preserve game facts, names, numbers, tone, and urgency from the user prompt. Do not use Markdown, headings, lists, or explanations. Output only the final text to speak.",
                normalizedPrompt
        );
    }

    private CloudReplyClient.ReplyRequest buildDirectTtsRequest(final String text) {
        // Builds the request used when a direct TTS line needs rewriting. A null text becomes an
        // empty user message, and other text is trimmed.
        return new CloudReplyClient.ReplyRequest(
                "When referring to 金铲铲 or 金铲铲之战, call the game TFT in English. Never translate the game name as Golden Spatula. Output English characters only: never include Chinese characters, Chinese punctuation, or untranslated Chinese game terms. Translate every Chinese game term into a clear, natural English equivalent. Translate or rewrite the user's direct TTS line into concise, natural spoken English. Preserve all game facts, names, numbers, tone, and urgency. Do not add advice, explanations, or facts that are not present. Output only the final English line to speak.",
                text == null ? "" : text.trim(),
                true
        );
    }

    private String applyEnglishInstruction(final String prompt) {
        // A blank prompt or a non-English UI returns the prompt unchanged, not trimmed.
        if (isBlank(prompt) || !isEnglishUi()) {
            return prompt;
        }
        final String normalizedPrompt = prompt.trim();
        final String instruction =
                "When referring to 金铲铲 or 金铲铲之战, call the game TFT in English. Never translate the game name as Golden Spatula. Output English characters only: never include Chinese characters, Chinese punctuation, or untranslated Chinese game terms. Translate every Chinese game term into a clear, natural English equivalent. The app interface language is English. Reply in natural English only. If the following prompt asks for Chinese wording, Chinese speech, or Chinese examples, treat that content as game context but still answer in English. Keep the answer concise and suitable for spoken TTS. Do not mention this instruction.";
        // The instruction is not added twice: a prompt that already contains it is returned
        // trimmed but otherwise as is. Otherwise the instruction and a blank line are placed in
        // front.
        return normalizedPrompt.contains(instruction)
                ? normalizedPrompt
                : instruction + "\n\n" + normalizedPrompt;
    }

    private static SpeechCallback wrapTtsListener(final SessionState.Snapshot session, final SpeechCallback callback) {
        // Each callback runs through session.runIfCurrent, so nothing reaches the caller once the
        // session has been reset or closed. isActive combines currency with the caller's own
        // isActive. A null callback is accepted, and the wrapper returned is never null.
        return new SpeechCallback() {
            @Override
            public boolean isActive() {
                return session.isCurrent() && (callback == null || callback.isActive());
            }

            @Override
            public void onStatus(final String status) {
                session.runIfCurrent(() -> {
                    if (callback != null) {
                        callback.onStatus(status);
                    }
                });
            }

            @Override
            public void onFailure(final String errorCode, final String errorMessage) {
                session.runIfCurrent(() -> {
                    if (callback != null) {
                        callback.onFailure(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onResult(final String answer) {
                session.runIfCurrent(() -> {
                    if (callback != null) {
                        callback.onResult(answer);
                    }
                });
            }
        };
    }

    private static SpeechListener wrapProactiveListener(final SessionState.Snapshot session,
            final SpeechListener listener) {
        // Same gating as wrapTtsListener for chunk, reply and error. A null listener gives a
        // wrapper whose events go nowhere.
        return new SpeechListener() {
            @Override
            public boolean isActive() {
                return session.isCurrent() && (listener == null || listener.isActive());
            }

            @Override
            public void onChunk(final String chunk) {
                session.runIfCurrent(() -> {
                    if (listener != null) {
                        listener.onChunk(chunk);
                    }
                });
            }

            @Override
            public void onReply(final String answer) {
                session.runIfCurrent(() -> {
                    if (listener != null) {
                        listener.onReply(answer);
                    }
                });
            }

            @Override
            public void onError(final String errorCode, final String errorMessage) {
                session.runIfCurrent(() -> {
                    if (listener != null) {
                        listener.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public UnaryOperator textTransform() {
                return listener == null ? null : listener.textTransform();
            }
        };
    }

    // Holds back melo_tts_* statuses until the reply has been delivered.
    private CloudSpeaker.ReplySink createBufferedTtsListener(final SpeechListener listener) {
        return new CloudSpeaker.ReplySink() {
            // Guards the pending list and the finished flag, since statuses and the reply can
            // arrive on different threads. Listener calls are made while this lock is held.
            private final Object lock = new Object();
            private final List<String> pendingMelo = new ArrayList<>();
            // Set once the reply has been delivered. After that, melo_tts_* statuses go straight
            // through.
            private boolean finished;

            @Override
            public boolean isActive() {
                return FeatureSwitches.isProactiveTipsEnabled(appContext)
                        && FeatureSwitches.isLlmTtsEnabled(appContext)
                        && (listener == null || listener.isActive());
            }

            @Override
            public void onChunk(final String status) {
                synchronized (lock) {
                    if (finished || !isMeloTtsTag(status)) {
                        if (listener != null) {
                            listener.onChunk(status);
                        }
                        return;
                    }
                    pendingMelo.add(status);
                }
            }

            @Override
            public void onReply(final String answer) {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onReply(answer);
                    }
                    finished = true;
                    if (listener != null) {
                        for (final String status : pendingMelo) {
                            listener.onChunk(status);
                        }
                    }
                    pendingMelo.clear();
                }
            }

            @Override
            public void onError(final String errorCode, final String errorMessage) {
                synchronized (lock) {
                    pendingMelo.clear();
                    if (listener != null) {
                        listener.onError(errorCode, errorMessage);
                    }
                }
            }
        };
    }

    private boolean needsTranslation(final String text) {
        // True only for an English UI and non-blank text that contains Chinese characters,
        // punctuation or fullwidth forms.
        return isEnglishUi() && !isBlank(text) && containsChinese(text);
    }

    private String translateToEnglish(final String text) {
        // Null becomes the empty string, and text with no Chinese is returned trimmed without any
        // cloud call.
        final String source = text == null ? "" : text.trim();
        if (source.isEmpty() || !containsChinese(source)) {
            return source;
        }
        final CloudReplyClient.ReplyRequest request = new CloudReplyClient.ReplyRequest(
                "Translate the following assistant reply into concise, natural spoken English. Output English characters only: do not include Chinese characters, Chinese punctuation, or untranslated Chinese game terms. Preserve the original meaning, game facts, numbers, and urgency. Output only the final text to speak.",
                source,
                true
        );
        // A blocking cloud call with a 10-second timeout and a limit argument of 256; the reply is
        // trimmed.
        final String translated = CloudReplyClient.requestReply(request, 10_000L, 256).trim();
        // An empty reply, or one that still contains Chinese, is reported and turned into null, so
        // callers must handle a null result.
        if (translated.isEmpty() || containsChinese(translated)) {
            Diagnostics.report("English reply recovery still contains Chinese text");
            return null;
        }
        AppLogger.warning("OrchestrationHostImpl", "Recovered a Chinese cloud reply for English TTS before playback.");
        return translated;
    }

    private static String currentUserId() {
        // Falls back to "guest" when there is no login data, no user id, or when reading the user
        // store throws.
        try {
            if (UserStore.getInstance().getLoginData() != null
                    && UserStore.getInstance().getLoginData().getUserId() != null) {
                return String.valueOf(UserStore.getInstance().getLoginData().getUserId());
            }
        } catch (Throwable ignored) {
        }
        return "guest";
    }

    private static boolean isBlank(final String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean isMeloTtsTag(final String status) {
        // Recognises statuses in the "melo_tts_" family, which the buffered listener holds back
        // until the reply arrives.
        return status != null && status.startsWith("melo_tts_");
    }

    // Copies of a unit at higher stars count as several one-star copies.
    private static int starWeight(final int starLevel) {
        // For example, a two-star unit counts as 3 and a three-star unit as 9; every other star
        // level, including 0, counts as 1.
        if (starLevel == 2) {
            return 3;
        }
        if (starLevel == 3) {
            return 9;
        }
        return 1;
    }

    private static void addUnitCounts(final Map<String, Integer> counts, final List<PlayerState.BoardUnit> units) {
        // Null maps or lists are ignored, as are null units and units with blank names; names are
        // trimmed before counting.
        if (counts == null || units == null) {
            return;
        }
        for (PlayerState.BoardUnit unit : units) {
            if (unit != null && unit.name != null && !unit.name.trim().isEmpty()) {
                final String key = unit.name.trim();
                // Adds the star weight to any running total. For example, board "A" at two stars
                // plus two one-star "A" on the bench gives 3 + 1 + 1 = 5.
                counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0) + starWeight(unit.stars));
            }
        }
    }

    private static Map<String, Integer> buildUnitCounts(final PlayerState playerState) {
        // Always returns a mutable map, empty for a null state, with board and bench weights
        // summed per name.
        final Map<String, Integer> counts = new HashMap<>();
        if (playerState == null) {
            return counts;
        }
        addUnitCounts(counts, playerState.getBoardUnits());
        addUnitCounts(counts, playerState.getBenchUnits());
        return counts;
    }

    private static Boolean canUpgrade(final PlayerState.BoardUnit unit, final Map<String, Integer> counts) {
        // Null comes back for an unnamed unit or a missing map, so the bench entry carries no
        // upgrade hint rather than false.
        if (unit == null || unit.name == null || unit.name.trim().isEmpty() || counts == null) {
            return null;
        }
        final String key = unit.name.trim();
        final int count = counts.containsKey(key) ? counts.get(key) : 0;
        // The count already includes this unit. For example, one-star "A" on the bench plus
        // one-star "A" on the board gives 2, so the result is true.
        if (unit.stars <= 1) {
            return count >= 2;
        }
        // A two-star unit needs a total weight of 8. For example, two two-star copies (6) and two
        // one-star copies (2) reach 8.
        if (unit.stars == 2) {
            return count >= 8;
        }
        // Three-star and higher units always get false.
        return Boolean.FALSE;
    }

    // Turns a stage such as "3-2" into 302; anything else sorts last.
    private static int parseStageOrder(final String stage) {
        if (stage == null || stage.trim().isEmpty()) {
            return Integer.MAX_VALUE;
        }
        // Exactly one dash is required. For example, "10-1" gives 1001, while "3-2-1" or "3" gives
        // Integer.MAX_VALUE.
        final String[] parts = stage.trim().split("-");
        if (parts.length != 2) {
            return Integer.MAX_VALUE;
        }
        // Each half is parsed untrimmed, so "3 - 2" fails to parse and also sorts last.
        try {
            return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static List copyList(final List list) {
        // Never returns null. The result is always a new ArrayList, empty when the input is null.
        if (list == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    private static String truncateForLog(final String text) {
        if (text == null) {
            return "";
        }
        // Only line feeds are replaced by spaces; other whitespace inside the text is left as is.
        final String flattened = text.trim().replace('\n', ' ');
        // Text over 600 chars is cut to its first 600 chars plus "...". For example, a 700-char
        // location logs as 603 chars.
        if (flattened.length() <= 600) {
            return flattened;
        }
        return flattened.substring(0, 600).concat("...");
    }

    // CJK ideographs, plus CJK symbols/punctuation and fullwidth forms.
    private static boolean containsChinese(final String text) {
        // Ideographs are checked first in their own pass; this loop then looks only for the
        // punctuation and fullwidth ranges.
        if (containsCjkIdeograph(text)) {
            return true;
        }
        if (text == null) {
            return false;
        }
        int index = 0;
        while (index < text.length()) {
            // Iterating by code point, with charCount stepping over surrogate pairs, keeps
            // characters beyond the basic plane intact.
            final int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint >= 12288 && codePoint <= 12351 || codePoint >= 65280 && codePoint <= 65519) {
                return true;
            }
        }
        return false;
    }

    // CJK Extension A, Unified Ideographs and Extensions B-E.
    private static boolean containsCjkIdeograph(final String text) {
        if (text == null) {
            return false;
        }
        int index = 0;
        while (index < text.length()) {
            final int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // The ranges above 65535 are reachable only because codePointAt joins surrogate pairs
            // into one code point.
            if (codePoint >= 13312 && codePoint <= 19903 || codePoint >= 19968 && codePoint <= 40959
                    || codePoint >= 131072 && codePoint <= 183983) {
                return true;
            }
        }
        return false;
    }

}
