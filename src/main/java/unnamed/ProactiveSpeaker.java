/*
 * Decides whether text for a scene key (the model argument) is spoken now, deferred, or only
 * stored, and drives speech through the FrameData assistant. speakText asks the assistant for a
 * reply. speakOrDefer speaks text it is given and otherwise falls back to scheduleDeferred, which
 * reposts resumeDeferred on the main handler with a growing retry count. Both wrap the caller's
 * listener so that every event is logged and forwarded, and on the first playback start or
 * complete event the spoken text is saved under the key's delta_ form. Text whose key has
 * proactive tips switched off is saved without being spoken.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.function.Consumer;

public final class ProactiveSpeaker {

    /**
     * Holds the application context rather than the one passed in. It is used only to read the
     * proactive tips switch.
     */
    public final Context appContext;
    public final FrameData assistant;

    public ProactiveSpeaker(Context context, FrameData assistant) {
        appContext = context.getApplicationContext();
        this.assistant = assistant;
    }

    /**
     * Adding the prefix twice has no effect: "weather" becomes "delta_weather", and
     * "delta_weather" is returned unchanged.
     */
    public static String withDeltaPrefix(String str) {
        return str.startsWith("delta_") ? str : "delta_" + str;
    }

    /**
     * Returns false without requesting a reply when the text is empty, the key's tips are off,
     * speech is blocked, the scene is off, or speech is busy. Otherwise it returns whatever
     * requestReply returns.
     */
    public boolean speakText(String model, String str, FrameData.SpeechListener ttsListener) {
        if (TextUtils.isEmpty(str) || isProactiveDisabled(model) || !isSpeakable(model) || assistant.isSpeechBusy()) return false;
        String spokenTipBlockInput = str;
        // With an English UI the prompt gets an extra instruction line. trim strips only outer
        // whitespace, so that line break stays.
        if (shouldAnswerInEnglish())
            spokenTipBlockInput = spokenTipBlockInput + "\nPlease answer in concise spoken English.";
        return assistant.requestReply(spokenTipBlockInput.trim(), createSpeechListener(model, ttsListener));
    }

    /**
     * Unlike speakText, this returns true for any non-empty text: the text is spoken, queued for a
     * deferred retry, or stored under its delta_ key when the key's tips are off. Only empty or
     * null text gives false.
     */
    public boolean speakOrDefer(String model, String str, FrameData.SpeechCallback ttsCallback) {
        if (TextUtils.isEmpty(str)) return false;
        String speechText = str.trim();
        if (isProactiveDisabled(model)) {
            logEventMessage(model, "delta_proactive_tips_disabled_skip");
            assistant.saveProactiveText(withDeltaPrefix(model), speechText);
            return true;
        } else if (!isSpeakable(model)) {
            // Starts the retry chain at count 1, so the first deferred attempt waits 1200 ms.
            scheduleDeferred(model, speechText, ttsCallback, 1);
            return true;
        } else {
            // If the assistant refuses the text, it is deferred the same way as when the scene
            // cannot speak.
            if (!assistant.speakProactive(speechText, createPlaybackListener(model, speechText, ttsCallback, 1)))
                scheduleDeferred(model, speechText, ttsCallback, 1);
            return true;
        }
    }

    public boolean isSpeakable(String model) {
        return !assistant.isSpeechBlocked() && assistant.isSceneEnabled(model);
    }

    /**
     * Reply text becomes known only through onReply, so it is kept until a playback event arrives.
     * A playback event before any reply saves nothing and leaves the listener able to save later.
     */
    public final FrameData.SpeechListener createSpeechListener(String model, FrameData.SpeechListener ttsListener) {
        return new FrameData.SpeechListener() {

            private boolean flushed;
            private String text;

            @Override
            public void onChunk(String str) {
                logTtsEvent(model, str);
                if (ProactiveSpeaker.isPlaybackEvent(str) && !flushed && !TextUtils.isEmpty(text)) {
                    flushed = true;
                    assistant.saveProactiveText(ProactiveSpeaker.toDeltaKey(model), text);
                }
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechListener>) listener -> listener.onChunk(str));
            }

            @Override
            public void onError(String str, String str1) {
                logEvent(model, str, str1);
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechListener>) listener -> listener.onError(str, str1));
            }

            @Override
            public void onReply(String str) {
                text = str;
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechListener>) listener -> listener.onReply(str));
            }
        };
    }

    /**
     * A TTS-related failure hands retryCount back to scheduleDeferred. The tracked text starts as
     * the requested text and is replaced by each non-empty result.
     */
    public final FrameData.SpeechCallback createPlaybackListener(String model, String initialText, FrameData.SpeechCallback ttsListener, int retryCount) {
        return new FrameData.SpeechCallback() {

            private boolean flushed;
            private String text = initialText;

            @Override
            public void onStatus(String str) {
                logTtsEvent(model, str);
                if ((ProactiveSpeaker.isPlaybackEvent(str)) && !flushed) {
                    flushed = true;
                    assistant.saveProactiveText(ProactiveSpeaker.toDeltaKey(model), text);
                }
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechCallback>) listener -> listener.onStatus(str));
            }

            @Override
            public void onFailure(String str, String str1) {
                logEvent(model, str, str1);
                // Only failures whose code contains a TTS keyword are retried. The retry reuses
                // initialText, not any text received through onResult, and the caller still gets
                // onFailure either way.
                if (ProactiveSpeaker.isTtsRelated(str)) {
                    ProactiveSpeaker.scheduleRetry(ProactiveSpeaker.this, model, initialText, ttsListener, retryCount);
                }
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechCallback>) listener -> listener.onFailure(str, str1));
            }

            @Override
            public void onResult(String str) {
                // Empty or null results keep the earlier text rather than overwriting it.
                if (!TextUtils.isEmpty(str)) {
                    text = str.trim();
                }
                acceptIfNonNull(ttsListener, (Consumer<FrameData.SpeechCallback>) listener -> listener.onResult(str));
            }
        };
    }

    /**
     * A raw Consumer lets both listener types share one null check; callers cast the lambda to the
     * matching Consumer type. With a null listener, events are only logged.
     */
    public final void acceptIfNonNull(Object listener, Consumer consumer) {
        if (listener != null) {
            consumer.accept(listener);
        }
    }

    public boolean shouldAnswerInEnglish() {
        return assistant.isEnglishUi();
    }

    public boolean isSpeaking() {
        return assistant.isPlaybackActive();
    }

    /**
     * Checks run in order. Active playback, blocked speech and a disabled scene each repost with
     * the next count. Switched-off tips end the chain by storing the text, and empty text ends it
     * silently.
     */
    public final void resumeDeferred(String text, String model, FrameData.SpeechCallback ttsListener, int retryCount) {
        if (TextUtils.isEmpty(text)) return;
        if (assistant.isPlaybackActive()) {
            scheduleDeferred(model, text, ttsListener, retryCount + 1);
        } else if (assistant.isSpeechBlocked()) {
            scheduleDeferred(model, text, ttsListener, retryCount + 1);
        } else if (isProactiveDisabled(model)) {
            logEventMessage(model, "delta_proactive_tips_disabled_deferred_skip");
            assistant.saveProactiveText(withDeltaPrefix(model), text);
        } else if (!assistant.isSceneEnabled(model)) {
            scheduleDeferred(model, text, ttsListener, retryCount + 1);
        } else {
            // The new listener carries retryCount + 1, so a TTS failure during this attempt
            // continues the chain instead of restarting it.
            if (!assistant.speakProactive(text, createPlaybackListener(model, text, ttsListener, retryCount + 1)))
                scheduleDeferred(model, text, ttsListener, retryCount + 1);
        }
    }

    public boolean canSpeakNow(String model) {
        // The prewarm call runs only when the switch is on and speech is unblocked, because &&
        // stops at the first false operand; canQueue works the same way.
        return FeatureSwitches.isProactiveTipsEnabled(appContext) && !assistant.isSpeechBlocked() && assistant.prewarmVoice(model);
    }

    public boolean canQueue(String model) {
        return FeatureSwitches.isProactiveTipsEnabled(appContext) && !assistant.isSpeechBlocked() && assistant.prewarmPrimaryTts(model);
    }

    // Retries up to three times, waiting longer on each attempt.
    public final void scheduleDeferred(String model, String text, FrameData.SpeechCallback ttsListener, int retryCount) {
        // Example: speakOrDefer posts count 1 after 1200 ms. If that attempt defers again, count 2
        // waits 2400 ms and count 3 waits 3600 ms, and a request for count 4 is logged and
        // dropped.
        if (retryCount > 3) {
            logEventMessage(model, "melo_tts_deferred_drop");
            return;
        }
        logEventMessage(model, "melo_tts_deferred_retry_" + retryCount);
        AppExecutors.mainHandler.postDelayed(() -> resumeDeferred(text, model, ttsListener, retryCount), retryCount * 1200L);
    }

    public final boolean isProactiveDisabled(String model) {
        // The keys delta_user_query and delta_llm_reply are never treated as disabled, so the
        // switch does not affect them here.
        return isNotChatKey(model) && !FeatureSwitches.isProactiveTipsEnabled(appContext);
    }

    public static void scheduleRetry(ProactiveSpeaker speaker, String model, String text, FrameData.SpeechCallback ttsListener, int retryCount) {
        speaker.scheduleDeferred(model, text, ttsListener, retryCount);
    }

    public static boolean isPlaybackEvent(String str) {
        return isPlaybackStartOrComplete(str);
    }

    public static boolean isTtsRelated(String str) {
        return containsTtsKeyword(str);
    }

    public static void logEvent(String model, String str, String str1) {
        logEventDetails(model, str, str1);
    }

    public static void logTtsEvent(String model, String str) {
        logEventMessage(model, str);
    }

    public static String toDeltaKey(String model) {
        return withDeltaPrefix(model);
    }

    public static boolean isNotChatKey(String model) {
        return !"delta_user_query".equals(model) && !"delta_llm_reply".equals(model);
    }

    public static boolean isPlaybackStartOrComplete(String str) {
        return "melo_tts_playback_start".equals(str) || "melo_tts_playback_complete".equals(str);
    }

    public static boolean containsTtsKeyword(String str) {
        if (TextUtils.isEmpty(str)) return false;
        // Lowercasing with Locale.US keeps matching independent of the device locale; for example
        // "MELO_BUSY" matches on "melo" and "busy".
        String lowerCase = str.toLowerCase(Locale.US);
        return lowerCase.contains("tts") || lowerCase.contains("melo") || lowerCase.contains("busy") ||
                lowerCase.contains("voice") || lowerCase.contains("llm");
    }

    public static void logEventDetails(String model, String str, String str1) {
        // Failures go to the error log and other events to the info log, both under one tag.
        AppLogger.error("DeltaProactiveSpeaker", "[" + model + "] " + str + ": " + str1);
    }

    public static void logEventMessage(String model, String str) {
        AppLogger.info("DeltaProactiveSpeaker", "[" + model + "] " + str);
    }
}
