/*
 * Checks how a session starts from the game detail screen, in five cases. They cover the game
 * profiles registered at app start and the start button's plugin launch and capture request. They
 * also cover the season-mode picker for TFT, the path taken without overlay permission, and a
 * second game pressed while one runs. Each test leaves state in statics, which tearDown clears
 * with SessionRig.reset.
 */
package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import unnamed.ActiveWindowRegistry;
import unnamed.DeltaPanelsView;
import unnamed.DeltaPlugin;
import unnamed.ModelPathResolver;
import unnamed.ModelSession;
import unnamed.PluginRegistry;
import unnamed.ScreenCaptureController;
import unnamed.TftPanelView;
import unnamed.TftPlugin;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    /** App start registers each game's plugin and panel under its package. */
    @Test
    public void appRegistersGameProfiles() {
        // Lookups go by package name and return the profile that names the plugin and panel
        // classes.
        ModelSession tft = ActiveWindowRegistry.getInstance().lookup("com.tencent.jkchess");
        ModelSession delta = ActiveWindowRegistry.getInstance().lookup("com.proxima.dfm");
        assertSame(TftPlugin.class, tft.getPluginClass());
        assertSame(TftPanelView.class, tft.getPanelClass());
        assertSame(DeltaPlugin.class, delta.getPluginClass());
        assertSame(DeltaPanelsView.class, delta.getPanelClass());
        // A package with no registered profile gives null.
        assertNull(ActiveWindowRegistry.getInstance().lookup("com.example.other"));
    }

    /** The start button starts the game's plugin and asks for screen capture (request 0). */
    @Test
    public void startButtonStartsPluginAndAsksForCapture() {
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        assertTrue(PluginRegistry.getInstance().getActivePlugin() instanceof DeltaPlugin);
        // Request code 0 is the one answerConsent later requires.
        assertEquals(0, shadowOf(detail).getNextStartedActivityForResult().requestCode);
    }

    /** The TFT start button asks for a season mode; each mode's session runs the TFT plugin on that mode's models. */
    @Test
    public void tftStartButtonStartsPluginForEachSeasonMode() {
        // Starts one session per mode index, which is also the picker row that startTftSession
        // clicks.
        for (int mode = 0; mode < ModelPathResolver.MODES.size(); mode++) {
            SessionRig.startTftSession(mode);
            TftPlugin plugin = (TftPlugin) PluginRegistry.getInstance().getActivePlugin();
            // The plugin's config mode must be the MODES entry at the same index as the picked
            // row.
            assertEquals(ModelPathResolver.MODES.get(mode), plugin.config.mode);
            assertNotNull(plugin.analyzer);
            // Resets inside the loop because, as the last test shows, a running session keeps the
            // next start from taking over.
            SessionRig.reset();
        }
    }

    /** Without the overlay permission the settings page opens and nothing starts. */
    @Test
    public void missingOverlayPermissionOpensSettings() {
        // Overrides the setUp grant for this test only.
        ShadowSettings.setCanDrawOverlays(false);
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        // The next started activity is the overlay-permission settings page rather than a capture
        // request.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertFalse(ScreenCaptureController.isCapturing());
        assertNull(PluginRegistry.getInstance().getActivePlugin());
    }

    /** Starting another game while a session runs keeps the running session and its plugin. */
    @Test
    public void anotherGameWhileRunningKeepsSession() {
        SessionRig.startSession(SessionRig.DELTA);
        Activity detail = SessionRig.pressStart("com.riotgames.league.teamfighttactics");
        // No capture request is started for the second package.
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        assertTrue(PluginRegistry.getInstance().getActivePlugin() instanceof DeltaPlugin);
    }
}
