/*
 * Drives PanelsActivity through Robolectric: capture settings and the floating window, starting
 * TFT recognition and the local LLM load test, the image tests and the short-term memory viewer.
 * Helpers open the activity, find overlay views through the shadow window manager, write a picked
 * image and poll for a new dialog while idling SessionRig, because many results arrive from
 * background work. SessionRig.reset runs after each test, since the service and panels share
 * static state such as MediaProjectionService.captureMode.
 */
package com.cyrato.gameskill.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.session.SessionRig;
import com.cyrato.gameskill.ui.activity.PanelsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.ActionTracker;
import unnamed.ActivityPanelsBinding;
import unnamed.FloatingPushToTalkView;
import unnamed.GameStats;
import unnamed.ModelLoader;
import unnamed.ResIds;
import unnamed.TftPlugin;
import unnamed.PluginRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyrato.gameskill.service")
public class PanelsActivityTest {

    @Before
    public void setUp() {
        // Overlay permission is granted up front, so the floating push-to-talk window can be
        // added.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        SessionRig.reset();
    }

    private static PanelsActivity open() {
        // setup takes the activity through to resumed and visible, so bindings and click handlers
        // are live.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanelsActivity.class);
        return Robolectric.buildActivity(PanelsActivity.class, intent).setup().get();
    }

    private static ActivityPanelsBinding views(PanelsActivity activity) {
        return activity.binding;
    }

    /**
     * Floating windows are not in the activity's view tree; the shadow window manager lists every
     * view added through it.
     */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static boolean pttShown() {
        return overlays().stream().anyMatch(v -> v instanceof FloatingPushToTalkView);
    }

    /** A small image file of the test, as the picker hands it back. */
    private static Uri imageFile(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 80, 120));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s plus idling), for a showing dialog other than
     * previous, idling SessionRig each round so background results reach the main thread; returns
     * null on timeout. Passing the last dialog keeps a stale one from being taken as the new
     * result.
     */
    private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            SessionRig.idle();
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != previous && latest.isShowing()) {
                return latest;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Capture mode and scale, capture start and stop, floating window controls. */
    @Test
    public void captureControlsAndFloatingWindow() {
        PanelsActivity activity = open();
        ActivityPanelsBinding b = views(activity);
        b.modeGroup.check(ResIds.radioModeSecondary);
        b.scaleGroup.check(ResIds.radioScaleQuarter);
        // Checking the radios updates the statics at once: secondary mode is 1, quarter scale
        // 0.25.
        assertEquals(1, MediaProjectionService.captureMode);
        assertEquals(0.25f, ActionTracker.scaleRatio, 0f);

        b.btnProjection.performClick();
        // Answers the capture consent as granted, then runs the service that the grant started.
        SessionRig.answerConsent(activity, Activity.RESULT_OK);
        ServiceController<MediaProjectionService> service = SessionRig.runStartedService();
        assertTrue(MediaProjectionService.isProjecting);
        b.btnStopAll.performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopping everything leaves the qnn_model1 slot free.
        assertTrue(ModelLoader.isAvailable("qnn_model1"));

        b.btnFloatShow.performClick();
        assertTrue(pttShown());
        // Toggle removes the window, reset brings it back, stop removes it again.
        b.btnFloatToggle.performClick();
        assertFalse(pttShown());
        b.btnFloatReset.performClick();
        assertTrue(pttShown());
        b.btnFloatStop.performClick();
        assertFalse(pttShown());
    }

    /**
     * The TFT recognition start takes the vision slot, starts the TFT plugin and asks for screen capture; the LLM
     * load test reports its outcome.
     */
    @Test
    public void recognitionServiceAndLlmBenchmark() throws Exception {
        PanelsActivity activity = open();
        ActivityPanelsBinding b = views(activity);
        // Slot one takes qnn_model1, turns on the LLM benchmark flag, activates the TFT plugin and
        // asks for capture consent with request code 0.
        b.btnSlotOne.performClick();
        SessionRig.idle();
        assertFalse(ModelLoader.isAvailable("qnn_model1"));
        assertTrue(MediaProjectionService.llmBenchmarkEnabled);
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(PluginRegistry.getInstance().getActivePlugin() instanceof TftPlugin);
        // Frees the slot the start took.
        ModelLoader.release("qnn_model1");

        b.startLlmButton.performClick();
        String status = null;
        // && binds tighter than ||: keep waiting while there is no toast, or it is neither the
        // benchmark report nor the unavailable notice, for at most 250 rounds of 20 ms.
        for (int i = 0; i < 250 && (status == null || !status.startsWith("本地 LLM 压测") && !status.contains("不可用")); i++) {
            Thread.sleep(20);
            SessionRig.idle();
            status = ShadowToast.getTextOfLatestToast();
        }
        // Either outcome passes, since the local model may or may not load in this environment.
        assertTrue(status, status.contains("不可用") || status.startsWith("本地 LLM 压测"));
        b.stopLlmButton.performClick();
    }

    /** Each image test takes the picked file and shows its result dialog. */
    @Test
    public void imageTestsShowTheirResultDialogs() throws Exception {
        PanelsActivity activity = open();
        ActivityPanelsBinding b = views(activity);
        // A LinkedHashMap keeps the buttons in click order; a null title means the expected title
        // is read from pendingRequest after the click.
        Map<View, String> tests = new LinkedHashMap<>();
        tests.put(b.qnnModel1Button, null);
        tests.put(b.augmentMatchButton, "强化符文识别");
        tests.put(b.canBePurchasedButton, "Can_Be_Purchased OCR");
        tests.put(b.healthBarButton, "棋子血条检测");
        tests.put(b.runeSelectionButton, "Rune_Selection 裁剪");
        tests.put(b.prepareStatsButton, "备战面板识别");
        tests.put(b.heroRecognitionButton, "星神英雄识别");
        tests.put(b.streakDetectionButton, "连胜/连败检测");
        AlertDialog previous = null;
        int n = 0;
        for (Map.Entry<View, String> test : tests.entrySet()) {
            test.getKey().performClick();
            String expected = test.getValue() != null ? test.getValue() : activity.pendingRequest.title;
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            // Each pick gets its own file name, so one test's file is never reused by the next.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(imageFile("pick" + (n++) + ".png")));
            AlertDialog dialog = awaitDialog(previous);
            assertNotNull("no dialog for " + expected, dialog);
            assertEquals(expected, shadowOf(dialog).getTitle().toString());
            // The button has to be enabled again once its result is shown.
            assertTrue(expected, test.getKey().isEnabled());
            dialog.dismiss();
            previous = dialog;
        }
    }

    /** The running match's short-term memory file is read and shown formatted. */
    @Test
    public void readsShortTermMemoryOfRunningMatch() throws Exception {
        SessionRig.startSession(SessionRig.DELTA);
        CountDownLatch saved = new CountDownLatch(1);
        // Saving a delta snapshot creates the short-term memory the panel reads; the latch waits
        // up to 5 s for onSaved, and a failure or rejection just lets the wait run out.
        MediaProjectionService.currentHost().submitDeltaSnapshot("delta", new GameStats(),
                new unnamed.FrameData.SnapshotCallback() {
                    @Override public void onSaved(String signature) { saved.countDown(); }
                    @Override public void onFailed(String code, String message) { }
                    @Override public void onRejected(String reason) { }
                });
        assertTrue(saved.await(5, TimeUnit.SECONDS));

        PanelsActivity activity = open();
        views(activity).shortTermMemoryButton.performClick();
        AlertDialog dialog = awaitDialog(null);
        assertNotNull(dialog);
        assertEquals("短期记忆", shadowOf(dialog).getTitle().toString());
        String text = shadowOf(dialog).getMessage().toString();
        // The shown memory has to belong to the running match, identified by its match id.
        assertTrue(text, text.contains(MediaProjectionService.getMatchId()));
    }
}
