/*
 * Speaks one text through a SpeechEngine inside an action given to a SpeakRunner, and blocks the
 * caller until playback reports progress, the attempt ends early, or the timeout passes. Two
 * latches link the action and SpeakCallback: done is released when the engine prepares or reports
 * progress, doneStarting only on progress or an early exit. Cancellation, a missing player and a
 * rejected enqueue each report onCancelled(0) and release both latches.
 */
package com.example.rtczipformer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.Diagnostics;
import unnamed.Precondition;
import unnamed.QnnSerialCoordinator;

public abstract class MeloTtsSpeaker {
    public static void speakMelo(PlayerSupplier playerSupplier, String text, boolean preservePunctuation,
                                 long timeoutMs, SpeakRunner runner, SpeakListener listener,
                                 CancelCheck cancelCheck) throws InterruptedException {
        // A null supplier or runner fails the precondition and returns without calling the
        // listener.
        if (playerSupplier == null) {
            Precondition.fail("Melo-TTS player supplier is null");
            return;
        }
        if (runner == null) {
            Precondition.fail("QNN serial runner is null");
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        CountDownLatch doneStarting = new CountDownLatch(1);
        // Cancellation is checked before the player is fetched.
        runner.run("tts", "isolated-melo-tts-speak", () -> {
            if (cancelCheck != null && cancelCheck.isCancelled()) {
                if (listener != null) listener.onCancelled(0L);
                done.countDown();
                doneStarting.countDown();
                return;
            }
            SpeechEngine player = playerSupplier.get();
            // A missing player, like a rejected enqueue, releases both latches so the caller
            // does not wait for the timeout.
            if (player == null) {
                Diagnostics.log("Melo-TTS player is null");
                if (listener != null) listener.onCancelled(0L);
                done.countDown();
                doneStarting.countDown();
                return;
            }
            // Initializes the engine on first use.
            if (!player.isReady()) {
                player.ensureInitialized();
            }
            // Checked again because ensureInitialized may have blocked for a while.
            if (cancelCheck != null && cancelCheck.isCancelled()) {
                if (listener != null) listener.onCancelled(0L);
                done.countDown();
                doneStarting.countDown();
                return;
            }
            player.setPreservePunctuation(preservePunctuation);
            boolean started = player.speak(text, new SpeakCallback(cancelCheck, listener, done, doneStarting));
            if (!started) {
                Diagnostics.log("Melo-TTS rejected enqueue");
                if (listener != null) listener.onCancelled(0L);
                done.countDown();
                doneStarting.countDown();
                return;
            }
            // Holds the action until done is released or timeoutMs passes; a timeout is only
            // logged.
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Diagnostics.log("Melo-TTS native timeout");
                return;
            }
        });
        // Returns once playback reports progress or the action ends early; a timeout is logged and
        // the method still returns normally.
        if (!doneStarting.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            Diagnostics.log("Melo-TTS speak timeout");
        }
    }

    public interface PlayerSupplier {
        SpeechEngine get();
    }

    public interface SpeakRunner {
        void run(String logPrefix, String stage, QnnSerialCoordinator.Action action);
    }

    public interface SpeakListener {
        void onSynthesized(long elapsedMs);

        void onPlaybackStart(long elapsedMs);

        void onSegment(long elapsedMs, long segmentStartMs, int segmentIndex);

        void onDone();

        default void onCancelled(long elapsedMs) {
        }
    }

    public interface CancelCheck {
        boolean isCancelled();
    }
}
