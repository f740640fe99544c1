/*
 * Holds push-to-talk while the fed speech file plays into the microphone, and checks that the
 * chain stays busy until release. Release must then send the recognized question to the LLM and
 * play a spoken answer.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.rtczipformer.LocalRtcManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.RtcManager;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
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

    /** The floating button's push-to-talk: audio is recorded while held and the turn runs on release. */
    @Test
    public void heldRecordingIsAnsweredOnRelease() throws Exception {
        RtcManager.startPushToTalk(voice.app);
        assertTrue(RtcManager.isRtcBusy());
        // The wait ends once the buffer holds at least every sample of the file, so the whole
        // question is recorded before release.
        int samples = voice.speechSamples();
        VoiceTestSupport.await("the held audio", () -> {
            LocalRtcManager.SampleBuffer buffer = LocalRtcManager.pushToTalkBuffer;
            return buffer != null && buffer.size() >= samples;
        });

        RtcManager.stopPushToTalk();
        assertFalse(RtcManager.isRtcBusy());
        // Both the spoken text and the end of the reply are awaited, so the speaker byte count is
        // checked only after playback.
        VoiceTestSupport.await("the spoken answer", () -> !voice.cloud.spokenTexts.isEmpty()
                && !LocalRtcManager.isReplyInProgress());
        assertTrue(voice.cloud.llmPrompts.get(0).contains("这局怎么打"));
        assertTrue(voice.speakerBytes.get() > 0);
    }
}
