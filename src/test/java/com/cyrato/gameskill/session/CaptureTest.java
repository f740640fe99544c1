package com.cyrato.gameskill.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cyrato.gameskill.service.MediaProjectionService;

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
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    /** Consent starts the projection service; it hands the plugin its host and every frame; stop ends both. */
    @Test
    public void consentStartsServiceFramesReachPluginStopEnds() {
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        SessionRig.answerConsent(detail, Activity.RESULT_OK);
        SessionRig.PluginCalls plugin = SessionRig.recordActivePlugin();
        ServiceController<MediaProjectionService> service = SessionRig.runStartedService();
        assertTrue(MediaProjectionService.isProjecting);
        assertSame(MediaProjectionService.currentHost(), plugin.args.get(plugin.calls.indexOf("onEvent")));

        Bitmap frame = SessionRig.frameFromFile("frame1.png");
        service.get().onFrame(frame);
        assertSame(frame, plugin.args.get(plugin.calls.lastIndexOf("recycle")));

        ScreenCaptureController.stopCapture();
        assertEquals(MediaProjectionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MediaProjectionService.isProjecting);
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
    public void frameArrivingDuringStopIsDropped() {
        Activity detail = SessionRig.pressStart(SessionRig.DELTA);
        SessionRig.answerConsent(detail, Activity.RESULT_OK);
        SessionRig.PluginCalls plugin = SessionRig.recordActivePlugin();
        ServiceController<MediaProjectionService> service = SessionRig.runStartedService();
        MediaProjectionService running = service.get();
        service.destroy();
        running.onFrame(SessionRig.frameFromFile("late.png"));
        assertFalse(plugin.calls.contains("recycle"));
    }
}
