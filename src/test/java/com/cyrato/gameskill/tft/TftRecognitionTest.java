package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import com.cyrato.gameskill.session.SessionRig;

import unnamed.AppConfig;
import unnamed.GameStateDetector;
import unnamed.HpTracker;
import unnamed.ModelPathResolver;
import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.TftPlugin;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TftRecognitionTest {

    @After
    public void tearDown() {
        SessionRig.reset();
        AppConfig.clear();
    }

    /**
     * A 960x960 frame (the stage-1 input, so no scaling) whose 60 px cells are greys: the shipped placeholder
     * s18 stage-1 model reads grey (k+1)/23 as class k (16 preparation, 2 board, 9 bench), black as nothing.
     */
    private static Bitmap frame(int... cellAndClass) {
        int[] pixels = new int[960 * 960];
        for (int i = 0; i < cellAndClass.length; i += 2) {
            int grey = Math.round((cellAndClass[i + 1] + 1) * 255f / 23f);
            int left = cellAndClass[i] % 16 * 60;
            int top = cellAndClass[i] / 16 * 60;
            for (int y = top; y < top + 60; y++) {
                Arrays.fill(pixels, y * 960 + left, y * 960 + left + 60, Color.rgb(grey, grey, grey));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 960, 0, 0, 960, 960);
        return bitmap;
    }

    /** Captured frames go through the plugin's analyzer and the CPU models and come out as PlayerStates. */
    @Test
    public void framesGivePlayerStates() {
        ShadowSettings.setCanDrawOverlays(true);
        SessionRig.startTftSession(ModelPathResolver.MODES.indexOf("s18"));
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        List<String> heroes = Arrays.asList(ModelPathResolver.resolve("s18", false).labels);

        plugin.recycle(frame(0, 16, 85, 2, 230, 9));
        PlayerState preparation = plugin.analyzer.getSnapshot();
        assertEquals(PlayerState.PREPARATION_PHASE, preparation.getPhase());
        assertEquals(1, preparation.getBoardUnits().size());
        assertTrue(heroes.contains(preparation.getBoardUnits().get(0).name));
        assertEquals(1, preparation.getBenchUnits().size());
        assertNotNull(plugin.summary);

        plugin.recycle(frame(85, 2, 86, 2));
        PlayerState combat = plugin.analyzer.getSnapshot();
        assertEquals("对局中", combat.getPhase());
        assertTrue(combat.getBoardUnits().isEmpty());
    }

    /** Stage text read by OCR: a dash, the OCR's "一" or an em dash between two numbers. */
    @Test
    public void stageTextParsing() {
        assertEquals("3-2", GameStateDetector.parseStageRange("阶段 3-2"));
        assertEquals("4-1", GameStateDetector.parseStageRange("4一1"));
        assertEquals("2-5", GameStateDetector.parseStageRange("2 — 5"));
        assertNull(GameStateDetector.parseStageRange("准备"));
        assertTrue(GameStateDetector.isStageInRange("3-1"));
        assertTrue(!GameStateDetector.isStageInRange("2-5"));
    }

    /** Once the last HP reading has expired, a new reading replaces it at once, even when it is higher. */
    @Test
    public void hpReadAfterExpiryReplacesForgottenValue() {
        HpTracker tracker = new HpTracker();
        assertEquals(Integer.valueOf(40), tracker.update(40, 1000L));
        assertEquals(Integer.valueOf(90), tracker.update(90, 1000L + HpTracker.MAX_AGE_MS + 1));
    }
}
