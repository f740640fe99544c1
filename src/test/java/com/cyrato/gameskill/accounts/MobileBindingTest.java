/*
 * Covers the bind-mobile screen reached from the drawer in main. A user without a number binds one
 * directly; a user with a number first verifies the old one by code (step 1), then binds the new
 * one (step 2). Both paths end with the number on the server user and in UserSession, and with the
 * screen finishing.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.BindMobileActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Accounts;
import unnamed.ActivityBindMobileBinding;
import unnamed.UserSession;

@RunWith(RobolectricTestRunner.class)
public class MobileBindingTest extends AccountsTestBase {

    /**
     * Waits for user info before tapping the row; the change test needs a user with a number to
     * open in change mode.
     */
    private BindMobileActivity openBinding(Accounts.User user) {
        storeLogin(user);
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        MainActivity main = (MainActivity) open(MainActivity.class);
        assertTrue(waitUntil(() -> UserSession.getInstance().getUserInfo() != null));
        main.binding.drawerSection.mobileBindRow.performClick();
        return (BindMobileActivity) open(BindMobileActivity.class);
    }

    /**
     * Sending is asynchronous, so the code is awaited on the server, then read back and typed in.
     */
    private void enterCode(ActivityBindMobileBinding binding, String phone) {
        binding.tvSendCode.performClick();
        assertTrue(waitUntil(() -> server.accounts.lastCode("sms", phone) != null));
        binding.etCode.setText(server.accounts.lastCode("sms", phone));
    }

    @Test
    public void bindModeBindsNumberAndFinishes() {
        Accounts.User user = server.accounts.createUser();
        BindMobileActivity bind = openBinding(user);
        ActivityBindMobileBinding binding = (ActivityBindMobileBinding) bind.binding;
        binding.etMobile.setText("13344445555");
        enterCode(binding, "13344445555");
        binding.btnSubmit.performClick();

        assertTrue(waitUntil(bind::isFinishing));
        // user is the server's own object, so the bound number shows on it directly.
        assertEquals("13344445555", user.mobile);
        assertEquals("13344445555", UserSession.getInstance().getUserInfo().getMobile());
    }

    /** Step 1 verifies the old number, back from step 2 returns to it, step 2 binds the new number. */
    @Test
    public void changeModeVerifiesOldThenBindsNew() {
        Accounts.User user = server.accounts.createUser();
        user.mobile = "13355556666";
        BindMobileActivity bind = openBinding(user);
        ActivityBindMobileBinding binding = (ActivityBindMobileBinding) bind.binding;
        // A user with a number opens in change mode, with the old number masked to its first three
        // and last four digits: 13355556666 becomes 133****6666.
        assertTrue(bind.isChangeMode);
        assertEquals("133****6666", binding.etMobile.getText().toString());
        enterCode(binding, "13355556666");
        binding.btnSubmit.performClick();
        // The old number's code moves to step 2, and handleBack returns to step 1.
        assertEquals(2, bind.step);
        bind.handleBack();
        assertEquals(1, bind.step);
        // Back in step 1, the code last sent for the old number is entered again and accepted.
        binding.etCode.setText(server.accounts.lastCode("sms", "13355556666"));
        binding.btnSubmit.performClick();

        // Step 2 takes the new number and a code sent to it.
        binding.etMobile.setText("13377778888");
        enterCode(binding, "13377778888");
        binding.btnSubmit.performClick();
        assertTrue(waitUntil(bind::isFinishing));
        assertEquals("13377778888", user.mobile);
        assertEquals("13377778888", UserSession.getInstance().getUserInfo().getMobile());
    }
}
