/*
 * Checks how the login chooser differs by UI language. In Chinese it hides the Google button and
 * its confirm button opens SMS login. In English the Google button appears once the server config
 * allows it, and confirm opens email login. It also checks that WeChat and Google ask for the
 * terms first, and that a login stored while the chooser is stopped sends it to main on resume.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrato.gameskill.ui.activity.EmailLoginActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.SmsLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.DialogContentBinding;
import unnamed.StringRes;

@RunWith(RobolectricTestRunner.class)
public class LoginChooserTest extends AccountsTestBase {

    /** Chinese UI: terms shown, no Google, WeChat needs the terms first, the phone button opens SMS login. */
    @Test
    public void chineseUiOffersSmsLoginAndAsksForTermsBeforeWeChat() {
        setLanguage("zh");
        LoginActivity login = startAtLogin();
        DialogContentBinding binding = (DialogContentBinding) login.binding;
        // The terms text must be filled in.
        assertTrue(binding.titleText.getText().length() > 0);
        // cancelButton is the Google button, which the Chinese UI keeps GONE.
        assertEquals(View.GONE, binding.cancelButton.getVisibility());

        // iconImage is the WeChat button; with the checkbox unticked it only shows the terms toast
        // and leaves the container hidden.
        binding.iconImage.performClick();
        assertToast(login.getString(StringRes.agreeTermsFirst));
        assertEquals(View.GONE, binding.container.getVisibility());

        // confirmButton depends on the language: SMS login here, email login in the English test.
        binding.confirmButton.performClick();
        open(SmsLoginActivity.class);
    }

    /** English UI: the Google button appears once the server's config enables it; the button opens email login. */
    @Test
    public void englishUiShowsGoogleWhenEnabledAndOpensEmailLogin() {
        setLanguage("en");
        LoginActivity login = startAtLogin();
        DialogContentBinding binding = (DialogContentBinding) login.binding;
        // The Google button shows only after the config fetch returns, so the test waits instead
        // of checking at once.
        assertTrue(waitUntil(() -> binding.cancelButton.getVisibility() == View.VISIBLE));

        binding.cancelButton.performClick();
        assertToast(login.getString(StringRes.agreeTermsFirst));

        binding.confirmButton.performClick();
        open(EmailLoginActivity.class);
    }

    @Test
    public void googleButtonStaysHiddenWhenServerDisablesIt() {
        server.accounts.googleEnabled = false;
        setLanguage("en");
        LoginActivity login = startAtLogin();
        // Waiting for authConfig makes sure the config has arrived, so GONE is the server's choice
        // and not just the state before the fetch.
        assertTrue(waitUntil(() -> login.googleAuthHelper.authConfig != null));
        assertEquals(View.GONE, ((DialogContentBinding) login.binding).cancelButton.getVisibility());
    }

    /** A login stored while the chooser is in the background sends it on to the main screen when it resumes. */
    @Test
    public void storedLoginGoesStraightToMain() {
        setLanguage("zh");
        startAtLogin();
        // A second chooser is built so the test controls its pause, stop, restart and resume.
        ActivityController<LoginActivity> controller = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup();
        controller.pause().stop();
        // The login is stored while this chooser is stopped; resuming must start main and finish
        // the chooser.
        storeLogin(server.accounts.createUser());
        controller.restart().resume();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
