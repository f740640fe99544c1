/*
 * Runs a sign-in screen that takes a phone number and an SMS code. initView reads a new-user flag
 * and a state string from the launching intent, then bindListeners wires text watchers that enable
 * the send and login buttons from field validity and the countingDown flag. Sending a code starts
 * a 60-second countdown before the request goes out, and most failures reset it. Submitting either
 * binds the mobile for a new user (updateMobile, then handleBindResult, checkBindResponse and
 * fetchUserInfo) or logs in (smsLogin, then handleLoginResult); both paths open MainActivity on
 * success. Every request joins compositeDisposable, which onDestroy disposes after cancelling the
 * timer.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.cyrato.gameskill.data.model.vo.BindMobileWithWechatResponse;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.data.model.vo.SendCodeRequest;
import com.cyrato.gameskill.data.model.vo.SmsLoginRequest;
import com.cyrato.gameskill.data.model.vo.UpdateMobileRequest;

import unnamed.ActivitySmsLoginBinding;
import com.cyrato.gameskill.http.model.BaseResponse;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import unnamed.ApiClient;
import unnamed.AppCache;
import unnamed.BaseActivity;
import unnamed.InputValidator;
import unnamed.Layouts;
import unnamed.LoginApi;
import unnamed.Navigator;
import unnamed.Strings;
import unnamed.ToastUtil;
import unnamed.UserSession;
import unnamed.UserStore;

public class SmsLoginActivity extends BaseActivity<ActivitySmsLoginBinding> {

    /**
     * Null until the first send; resetCountDown relies on that null to skip work when no countdown
     * was ever started.
     */
    public CountDownTimer countDownTimer;
    /**
     * Kept true while the timer runs so that either text watcher cannot re-enable the send button
     * mid-countdown.
     */
    public boolean countingDown = false;
    public final CompositeDisposable compositeDisposable = new CompositeDisposable();
    public final LoginApi userApi = ApiClient.getInstance().create(LoginApi.class);
    /**
     * Picks the bind path in submitLogin and the smsType value sent in sendSmsCode.
     */
    public boolean isNewUser = false;
    /**
     * Takes the first non-null of three intent extras and is passed as the last argument of
     * SmsLoginRequest.
     */
    public String loginState = null;

    @Override
    public int getLayoutId() {
        return Layouts.activity_sms_login;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        Intent bundle = getIntent();
        isNewUser = bundle.getBooleanExtra("newUser", false);
        loginState = bundle.getStringExtra("state");
        // Fallback order matters: "state" wins over "socialState", which wins over "socialmState".
        if (loginState == null) {
            loginState = bundle.getStringExtra("socialState");
        }
        if (loginState == null) {
            loginState = bundle.getStringExtra("socialmState");
        }
        binding.agreementText.setText(Html.fromHtml(getString(Strings.sms_login_agreement_html), Html.FROM_HTML_MODE_COMPACT));
        binding.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight colour of 0 makes the tap highlight on agreement links fully transparent.
        binding.agreementText.setHighlightColor(0);
        bindListeners();
    }

    private void bindListeners() {
        binding.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    binding.clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    binding.clearPhoneButton.setVisibility(View.GONE);
                }
                // Example: a valid phone typed during a countdown still leaves the button
                // disabled, because countingDown is true.
                binding.sendCodeButton.setEnabled(InputValidator.isValidPhone(s.toString()) && !countingDown);
                binding.loginButton.setEnabled(InputValidator.isValidPhone(s.toString()) && InputValidator.isValidCode(binding.codeInput.getText().toString()));
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        binding.codeInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates both buttons here too, since each depends on both fields and either
                // field can change last.
                binding.sendCodeButton.setEnabled(InputValidator.isValidPhone(binding.phoneInput.getText().toString()) && !countingDown);
                binding.loginButton.setEnabled(InputValidator.isValidPhone(binding.phoneInput.getText().toString()) && InputValidator.isValidCode(s.toString()));
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        binding.backButton.setOnClickListener(v -> finish());
        binding.clearPhoneButton.setOnClickListener(v -> binding.phoneInput.setText(""));
        binding.sendCodeButton.setOnClickListener(v -> sendSmsCode());
        binding.loginButton.setOnClickListener(v -> submitLogin());
        // The keyboard's done action takes the same validated path as the login button; returning
        // true consumes it.
        binding.codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLogin();
                return true;
            }
            return false;
        });
    }

    private void sendSmsCode() {
        String phone = binding.phoneInput.getText().toString().trim();
        // The countdown starts before the response arrives, so the button stays disabled during
        // the request; only the generic error branches below undo it.
        startCountDown();
        // Sends 2 when isNewUser is set, otherwise 1.
        int smsType = (isNewUser ? 2 : 1);
        SendCodeRequest request = new SendCodeRequest(phone, smsType);
        Disposable disposable = userApi.sendSmsCode(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                r -> {
                    if (r.isSuccess() && (Boolean) r.getData()) {
                        ToastUtil.show("验证码已发送至" + phone);
                    } else if (r.getCode() == 1002014004) {
                        ToastUtil.show("您已超过发送验证码次数");
                    } else if (isSendTooFast(r.getMessage())) {
                        ToastUtil.show(getString(Strings.sms_send_too_fast_message));
                    } else {
                        ToastUtil.show(r.getMessage());
                        resetCountDown();
                    }
                },
                e -> {
                    if (isSendTooFast(e.getMessage())) {
                        ToastUtil.show(getString(Strings.sms_send_too_fast_message));
                    } else {
                        ToastUtil.show(e.getMessage());
                        resetCountDown();
                    }
                }
            );
        compositeDisposable.add(disposable);
    }

    /**
     * Null-safe substring test, used for both server messages and exception messages.
     */
    private static boolean isSendTooFast(String message) {
        return message != null && message.contains("SMS_CODE_SEND_TOO_FAST");
    }

    private void startCountDown() {
        countingDown = true;
        binding.sendCodeButton.setEnabled(false);
        // Counts down 60000 ms in 1000 ms ticks; each tick shows whole seconds left, e.g. 45500 ms
        // becomes 45 through integer division.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override public void onTick(long ms) {
                binding.sendCodeButton.setText(getString(Strings.resend_code_countdown, (int)(ms/1000)));
            }
            @Override public void onFinish() {
                countingDown = false;
                // On expiry, the button returns only if the current phone text is valid.
                binding.sendCodeButton.setEnabled(InputValidator.isValidPhone(binding.phoneInput.getText().toString()));
                binding.sendCodeButton.setText(getString(Strings.send_code));
            }
        }.start();
    }

    public final void submitLogin() {
        String phone = binding.phoneInput.getText().toString().trim();
        String code = binding.codeInput.getText().toString().trim();
        // Checks run in order: phone, then a code of exactly six characters, then the agreement
        // box; the first failure shows a toast and stops.
        if (!InputValidator.isValidPhone(phone)) { ToastUtil.show("请输入正确手机号"); return; }
        if (!(code.length() == 6)) { ToastUtil.show("请输入6位验证码"); return; }
        if (!binding.agreementCheck.isChecked()) { ToastUtil.show("请先同意用户协议"); return; }

        if (isNewUser) {
            updateMobile(phone, code);
        } else {
            // The two middle arguments are sent as null; loginState carries the value read in
            // initView.
            SmsLoginRequest request = new SmsLoginRequest(phone, code, null, null, loginState);
            Disposable disposable = userApi.smsLogin(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    r -> handleLoginResult(r),
                    e -> ToastUtil.show(e.getMessage())
                );
        compositeDisposable.add(disposable);
        }
    }

    private void updateMobile(String phone, String code) {
        UpdateMobileRequest request = new UpdateMobileRequest(phone, code);
        Disposable disposable = userApi.bindMobileWithWechat(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                r -> handleBindResult(r),
                e -> ToastUtil.show(e.getMessage())
            );
        compositeDisposable.add(disposable);
    }

    /**
     * A successful bind with data must also pass checkBindResponse before the success toast and
     * fetchUserInfo; any other response shows the server message.
     */
    public final void handleBindResult(BaseResponse<BindMobileWithWechatResponse> resource) {
        BindMobileWithWechatResponse data = resource.getData();
        if (resource.isSuccess() && data != null) {
            if (!checkBindResponse(data)) {
                return;
            }
            ToastUtil.show(getString(Strings.bind_mobile_success));
            fetchUserInfo();
            return;
        }
        ToastUtil.show(resource.getMessage());
    }

    /**
     * On success, refreshes AppCache, stores the login data, then opens MainActivity; otherwise
     * shows the server message.
     */
    public final void handleLoginResult(BaseResponse<LoginData> resource) {
        if (resource.isSuccess() && resource.getData() != null) {
            ToastUtil.show("登录成功");
            AppCache.refresh(this);
            UserStore.getInstance().saveLoginData(resource.getData());
            Navigator.getInstance().navigateTo(this, MainActivity.class);
        } else {
            ToastUtil.show(resource.getMessage());
        }
    }

    /**
     * Rejects a response not flagged as binding the current account. With no stored login or no
     * user id in the response, it accepts. A stored id that differs from the response id is
     * rejected, and a missing stored id is filled from the response and saved.
     */
    private boolean checkBindResponse(BindMobileWithWechatResponse data) {
        if (data == null || !data.isCurrentAccountBinding()) {
            ToastUtil.show(getString(Strings.bind_mobile_failed));
            return false;
        }
        LoginData existingLogin = UserStore.getInstance().getLoginData();
        if (existingLogin == null || data.getUserId() == null) {
            return true;
        }
        Long currentUserId = existingLogin.getUserId();
        if (currentUserId != null && !currentUserId.equals(data.getUserId())) {
            ToastUtil.show(getString(Strings.bind_mobile_failed));
            return false;
        }
        if (currentUserId == null) {
            existingLogin.setUserId(data.getUserId());
            UserStore.getInstance().saveLoginData(existingLogin);
        }
        return true;
    }

    /**
     * Opens MainActivity whether the user-info call succeeds, returns no data or errors; the user
     * info is stored only on success with data.
     */
    public final void fetchUserInfo() {
        Disposable disposable = userApi.getUserInfo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                r -> {
                    if (r.isSuccess() && r.getData() != null) {
                        UserSession.getInstance().setUserInfo(r.getData());
                    }
                    Navigator.getInstance().navigateTo(this, MainActivity.class);
                },
                e -> Navigator.getInstance().navigateTo(this, MainActivity.class)
            );
        compositeDisposable.add(disposable);
    }

    /**
     * Does nothing before the first countdown or after binding is gone; otherwise stops the timer
     * and restores the send button as onFinish would.
     */
    public final void resetCountDown() {
        if (countDownTimer != null && binding != null) {
            countDownTimer.cancel();
            countingDown = false;
            binding.sendCodeButton.setEnabled(InputValidator.isValidPhone(binding.phoneInput.getText().toString()));
            binding.sendCodeButton.setText(getString(Strings.send_code));
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the timer first so it stops touching the button, then disposes pending requests
        // so their callbacks no longer run on this activity.
        resetCountDown();
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
