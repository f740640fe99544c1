package unnamed;

import java.util.function.UnaryOperator;

/**
 * Host services a game plugin receives through {@link TelemetrySink#onEvent(FrameData)}: proactive speech, cloud and
 * local LLM replies, match memory and session control. OrchestrationHostImpl is the implementation.
 */
public interface FrameData {

    boolean isBlocked();

    boolean isSpeechBusy();

    boolean isSpeechBlocked();

    boolean isPlaybackActive();

    boolean isLocalReady();

    boolean isEnglishUi();

    /** Whether proactive speech of the given scene (e.g. "star-god-advice") may start now. */
    boolean isSceneEnabled(String scene);

    boolean prewarmPrimaryTts(String reason);

    boolean prewarmLocalLlm(String reason);

    boolean prewarmVoice(String reason);

    /** Speaks a ready line (TTS only). */
    boolean speakProactive(String text, SpeechCallback callback);

    /** Sends a prompt to the cloud LLM and speaks the reply. */
    boolean requestReply(String prompt, SpeechListener listener);

    /** Sends a prompt to the local LLM and speaks the streamed reply. */
    boolean requestStreamingReply(String prompt, SpeechListener listener);

    void cancelSpeech();

    void onPlayerState(Object state);

    boolean submitDeltaSnapshot(String game, Object state, SnapshotCallback callback);

    void submitFinalRank(int rank);

    void saveProactiveText(String source, String text);

    void resetMemory(String reason);

    void resetScope(String scopeKey, String reason);

    void runWhenCurrent(Runnable action);

    void close();

    interface SpeechCallback {
        default boolean isActive() {
            return true;
        }

        void onStatus(String status);

        void onFailure(String errorCode, String errorMessage);

        void onResult(String answer);
    }

    interface SpeechListener {
        default boolean isActive() {
            return true;
        }

        default void onChunk(String chunk) {
        }

        void onReply(String answer);

        void onError(String errorCode, String errorMessage);

        default UnaryOperator textTransform() {
            return null;
        }
    }

    interface SnapshotCallback {
        void onSaved(String signature);

        void onFailed(String errorCode, String errorMessage);

        void onRejected(String reason);
    }
}
