/*
 * Runs a continuous game session with the microphone muted. A tip passed to trySpeak must be
 * accepted and report its turn callbacks in order. Then a pending greeting, once screen capture
 * counts as started, must reach the cloud's speech log after the prewarm delay. Teardown stops the
 * pipeline and resets the static state, which the next test would otherwise inherit.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.rtczipformer.LocalRtcManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.RtcManager;
import unnamed.ScreenCaptureController;

@RunWith(RobolectricTestRunner.class)
public class ProactiveSpeechTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        voice.feedMicrophone();
        RtcManager.setMicMuted(true);
    }

    @After
    public void tearDown() throws Exception {
        RtcManager.stopPipeline();
        RtcManager.reset();
        // startCount is a static field the test sets to 1, so it is zeroed for later tests.
        ScreenCaptureController.startCount = 0L;
        voice.close();
    }

    /** In a running game session a tip is spoken with its turn callbacks, and the start-up greeting follows projection. */
    @Test
    public void gameSessionSpeaksTipsAndTheStartupGreeting() throws Exception {
        RtcManager.startContinuousGame(voice.app);
        assertTrue(RtcManager.isGameActive());
        List<String> events = new CopyOnWriteArrayList<>();
        // The callbacks log labels, not their own names: onStart adds "queued" and onStop adds
        // "playing". The expected list therefore means onStart, onStop and onDone each fired once,
        // in that order, with no onError.
        boolean queued = RtcManager.trySpeak(voice.app, "注意右边有敌人。", new LocalRtcManager.TurnCallback() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onStart() {
                events.add("queued");
            }

            @Override
            public void onStop() {
                events.add("playing");
            }

            @Override
            public void onDone() {
                events.add("done");
            }

            @Override
            public void onError(Throwable error) {
                events.add("error");
            }
        });
        assertTrue(queued);
        VoiceTestSupport.await("the tip", () -> events.contains("done"));
        assertEquals(List.of("queued", "playing", "done"), events);

        RtcManager.setPendingText("欢迎回来，祝你好运！");
        // Set to 1 so the prewarm sees screen capture as having started; the greeting is expected
        // only after projection.
        ScreenCaptureController.startCount = 1L;
        RtcManager.schedulePrewarm(voice.app);
        // Moves the paused main looper's clock 3 seconds forward, so any delayed task
        // schedulePrewarm posted to it can run before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        VoiceTestSupport.await("the greeting", () -> voice.cloud.spokenTexts.stream().anyMatch(t -> t.contains("欢迎回来")));
    }
}
