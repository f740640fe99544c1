package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import unnamed.ChatRequest;
import unnamed.CloudReplyClient;
import unnamed.MemoryPromptBuilder;
import unnamed.ShortMemoryStore;

/**
 * The prompt of a voice turn carries the short memory of the match. Recall by date is not
 * tested: the date words and patterns of NaturalDateParser are blank.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryPromptBuilderTest {

    @Before
    public void setUp() {
        MemoryTestSupport.reset();
        MemoryTestSupport.signIn(7L, "token-7");
    }

    @Test
    public void aQuestionBuildsAPromptWithTheMatchsShortMemory() {
        MemoryTestSupport.observeTftSession("projection_session_s18_c");
        ShortMemoryStore.appendTurnForCurrent(MemoryTestSupport.app(), "general", "帮我记一下这局", "好的，先凑四法师");

        CloudReplyClient.ReplyRequest prompt = MemoryPromptBuilder.buildPrompt(MemoryTestSupport.app(),
                new ChatRequest("现在该怎么运营", "现在该怎么运营", "general", null, Collections.emptyList(), true));

        String user = prompt.getUserContent();
        assertTrue(user, user.contains("用户问题：现在该怎么运营"));
        assertTrue(user, user.contains("帮我记一下这局"));
        assertTrue(user, user.contains("好的，先凑四法师"));
        assertFalse(prompt.getSystemPrompt().isEmpty());
    }
}
