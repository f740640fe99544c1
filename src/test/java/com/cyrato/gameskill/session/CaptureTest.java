/*
 * Drives the capture flow from the detail screen's start button, through the consent answer, to a
 * running MediaProjectionService, calling SessionRig's helpers in a fixed order: pressStart,
 * answerConsent, recordActivePlugin, then runStartedService. Recording comes before the service
 * runs so that the proxy sees the calls the service makes. Frames come from image files that
 * screenShows writes. The recorded plugin calls, kept in order with their first argument, are the
 * evidence of what reached the plugin. Each test ends with SessionRig.reset because the session
 * state lives in statics.
 */
package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrato.gameskill.service.MediaProjectionService;

import device.ShadowScreen;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import unnamed.PluginRegistry;
import unnamed.ScreenCaptureController;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() {
        // Grants the overlay permission, so the start button goes on to request capture instead of
        // opening the settings page.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    /** Consent starts the projection service; it hands the plugin its host and every frame; stop ends both. */
    @Test
    public void consentStartsServiceFramesReachPluginStopEnds() throws Exception {
        SessionRig.screenShows("frame1.png");
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        SessionRig.answerConsent(detail, Activity.RESULT_OK);
        SessionRig.PluginCalls plugin = SessionRig.recordActivePlugin();
        ServiceController<MediaProjectionService> service = SessionRig.runStartedService();
        assertTrue(MediaProjectionService.isProjecting);
        // The first onEvent call carries the host, and its argument is compared by identity with
        // the host the service exposes.
        assertSame(MediaProjectionService.currentHost(), plugin.args.get(plugin.calls.indexOf("onEvent")));

        Bitmap frame = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, because frames arrive on the capture
        // thread; a frame that never arrives leaves null and fails the test at getPixel.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(50);
            // The proxy appends calls under this same lock from another thread, so the two lists
            // are read under it.
            synchronized (plugin) {
                frame = plugin.calls.contains("recycle") ? (Bitmap) plugin.args.get(plugin.calls.indexOf("recycle")) : null;
            }
        }
        // The written image is filled with SCREEN_COLOR, so its centre pixel shows that the frame
        // came from that file.
        assertEquals(SessionRig.SCREEN_COLOR, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

        ScreenCaptureController.stopCapture();
        assertEquals(MediaProjectionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MediaProjectionService.isProjecting);
        // The last onEvent after destroy carries null, showing that the plugin was told the host
        // is gone.
        assertNull(plugin.args.get(plugin.calls.lastIndexOf("onEvent")));
        assertTrue(plugin.calls.contains("shutdown"));
        assertNull(PluginRegistry.getInstance().getActivePlugin());
    }

    /** A refused consent shows its toast, starts no service and stops the plugin. */
    @Test
    public void refusedConsentShowsToast() {
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        SessionRig.answerConsent(detail, Activity.RESULT_CANCELED);
        assertEquals("录制服务启动失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(PluginRegistry.getInstance().getActivePlugin());
        assertFalse(ScreenCaptureController.isCapturing());
    }

    /** A frame the capture thread delivers after stop never reaches the stopped plugin. */
    @Test
    public void frameArrivingDuringStopIsDropped() throws Exception {
        SessionRig.screenShows();
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        SessionRig.answerConsent(detail, Activity.RESULT_OK);
        SessionRig.PluginCalls plugin = SessionRig.recordActivePlugin();
        ServiceController<MediaProjectionService> service = SessionRig.runStartedService();
        // The capture thread is busy when the screen's frame comes; it gets to the frame after the stop.
        HandlerThread frameThread = service.get().frameThread;
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(frameThread.getLooper()).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        SessionRig.screenShows("late.png");
        // Three frame intervals give the screen time to produce the late frame, which waits behind
        // the blocked task on the capture thread.
        Thread.sleep(3 * ShadowScreen.FRAME_INTERVAL_MS);
        service.destroy();
        busy.countDown();
        frameThread.join(2000);
        assertFalse(plugin.calls.contains("recycle"));
    }
}
