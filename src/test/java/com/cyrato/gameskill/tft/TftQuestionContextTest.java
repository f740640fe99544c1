/*
 * Checks what the TFT plugin adds to chat prompts. The first test dispatches one preparation frame
 * and sets a fallback lineup on TftRuntimeContext. It then builds a prompt with the plugin's
 * MarkupFormatter and expects the stage, gold, unit names, lineup name and game title in it. The
 * second test starts a local BackendServer and expects MemoryPromptBuilder to put the
 * announcements it serves into a patch_notes prompt. Teardown resets the session, the plugin and
 * the runtime context, in that order.
 */
package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import com.cyrato.gameskill.session.SessionRig;

import backend.BackendServer;
import unnamed.BackendHost;
import unnamed.ChatRequest;
import unnamed.LineupContext;
import unnamed.MarkupFormatter;
import unnamed.MemoryPromptBuilder;
import unnamed.ModelPathResolver;
import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.TftPlugin;
import unnamed.TftRuntimeContext;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TftQuestionContextTest {

    @After
    public void stopPlugin() {
        SessionRig.reset();
        PluginRegistry.getInstance().stopActivePlugin();
        TftRuntimeContext.getInstance().reset();
    }

    /** A question asked during a match gets the recognized board and the chosen lineup in its prompt blocks. */
    @Test
    public void questionGetsGameContextAndLineupKnowledge() {
        TftRuntimeContext.getInstance().reset();
        ShadowSettings.setCanDrawOverlays(true);
        SessionRig.startTftSession(ModelPathResolver.MODES.indexOf("s18"));
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        // This frame is what the prompt's game block must show: stage 3-2, gold 42, 安妮 on the
        // board and 盖伦 on the bench.
        PlayerState state = new PlayerState("3-2", PlayerState.PREPARATION_PHASE, 6, 4, 42, 16, 0, 0, 88,
                Arrays.asList(new PlayerState.BoardUnit("安妮", 2)), Arrays.asList(new PlayerState.BoardUnit("盖伦", 1)),
                Collections.emptyList(), System.currentTimeMillis());
        plugin.session.dispatchFrame(null, state, "3-2", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), false, false, false, System.currentTimeMillis());
        LineupContext lineup = new LineupContext();
        lineup.lineupId = "7";
        lineup.lineName = "法师安妮";
        lineup.traits.add("法师");
        // Set after the frame, this is the lineup the prompt is expected to report, as 法师安妮.
        TftRuntimeContext.getInstance().setFallbackLineup(lineup);

        MarkupFormatter replies = plugin.getTelemetry();
        ChatRequest request = new ChatRequest("这把怎么运营", "这把怎么运营", "action", "", Collections.emptyList(), true);
        StringBuilder prompt = new StringBuilder();
        // The three append calls run in order on one builder with the same request, and the checks
        // apply to the text they produce together.
        replies.appendOpen(prompt, request);
        replies.appendItem(prompt, request);
        replies.appendEnd(prompt, request);
        String text = prompt.toString();
        assertTrue(text, text.contains("- 阶段：3-2"));
        assertTrue(text, text.contains("- 金币：42"));
        assertTrue(text, text.contains("安妮"));
        assertTrue(text, text.contains("盖伦"));
        assertTrue(text, text.contains("- 阵容名称：法师安妮"));
        assertTrue(text, text.contains("金铲铲之战"));
    }

    /** A news question's prompt carries the official announcements, fetched through the host setting. */
    @Test
    public void newsQuestionGetsTheOfficialAnnouncements() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            PluginRegistry.getInstance().startPlugin("com.tencent.jkchess", RuntimeEnvironment.getApplication());
            ChatRequest plan = new ChatRequest("最新版本更新了什么", "最新版本更新了什么", "patch_notes", "", Collections.emptyList(), true);
            // The prompt is built on a separate thread and awaited with get(), so a failure there
            // surfaces in this test as an ExecutionException.
            String prompt = Executors.newSingleThreadExecutor().submit(() -> MemoryPromptBuilder.buildPrompt(
                    RuntimeEnvironment.getApplication(), plan)).get().getUserContent();
            assertTrue(prompt, prompt.contains("【1.2版本更新公告】") && prompt.contains("商店刷新概率"));
        } finally {
            server.stop();
            // Clearing the BackendHost property after stopping the server keeps later tests from
            // using it.
            System.clearProperty(BackendHost.PROPERTY);
        }
    }
}
