package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyrato.gameskill.service.MicrophoneForegroundService;
import com.example.rtczipformer.LocalRtcManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneServiceTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        voice.feedMicrophone();
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    /** The microphone service runs while the mic is live; the user's keys open the cloud ASR. */
    @Test
    public void micServiceFollowsTheSessionAndKeysOpenTheAsr() throws Exception {
        // The assertion right after it has no await, so it relies on the request having reached
        // the server by the time this call returns.
        LocalRtcManager.preloadRtcBlocking(voice.app);
        assertTrue(voice.cloud.requests.contains("WS /v1/listen"));

        LocalRtcManager.startLocalRtc(voice.app);
        // Robolectric hands back started-service intents one at a time in order, so the later read
        // gets the intent stopLocalRtc sent, not this one again.
        Intent start = shadowOf(voice.app).getNextStartedService();
        assertEquals(MicrophoneForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.cyrato.gameskill.MIC_FG_START", start.getAction());

        LocalRtcManager.stopLocalRtc();
        Intent stop = shadowOf(voice.app).getNextStartedService();
        assertEquals("com.cyrato.gameskill.MIC_FG_STOP", stop.getAction());
    }
}
