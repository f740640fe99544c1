/*
 * Adapts TTS playback events to a turn callback: playback stays active while the turn is active,
 * or when there is none, and the first audio that flips the shared started flag calls the turn's
 * onStop.
 */
package com.example.rtczipformer;

import java.util.concurrent.atomic.AtomicBoolean;

final class ContinuousSpeechListener implements LocalRtcManager.TtsPlaybackCallback {
    private final LocalRtcManager.TurnCallback turnCallback;
    private final AtomicBoolean started;

    ContinuousSpeechListener(LocalRtcManager.TurnCallback turnCallback, AtomicBoolean started) {
        this.turnCallback = turnCallback;
        this.started = started;
    }

    @Override
    public boolean isActive() {
        return turnCallback == null || turnCallback.isActive();
    }

    @Override
    public void onFirstAudio(long nowMs) {
        if (started.compareAndSet(false, true) && turnCallback != null) {
            turnCallback.onStop();
        }
    }
}
