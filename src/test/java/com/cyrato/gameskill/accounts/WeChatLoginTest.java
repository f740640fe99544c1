/*
 * Tests WeChat login from the Chinese chooser through WXEntryActivity. requestWeChatLogin installs
 * the WeChat package, taps the button and reads the auth request the app sent. WeChatApp then
 * answers that request with an openid or an error code, and opening WXEntryActivity handles the
 * answer. A known openid signs in straight to main; a new one goes through SMS login in new-user
 * mode to bind a phone, refused when the number belongs to another account; denied and cancelled
 * answers end with a toast.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.SmsLoginActivity;
import com.cyrato.gameskill.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Accounts;
import backend.WeChatApp;
import unnamed.DialogContentBinding;
import unnamed.StringRes;
import unnamed.Strings;
import unnamed.UserSession;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends AccountsTestBase {

    /** Taps the WeChat button (terms agreed) and gives back the SDK request WeChat receives. */
    private SendAuth.Req requestWeChatLogin() {
        setLanguage("zh");
        LoginActivity login = startAtLogin();
        // WeChat is installed before the tap so the request has an app to go to.
        shadowOf(app.getPackageManager()).installPackage(WeChatApp.packageInfo());
        DialogContentBinding binding = (DialogContentBinding) login.binding;
        binding.checkBox.setChecked(true);
        binding.iconImage.performClick();
        // While the request is out the container is shown and the confirm button is disabled.
        assertEquals(View.VISIBLE, binding.container.getVisibility());
        assertFalse(binding.confirmButton.isEnabled());

        Intent toWeChat = nextStarted();
        assertEquals(WeChatApp.PACKAGE, toWeChat.getComponent().getPackageName());
        SendAuth.Req request = WeChatApp.readRequest(toWeChat);
        assertNotNull(request);
        assertEquals("snsapi_userinfo", request.scope);
        return request;
    }

    @Test
    public void knownAccountLogsInAndOpensMain() {
        Accounts.User user = server.accounts.createUser();
        user.wechatOpenid = "openid-known";
        user.mobile = "13511112222";
        SendAuth.Req request = requestWeChatLogin();

        // Hands the app the answer to this request with the given openid; the next WXEntryActivity
        // receives it.
        WeChatApp.allow(app, server.accounts, request, "openid-known");
        WXEntryActivity entry = (WXEntryActivity) open(WXEntryActivity.class);

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Main opens with CLEAR_TASK, so the chooser and entry screens leave the back stack.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(Long.valueOf(user.id), UserStore.getInstance().getLoginData().getUserId());
        assertTrue(entry.isFinishing());
    }

    /** A new WeChat account has no phone: SMS screen in new-user mode binds one (scene 2), then main. */
    @Test
    public void newAccountBindsPhoneThenOpensMain() {
        SendAuth.Req request = requestWeChatLogin();
        WeChatApp.allow(app, server.accounts, request, "openid-new");
        open(WXEntryActivity.class);
        // A new openid has no phone, so the app asks for one and opens SMS login.
        assertToast(app.getString(StringRes.PHONE_REQUIRED));

        SmsLoginActivity sms = (SmsLoginActivity) open(SmsLoginActivity.class);
        assertTrue(sms.isNewUser);
        // In new-user mode the login data holds no user id yet.
        assertEquals(null, UserStore.getInstance().getLoginData().getUserId());
        sms.binding.phoneInput.setText("13522223333");
        sms.binding.sendCodeButton.performClick();
        assertToast("验证码已发送至13522223333");
        sms.binding.codeInput.setText(server.accounts.lastCode("sms", "13522223333"));
        sms.binding.agreementCheck.setChecked(true);
        // Here login binds the number to the pending WeChat account and then opens main.
        sms.binding.loginButton.performClick();

        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertToast(app.getString(Strings.bind_mobile_success));
        // The stored user must be the server user with openid-new, now holding the new number.
        long id = server.accounts.findBy(u -> "openid-new".equals(u.wechatOpenid)).id;
        assertEquals(Long.valueOf(id), UserStore.getInstance().getLoginData().getUserId());
        assertEquals("13522223333", UserSession.getInstance().getUserInfo().getMobile());
    }

    /** A number that belongs to another account is not accepted for the new WeChat account. */
    @Test
    public void phoneOfAnotherAccountIsRefused() {
        // other owns the number first, so binding it to the WeChat account is refused.
        Accounts.User other = server.accounts.createUser();
        other.mobile = "13533334444";
        SendAuth.Req request = requestWeChatLogin();
        WeChatApp.allow(app, server.accounts, request, "openid-new");
        open(WXEntryActivity.class);
        SmsLoginActivity sms = (SmsLoginActivity) open(SmsLoginActivity.class);
        sms.binding.phoneInput.setText("13533334444");
        sms.binding.sendCodeButton.performClick();
        assertToast("验证码已发送至13533334444");
        sms.binding.codeInput.setText(server.accounts.lastCode("sms", "13533334444"));
        sms.binding.agreementCheck.setChecked(true);
        sms.binding.loginButton.performClick();

        assertToast(app.getString(Strings.bind_mobile_failed));
        // After the refusal the user id stays empty and no screen is started.
        assertEquals(null, UserStore.getInstance().getLoginData().getUserId());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deniedAndCancelledShowTheirToastsAndFinish() {
        SendAuth.Req request = requestWeChatLogin();
        // Each refusal code gets its own toast; the entry screen finishes either way and no
        // session is stored.
        WeChatApp.refuse(app, request, BaseResp.ErrCode.ERR_AUTH_DENIED);
        WXEntryActivity denied = (WXEntryActivity) open(WXEntryActivity.class);
        assertToast("微信登录授权失败");
        assertTrue(denied.isFinishing());

        WeChatApp.refuse(app, request, BaseResp.ErrCode.ERR_USER_CANCEL);
        WXEntryActivity cancelled = (WXEntryActivity) open(WXEntryActivity.class);
        assertToast("你取消了微信登录");
        assertTrue(cancelled.isFinishing());
        assertFalse(UserStore.getInstance().isLoggedIn());
    }
}
