/*
 * Drives the TFT plugin's advice through a live session. Each test starts an s18 session and
 * pushes PlayerState frames through dispatchFrame or shop lists through refreshShop, then checks
 * what reached voice.cloud (LLM prompts and spoken texts) and what MessageHistory saved. Setup
 * resets the shared singletons before the session starts, so one test's frames or team info cannot
 * leak into the next. The last test calls PreparePhaseAdvisor directly, outside the session.
 */
package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.session.SessionRig;
import com.cyrato.gameskill.voice.VoiceTestSupport;

import backend.VoiceCloudServer;
import unnamed.LineupContext;
import unnamed.MessageHistory;
import unnamed.ModelPathResolver;
import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.PreparePhaseAdvisor;
import unnamed.StreakGate;
import unnamed.TftFrameOrchestrator;
import unnamed.TftPlugin;
import unnamed.TftRuntimeContext;

/** The TFT plugin on the host its session creates, speaking and asking the LLM through the cloud voice stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TftAdviceTest {
    private VoiceTestSupport voice;
    private TftFrameOrchestrator session;
    private long historyStart;

    @Before
    public void startSession() throws Exception {
        voice = new VoiceTestSupport();
        // History must be initialised with the application before an account is bound; the id just
        // below nextId is the baseline later handed to savedLines, so only lines written during
        // this test count.
        MessageHistory.init(voice.app);
        MessageHistory.bindAccount("7");
        historyStart = MessageHistory.nextId - 1;
        // Cleared before the session starts so team info from an earlier test is not taken as this
        // match's state.
        TftRuntimeContext.getInstance().reset();
        ShadowSettings.setCanDrawOverlays(true);
        SessionRig.startTftSession(ModelPathResolver.MODES.indexOf("s18"));
        // The cast assumes the session just started made a TftPlugin the active plugin; anything
        // else throws ClassCastException here.
        session = ((TftPlugin) PluginRegistry.getInstance().getActivePlugin()).session;
    }

    @After
    public void stopSession() throws Exception {
        SessionRig.reset();
        voice.close();
    }

    /**
     * Every frame built here is in the preparation phase with one board unit (安妮, 2) and the
     * current time; callers vary only stage, level, gold, win and lose counts, HP and bench.
     */
    static PlayerState state(String stage, int level, int gold, int win, int lose, int hp, List<PlayerState.BoardUnit> bench) {
        return new PlayerState(stage, PlayerState.PREPARATION_PHASE, level, 0, gold, 10, win, lose, hp,
                Arrays.asList(new PlayerState.BoardUnit("安妮", 2)), bench, Collections.emptyList(),
                System.currentTimeMillis());
    }

    /**
     * Sends the state as its stage's frame with no other detections and all three flags false, so
     * only the PlayerState can trigger advice.
     */
    private void frame(PlayerState state) {
        session.dispatchFrame(null, state, state.getStage(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), false, false, false, System.currentTimeMillis());
    }

    /** A preparation frame in danger (HP 35 at 3-2) is answered once per stage with the prepare-phase advice, asked of the LLM. */
    @Test
    public void preparePhaseAdviceIsSpokenOncePerStage() throws Exception {
        PlayerState low = state("3-2", 6, 30, 0, 0, 35, Collections.emptyList());
        frame(low);
        VoiceTestSupport.await("the advice prompt", () -> !voice.cloud.llmPrompts.isEmpty());
        // The repeat frame is sent only after the first reply has been fully spoken, so the
        // not-busy and one-prompt checks show the repeat was skipped rather than queued.
        VoiceTestSupport.awaitIdleHost();
        frame(low);
        assertFalse(MediaProjectionService.currentHost().isSpeechBusy());
        assertEquals(1, voice.cloud.llmPrompts.size());
        assertTrue(voice.cloud.llmPrompts.get(0), voice.cloud.llmPrompts.get(0).contains("35"));
        assertEquals(low, TftRuntimeContext.getInstance().getTeamInfo());
    }

    /** Seven wins (not six) from chapter 3 on is celebrated, once, and the spoken reply is saved. */
    @Test
    public void winStreakCelebrationThreshold() throws Exception {
        frame(state("3-2", 6, 30, 6, 0, 90, Collections.emptyList()));
        frame(state("3-3", 6, 30, 7, 0, 90, Collections.emptyList()));
        VoiceTestSupport.await("the celebration prompt", () -> !voice.cloud.llmPrompts.isEmpty());
        assertEquals(1, voice.cloud.llmPrompts.size());
        assertTrue(voice.cloud.llmPrompts.get(0).contains("7 连胜"));
        VoiceTestSupport.await("the saved celebration", () -> !voice.savedLines(historyStart).isEmpty());
        VoiceTestSupport.awaitIdleHost();
        frame(state("3-3", 6, 30, 7, 0, 90, Collections.emptyList()));
        assertFalse(MediaProjectionService.currentHost().isSpeechBusy());
        assertEquals(1, voice.cloud.llmPrompts.size());
        // The expected reply is rebuilt from the pieces voice.cloud answers for the question
        // inside the recorded prompt, so the saved line can be compared exactly.
        String reply = String.join("", VoiceCloudServer.replyPieces(VoiceCloudServer.questionOf(voice.cloud.llmPrompts.get(0))));
        assertEquals(Collections.singletonList("win_streak_celebration:" + reply), voice.savedLines(historyStart));
        // Seven wins in chapter 2 are rejected, and so is a count of 31 at 4-1.
        assertFalse(StreakGate.accepts("2-5", 7));
        assertFalse(StreakGate.accepts("4-1", 31));
    }

    /** A shop is advised only once two equal full frames agree, and the same hits are not spoken again. */
    @Test
    public void shopPurchaseNeedsTwoEqualFrames() throws Exception {
        LineupContext lineup = new LineupContext();
        lineup.lineName = "安妮阵容";
        lineup.stageHeroes.addAll(Arrays.asList("安妮", "阿狸"));
        String[] shop = {"盖伦", "亚索", "阿狸", "金克丝", "卡莎"};
        session.refreshShop(shop, lineup);
        // Shop sequence A, B (last slot differs), A, A, A: the third call differs from the second,
        // so nothing is spoken; the fourth matches the third and is advised; the fifth matches
        // again but names the same hit, so it stays silent.
        session.refreshShop(new String[] {"盖伦", "亚索", "阿狸", "金克丝", "某某"}, lineup);
        session.refreshShop(shop, lineup);
        assertFalse(MediaProjectionService.currentHost().isSpeechBusy());
        assertTrue(voice.cloud.spokenTexts.isEmpty());
        session.refreshShop(shop, lineup);
        VoiceTestSupport.await("the shop line", () -> !voice.cloud.spokenTexts.isEmpty());
        VoiceTestSupport.awaitIdleHost();
        session.refreshShop(shop, lineup);
        assertFalse(MediaProjectionService.currentHost().isSpeechBusy());
        assertEquals(Collections.singletonList("可以买阿狸"), voice.cloud.spokenTexts);
    }

    /** Prepare-phase rules: all-in from stage 4 at low HP, level up on a lose streak under the stage's level, interest breakpoint. */
    @Test
    public void preparePhaseDecisions() {
        // Each decide call gets null and a fresh RoundState, so no earlier round affects the rule
        // chosen.
        PreparePhaseAdvisor advisor = new PreparePhaseAdvisor(RuntimeEnvironment.getApplication());
        List<PlayerState.BoardUnit> bench = Collections.singletonList(new PlayerState.BoardUnit("盖伦", 1));
        assertEquals("T0_ALL_IN", advisor.decide(state("4-3", 7, 30, 0, 0, 15, bench), null,
                new PreparePhaseAdvisor.RoundState()).rule);
        assertEquals("T0_LOSE_STREAK_LEVEL_UP", advisor.decide(state("3-3", 5, 30, 0, 4, 80, bench), null,
                new PreparePhaseAdvisor.RoundState()).rule);
        // 29 gold at 2-5 selects the interest breakpoint, and its message names the bench unit 盖伦.
        PreparePhaseAdvisor.Advice interest = advisor.decide(state("2-5", 5, 29, 0, 0, 80, bench), null,
                new PreparePhaseAdvisor.RoundState());
        assertEquals("T6_INTEREST_BREAKPOINT", interest.rule);
        assertTrue(interest.message.contains("盖伦"));
        // At 1-3 no rule applies, even with HP 10, and decide returns null.
        assertNull(advisor.decide(state("1-3", 3, 30, 0, 0, 10, bench), null, new PreparePhaseAdvisor.RoundState()));
    }
}
