/*
 * Drives the model preparation screen with the real download service and the test backend. The
 * screen starts the service itself; each test pulls that start intent from the shadow application
 * and runs it with runService, which waits for the run and idles the main looper so progress
 * reaches the screen before it is asserted. The first test follows the home voice path through to
 * MainActivity's result handling; the second covers a failed run and Cancel.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.modeldownload.ModelReadiness;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.ModelPreparationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppCache;
import unnamed.ResIds;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class ModelPreparationActivityTest {

    private final ModelTestEnv env = new ModelTestEnv();

    @After
    public void tearDown() {
        env.close();
    }

    /**
     * Home voice on a phone without runtime or models opens the screen for 101; the run stages the runtime and the
     * models, and its success result lets the home screen enter voice mode.
     */
    @Test
    public void homeVoicePreparesModelsThenEntersVoiceMode() throws Exception {
        // supportedPhone leaves the QNN runtime unstaged, so the run has to stage it as well as
        // download the models.
        env.supportedPhone().startServer();
        LoginData login = new LoginData();
        login.setAccessToken("token");
        login.setUserId(7L);
        AppCache.refresh(env.app);
        UserStore.getInstance().saveLoginData(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The launch has to report true and leave a started-for-result intent, with request code
        // 101, for the screen.
        assertTrue(ModelPreparationActivity.launchHomeVoice(main));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        // The screen is built from the very intent MainActivity sent, so its extras match the home
        // voice launch.
        ModelPreparationActivity screen = Robolectric.buildActivity(ModelPreparationActivity.class, request.intent)
                .setup().get();
        env.runService(shadowOf(env.app).getNextStartedService());

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("100%", screen.percentText.getText().toString());
        assertEquals(ModelReadiness.ReadinessState.READY, ModelReadiness.checkReadiness(env.app).state);
        // Hands the screen's result back to MainActivity; idling the main looper lets any posted
        // work run before the voice layer is checked.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.binding.voiceModeLayer.getVisibility());
    }

    /** A failed run shows the failure and Retry; Cancel asks the service to stop and leaves without a result. */
    @Test
    public void failureShowsRetryAndCancelStopsTheService() throws Exception {
        env.supportedDevice(2048 * ModelTestEnv.MIB).startServer();
        // Corrupt files fail the checksum check, so the run ends in failure.
        env.routes.corruptFiles = true;
        ActivityController<ModelPreparationActivity> controller = Robolectric.buildActivity(
                ModelPreparationActivity.class, new Intent(env.app, ModelPreparationActivity.class)).setup();
        ModelPreparationActivity screen = controller.get();
        env.runService(shadowOf(env.app).getNextStartedService());

        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        assertEquals("0%", screen.percentText.getText().toString());

        // Cancel sends the service a CANCEL start intent rather than stopping it directly, then
        // finishes with RESULT_CANCELED.
        screen.findViewById(ResIds.cancelButton).performClick();
        Intent cancel = shadowOf(env.app).getNextStartedService();
        assertEquals("com.cyrato.gameskill.modeldownload.CANCEL", cancel.getAction());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
