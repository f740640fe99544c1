/*
 * Checks that, with the Doubao config cached and the app UI language set to zh, a spoken question
 * goes through the /api/v3/sauc/bigmodel socket, never /v1/listen, and is answered and spoken back
 * with the question's text.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.rtczipformer.LocalRtcManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CloudConfigManager;
import unnamed.RtcManager;

@RunWith(RobolectricTestRunner.class)
public class DoubaoAsrTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        CloudConfigManager.cachedConfig = VoiceTestSupport.config(true);
        // Doubao serves the Chinese UI only; the test JVM's locale is English.
        voice.app.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).edit().putString("app_ui_language", "zh").commit();
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    /** With the user's Doubao keys set, the spoken question is recognized by Doubao ASR (not Deepgram) and answered. */
    @Test
    public void doubaoKeysRouteSpeechToDoubaoAsr() throws Exception {
        // Events are recorded before the microphone is fed and the pipeline starts, so none are
        // missed.
        List<String> events = VoiceTestSupport.recordVoiceEvents();
        voice.feedMicrophone();

        RtcManager.startVoicePipeline(voice.app);
        // speaking:false marks the end of the spoken reply, after which the checks read the
        // request log and spoken texts.
        VoiceTestSupport.await("the spoken reply", () -> events.contains("speaking:false"));

        assertTrue(events.contains("user:这局怎么打"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("reply:") && e.contains("这局怎么打")));
        assertTrue(voice.cloud.requests.contains("WS /api/v3/sauc/bigmodel"));
        assertFalse(voice.cloud.requests.contains("WS /v1/listen"));
        assertTrue(voice.cloud.spokenTexts.stream().anyMatch(t -> t.contains("这局怎么打")));
        // Stopped here rather than in tearDown, which only closes voice.
        RtcManager.stopPipeline();
    }
}
