/*
 * Robolectric check that starting the launcher screen with no stored login leads to the login
 * screen.
 */
package com.cyrato.gameskill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** From App's start with no stored user, the launcher screen goes on to the login screen. */
    @Test
    public void launcherOpensLoginWithoutStoredUser() throws InterruptedException {
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        App app = (App) RuntimeEnvironment.getApplication();
        Intent next = null;
        // Polls up to 200 times, 25 ms apart (about 5 s), running the main looper so the
        // launcher's posted work can start the next activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // Fails if no activity started in that time, then checks that the first one started is the
        // login screen.
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
