package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DataCollector;
import unnamed.GameStats;
import unnamed.MapOcr;
import unnamed.SodOcrEngine;

/** Frames reach the OCR stages; their readings fill GameStats (map, match clock, kills). */
@RunWith(RobolectricTestRunner.class)
public class DeltaFrameRecognitionTest extends DeltaTestBase {

    @Test
    public void ocrReadingsOfFramesFillTheMatchStats() throws Exception {
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        plugin.recycle(frame);
        ShadowLooper.idleMainLooper();
        // The OCR stand-in fails every request; the stages are free for the next frame.
        assertFalse(delta.visionPipeline.blurStage.busy.get());

        delta.visionListener.onMapResult(delta.visionPipeline.blurStage.parse("地图 零号大坝"));
        // Spoken on the map screen, before the match start opens a new scope and cuts speech of the old one.
        awaitSpoken("当前选择地图为零号大坝");
        startMatch("30:00");
        assertTrue(delta.isInMatch());
        delta.visionListener.onKillEvent(delta.visionPipeline.rotateStage.parse("击败 敌方干员"));

        GameStats stats = DataCollector.getInstance().collect(delta);
        assertEquals("零号大坝", stats.getCurrentMap());
        assertEquals(1, stats.getCurrentKillCount());
        assertTrue(stats.getRemainingSeconds() > 1790);
    }

    @Test
    public void mapAndSodParsersResolveScreens() {
        MapOcr.MapResult map = delta.visionPipeline.blurStage.parse("航天基地");
        assertEquals("SPACE_CITY", map.canonicalId);
        SodOcrEngine.SodResult sod = delta.visionPipeline.edgeStage.parse("交易行\n其他");
        assertEquals("AUCTION", sod.canonicalId);
        assertEquals(null, delta.visionPipeline.blurStage.parse("   "));
    }
}
