/*
 * Adapts engine playback events to a SpeakListener and releases the two latches speakMelo waits
 * on. The native latch is released by onPrepare and by any progress report, the speak latch only
 * by progress, so speakMelo's caller resumes at the first reported position.
 */
package com.example.rtczipformer;

import java.util.concurrent.CountDownLatch;

/**
 * Melo-TTS 播放回调：转发给监听器，并释放 speakMelo 等待的计数器。
 */
public class SpeakCallback implements SpeechEngine.PlaybackListener {

    private final MeloTtsSpeaker.CancelCheck cancelCheck;
    private final MeloTtsSpeaker.SpeakListener listener;
    private final CountDownLatch nativeLatch;
    private final CountDownLatch speakLatch;

    public SpeakCallback(MeloTtsSpeaker.CancelCheck cancelCheck,
                         MeloTtsSpeaker.SpeakListener listener,
                         CountDownLatch nativeLatch,
                         CountDownLatch speakLatch) {
        this.cancelCheck = cancelCheck;
        this.listener = listener;
        this.nativeLatch = nativeLatch;
        this.speakLatch = speakLatch;
    }

    @Override
    public boolean shouldContinue() {
        // With no cancel check, playback always continues.
        return cancelCheck == null || !cancelCheck.isCancelled();
    }

    @Override
    public void onPrepare() {
        try {
            // Reported to the listener as onDone; the finally releases the native latch even if
            // the listener throws.
            if (listener != null) listener.onDone();
        } finally {
            nativeLatch.countDown();
        }
    }

    @Override
    public void onSynthesized(long elapsedMs) {
        if (listener != null) listener.onSynthesized(elapsedMs);
    }

    @Override
    public void onComplete(long elapsedMs) {
        // Forwarded as onPlaybackStart.
        if (listener != null) listener.onPlaybackStart(elapsedMs);
    }

    @Override
    public void onPlaybackStarted(long elapsedMs) {
        // Treated as progress at position 0 of sentence 0, which releases both latches.
        onProgress(elapsedMs, 0L, 0);
    }

    @Override
    public void onProgress(long elapsedMs, long positionMs, int sentenceIndex) {
        try {
            nativeLatch.countDown();
            if (listener != null) listener.onSegment(elapsedMs, positionMs, sentenceIndex);
        } finally {
            speakLatch.countDown();
        }
    }
}
