/*
 * Relays one prompt request's TTS playback events to its PromptCallback as status strings, and
 * keeps playback active only while that request id is uncancelled and the callback, if any, is
 * active.
 */
package com.example.rtczipformer;

final class LocalPlaybackListener implements LocalRtcManager.TtsPlaybackCallback {
    private final int requestId;
    private final LocalPromptSpeaker.PromptCallback callback;

    LocalPlaybackListener(int requestId, LocalPromptSpeaker.PromptCallback callback) {
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public boolean isActive() {
        return !LocalPromptSpeaker.isCancelled(requestId) && (callback == null || callback.isActive());
    }

    @Override
    public void onStarted() {
        LocalPromptSpeaker.reportState(callback, "melo_tts_synth_start");
    }

    @Override
    public void onFirstAudio(long nowMs) {
        // First audio stands for both synthesis success and playback start, which are reported in
        // that order.
        LocalPromptSpeaker.reportState(callback, "melo_tts_synth_success");
        LocalPromptSpeaker.reportState(callback, "melo_tts_playback_start");
    }

    @Override
    public void onPlaybackDone(long nowMs) {
        LocalPromptSpeaker.reportState(callback, "melo_tts_playback_complete");
    }
}
