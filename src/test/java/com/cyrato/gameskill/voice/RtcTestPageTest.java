/*
 * Drives RtcTestActivity through its binding. The footer view shows status and the cancel button
 * toggles the local RTC chain. The neutral and confirm buttons open text dialogs, which
 * submitDialog fills, for a typed turn and a custom broadcast. A second test shows that starting
 * is refused with a toast when record permission is denied, and with a status line when the RTC
 * feature switch is off.
 */
package com.cyrato.gameskill.voice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrato.gameskill.ui.activity.RtcTestActivity;
import com.example.rtczipformer.LocalRtcManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DialogLayoutBinding;
import unnamed.FeatureSwitches;

@RunWith(RobolectricTestRunner.class)
public class RtcTestPageTest {
    private VoiceTestSupport voice;
    private ActivityController<RtcTestActivity> controller;
    private DialogLayoutBinding page;

    @Before
    public void setUp() throws Exception {
        voice = new VoiceTestSupport();
        voice.feedMicrophone();
        controller = Robolectric.buildActivity(RtcTestActivity.class).setup();
        // The activity's binding field is cast to DialogLayoutBinding; the tests read its footer
        // and title views and click its buttons.
        page = (DialogLayoutBinding) controller.get().binding;
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Turned back on because the second test turns it off, and every test expects to start
        // with it on.
        FeatureSwitches.setRtcEnabled(voice.app, true);
        voice.close();
    }

    private String status() {
        return page.footerView.getText().toString();
    }

    /** The page preloads the chain, starts and stops it, runs a typed turn and a custom broadcast. */
    @Test
    public void pageRunsEveryChainJob() throws Exception {
        // The page preloads the chain by itself, so the test waits for the ready status before
        // clicking anything.
        VoiceTestSupport.await("the preload", () -> status().contains("RTC 链路已就绪"));

        // One button both starts and stops the chain. isRunning is checked at once, but the label
        // changes later, hence the await.
        page.cancelButton.performClick();
        assertTrue(LocalRtcManager.isRunning());
        VoiceTestSupport.await("the toggle label", () -> page.cancelButton.getText().toString().equals("停止语音链路"));
        page.cancelButton.performClick();
        assertFalse(LocalRtcManager.isRunning());

        page.neutralButton.performClick();
        submitDialog("这局怎么打");
        VoiceTestSupport.await("the text turn", () -> status().contains("RTC 文本测试完成"));
        assertTrue(page.titleView.getText().toString().contains("这局怎么打"));

        page.confirmButton.performClick();
        submitDialog("太棒了！你赢了。");
        VoiceTestSupport.await("the broadcast", () -> status().contains("自定义文字播报完成"));
        assertTrue(voice.speakerBytes.get() > 0);
    }

    @Test
    public void startNeedsMicrophonePermissionAndTheRtcSwitch() throws Exception {
        // Revokes the permission that VoiceTestSupport's constructor granted on the shadow
        // application.
        shadowOf(voice.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.cancelButton.performClick();
        VoiceTestSupport.await("the toast", () -> "请先授予录音权限".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LocalRtcManager.isRunning());

        shadowOf(voice.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FeatureSwitches.setRtcEnabled(voice.app, false);
        page.cancelButton.performClick();
        VoiceTestSupport.await("the refusal", () -> status().contains("RTC 流程已关闭"));
        assertFalse(LocalRtcManager.isRunning());
    }

    /**
     * Fills the first EditText that a depth-first search finds in the most recently shown dialog,
     * then presses the positive button. A dialog without an EditText throws a NullPointerException
     * here.
     */
    private void submitDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
