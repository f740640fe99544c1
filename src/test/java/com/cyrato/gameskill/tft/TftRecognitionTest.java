package com.cyrato.gameskill.tft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.AppConfig;
import unnamed.BuildInfo;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.GameStateDetector;
import unnamed.ModelPathResolver;
import unnamed.NativeDetector;
import unnamed.PlayerState;
import unnamed.PluginRegistry;
import unnamed.TftPlugin;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed", shadows = TftRecognitionTest.ShadowNativeDetector.class)
public class TftRecognitionTest {

    /** The device detector's answer for a preparation-phase frame: the prep marker, one board and one bench unit. */
    @Implements(NativeDetector.class)
    public static class ShadowNativeDetector {
        @Implementation
        public static DetectionResult detect(Context context, Bitmap bitmap, String modelFile, String assetPrefix) {
            return new DetectionResult(5, Arrays.asList(
                    new DetectionBox(16, 0.9f, 20, 20, 120, 60, 70, 40),
                    new DetectionBox(2, 0.8f, 400, 300, 480, 400, 440, 350),
                    new DetectionBox(9, 0.8f, 200, 800, 280, 900, 240, 850)));
        }

        @Implementation
        public static float[] classifyBatch(Context context, Bitmap bitmap, float[] rois, int count,
                                            String primaryModel, String secondaryModel) {
            return new float[] {3, 2, 2, 1, 0.9f, 0, 0.8f};
        }
    }

    @After
    public void tearDown() {
        PluginRegistry.getInstance().stopActivePlugin();
        AppConfig.clear();
    }

    /** A captured frame goes through the plugin's analyzer and comes out as the board and bench of a PlayerState. */
    @Test
    public void frameGivesPlayerState() {
        BuildInfo s18 = ModelPathResolver.resolve("s18", false);
        AppConfig.apply(new BuildInfo(s18.mode, s18.name, s18.variant, s18.version, s18.seasonName, true, true, false,
                s18.lineupsDir, s18.heroesFile, s18.hexesFile, s18.augmentFile, s18.importVersion, s18.tableSuffix,
                s18.modelFile, s18.assetPrefix, s18.inputSize, s18.heroClasses, new String[] {"安妮", "盖伦"}));
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.jkchess", RuntimeEnvironment.getApplication()));
        TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
        plugin.onEvent(new RecordingHost());

        plugin.recycle(Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888));

        PlayerState state = plugin.analyzer.getSnapshot();
        assertNotNull(state);
        assertEquals(PlayerState.PREPARATION_PHASE, state.getPhase());
        assertEquals("盖伦", state.getBoardUnits().get(0).name);
        assertEquals("安妮", state.getBenchUnits().get(0).name);
        assertNotNull(plugin.summary);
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
}
