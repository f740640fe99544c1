/*
 * Tests the drawer section of MainActivity after signing in through the Home helper. Each row
 * click must start its activity with the right extras, and the switches must keep their state in a
 * fresh MainActivity. Logout must return to LoginActivity with UserStore signed out. tearDown
 * signs out after each test, and the tablet test runs under the sw720dp qualifier to check that
 * the bind-mobile row and its note are hidden.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.ui.activity.BindMobileActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.StorageSettingsActivity;
import com.cyrato.gameskill.ui.activity.UserProfileActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import unnamed.FeatureSwitches;
import unnamed.OcrSettings;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    @After
    public void tearDown() {
        // User state is shared across tests, so signing out here keeps the next test from starting
        // logged in.
        Home.signOut();
    }

    /** The drawer rows open their screens, the switches keep their state, logout returns to login. */
    @Test
    public void rowsOpenScreensSwitchesPersistAndLogout() {
        MainActivity main = Home.start("小绿", "13600004444").get();
        // The nickname appears only some time after start, so the test waits for it instead of
        // reading it at once.
        assertTrue(Home.await(() -> "小绿".contentEquals(main.binding.drawerSection.nicknameText.getText())));

        main.binding.drawerSection.nameRow.performClick();
        Intent profile = Home.nextStarted(UserProfileActivity.class);
        // The profile screen receives the user as JSON in the userInfo extra.
        assertEquals("小绿", new Gson().fromJson(profile.getStringExtra("userInfo"), UserInfo.class).getNickname());
        main.binding.drawerSection.storageRow.performClick();
        Home.nextStarted(StorageSettingsActivity.class);
        main.binding.drawerSection.mobileBindRow.performClick();
        // When opened from the drawer, the bind screen is started in change mode.
        assertTrue(Home.nextStarted(BindMobileActivity.class).getBooleanExtra("isChange", false));
        main.binding.drawerSection.termsRow.performClick();
        // Terms opens a VIEW intent rather than one of the app's activities, so the application's
        // started-activity queue is read directly.
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app.example/terms", terms.getDataString());

        main.binding.drawerSection.ocrSwitch.setChecked(false);
        assertEquals("OCR 识别已关闭", ShadowToast.getTextOfLatestToast());
        main.binding.drawerSection.rtcSwitch.setChecked(false);
        main.binding.drawerSection.lockedSwitch.setChecked(false);
        // The locked switch refuses to be turned off and stays checked.
        assertTrue(main.binding.drawerSection.lockedSwitch.isChecked());
        // A new activity reads the stored switch state, which shows the changes were saved. The
        // LLM switch, which the test never touched, stays on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(again.binding.drawerSection.ocrSwitch.isChecked());
        assertFalse(again.binding.drawerSection.rtcSwitch.isChecked());
        assertTrue(again.binding.drawerSection.llmSwitch.isChecked());
        // The stored settings themselves are off, not only the switch views.
        assertFalse(OcrSettings.isEnabled(again) || FeatureSwitches.isRtcEnabled(again));

        again.binding.drawerSection.logoutButton.performClick();
        Home.nextStarted(LoginActivity.class);
        assertFalse(UserStore.getInstance().isLoggedIn());
    }

    /** On a tablet the bind-mobile row and its note are hidden. */
    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletHidesMobileBinding() {
        MainActivity main = Home.start("小灰", "13600005555").get();
        assertEquals(View.GONE, main.binding.drawerSection.mobileBindRow.getVisibility());
        assertEquals(View.GONE, main.binding.drawerSection.deviceNote.getVisibility());
    }
}
