package com.cyrato.gameskill.tft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FrameData;

/** The plugin host as a test sees it: records prompts, plays each reply at once and keeps what was saved. */
final class RecordingHost implements FrameData {
    final List<String> prompts = Collections.synchronizedList(new ArrayList<>());
    final List<String> saved = Collections.synchronizedList(new ArrayList<>());
    final List<Object> playerStates = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> ranks = Collections.synchronizedList(new ArrayList<>());
    String reply = "好的";

    @Override public boolean isBlocked() { return false; }
    @Override public boolean isSpeechBusy() { return false; }
    @Override public boolean isSpeechBlocked() { return false; }
    @Override public boolean isPlaybackActive() { return false; }
    @Override public boolean isLocalReady() { return false; }
    @Override public boolean isEnglishUi() { return false; }
    @Override public boolean isSceneEnabled(String scene) { return true; }
    @Override public boolean prewarmPrimaryTts(String reason) { return true; }
    @Override public boolean prewarmLocalLlm(String reason) { return true; }
    @Override public boolean prewarmVoice(String reason) { return true; }

    @Override
    public boolean speakProactive(String text, SpeechCallback callback) {
        prompts.add(text);
        callback.onStatus("melo_tts_playback_start");
        callback.onResult(text);
        callback.onStatus("melo_tts_playback_complete");
        return true;
    }

    @Override
    public boolean requestReply(String prompt, SpeechListener listener) {
        prompts.add(prompt);
        listener.onReply(reply);
        listener.onChunk("melo_tts_playback_start");
        listener.onChunk("melo_tts_playback_complete");
        return true;
    }

    @Override
    public boolean requestStreamingReply(String prompt, SpeechListener listener) {
        return requestReply(prompt, listener);
    }

    @Override public void cancelSpeech() { }
    @Override public void onPlayerState(Object state) { playerStates.add(state); }
    @Override public boolean submitDeltaSnapshot(String game, Object state, SnapshotCallback callback) { return false; }
    @Override public void submitFinalRank(int rank) { ranks.add(rank); }
    @Override public void saveProactiveText(String source, String text) { saved.add(source + ":" + text); }
    @Override public void resetMemory(String reason) { }
    @Override public void resetScope(String scopeKey, String reason) { }
    @Override public void runWhenCurrent(Runnable action) { action.run(); }
    @Override public void close() { }
}
