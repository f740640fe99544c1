package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertTrue;

import com.example.rtczipformer.LocalRtcManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
public class TypedReplyTest {
    private VoiceTestSupport voice;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        voice.close();
    }

    /** In a Delta session a question the game has no answer for goes on to the LLM, and its answer comes back. */
    @Test
    public void deltaQuestionWithoutLocalAnswerReachesTheLlm() throws Exception {
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.tmgp.dfm", voice.app));
        String reply = LocalRtcManager.replyToText(voice.app, "今晚吃什么好");
        PluginRegistry.getInstance().stopActivePlugin();
        assertTrue(reply, reply.contains("今晚吃什么好"));
    }
}
