/*
 * Drives the SMS login screen of the Chinese UI: sending a code, signing in, a wrong code, and the
 * send limits. The send button's countdown is the state under test. A successful send or a limit
 * refusal starts it at 60 seconds, while a failed request frees the button and restores its send
 * text. Time moves through both the main looper and the server's clock offset, so local and server
 * timing stay in step.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.SmsLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import unnamed.ActivitySmsLoginBinding;
import unnamed.DialogContentBinding;
import unnamed.MessageHistory;
import unnamed.Strings;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest extends AccountsTestBase {

    static final String PHONE = "13812345678";

    /**
     * In Chinese the chooser's confirm button leads to SMS login.
     */
    private SmsLoginActivity openSmsLogin() {
        setLanguage("zh");
        LoginActivity login = startAtLogin();
        ((DialogContentBinding) login.binding).confirmButton.performClick();
        return (SmsLoginActivity) open(SmsLoginActivity.class);
    }

    private static void sendCode(ActivitySmsLoginBinding binding, String phone) {
        binding.phoneInput.setText(phone);
        binding.sendCodeButton.performClick();
    }

    @Test
    public void codeSentThenLoginStoresSessionAndOpensMain() {
        SmsLoginActivity sms = openSmsLogin();
        ActivitySmsLoginBinding binding = sms.binding;
        // Seven digits are too few, so sending stays disabled.
        binding.phoneInput.setText("1381234");
        assertFalse(binding.sendCodeButton.isEnabled());

        sendCode(binding, PHONE);
        assertToast("验证码已发送至" + PHONE);
        assertFalse(binding.sendCodeButton.isEnabled());
        // The countdown starts at 60 seconds.
        assertEquals(sms.getString(Strings.resend_code_countdown, 60), binding.sendCodeButton.getText().toString());

        binding.codeInput.setText(server.accounts.lastCode("sms", PHONE));
        binding.agreementCheck.setChecked(true);
        binding.loginButton.performClick();

        // The first sign-in opens main and stores the session for the server user with PHONE.
        MainActivity main = (MainActivity) open(MainActivity.class);
        assertTrue(UserStore.getInstance().isLoggedIn());
        long userId = server.accounts.findBy(u -> PHONE.equals(u.mobile)).id;
        assertEquals(Long.valueOf(userId), UserStore.getInstance().getLoginData().getUserId());
        // A first sign-in shows the welcome line, as a start with a stored login does.
        assertEquals(main.getString(Strings.message_welcome), MessageHistory.snapshot(main).getEntries().get(0).text);
    }

    @Test
    public void wrongCodeShowsServerMessageAndDoesNotLogIn() {
        SmsLoginActivity sms = openSmsLogin();
        ActivitySmsLoginBinding binding = sms.binding;
        sendCode(binding, PHONE);
        assertToast("验证码已发送至" + PHONE);
        String right = server.accounts.lastCode("sms", PHONE);
        // Picks a six-digit code certain to differ from the one sent.
        binding.codeInput.setText(right.equals("000000") ? "111111" : "000000");
        binding.agreementCheck.setChecked(true);
        binding.loginButton.performClick();

        assertToast("验证码不正确或已过期");
        assertFalse(UserStore.getInstance().isLoggedIn());
    }

    /** The daily limit (1002014004) and "too fast" keep the countdown; a failed request resets it. */
    @Test
    public void sendLimitsKeepCountdownOtherFailuresResetIt() {
        // One code per day: the first send succeeds, the second is too fast, and the third meets
        // the daily limit.
        server.accounts.smsDailyLimit = 1;
        SmsLoginActivity sms = openSmsLogin();
        ActivitySmsLoginBinding binding = sms.binding;
        sendCode(binding, PHONE);
        assertToast("验证码已发送至" + PHONE);

        // Reopened at once: the server refuses a second code within a minute.
        SmsLoginActivity again = (SmsLoginActivity) org.robolectric.Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        // The second screen has its own button, yet the server's per-minute rule refuses, and the
        // button keeps counting down.
        sendCode(again.binding, PHONE);
        assertToast(sms.getString(Strings.sms_send_too_fast_message));
        assertFalse(again.binding.sendCodeButton.isEnabled());

        // A minute later the countdown is over, but today's codes are used up.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        // 61 s of looper time ends the local countdown; the same shift on the server clock passes
        // its one-minute rule, so the next refusal is the daily limit.
        server.accounts.clockOffsetMs = Duration.ofSeconds(61).toMillis();
        assertTrue(binding.sendCodeButton.isEnabled());
        binding.sendCodeButton.performClick();
        assertToast("您已超过发送验证码次数");
        // The daily-limit refusal restarts the countdown at 60 instead of freeing the button.
        assertFalse(binding.sendCodeButton.isEnabled());
        assertEquals(sms.getString(Strings.resend_code_countdown, 60), binding.sendCodeButton.getText().toString());

        // With the server gone the request fails and the button is free again.
        server.stop();
        // A different number, and another 61 s so the countdown from the daily-limit refusal is
        // over before the tap.
        binding.phoneInput.setText("13900000000");
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        binding.sendCodeButton.performClick();
        // The failed request frees the button and puts back the plain send text.
        assertTrue(waitUntil(() -> binding.sendCodeButton.isEnabled()));
        assertEquals(sms.getString(Strings.send_code), binding.sendCodeButton.getText().toString());
    }
}
