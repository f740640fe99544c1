/*
 * Checks that a running session adds its push-to-talk and game panel windows, and that both ways
 * of ending it remove them: GameSessionShutdown.shutdownAll, and stopping capture through the
 * service. Windows are read from the shadow of the application's WindowManager. The main looper is
 * idled before each check so that posted work has run.
 */
package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.cyrato.gameskill.service.MediaProjectionService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import unnamed.ScreenCaptureController;

import unnamed.DeltaPanelsView;
import unnamed.FloatingPushToTalkView;
import unnamed.GameSessionShutdown;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Lists the views currently added to the window manager, so a removed overlay no longer
        // appears.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** A running session shows the push-to-talk button and the game's panel; shutdownAll removes them and stops. */
    @Test
    public void sessionShowsOverlaysShutdownAllStopsEverything() throws Exception {
        SessionRig.startSession(SessionRig.DELTA);
        assertTrue(overlays().stream().anyMatch(v -> v instanceof FloatingPushToTalkView));
        assertTrue(overlays().stream().anyMatch(v -> v instanceof DeltaPanelsView));

        GameSessionShutdown.shutdownAll();
        // Polls up to 100 times at 20 ms, about 2 seconds, until the projection flag drops after
        // shutdownAll.
        for (int i = 0; i < 100 && ScreenCaptureController.projectionStarted; i++) {
            Thread.sleep(20);
        }
        // Runs the work posted to the main looper during shutdown before the windows are listed.
        SessionRig.idle();
        assertFalse(overlays().stream().anyMatch(v -> v instanceof FloatingPushToTalkView || v instanceof DeltaPanelsView));
        assertEquals(MediaProjectionService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        // Shutdown also leaves the benchmark flag cleared.
        assertFalse(MediaProjectionService.llmBenchmarkEnabled);
    }

    /** A capture stopped through the service (here stopCapture; the system ends it the same way) leaves no overlay. */
    @Test
    public void serviceStopLeavesNoOverlay() {
        ServiceController<MediaProjectionService> service = SessionRig.startSession(SessionRig.DELTA);
        ScreenCaptureController.stopCapture();
        // The controller destroys the service after the stop request, as the system would.
        service.destroy();
        SessionRig.idle();
        assertFalse(overlays().stream().anyMatch(v -> v instanceof FloatingPushToTalkView || v instanceof DeltaPanelsView));
    }
}
