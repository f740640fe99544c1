/*
 * Drives DeltaOrchestrator by passing frames to plugin.recycle while the main looper clock is
 * advanced, then checks the lines the cloud TTS recorded through spoken(). Evacuation reminders
 * follow the match clock set by startMatch and are tracked in lastReminderSeconds. Item alerts
 * follow GoodsDetector's pairGoods set. The retry test relies on speakOrDefer sending a failed
 * line again on the looper's timer.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.cyrato.gameskill.voice.VoiceTestSupport;

import unnamed.GoodsDetector;

/** Timed reminders, item alerts and the retries of speakOrDefer, spoken through the host. */
@RunWith(RobolectricTestRunner.class)
public class DeltaProactiveSpeechTest extends DeltaTestBase {

    private static final String R300 = "还剩五分钟，开始规划撤离路线。";
    private final Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);

    @Test
    public void evacuationRemindersFollowTheMatchClock() throws Exception {
        startMatch("30:00");
        // Advancing 1795 − 301 = 1494 s keeps the remaining time above the 300 s threshold, so the
        // five-minute reminder must not be spoken yet.
        advanceSeconds(1795 - 301);
        plugin.recycle(frame);
        VoiceTestSupport.awaitIdleHost();
        assertFalse(spoken().contains(R300));

        // Two more seconds cross the 300 s threshold. Two frames are sent so the test can show the
        // reminder is spoken once, not once per frame.
        advanceSeconds(2);
        plugin.recycle(frame);
        plugin.recycle(frame);
        awaitSpoken(R300);
        VoiceTestSupport.awaitIdleHost();
        assertEquals(1, Collections.frequency(spoken(), R300));

        // From 299 s straight to 50 s left: one threshold a frame, the 120 s line first, then the 60 s one.
        advanceSeconds(249);
        plugin.recycle(frame);
        // lastReminderSeconds holds the threshold just handled, so one frame moves it to 120 and
        // the next frame moves it to 60.
        assertEquals(120, delta.lastReminderSeconds);
        awaitSpoken("还剩两分钟，赶紧往撤离点走。");
        plugin.recycle(frame);
        assertEquals(60, delta.lastReminderSeconds);
        awaitSpoken("只剩一分钟了，马上撤离！");
    }

    @Test
    public void itemAlertsPraiseRedFirstAndEachItemOnce() throws Exception {
        startMatch("30:00");
        GoodsDetector goods = GoodsDetector.getInstance();
        // The items are added lowest rank first. The expected lines show that the red item is
        // announced first, then the gold one, then the rest.
        goods.pairGoods.addAll(Arrays.asList("军用电台", "笔记本电脑", "非洲之心"));
        List<String> lines = Arrays.asList("出红了！非洲之心，赶紧稳住撤离！", "好家伙，金色的笔记本电脑到手了！", "不错哦，摸到了军用电台。");
        for (String line : lines) {
            plugin.recycle(frame);
            awaitSpoken(line);
        }
        // An extra frame plus two more seconds must add no line, because each item is announced
        // only once.
        plugin.recycle(frame);
        advanceSeconds(2);
        assertEquals(lines, spoken());
    }

    @Test
    public void failedLinesAreRetriedThreeTimesThenDropped() throws Exception {
        // The TTS stand-in fails each line after the host accepted it; each attempt reaches it.
        voice.cloud.failTts = true;
        assertTrue(delta.speechEngine.speakOrDefer("delta_map", "当前选择地图为零号大坝", null));
        VoiceTestSupport.awaitIdleHost();
        assertEquals(1, spoken().size());
        // The first attempt is spoken at once, and the first retry comes 2 s later. After 20 more
        // seconds the count stops at 4: one attempt plus three retries.
        advanceSeconds(1);
        assertEquals(1, spoken().size());
        advanceSeconds(1);
        VoiceTestSupport.awaitIdleHost();
        assertEquals(2, spoken().size());
        for (int i = 0; i < 20; i++) {
            advanceSeconds(1);
            VoiceTestSupport.awaitIdleHost();
        }
        assertEquals(4, spoken().size());

        // Spoken on the retry after a failure; the first playback event stores the line, once.
        delta.speechEngine.speakOrDefer("map", "再来一次", null);
        VoiceTestSupport.awaitIdleHost();
        voice.cloud.failTts = false;
        advanceSeconds(2);
        VoiceTestSupport.awaitIdleHost();
        // TTS fails on the first attempt and works on the retry, so the line reaches TTS twice.
        assertEquals(Arrays.asList("再来一次", "再来一次"), spoken().subList(4, spoken().size()));
        VoiceTestSupport.await("the stored line", () -> !voice.savedLines(historyStart).isEmpty());
        // The line is stored under delta_map even though speakOrDefer was called with map.
        assertEquals(Arrays.asList("delta_map:再来一次"), voice.savedLines(historyStart));
    }
}
