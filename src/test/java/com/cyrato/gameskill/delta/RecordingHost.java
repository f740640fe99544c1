package com.cyrato.gameskill.delta;

import java.util.ArrayList;
import java.util.List;

import unnamed.FrameData;

/** A plugin host that records what the Delta plugin asks of it and accepts or refuses as told. */
public class RecordingHost implements FrameData {
    public final List<String> spoken = new ArrayList<>();
    public final List<String> prompts = new ArrayList<>();
    public final List<Object> snapshots = new ArrayList<>();
    public final List<String> saved = new ArrayList<>();
    public final List<SpeechCallback> speechCallbacks = new ArrayList<>();
    public boolean english;
    public boolean acceptSpeech = true;
    public boolean acceptReply = true;
    public boolean playbackActive;

    @Override public boolean isBlocked() { return false; }
    @Override public boolean isSpeechBusy() { return false; }
    @Override public boolean isSpeechBlocked() { return false; }
    @Override public boolean isPlaybackActive() { return playbackActive; }
    @Override public boolean isLocalReady() { return true; }
    @Override public boolean isEnglishUi() { return english; }
    @Override public boolean isSceneEnabled(String scene) { return true; }
    @Override public boolean prewarmPrimaryTts(String reason) { return true; }
    @Override public boolean prewarmLocalLlm(String reason) { return true; }
    @Override public boolean prewarmVoice(String reason) { return true; }

    @Override public boolean speakProactive(String text, SpeechCallback callback) {
        speechCallbacks.add(callback);
        if (acceptSpeech) {
            spoken.add(text);
        }
        return acceptSpeech;
    }

    @Override public boolean requestReply(String prompt, SpeechListener listener) {
        prompts.add(prompt);
        return acceptReply;
    }

    @Override public boolean requestStreamingReply(String prompt, SpeechListener listener) {
        prompts.add(prompt);
        return acceptReply;
    }

    @Override public void cancelSpeech() { }
    @Override public void onPlayerState(Object state) { }

    @Override public boolean submitDeltaSnapshot(String game, Object state, SnapshotCallback callback) {
        snapshots.add(state);
        callback.onSaved("sig-" + snapshots.size());
        return true;
    }

    @Override public void submitFinalRank(int rank) { }
    @Override public void saveProactiveText(String source, String text) { saved.add(source + ":" + text); }
    @Override public void resetMemory(String reason) { }
    @Override public void resetScope(String scopeKey, String reason) { }
    @Override public void runWhenCurrent(Runnable action) { action.run(); }
    @Override public void close() { }
}
