/*
 * Runs home voice mode end to end. Starting the pipeline makes LocalRtcManager run, and a fed
 * question comes back as user and reply events and is spoken to the speaker over the /v1/listen
 * path. Mute and stop are then checked.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.rtczipformer.LocalRtcManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.RtcManager;

@RunWith(RobolectricTestRunner.class)
public class HomeVoiceTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    /** Home voice mode as MainActivity runs it: a spoken question is heard, answered and spoken back; mute; stop. */
    @Test
    public void spokenQuestionIsAnsweredAloud() throws Exception {
        // Recording starts before the pipeline so the first event can be checked to be
        // listening:true.
        List<String> events = VoiceTestSupport.recordVoiceEvents();
        voice.feedMicrophone();

        RtcManager.startVoicePipeline(voice.app);
        assertTrue(LocalRtcManager.isRunning());
        VoiceTestSupport.await("the spoken reply", () -> events.contains("speaking:false"));

        assertEquals("listening:true", events.get(0));
        assertTrue(events.contains("user:这局怎么打"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("reply:") && e.contains("这局怎么打")));
        assertTrue(voice.cloud.requests.contains("WS /v1/listen"));
        assertFalse(voice.cloud.spokenTexts.isEmpty());
        assertTrue(voice.speakerBytes.get() > 0);

        // Muting through RtcManager shows up as LocalRtcManager muted; stopping leaves it not
        // running.
        RtcManager.setMicMuted(true);
        assertTrue(LocalRtcManager.isMuted());
        RtcManager.stopPipeline();
        assertFalse(LocalRtcManager.isRunning());
    }
}
