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

import unnamed.LineupContext;
import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.PreparePhaseAdvisor;
import unnamed.StreakGate;
import unnamed.TftFrameOrchestrator;
import unnamed.TftPlugin;
import unnamed.TftRuntimeContext;

@RunWith(RobolectricTestRunner.class)
public class TftAdviceTest {
    private final RecordingHost host = new RecordingHost();
    private TftFrameOrchestrator session;

    @Before
    public void startPlugin() {
        TftRuntimeContext.getInstance().reset();
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.jkchess", RuntimeEnvironment.getApplication()));
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        plugin.onEvent(host);
        session = plugin.session;
    }

    @After
    public void stopPlugin() {
        PluginRegistry.getInstance().stopActivePlugin();
    }

    static PlayerState state(String stage, int level, int gold, int win, int lose, int hp, List<PlayerState.BoardUnit> bench) {
        return new PlayerState(stage, PlayerState.PREPARATION_PHASE, level, 0, gold, 10, win, lose, hp,
                Arrays.asList(new PlayerState.BoardUnit("安妮", 2)), bench, Collections.emptyList(),
                System.currentTimeMillis());
    }

    private void frame(PlayerState state) {
        session.dispatchFrame(null, state, state.getStage(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), false, false, false, System.currentTimeMillis());
    }

    /** A preparation frame in danger (HP 35 at 3-2) is answered once per stage with the prepare-phase advice, spoken through the host. */
    @Test
    public void preparePhaseAdviceIsSpokenOncePerStage() {
        PlayerState low = state("3-2", 6, 30, 0, 0, 35, Collections.emptyList());
        frame(low);
        frame(low);
        assertEquals(1, host.prompts.size());
        assertTrue(host.prompts.get(0), host.prompts.get(0).contains("35"));
        assertEquals(low, TftRuntimeContext.getInstance().getTeamInfo());
    }

    /** Seven wins (not six) from chapter 3 on is celebrated, once, and the line is saved. */
    @Test
    public void winStreakCelebrationThreshold() {
        frame(state("3-2", 6, 30, 6, 0, 90, Collections.emptyList()));
        assertTrue(host.prompts.isEmpty());
        frame(state("3-3", 6, 30, 7, 0, 90, Collections.emptyList()));
        frame(state("3-3", 6, 30, 7, 0, 90, Collections.emptyList()));
        assertEquals(1, host.prompts.size());
        assertTrue(host.prompts.get(0).contains("7 连胜"));
        assertEquals(Collections.singletonList("win_streak_celebration:" + host.reply), host.saved);
        assertFalse(StreakGate.accepts("2-5", 7));
        assertFalse(StreakGate.accepts("4-1", 31));
    }

    /** A shop is advised only once two equal full frames agree, and the same hits are not spoken again. */
    @Test
    public void shopPurchaseNeedsTwoEqualFrames() {
        LineupContext lineup = new LineupContext();
        lineup.lineName = "安妮阵容";
        lineup.stageHeroes.addAll(Arrays.asList("安妮", "阿狸"));
        String[] shop = {"盖伦", "亚索", "阿狸", "金克丝", "卡莎"};
        session.refreshShop(shop, lineup);
        assertTrue(host.prompts.isEmpty());
        session.refreshShop(new String[] {"盖伦", "亚索", "阿狸", "金克丝", "某某"}, lineup);
        session.refreshShop(shop, lineup);
        assertTrue(host.prompts.isEmpty());
        session.refreshShop(shop, lineup);
        session.refreshShop(shop, lineup);
        assertEquals(Collections.singletonList("可以买阿狸"), host.prompts);
    }

    /** Prepare-phase rules: all-in from stage 4 at low HP, level up on a lose streak under the stage's level, interest breakpoint. */
    @Test
    public void preparePhaseDecisions() {
        PreparePhaseAdvisor advisor = new PreparePhaseAdvisor(RuntimeEnvironment.getApplication());
        List<PlayerState.BoardUnit> bench = Collections.singletonList(new PlayerState.BoardUnit("盖伦", 1));
        assertEquals("T0_ALL_IN", advisor.decide(state("4-3", 7, 30, 0, 0, 15, bench), null,
                new PreparePhaseAdvisor.RoundState()).rule);
        assertEquals("T0_LOSE_STREAK_LEVEL_UP", advisor.decide(state("3-3", 5, 30, 0, 4, 80, bench), null,
                new PreparePhaseAdvisor.RoundState()).rule);
        PreparePhaseAdvisor.Advice interest = advisor.decide(state("2-5", 5, 29, 0, 0, 80, bench), null,
                new PreparePhaseAdvisor.RoundState());
        assertEquals("T6_INTEREST_BREAKPOINT", interest.rule);
        assertTrue(interest.message.contains("盖伦"));
        assertNull(advisor.decide(state("1-3", 3, 30, 0, 0, 10, bench), null, new PreparePhaseAdvisor.RoundState()));
    }

    /** Asked for a lineup at 2-1, the advice names the shipped lineup that fits the board (安妮, 阿狸). */
    @Test
    public void lineupRequestAtTwoOneNamesALineup() {
        TftRuntimeContext.getInstance().switchLineup(null, "user-asked-lineup-recommendation");
        frame(state("2-1", 4, 10, 0, 0, 100, Collections.singletonList(new PlayerState.BoardUnit("阿狸", 1))));
        assertTrue(host.prompts.toString(), host.prompts.get(0).contains("阿狸安妮法师"));
    }
}
