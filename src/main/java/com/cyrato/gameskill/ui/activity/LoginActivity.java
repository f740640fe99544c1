/*
 * Presents a login screen with three routes: a phone or email login screen chosen by language,
 * Google sign-in for English locales (shown once its config loads), and WeChat authorization
 * through the WeChat SDK. Users who are already logged in go straight to MainActivity, both on
 * creation and on each resume. The Google and WeChat paths first require the terms checkbox to be
 * checked. setLoadingState then disables every control until resetLoginButtons restores them from
 * a callback, a failed request or a resume. AuthCallback carries Google results back, saving the
 * login data and switching to MainActivity on success.
 */
package com.cyrato.gameskill.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyrato.gameskill.data.model.vo.GoogleAuthConfig;
import com.cyrato.gameskill.data.model.vo.LoginData;

import unnamed.AppCache;
import unnamed.BaseActivity;
import unnamed.DeviceCapabilities;
import unnamed.DialogContentBinding;
import unnamed.GoogleSignInController;
import unnamed.Navigator;
import unnamed.ResourceIds;
import unnamed.StringRes;
import unnamed.ToastUtil;
import unnamed.UserStore;
import unnamed.LayoutResourceIds;

public class LoginActivity extends BaseActivity {

    /**
     * True only while a WeChat request is pending; onResume uses it to re-enable the controls.
     */
    public boolean loading = false;
    /**
     * Created only for English locales and null otherwise, which is why onDestroy checks it before
     * cancelling.
     */
    public GoogleSignInController googleAuthHelper;

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_login;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The return skips all view setup because this screen is being replaced.
        if (UserStore.getInstance().isLoggedIn()) {
            Navigator.getInstance().startAndFinish(this, MainActivity.class);
            return;
        }

        ((DialogContentBinding) binding).titleText.setText(Html.fromHtml(
                getString(StringRes.termsAgreement),
                Html.FROM_HTML_MODE_COMPACT
        ));
        ((DialogContentBinding) binding).titleText.setMovementMethod(LinkMovementMethod.getInstance());
        ((DialogContentBinding) binding).titleText.setHighlightColor(Color.TRANSPARENT);

        // One language flag chooses both the confirm button's icon and its target screen, so the
        // two always match.
        final boolean english = DeviceCapabilities.isEnglish(this);
        ((DialogContentBinding) binding).confirmButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                english ? (ResourceIds.emailLoginIcon) : (ResourceIds.phoneLoginIcon),
                0,
                0,
                0
        );
        ((DialogContentBinding) binding).confirmButton.setOnClickListener(view -> openLoginMethod(english, view));
        ((DialogContentBinding) binding).cancelButton.setVisibility(View.GONE);
        // The cancel button is reused as the Google sign-in button; it stays hidden (set GONE just
        // above) unless this path makes it visible.
        if (GoogleSignInController.isEnglishLocale(this)) {
            setupGoogleLogin();
        }

        // The WeChat API is registered with the app id before any request; tapping the icon then
        // starts authorization.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        ((DialogContentBinding) binding).iconImage.setOnClickListener(icon -> startWeChatLogin(api, icon));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UserStore.getInstance().isLoggedIn()) {
            Navigator.getInstance().startAndFinish(this, MainActivity.class);
            return;
        }
        // After a WeChat request that ended without a login, the controls would stay disabled, so
        // they are restored here.
        if (loading) {
            resetLoginButtons();
        }
    }

    @Override
    public void onDestroy() {
        if (googleAuthHelper != null) {
            // Cancels any pending Google flow before the activity goes away.
            googleAuthHelper.cancel();
        }
        super.onDestroy();
    }

    public final void openLoginMethod(boolean english, View view) {
        Navigator.getInstance().start(
                this,
                english
                        ? (EmailLoginActivity.class)
                        : (SmsLoginActivity.class)
        );
    }

    public final void setupGoogleLogin() {
        googleAuthHelper = new GoogleSignInController(this);
        ((DialogContentBinding) binding).cancelButton.setOnClickListener(this::startGoogleLogin);
        googleAuthHelper.loadConfig(new GoogleSignInController.ConfigCallback() {
            @Override
            public void onConfig(GoogleAuthConfig config) {
                // Config callbacks may arrive after teardown, so the button is touched only while
                // the activity is alive; a loaded config reveals the Google button, and an error
                // keeps it hidden.
                if (binding != null && !isFinishing() && !isDestroyed()) {
                    ((DialogContentBinding) binding).cancelButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(GoogleSignInController.ErrorType type, String message) {
                if (binding != null && !isFinishing() && !isDestroyed()) {
                    ((DialogContentBinding) binding).cancelButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public final void startGoogleLogin(View view) {
        // Sign-in requires the terms checkbox; if it is unchecked, only a toast is shown.
        if (!((DialogContentBinding) binding).checkBox.isChecked()) {
            ToastUtil.show(getString(StringRes.agreeTermsFirst));
            return;
        }
        // Passing false selects the Google message and leaves loading false, so onResume does not
        // reset this flow; AuthCallback does instead.
        setLoadingState(false);
        googleAuthHelper.signIn(this, new AuthCallback(this));
    }

    public final void startWeChatLogin(IWXAPI api, View view) {
        if (!((DialogContentBinding) binding).checkBox.isChecked()) {
            ToastUtil.show(getString(StringRes.agreeTermsFirst));
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value tags the request with the current time.
        req.state = "wx_login_" + System.currentTimeMillis();
        setLoadingState(true);
        // When sendReq returns false, the request was not dispatched, so the controls are restored
        // immediately and an error toast is shown.
        if (!api.sendReq(req)) {
            resetLoginButtons();
            ToastUtil.show(getString(StringRes.wechatRequestFailed));
        }
    }

    /**
     * All controls are disabled together, including the checkbox, so no other login button can be
     * tapped while a request is pending.
     */
    public final void setLoadingState(boolean wechatLogin) {
        loading = wechatLogin;
        ((DialogContentBinding) binding).container.setVisibility(View.VISIBLE);
        ((DialogContentBinding) binding).messageText.setText(wechatLogin
                ? (StringRes.wechatLoggingIn)
                : (StringRes.googleLoggingIn));
        ((DialogContentBinding) binding).iconImage.setEnabled(false);
        ((DialogContentBinding) binding).cancelButton.setEnabled(false);
        ((DialogContentBinding) binding).confirmButton.setEnabled(false);
        ((DialogContentBinding) binding).checkBox.setEnabled(false);
    }

    /**
     * Re-enables the controls; the Google button is enabled only if it is currently visible, so a
     * hidden Google option stays inactive.
     */
    public final void resetLoginButtons() {
        loading = false;
        ((DialogContentBinding) binding).container.setVisibility(View.GONE);
        ((DialogContentBinding) binding).iconImage.setEnabled(true);
        ((DialogContentBinding) binding).cancelButton.setEnabled(((DialogContentBinding) binding).cancelButton.getVisibility() == View.VISIBLE);
        ((DialogContentBinding) binding).confirmButton.setEnabled(true);
        ((DialogContentBinding) binding).checkBox.setEnabled(true);
    }

    public final String describeAuthError(GoogleSignInController.ErrorType type) {
        switch (type) {
            case CHALLENGE_EXPIRED:
                return getString(StringRes.challengeExpired);
            case INVALID_CREDENTIAL:
                return getString(StringRes.invalidCredential);
            case INVALID_CONFIG:
                return getString(StringRes.invalidConfig);
            case NETWORK_ERROR:
                return getString(StringRes.networkError);
            case NO_GOOGLE_ACCOUNT:
                return getString(StringRes.noGoogleAccount);
            case PLAY_SERVICES_UNAVAILABLE:
                return getString(StringRes.playServicesUnavailable);
            case CREDENTIAL_CANCELLED:
                // User cancellation maps to an empty string, which onError treats as "show no
                // toast".
                return "";
            default:
                // Any other error type gets the generic Google login failure message.
                return getString(StringRes.googleLoginFailed);
        }
    }

    /**
     * Holds a direct reference to the activity; each callback first checks that the activity is
     * still alive before touching views.
     */
    public static class AuthCallback
            implements GoogleSignInController.FlowCallback {

        private final LoginActivity activity;

        public AuthCallback(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(LoginData data) {
            if (activity.binding == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.resetLoginButtons();
            // After restoring the controls, this refreshes the app cache and saves the login data,
            // then shows the toast and switches to MainActivity.
            AppCache.refresh(activity);
            UserStore.getInstance().saveLoginData(data);
            ToastUtil.show(activity.getString(StringRes.loginSuccess));
            Navigator.getInstance().startAndFinish(activity, MainActivity.class);
        }

        @Override
        public void onError(GoogleSignInController.ErrorType type, String message) {
            if (activity.binding == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.resetLoginButtons();
            String displayMessage = activity.describeAuthError(type);
            if (!displayMessage.isEmpty()) {
                ToastUtil.show(displayMessage);
            }
        }

        @Override
        public void onCancel() {
            if (activity.binding == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Cancellation only restores the controls, without any message.
            activity.resetLoginButtons();
        }
    }
}
