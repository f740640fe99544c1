/*
 * Runs an email login screen: text edits, button taps and the keyboard's done action lead either
 * to sending an email verification code or to submitting email and password to the login API. Both
 * requests go through RxJava, deliver their results on the main thread, and are held in one
 * CompositeDisposable that is disposed when the screen is destroyed. Three flags (loading, sending
 * code, counting down) are the shared state, and each change to them is followed by
 * updateViewState, which recomputes which controls are enabled. A successful code send starts a
 * 60-second countdown that blocks resending, and a valid login stores the session and navigates to
 * the main screen.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyrato.gameskill.data.model.vo.EmailLoginRequest;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.data.model.vo.SendEmailCodeRequest;
import com.cyrato.gameskill.http.model.BaseResponse;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import unnamed.ActivityEmailLoginBinding;
import unnamed.ApiClient;
import unnamed.AppCache;
import unnamed.BaseActivity;
import unnamed.LayoutIds;
import unnamed.LoginApi;
import unnamed.Navigator;
import unnamed.StringIds;
import unnamed.ToastUtil;
import unnamed.UserStore;
import unnamed.ValidationUtil;

public final class EmailLoginActivity extends BaseActivity {
    /**
     * Collects each request subscription so onDestroy can dispose them together and no result
     * callback runs after destruction.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    public final LoginApi api = (LoginApi) ApiClient.getInstance().create(LoginApi.class);
    /**
     * Non-null only while a resend countdown runs; cleared by cancelCountdown or by onFinish.
     */
    public CountDownTimer countDownTimer;
    /**
     * Set by submitLogin and cleared only on a failed or rejected login; it blocks both requests
     * and disables the inputs.
     */
    public boolean isLoading;
    /**
     * True while a code request is outstanding, so repeated taps cannot send a second request.
     */
    public boolean isSendingCode;
    public boolean isCountingDown;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityEmailLogin;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        ((ActivityEmailLoginBinding) binding).agreementText.setText(Html.fromHtml(
                getString(StringIds.agreementHtml),
                Html.FROM_HTML_MODE_COMPACT
        ));
        ((ActivityEmailLoginBinding) binding).agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        ((ActivityEmailLoginBinding) binding).agreementText.setHighlightColor(0);

        // One watcher serves both fields, so each keystroke re-runs updateViewState and the
        // buttons follow validity as the user types.
        TextWatcher watcher = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateViewState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        ((ActivityEmailLoginBinding) binding).emailInput.addTextChangedListener(watcher);
        ((ActivityEmailLoginBinding) binding).passwordInput.addTextChangedListener(watcher);

        ((ActivityEmailLoginBinding) binding).backButton.setOnClickListener(this::onBackClick);
        ((ActivityEmailLoginBinding) binding).clearEmailButton.setOnClickListener(this::clearEmailInput);
        ((ActivityEmailLoginBinding) binding).sendCodeButton.setOnClickListener(this::onSendCodeClick);
        ((ActivityEmailLoginBinding) binding).loginButton.setOnClickListener(this::onLoginClick);

        ((ActivityEmailLoginBinding) binding).passwordInput.setOnEditorActionListener(this::onEditorAction);

        // Sets the enabled state before any typing, so with empty fields both buttons start
        // disabled.
        updateViewState();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void clearEmailInput(View view) {
        ((ActivityEmailLoginBinding) binding).emailInput.setText("");
    }

    private void onSendCodeClick(View view) {
        sendEmailCode();
    }

    public final void onLoginClick(View view) {
        submitLogin();
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returns true only when the done action was used to submit; otherwise false lets the
        // system handle it.
        if (actionId == EditorInfo.IME_ACTION_DONE && ((ActivityEmailLoginBinding) binding).loginButton.isEnabled()) {
            submitLogin();
            return true;
        }
        return false;
    }

    public final void sendEmailCode() {
        // Ignores the call while a send is in flight, a countdown runs or a login is loading, even
        // if the button's enabled state has not caught up.
        if (isSendingCode || isCountingDown || isLoading) {
            return;
        }

        // Validates the normalized email, and that same value is later written back into the
        // field.
        String email = ValidationUtil.normalizeEmail(((ActivityEmailLoginBinding) binding).emailInput.getText().toString());
        if (!ValidationUtil.isValidEmail(email)) {
            ToastUtil.show(getString(StringIds.emailInvalid));
            return;
        }

        // The flag is set before subscribing, so updateViewState disables the send button at once.
        isSendingCode = true;
        updateViewState();

        Disposable disposable = api.sendEmailCode(new SendEmailCodeRequest(email, 1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onSendCodeResult(email, (BaseResponse) result),
                        throwable -> onSendCodeError((Throwable) throwable)
                );
        disposables.add(disposable);
    }

    public final void onSendCodeResult(String email, BaseResponse result) {
        isSendingCode = false;

        // Success needs both a success response and data equal to Boolean.TRUE; a null or false
        // payload goes to the error-code message.
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            ((ActivityEmailLoginBinding) binding).emailInput.setText(email);
            ((ActivityEmailLoginBinding) binding).emailInput.setSelection(email.length());
            ToastUtil.show(getString(StringIds.codeSent, email));
            // startCountdown calls updateViewState itself, which is why this branch returns before
            // the call below.
            startCountdown();
            return;
        }

        ToastUtil.show(getLoginErrorMessage(result.getCode(), true));
        updateViewState();
    }

    public final void onSendCodeError(Throwable throwable) {
        isSendingCode = false;
        ToastUtil.show(getString(StringIds.requestFailed));
        updateViewState();
    }

    public final void submitLogin() {
        // Only isLoading blocks a second submit; a running countdown or pending code send does
        // not.
        if (isLoading) {
            return;
        }

        String email = ValidationUtil.normalizeEmail(((ActivityEmailLoginBinding) binding).emailInput.getText().toString());
        String password = ((ActivityEmailLoginBinding) binding).passwordInput.getText().toString();

        if (!ValidationUtil.isValidEmail(email)) {
            ToastUtil.show(getString(StringIds.emailInvalid));
            return;
        }

        if (!ValidationUtil.isValidPassword(password)) {
            ToastUtil.show(getString(StringIds.passwordInvalid));
            return;
        }

        // The checkbox is checked only here, not in updateViewState, so the login button can be
        // enabled while it is unchecked and this toast explains the refusal.
        if (!((ActivityEmailLoginBinding) binding).agreeCheckBox.isChecked()) {
            ToastUtil.show(getString(StringIds.agreeTermsRequired));
            return;
        }

        setLoading(true);
        Disposable disposable = api.login(new EmailLoginRequest(email, password))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onLoginResult((BaseResponse) result),
                        throwable -> onLoginError((Throwable) throwable)
                );
        disposables.add(disposable);
    }

    public final void onLoginResult(BaseResponse result) {
        // A success code alone is not enough: the payload must pass isValidLoginData before
        // anything is stored.
        if (result.isSuccess() && isValidLoginData((LoginData) result.getData())) {
            AppCache.refresh(this);
            UserStore.getInstance().saveLoginData((LoginData) result.getData());
            ToastUtil.show(getString(StringIds.loginSuccess));
            // Loading stays true on this path, so the inputs remain disabled while navigation
            // takes place.
            Navigator.getInstance().navigateTo(this, MainActivity.class);
            return;
        }

        setLoading(false);
        ToastUtil.show(getLoginErrorMessage(result.getCode(), false));
    }

    public final void onLoginError(Throwable throwable) {
        setLoading(false);
        ToastUtil.show(getString(StringIds.requestFailed));
    }

    /**
     * Requires non-null user id and expiry time and non-null, non-empty access and refresh tokens;
     * any missing field rejects the login.
     */
    public static boolean isValidLoginData(LoginData data) {
        return data != null
                && data.getUserId() != null
                && data.getAccessToken() != null
                && !data.getAccessToken().isEmpty()
                && data.getRefreshToken() != null
                && !data.getRefreshToken().isEmpty()
                && data.getExpiresTime() != null;
    }

    /**
     * Maps server codes to messages, with -1 giving the generic request failure. Unlisted codes
     * depend on the caller: from sendEmailCode (fromCodeSend true) they show the server error
     * text, from login the login-failed text.
     */
    public final String getLoginErrorMessage(int code, boolean fromCodeSend) {
        switch (code) {
            case 1004003200:
                return getString(StringIds.userNotFound);
            case 1004003201:
                return getString(StringIds.passwordWrong);
            case 1004003202:
                return getString(StringIds.serverError);
            case 1004003203:
                return getString(StringIds.accountDisabled);
            case 1004003204:
                return getString(StringIds.tooManyAttempts);
            case -1:
                return getString(StringIds.requestFailed);
            default:
                return getString(fromCodeSend ? StringIds.serverError : StringIds.loginFailed);
        }
    }

    private void startCountdown() {
        // Cancels any earlier timer first so two timers never write to the button at once.
        cancelCountdown();
        isCountingDown = true;
        updateViewState();

        // Counts 60 seconds with one tick per second. Example: 59400 ms left gives (59400 + 999) /
        // 1000 = 60 seconds on the label.
        countDownTimer = new CountDownTimer(60_000L, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A tick can arrive after the binding is gone, so the update is skipped then.
                if (binding == null) return;
                // Round up to whole seconds so the label never shows 0
                long seconds = Math.max(1L, (millisUntilFinished + 999L) / 1000L);
                Context context = EmailLoginActivity.this;
                ((ActivityEmailLoginBinding) binding).sendCodeButton.setText(context.getString(StringIds.resendCountdown, seconds));
            }

            @Override
            public void onFinish() {
                // Flags are cleared before the binding check so the state is correct even when the
                // views are gone.
                countDownTimer = null;
                isCountingDown = false;
                if (binding == null) return;
                ((ActivityEmailLoginBinding) binding).sendCodeButton.setText(StringIds.resendCode);
                updateViewState();
            }
        }.start();
    }

    public final void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public final void setLoading(boolean loading) {
        isLoading = loading;
        ((ActivityEmailLoginBinding) binding).loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        updateViewState();
    }

    /**
     * Returns early when the binding is null, as timer callbacks may run after it is released.
     */
    public final void updateViewState() {
        if (binding == null) {
            return;
        }

        String email = ((ActivityEmailLoginBinding) binding).emailInput.getText().toString();
        String password = ((ActivityEmailLoginBinding) binding).passwordInput.getText().toString();
        boolean emailValid = ValidationUtil.isValidEmail(email);
        ((ActivityEmailLoginBinding) binding).clearEmailButton.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
        ((ActivityEmailLoginBinding) binding).sendCodeButton.setEnabled(emailValid && !isCountingDown && !isSendingCode && !isLoading);
        ((ActivityEmailLoginBinding) binding).loginButton.setEnabled(emailValid && ValidationUtil.isValidPassword(password) && !isLoading);
        ((ActivityEmailLoginBinding) binding).emailInput.setEnabled(!isLoading);
        ((ActivityEmailLoginBinding) binding).passwordInput.setEnabled(!isLoading);
        ((ActivityEmailLoginBinding) binding).agreeCheckBox.setEnabled(!isLoading);
    }

    @Override
    public void onDestroy() {
        // Stops the timer and disposes pending requests before super.onDestroy so no callback
        // updates the screen afterwards.
        cancelCountdown();
        disposables.dispose();
        super.onDestroy();
    }
}
