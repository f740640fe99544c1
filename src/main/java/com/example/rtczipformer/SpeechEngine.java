/*
 * Declares a speech engine that is initialized and then speaks text while a PlaybackListener
 * receives synthesis, start, progress and completion timings and is asked whether to continue; the
 * engine can also be stopped, deinitialized or released.
 */
package com.example.rtczipformer;

import android.os.RemoteException;

public interface SpeechEngine {
    interface PlaybackListener {
        default void onPrepare() {
        }

        void onSynthesized(long synthCostMs);

        void onPlaybackStarted(long playCostMs);

        void onProgress(long elapsedMs, long totalChars, int totalLen);

        void onComplete(long totalMs);

        boolean shouldContinue();
    }

    void setPreservePunctuation(boolean preservePunctuation);

    void release();

    boolean isReady();

    void ensureInitialized() throws InterruptedException, RemoteException;

    boolean speak(String text, PlaybackListener playbackListener);

    void stop();

    boolean deinitialize();

    boolean isPlaybackActive();
}
