/*
 * Tests route and evacuation advice from RouteRecommendationEngine as the orchestrator uses it.
 * The first test runs a live session in this order: the map is set by OCR, the match is started,
 * and the location is set in the LocationState singleton. Frames are then sent at chosen clock
 * times, and the spoken route lines and lastRouteAdvice are checked. The second test calls
 * chooseStrategy, advise and buildSpeech directly, with GameStats built by stats(), to see how
 * remaining time, red items, profit and equipment value map to a RouteLevel.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyrato.gameskill.voice.VoiceTestSupport;

import unnamed.GameStats;
import unnamed.LocationState;
import unnamed.RouteAdvice;
import unnamed.RouteRecommendationEngine;

/** Route and evacuation advice over the route knowledge file, by time, risk and loot. */
@RunWith(RobolectricTestRunner.class)
public class DeltaRouteAdviceTest extends DeltaTestBase {

    @Test
    public void routeLineTurnsIntoExtractNowAsTheClockRunsOut() throws Exception {
        // The shared 5-minute speech cooldown counts from boot; a device has been up longer than that.
        advanceSeconds(300);
        // The map is set before startMatch so that the match stats carry 零号大坝.
        delta.visionListener.onMapResult(delta.visionPipeline.blurStage.parse("零号大坝"));
        startMatch("30:00");
        LocationState.getInstance().updateLocation("行政辖区");
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);

        // At 60 s into the match no next-stop line may be spoken. The host is checked to be idle
        // so that a missing line cannot just be a line still in flight.
        advanceSeconds(60);
        VoiceTestSupport.awaitIdleHost();
        plugin.recycle(frame);
        assertFalse(host.isSpeechBusy());
        assertTrue(spoken().toString(), spoken().stream().noneMatch(s -> s.startsWith("下一站")));

        // After 121 s in total, the next-stop line for the visitor center is spoken.
        advanceSeconds(61);
        plugin.recycle(frame);
        awaitSpoken("下一站去游客中心，先走游客中心。");

        // Advancing 1795 − 121 − 140 s leaves 140 s on the clock, and at that point the advice
        // turns into EXTRACT_NOW.
        advanceSeconds(1795 - 121 - 140);
        plugin.recycle(frame);
        awaitSpoken("别贪了，直接去北部撤离点，先走游客中心。");
        assertEquals(RouteAdvice.RouteLevel.EXTRACT_NOW, delta.lastRouteAdvice);
    }

    @Test
    public void levelsFollowTimeLootAndRisk() {
        RouteRecommendationEngine engine = delta.routePlanner;
        // The levels follow these cases. At 900 s with no loot, a next stop is recommended. A
        // profit of 1,200,000 at 900 s, or only 450 s left, starts the extract route. At 300 s the
        // player moves to extract. At 300 s, either one red item or profit plus equipment worth
        // 700,000 means extract now.
        assertEquals(RouteAdvice.RouteLevel.RECOMMEND_NEXT_STOP, engine.chooseStrategy(stats(900, 0, 0, 0)));
        assertEquals(RouteAdvice.RouteLevel.START_EXTRACT_ROUTE, engine.chooseStrategy(stats(900, 0, 1_200_000, 0)));
        assertEquals(RouteAdvice.RouteLevel.START_EXTRACT_ROUTE, engine.chooseStrategy(stats(450, 0, 0, 0)));
        assertEquals(RouteAdvice.RouteLevel.MOVE_TO_EXTRACT, engine.chooseStrategy(stats(300, 0, 0, 0)));
        assertEquals(RouteAdvice.RouteLevel.EXTRACT_NOW, engine.chooseStrategy(stats(300, 1, 0, 0)));
        assertEquals(RouteAdvice.RouteLevel.EXTRACT_NOW, engine.chooseStrategy(stats(300, 0, 500_000, 200_000)));

        // Carrying a red item, the risky core area (risk 4) is never the next stop, even from next door.
        GameStats rich = stats(1500, 1, 0, 0);
        rich.setCurrentLocation("游客中心");
        rich.setCurrentMap("零号大坝");
        RouteAdvice advice = engine.advise(rich);
        // A red item forces START_EXTRACT_ROUTE even with 1500 s left.
        assertEquals(RouteAdvice.RouteLevel.START_EXTRACT_ROUTE, advice.getLevel());
        GameStats plain = stats(1500, 0, 0, 0);
        plain.setCurrentLocation("visitor center");
        // An English location name is resolved too; from the visitor center with no loot, the next
        // stop is 行政辖区.
        assertEquals("行政辖区", engine.advise(plain).getNextStopName());

        GameStats elsewhere = stats(1500, 0, 0, 0);
        elsewhere.setCurrentLocation("游客中心");
        elsewhere.setCurrentMap("航天基地");
        // 航天基地 has no route advice, so advise reports UNSUPPORTED_MAP.
        assertEquals(RouteAdvice.RouteLevel.UNSUPPORTED_MAP, engine.advise(elsewhere).getLevel());
        // With true the speech comes out in English, and the extract point is named from the tenth
        // constructor argument.
        assertEquals("Do not overstay. Extract now via Visitor Center.",
                RouteRecommendationEngine.buildSpeech(new RouteAdvice(RouteAdvice.RouteLevel.EXTRACT_NOW, 95, "", "",
                        "", "", "", "", "", "Visitor Center", "", "", 0, 0, 0, null), true));
    }

    /**
     * Every stats object starts in a match at 游客中心; callers override the map and location where
     * they need to.
     */
    private static GameStats stats(int remaining, int redItems, int profit, int equipment) {
        GameStats stats = new GameStats();
        stats.setInMatch(true);
        stats.setRemainingSeconds(remaining);
        stats.setRedItemsCount(redItems);
        stats.setCurrentProfit(profit);
        stats.setEquipmentValue(equipment);
        stats.setCurrentLocation("游客中心");
        return stats;
    }
}
