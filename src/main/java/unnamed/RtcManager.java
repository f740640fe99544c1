/*
 * Wraps LocalRtcManager with null-context, feature-switch and audio-routing gates, and keeps
 * process-wide voice state in static fields. The desired mic mute lives in micMuted under MIC_LOCK
 * and is re-applied whenever a session is started or reconciled. mState becomes HOME in
 * startVoicePipeline, GAME in startContinuousGame and NONE in stopPipeline. A startup greeting is
 * keyed by the projection stamp from ScreenCaptureController.getStartCount: setPendingText latches
 * text, schedulePrewarm posts runDeferredSpeak after 3s, and that posts expireStamp, which clears
 * the latch and marks the stamp completed. All stamp fields are read and written under STAMP_LOCK.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.example.rtczipformer.LocalRtcManager;

/**
 * Keeps the global push-to-talk contract while routing voice work through the local RTC engine.
 */
public abstract class RtcManager {

    /**
     * Main-looper handler on which the deferred greeting, stamp expiry and listener onStop
     * callbacks all run.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    public static final Object STAMP_LOCK = new Object();
    /**
     * Held whenever micMuted is read or written together with a session start, stop or mute call,
     * so the desired and applied mute states change as one step.
     */
    public static final Object MIC_LOCK = new Object();
    /**
     * Written outside any lock; volatile so isGameActive on another thread sees the latest state.
     */
    public static volatile RtcState mState = RtcState.NONE;
    public static volatile RtcListener mListener = null;

    // Pending greeting latch, kept in memory only.
    public static boolean hasPendingText = false;
    /**
     * Set only through setPendingText, so when present it is trimmed and non-empty; it is
     * meaningful only while hasPendingText is true.
     */
    public static String pendingText = null;
    // Stamp (ScreenCaptureController.getStartCount) for which a prewarm has already been scheduled.
    public static long lastPrewarmStamp = 0L;
    /**
     * The desired mute state; stopPipeline resets it to false, so the next session starts unmuted.
     */
    public static boolean micMuted = false;
    /**
     * Stamp whose greeting has already been started, or 0 for none; it stops runDeferredSpeak from
     * starting a second greeting for the same stamp.
     */
    public static long activeStamp = 0L;
    /**
     * Highest stamp that expireStamp has finished; it only grows through Math.max, and reset
     * leaves it in place so finished stamps stay skipped.
     */
    public static long lastCompletedStamp = 0L;
    /**
     * Highest stamp that isStampReady treats as confirmed; it is raised together with
     * lastCompletedStamp.
     */
    public static long lastConfirmedStamp = 0L;

    public static void init(Context context) {
        if (context == null) {
            AppLogger.error("RtcManager", "init skipped: context is null");
            return;
        }

        LocalRtcManager.bindAppContext(context);
    }

    public static void setListener(RtcListener listener) {
        mListener = listener;
    }

    /**
     * Checks run in order: a null context is logged, then disabled RTC or the cloud pipeline means
     * the on-device model is not loaded.
     */
    public static void preloadVoice(Context context) {
        if (context == null) {
            AppLogger.error("RtcManager", "preload skipped: context is null");
            return;
        }

        if (!FeatureSwitches.isRtcEnabled(context)) {
            AppLogger.info("RtcManager", "Skip RTC preload because RTC flow is disabled");
            return;
        }

        if (AudioRouting.isCloudPipeline(context)) {
            AppLogger.info("RtcManager", "Skip on-device RTC model preload for cloud audio pipeline");
            return;
        }

        AppLogger.info("RtcManager", "Preload voice pipeline for push-to-talk");
        LocalRtcManager.preloadRtc(context);
    }

    public static void preloadPrimaryTts(Context context) {
        if (context == null) {
            AppLogger.error("RtcManager", "preloadPrimaryTts skipped: context is null");
            return;
        }

        if (!FeatureSwitches.isLlmTtsEnabled(context)) {
            AppLogger.info("RtcManager", "Skip primary TTS prewarm because LLM+TTS flow is disabled");
            return;
        }

        if (AudioRouting.isCloudPipeline(context)) {
            AppLogger.info("RtcManager", "Skip local TTS prewarm for Cartesia cloud TTS");
            return;
        }

        // Skips the prewarm once any projection stamp exists or a start is pending; the TTS
        // runtime is then initialized on first playback.
        if (ScreenCaptureController.getStartCount() > 0L || ScreenCaptureController.isPending()) {
            AppLogger.info("RtcManager", "Skip proactive primary Melo-TTS prewarm during projection; initialize on first real playback instead");
            return;
        }

        AppLogger.info("RtcManager", "Preload primary Melo-TTS runtime");
        LocalRtcManager.prewarmPrimaryTts(context);
    }

    public static void startVoicePipeline(Context context) {
        if (context == null) {
            AppLogger.error("RtcManager", "start skipped: context is null");
            return;
        }

        if (!FeatureSwitches.isRtcEnabled(context)) {
            AppLogger.info("RtcManager", "Start voice pipeline skipped because RTC flow is disabled");
            return;
        }

        // Keeps GAME so that starting the home pipeline does not demote a running game session;
        // any other state becomes HOME.
        if (mState != RtcState.GAME) {
            mState = RtcState.HOME;
        }
        AppLogger.info(
                "RtcManager",
                AudioRouting.isCloudPipeline(context)
                        ? "Start voice pipeline: Deepgram ASR + cloud LLM + Cartesia TTS"
                        : DeviceCapabilities.isWhisperAsrSelected(context)
                        ? "Start voice pipeline: Whisper Base ASR + cloud LLM + Melo-TTS"
                        : "Start voice pipeline: Zipformer ASR + cloud LLM + Melo-TTS"
        );
        // Starts the session and applies the stored mute state in one locked step.
        reconcileMic(context, "start");
    }

    public static void setMicMuted(boolean muted) {
        synchronized (MIC_LOCK) {
            micMuted = muted;
            LocalRtcManager.setMuted(muted);
            // Logs desired and actual mute together so a mismatch in the engine shows up.
            AppLogger.info(
                    "RtcManager",
                    "Set mic muted: desired=" + micMuted + ", actual=" + LocalRtcManager.isMuted()
            );
        }
    }

    public static void startContinuousGame(Context context) {
        if (context == null || !FeatureSwitches.isRtcEnabled(context)) return;
        synchronized (MIC_LOCK) {
            // Starts a session only if none is running; the second isRunning check matters because
            // the start can fail, and then mState is left unchanged.
            if (!LocalRtcManager.isRunning()) {
                AppLogger.info("RtcManager", "Start continuous RTC for ready game projection");
                LocalRtcManager.startLocalRtcSession(context, micMuted);
            }
            if (LocalRtcManager.isRunning()) {
                // The stored mute is re-applied even when a session was already running.
                LocalRtcManager.setMuted(micMuted);
                LocalRtcManager.logPlatformSessionAdopted();
                mState = RtcState.GAME;
                AppLogger.info(
                        "RtcManager",
                        "Continuous RTC session promoted to game projection, micMuted=" + micMuted
                                + ", actualMicMuted=" + LocalRtcManager.isMuted()
                );
            }
        }
    }

    public static void stopPipeline() {
        // Captured before mState is cleared so that onStop fires only when leaving GAME.
        boolean wasGame = mState == RtcState.GAME;
        // Cleared before the engine stops, so isGameActive returns false as soon as shutdown
        // begins.
        mState = RtcState.NONE;
        synchronized (MIC_LOCK) {
            LocalRtcManager.stopLocalRtc();
            micMuted = false;
        }
        if (wasGame) {
            // Read once into a local so a concurrent setListener cannot swap it between the null
            // check and the post.
            RtcListener listener = mListener;
            if (listener != null) {
                MAIN.post(listener::onStop);
            }
        }
    }

    public static void startPushToTalk(Context context) {
        if (context == null) {
            AppLogger.error("RtcManager", "startPushToTalk skipped: context is null");
            return;
        }

        if (!FeatureSwitches.isRtcEnabled(context)) {
            AppLogger.info("RtcManager", "Start push-to-talk skipped because RTC flow is disabled");
            return;
        }

        AppLogger.info("RtcManager", "Start push-to-talk recording");
        LocalRtcManager.startPushToTalk(context);
    }

    // Latches the trimmed text for the deferred greeting. Blank text is ignored;
    // safe to call repeatedly — last write wins.
    public static void setPendingText(String text) {
        // Null counts as empty; for example "  hi " latches "hi", while "   " leaves any earlier
        // text in place.
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) return;
        synchronized (STAMP_LOCK) {
            hasPendingText = true;
            pendingText = trimmed;
        }
    }

    // Schedules a deferred greeting for the current projection stamp, at most once
    // per stamp. runDeferredSpeak checks the stamp again after the 3s delay, so a
    // callback for a stale stamp does nothing.
    public static void schedulePrewarm(Context context) {
        if (context == null) return;
        long stamp = ScreenCaptureController.getStartCount();
        // A stamp of 0 or below means no projection has started, so there is nothing to greet.
        if (stamp <= 0) return;

        synchronized (STAMP_LOCK) {
            // At most one schedule per stamp: with lastPrewarmStamp 3, stamp 3 returns here and
            // stamp 4 proceeds.
            if (lastPrewarmStamp >= stamp) return;
            lastPrewarmStamp = stamp;
        }
        // The application context is captured so that the 3s delayed callback does not keep the
        // caller's context alive.
        final Context ctx = context.getApplicationContext();

        MAIN.postDelayed(() -> runDeferredSpeak(ctx, stamp), 3000);
    }

    // Speaks the given text through the running game session. Returns false
    // without starting anything when no game session is active.
    public static boolean trySpeak(Context context, String text, LocalRtcManager.TurnCallback turnCallback) {
        if (!isGameActive()) return false;
        return LocalRtcManager.startProactiveSpeech(context, text, turnCallback);
    }

    /**
     * Clears the latch and the prewarm and active stamps but keeps lastCompletedStamp and
     * lastConfirmedStamp, so a later schedule for the same stamp still plays nothing.
     */
    public static void reset() {
        synchronized (STAMP_LOCK) {
            hasPendingText = false;
            pendingText = null;
            lastPrewarmStamp = 0L;
            activeStamp = 0L;
        }
    }

    public static boolean isGameActive() {
        // True only when the state says GAME and the engine also reports a running session.
        return mState == RtcState.GAME && LocalRtcManager.isRunning();
    }

    public static boolean isPlaybackActive() {
        return LocalRtcManager.isVoiceInteractionActive();
    }

    public static boolean isRtcBusy() {
        return LocalRtcManager.isPushToTalkRecording();
    }

    public static boolean isStampReady() {
        synchronized (STAMP_LOCK) {
            long currentStamp = ScreenCaptureController.getStartCount();
            // Ready when no stamp exists or the current stamp has been confirmed; for example
            // current 5 with confirmed 4 stays false until expireStamp(5) finishes.
            return currentStamp <= 0 || lastConfirmedStamp >= currentStamp;
        }
    }

    public static void logProjectionStartup(Context context) {
        if (context == null) return;
        AppLogger.info(
                "RtcManager",
                AudioRouting.isCloudPipeline(context)
                        ? "Projection startup uses Cartesia cloud TTS; no local TTS runtime handoff is needed"
                        : "Keep Melo-TTS runtime resident during projection startup; vision QNN sessions are evicted instead"
        );
    }

    public static void stopPushToTalk() {
        AppLogger.info("RtcManager", "Stop push-to-talk recording");
        LocalRtcManager.cancelPushToTalk();
    }

    public static void runDeferredSpeak(Context context, long stamp) {
        boolean shouldActivate = false;
        String textSnapshot;
        synchronized (STAMP_LOCK) {
            // Skip while a projection start is still pending.
            if (ScreenCaptureController.isPending()) {
                return;
            }
            // A newer projection session has already started; this prewarm is stale.
            if (ScreenCaptureController.getStartCount() != stamp) {
                return;
            }
            // Skip if this stamp has already been completed.
            if (lastCompletedStamp >= stamp) {
                return;
            }
            // Activates only when text is latched and the stamp is newer than activeStamp; with
            // activeStamp 5 and stamp 5 nothing replays.
            if (hasPendingText && activeStamp < stamp) {
                shouldActivate = true;
                activeStamp = stamp;
            }
            // Snapshot taken under the lock so playback outside the lock uses the text that was
            // current at activation.
            textSnapshot = pendingText;
        }
        if (shouldActivate) {
            String shortTextKeepResidentPrimary = textSnapshot == null ? "" : textSnapshot.trim();
            // A running game session with text speaks through it; empty text plays the default
            // greeting; otherwise the text plays as a standalone greeting.
            if (isGameActive() && !shortTextKeepResidentPrimary.isEmpty()) {
                trySpeak(context, shortTextKeepResidentPrimary, null);
            } else if (shortTextKeepResidentPrimary.isEmpty()) {
                LocalRtcManager.playDefaultGreeting(context);
            } else {
                LocalRtcManager.playGreeting(context, shortTextKeepResidentPrimary);
            }
        }
        // Expire the stamp after 500ms.
        MAIN.postDelayed(() -> expireStamp(stamp), 500);
    }

    /**
     * Gives up if a start is pending or a newer stamp exists, and re-posts itself every 500ms
     * while this stamp's startup greeting is still running.
     */
    public static void expireStamp(long stamp) {
        boolean shouldRetry = false;
        synchronized (STAMP_LOCK) {
            if (ScreenCaptureController.isPending()) return;
            if (ScreenCaptureController.getStartCount() != stamp) return;
            // Don't interrupt a turn still playing for this stamp.
            if (activeStamp == stamp && LocalRtcManager.isStartupGreetingRunning()) {
                shouldRetry = true;
            } else {
                hasPendingText = false;
                pendingText = null;
                activeStamp = 0L;
                // Math.max keeps both marks from going backwards if an older stamp expires late.
                lastCompletedStamp = Math.max(lastCompletedStamp, stamp);
                lastConfirmedStamp = Math.max(lastConfirmedStamp, stamp);
            }
        }
        if (shouldRetry) {
            MAIN.postDelayed(() -> expireStamp(stamp), 500);
        }
    }

    /**
     * Starts the session with the stored mute and then applies the mute again explicitly, logging
     * the call site given in reason.
     */
    public static void reconcileMic(Context context, String reason) {
        synchronized (MIC_LOCK) {
            LocalRtcManager.startLocalRtcSession(context, micMuted);
            LocalRtcManager.setMuted(micMuted);
            AppLogger.info(
                    "RtcManager",
                    "Reconciled continuous RTC microphone, source=" + reason
                            + ", desiredMicMuted=" + micMuted
                            + ", actualMicMuted=" + LocalRtcManager.isMuted()
            );
        }
    }

    /**
     * Tracks which voice pipeline page is active.
     */
    public enum RtcState {
        NONE,
        HOME,
        /**
         * Set only by startContinuousGame; isGameActive, and so trySpeak, require it.
         */
        GAME
    }

    /**
     * Its onStop is posted on the main thread when stopPipeline leaves GAME.
     */
    public interface RtcListener {
        void onStop();
    }
}
