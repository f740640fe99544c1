/*
 * Drives the email login screen of the English UI, reached through the chooser's confirm button.
 * It covers input checks on the send button, the code toast and countdown, a successful login that
 * opens main, and the texts shown for each refusal from the server. Every attempt goes through
 * submit, which fills both fields and accepts the terms before tapping login.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.ui.activity.EmailLoginActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Accounts;
import unnamed.ActivityEmailLoginBinding;
import unnamed.DialogContentBinding;
import unnamed.StringIds;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest extends AccountsTestBase {

    /**
     * Trimmed, lower-case form of the address typed with spaces and capitals in the first test;
     * both the expected toast and the server's code lookup use this form.
     */
    static final String EMAIL = "player@example.com";

    /**
     * English must be set before the chooser starts, because its confirm button leads to email
     * login only in the English UI.
     */
    private EmailLoginActivity openEmailLogin() {
        setLanguage("en");
        LoginActivity login = startAtLogin();
        ((DialogContentBinding) login.binding).confirmButton.performClick();
        return (EmailLoginActivity) open(EmailLoginActivity.class);
    }

    /**
     * Ticks the agreement box before each tap, so every call submits with the terms accepted and
     * the server's answer decides the outcome.
     */
    private static void submit(ActivityEmailLoginBinding binding, String email, String password) {
        binding.emailInput.setText(email);
        binding.passwordInput.setText(password);
        binding.agreeCheckBox.setChecked(true);
        binding.loginButton.performClick();
    }

    @Test
    public void mailedCodeLogsInAndOpensMain() {
        EmailLoginActivity screen = openEmailLogin();
        ActivityEmailLoginBinding binding = (ActivityEmailLoginBinding) screen.binding;
        // An address with no domain part leaves the send button disabled.
        binding.emailInput.setText("player@");
        assertFalse(binding.sendCodeButton.isEnabled());

        // The toast expects EMAIL, so the typed address is trimmed and lower-cased before the code
        // is sent.
        binding.emailInput.setText(" Player@Example.com ");
        binding.sendCodeButton.performClick();
        assertToast(screen.getString(StringIds.codeSent, EMAIL));
        assertFalse(binding.sendCodeButton.isEnabled());
        // After a send the button is disabled and counts down, starting from 60 seconds.
        assertEquals(screen.getString(StringIds.resendCountdown, 60L), binding.sendCodeButton.getText().toString());

        // The mailed code, read back from the server for EMAIL, goes into the password field.
        submit(binding, EMAIL, server.accounts.lastCode("email", EMAIL));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertToast(screen.getString(StringIds.loginSuccess));
        assertTrue(UserStore.getInstance().isLoggedIn());
    }

    /** The server's refusals show their own texts: unknown user, wrong code, disabled account, failed request. */
    @Test
    public void errorCodesShowTheirMessages() {
        EmailLoginActivity screen = openEmailLogin();
        ActivityEmailLoginBinding binding = (ActivityEmailLoginBinding) screen.binding;
        // No user has EMAIL yet, so the first attempt gets the user-not-found text.
        submit(binding, EMAIL, "123456");
        assertToast(screen.getString(StringIds.userNotFound));

        // The server's user object is changed in place, so the following submits see the new
        // email, password and disabled flag without a new login.
        Accounts.User user = server.accounts.createUser();
        user.email = EMAIL;
        user.password = "secret-pass";
        submit(binding, EMAIL, "wrong-pass");
        assertToast(screen.getString(StringIds.passwordWrong));

        user.disabled = true;
        submit(binding, EMAIL, "secret-pass");
        assertToast(screen.getString(StringIds.accountDisabled));

        // With the server stopped the request fails; no session is stored and the login button is
        // enabled again for another try.
        server.stop();
        submit(binding, EMAIL, "secret-pass");
        assertToast(screen.getString(StringIds.requestFailed));
        assertFalse(UserStore.getInstance().isLoggedIn());
        assertTrue(binding.loginButton.isEnabled());
    }
}
