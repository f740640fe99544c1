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

import unnamed.GoodsDetector;

/** Timed reminders, item alerts and the retries of speakOrDefer, spoken through the host. */
@RunWith(RobolectricTestRunner.class)
public class DeltaProactiveSpeechTest extends DeltaTestBase {

    private static final String R300 = "还剩五分钟，开始规划撤离路线。";
    private final Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);

    @Test
    public void evacuationRemindersFollowTheMatchClock() {
        startMatch("30:00");
        advanceSeconds(1795 - 301);
        plugin.recycle(frame);
        assertFalse(host.spoken.contains(R300));

        advanceSeconds(2);
        plugin.recycle(frame);
        plugin.recycle(frame);
        assertEquals(1, Collections.frequency(host.spoken, R300));

        // From 299 s straight to 50 s left: one threshold a frame, the 120 s line first, then the 60 s one.
        advanceSeconds(249);
        plugin.recycle(frame);
        assertEquals(120, delta.lastReminderSeconds);
        plugin.recycle(frame);
        assertEquals(60, delta.lastReminderSeconds);
        assertTrue(host.spoken.containsAll(Arrays.asList("还剩两分钟，赶紧往撤离点走。", "只剩一分钟了，马上撤离！")));
    }

    @Test
    public void itemAlertsPraiseRedFirstAndEachItemOnce() {
        startMatch("30:00");
        GoodsDetector goods = GoodsDetector.getInstance();
        goods.pairGoods.addAll(Arrays.asList("军用电台", "笔记本电脑", "非洲之心"));
        plugin.recycle(frame);
        plugin.recycle(frame);
        plugin.recycle(frame);
        plugin.recycle(frame);
        assertEquals(Arrays.asList("出红了！非洲之心，赶紧稳住撤离！", "好家伙，金色的笔记本电脑到手了！", "不错哦，摸到了军用电台。"),
                host.spoken);
    }

    @Test
    public void refusedLinesAreRetriedThreeTimesThenDropped() {
        host.acceptSpeech = false;
        assertTrue(delta.speechEngine.speakOrDefer("delta_map", "当前选择地图为零号大坝", null));
        assertEquals(1, host.speechCallbacks.size());
        advanceSeconds(1);
        assertEquals(1, host.speechCallbacks.size());
        advanceSeconds(1);
        assertEquals(2, host.speechCallbacks.size());
        advanceSeconds(20);
        assertEquals(4, host.speechCallbacks.size());

        // A TTS failure after acceptance is retried too; the first playback event stores the line.
        host.acceptSpeech = true;
        delta.speechEngine.speakOrDefer("map", "再来一次", null);
        host.speechCallbacks.get(host.speechCallbacks.size() - 1).onFailure("melo_tts_busy", "busy");
        advanceSeconds(2);
        assertEquals(Arrays.asList("再来一次", "再来一次"), host.spoken);
        host.speechCallbacks.get(host.speechCallbacks.size() - 1).onStatus("melo_tts_playback_start");
        assertEquals(Arrays.asList("delta_map:再来一次"), host.saved);
    }
}
