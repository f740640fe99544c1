/*
 * Binds a phone number to the account, or changes the bound number in two steps, using SMS codes.
 * In change mode, step 1 shows the current number masked and collects its code without calling the
 * server. Step 2 sends the old number, that stored code, the new number and its code in a single
 * request. Sending a code starts a 60-second countdown that blocks resending. Every successful
 * bind or change reloads the user info and then closes the screen, whether or not the reload
 * works.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.data.model.vo.BindMobileWithWechatResponse;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.data.model.vo.SendCodeRequest;
import com.cyrato.gameskill.data.model.vo.UpdateMobileRequest;
import com.cyrato.gameskill.http.model.BaseResponse;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import unnamed.ActivityBindMobileBinding;
import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.InputValidator;
import unnamed.LoginApi;
import unnamed.LayoutResourceIds;
import unnamed.StringIds;
import unnamed.ToastUtil;
import unnamed.UserSession;
import unnamed.UserStore;

/**
 * 绑定 / 修改手机号页面。
 *
 * <p>两种调用模式通过 Intent 扩展 {@code isChange} 区分：
 * <ul>
 *   <li>false（默认）：绑定手机号。</li>
 *   <li>true：修改手机号，先校验旧手机号验证码，再为新手机号绑定。</li>
 * </ul>
 */
public class BindMobileActivity extends BaseActivity {

    /**
     * One API instance serves the send-code, bind, change and user-info requests.
     */
    public final LoginApi apiService = ApiClient.getInstance().create(LoginApi.class);
    /**
     * Holds every in-flight request so onDestroy can drop their callbacks together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Read once from the isChange extra in initView; a missing intent means bind mode.
     */
    public boolean isChangeMode;
    /** 修改模式当前步骤：1=验证旧手机号，2=绑定新手机号 */
    public int step = 1;

    /**
     * The trimmed number already on the account, or "" when none is known; step 1 sends codes to
     * this value, not to the field text.
     */
    public String originalMobile = "";
    /**
     * Keeps the step-1 code for the old number until the step-2 change request; handleBack clears
     * it when returning to step 1.
     */
    public String mobileAwaitingCode = "";
    /**
     * True while a countdown runs; it keeps the send-code view disabled.
     */
    public boolean sendingCode;
    public CountDownTimer countDownTimer;

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_bind_mobile;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        isChangeMode = intent != null && intent.getBooleanExtra("isChange", false);

        UserInfo userInfo = UserSession.getInstance().getUserInfo();
        originalMobile = (userInfo != null && userInfo.getMobile() != null)
                ? userInfo.getMobile().trim()
                : "";

        // 修改模式若没有已绑定手机号，无法进行「验证旧号」流程
        if (isChangeMode && !InputValidator.isValidPhone(originalMobile)) {
            ToastUtil.show(getString(StringIds.noMobileBound));
            finish();
            return;
        }

        ((ActivityBindMobileBinding) binding).btnBack.setOnClickListener(this::onBackClick);
        // Routes the system back action through handleBack as well, so in step 2 it returns to
        // step 1 instead of closing the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });
        ((ActivityBindMobileBinding) binding).tvSendCode.setOnClickListener(this::onSendCodeClick);
        ((ActivityBindMobileBinding) binding).btnSubmit.setOnClickListener(this::onNextClick);

        // One watcher is shared by both fields, so any edit to the number or the code re-checks
        // both buttons.
        TextChangeWatcher watcher = new TextChangeWatcher();
        ((ActivityBindMobileBinding) binding).etMobile.addTextChangedListener(watcher);
        ((ActivityBindMobileBinding) binding).etCode.addTextChangedListener(watcher);

        refreshViews();
    }

    public final void onBackClick(View v) {
        handleBack();
    }

    public final void onSendCodeClick(View v) {
        sendCode();
    }

    public final void onNextClick(View v) {
        onSubmit();
    }

    public final void handleBack() {
        // Only change-mode step 2 goes back a step; the stored old-number code is discarded, and
        // step 1 must be submitted again.
        if (isChangeMode && step == 2) {
            mobileAwaitingCode = "";
            step = 1;
            refreshViews();
        } else {
            finish();
        }
    }

    /** 是否处于「修改手机号」的第一步（核对并验证旧手机号） */
    public final boolean isOldMobileStep() {
        return isChangeMode && step == 1;
    }

    public final void refreshViews() {
        // Cancelling the countdown first lets the user request a code for the new number
        // immediately after switching steps.
        resetCountdown();
        // 验证码输入框每次进入步骤时都清空
        ((ActivityBindMobileBinding) binding).etCode.setText("");

        // Bind mode is a single step: the step indicator is hidden and the number field is
        // editable and empty.
        if (!isChangeMode) {
            ((ActivityBindMobileBinding) binding).tvTitle.setText(StringIds.bindMobileTitle);
            ((ActivityBindMobileBinding) binding).tvStep.setVisibility(View.GONE);
            ((ActivityBindMobileBinding) binding).tvHeading.setText(StringIds.bindMobileHeading);
            ((ActivityBindMobileBinding) binding).tvDescription.setText(StringIds.bindMobileDescription);
            ((ActivityBindMobileBinding) binding).tvMobileLabel.setText(StringIds.mobileLabel);
            ((ActivityBindMobileBinding) binding).etMobile.setEnabled(true);
            ((ActivityBindMobileBinding) binding).etMobile.setText("");
            ((ActivityBindMobileBinding) binding).etMobile.setHint(StringIds.mobileHint);
            ((ActivityBindMobileBinding) binding).btnSubmit.setText(StringIds.bindMobileButton);
            ((ActivityBindMobileBinding) binding).stepsLayout.setVisibility(View.GONE);
            updateSubmitState();
            return;
        }

        ((ActivityBindMobileBinding) binding).tvTitle.setText(StringIds.changeMobileTitle);
        ((ActivityBindMobileBinding) binding).tvStep.setVisibility(View.VISIBLE);
        ((ActivityBindMobileBinding) binding).stepsLayout.setVisibility(View.VISIBLE);

        // Step 1 fills the disabled field with the masked current number, so the user can check
        // the number but not edit it.
        if (step == 1) {
            ((ActivityBindMobileBinding) binding).tvStep.setText(StringIds.changeMobileStepOne);
            ((ActivityBindMobileBinding) binding).tvHeading.setText(StringIds.verifyOldMobileHeading);
            ((ActivityBindMobileBinding) binding).tvDescription.setText(StringIds.verifyOldMobileDescription);
            ((ActivityBindMobileBinding) binding).tvMobileLabel.setText(StringIds.currentMobileLabel);
            // 当前手机号需展示，但步骤一不可编辑，只能核对
            ((ActivityBindMobileBinding) binding).etMobile.setEnabled(false);
            ((ActivityBindMobileBinding) binding).etMobile.setText(maskPhone(originalMobile));
            ((ActivityBindMobileBinding) binding).btnSubmit.setText(StringIds.nextStepButton);
        } else {
            ((ActivityBindMobileBinding) binding).tvStep.setText(StringIds.changeMobileStepTwo);
            ((ActivityBindMobileBinding) binding).tvHeading.setText(StringIds.bindNewMobileHeading);
            ((ActivityBindMobileBinding) binding).tvDescription.setText(StringIds.bindNewMobileDescription);
            ((ActivityBindMobileBinding) binding).tvMobileLabel.setText(StringIds.mobileLabel);
            ((ActivityBindMobileBinding) binding).etMobile.setEnabled(true);
            ((ActivityBindMobileBinding) binding).etMobile.setText("");
            ((ActivityBindMobileBinding) binding).etMobile.setHint(StringIds.mobileHint);
            ((ActivityBindMobileBinding) binding).btnSubmit.setText(StringIds.changeMobileButton);
        }
        updateSubmitState();
    }

    public final void updateSubmitState() {
        String mobile = getTrimmedText(((ActivityBindMobileBinding) binding).etMobile);
        // In step 1 the field holds masked text rather than the real number, so validity is taken
        // from originalMobile instead of the field.
        boolean mobileValid = isOldMobileStep()
                ? InputValidator.isValidPhone(originalMobile)
                : InputValidator.isValidPhone(mobile);
        String code = getTrimmedText(((ActivityBindMobileBinding) binding).etCode);

        ((ActivityBindMobileBinding) binding).tvSendCode.setEnabled(mobileValid && !sendingCode);
        boolean enabled = mobileValid && InputValidator.isValidCode(code);
        ((ActivityBindMobileBinding) binding).btnSubmit.setEnabled(enabled);
        ((ActivityBindMobileBinding) binding).btnSubmit.setAlpha(enabled ? 1f : 0.5f);
    }

    public final void startCountdown() {
        sendingCode = true;
        ((ActivityBindMobileBinding) binding).tvSendCode.setEnabled(false);
        // Counts down 60 seconds in 1-second ticks; integer division truncates, so 59,980 ms
        // remaining shows as 59.
        countDownTimer = new CountDownTimer(60_000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000L);
                ((ActivityBindMobileBinding) binding).tvSendCode.setText(getString(StringIds.resendCountdown, seconds));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the send label returns and the button is re-enabled if
                // the number is valid.
                resetCountdown();
            }
        }.start();
    }

    public final void resetCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        sendingCode = false;
        // The UI is touched only while binding is non-null, because this method also runs from
        // onDestroy.
        if (binding != null) {
            ((ActivityBindMobileBinding) binding).tvSendCode.setText(StringIds.sendCodeButton);
            updateSubmitState();
        }
    }

    public final void sendCode() {
        // Step 1 always targets the stored original number; every other case uses the trimmed
        // field text.
        String mobile = isOldMobileStep() ? originalMobile : getTrimmedText(((ActivityBindMobileBinding) binding).etMobile);
        if (!InputValidator.isValidPhone(mobile)) {
            ToastUtil.show(getString(StringIds.invalidMobile));
            return;
        }
        // The countdown starts before the request goes out, which blocks repeated taps while the
        // request is in flight.
        startCountdown();
        // Type 1 is used for verifying the old number in step 1; type 2 is used for both the bind
        // flow and the new number in step 2.
        int codeType = isOldMobileStep() ? 1 : 2;
        Disposable disposable = apiService.sendSmsCode(new SendCodeRequest(mobile, codeType))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSendCodeResult, this::onSendCodeError);
        disposables.add(disposable);
    }

    public final void onSendCodeResult(BaseResponse<Boolean> result) {
        // Success needs both the success flag and a data value of TRUE; anything else falls
        // through to the error handling below.
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            ToastUtil.show(getString(StringIds.codeSent));
            return;
        }
        // The result code 1002014004 shows the rejected message and then resets the countdown.
        if (result.getCode() == 1002014004) {
            ToastUtil.show(getString(StringIds.sendCodeRejected));
        } else if (isSendTooFastError(result.getMessage())) {
            ToastUtil.show(getString(StringIds.sendCodeTooFast));
            return;
        } else {
            ToastUtil.show(result.getMessage());
        }
        // Any other failure resets the countdown, so the user can retry straight away.
        resetCountdown();
    }

    public final void onSendCodeError(Throwable throwable) {
        // Network errors follow the same rule: a too-fast error leaves the countdown running,
        // anything else resets it.
        if (isSendTooFastError(throwable.getMessage())) {
            ToastUtil.show(getString(StringIds.sendCodeTooFast));
        } else {
            ToastUtil.show(throwable.getMessage());
            resetCountdown();
        }
    }

    public static boolean isSendTooFastError(String message) {
        // Matched as a substring of the message, so it works for both response messages and
        // exception messages; null gives false.
        return message != null && message.contains("SMS_CODE_SEND_TOO_FAST");
    }

    public final void onSubmit() {
        String code = getTrimmedText(((ActivityBindMobileBinding) binding).etCode);
        if (!InputValidator.isValidCode(code)) {
            ToastUtil.show(getString(StringIds.invalidCode));
            return;
        }

        // 步骤一：暂存旧手机号验证码，等输入新手机号时一并提交
        if (isOldMobileStep()) {
            // The old-number code is not sent anywhere here; it reaches the server only inside the
            // step-2 change request.
            mobileAwaitingCode = code;
            step = 2;
            refreshViews();
            return;
        }

        String mobile = getTrimmedText(((ActivityBindMobileBinding) binding).etMobile);
        if (!InputValidator.isValidPhone(mobile)) {
            ToastUtil.show(getString(StringIds.invalidMobile));
            return;
        }

        if (isChangeMode) {
            // A new number equal to the original one is refused before any request is made.
            if (mobile.equals(originalMobile)) {
                ToastUtil.show(getString(StringIds.sameMobile));
                return;
            }
            changeMobileWithVerification(mobile, code);
        } else {
            bindNewMobile(mobile, code);
        }
    }

    /** 直接绑定手机号 */
    public final void bindNewMobile(String mobile, String code) {
        Disposable disposable = apiService.bindMobileWithWechat(new UpdateMobileRequest(mobile, code))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBindWechatResult,
                        throwable -> ToastUtil.show(throwable.getMessage()));
        disposables.add(disposable);
    }

    /** 修改手机号第二步：携带旧号、旧号验证码、新号、新号验证码一并提交 */
    public final void changeMobileWithVerification(String newMobile, String newMobileCode) {
        // This four-argument form carries the old number and its stored code ahead of the new
        // number and its code.
        UpdateMobileRequest request = new UpdateMobileRequest(
                originalMobile, mobileAwaitingCode, newMobile, newMobileCode);
        Disposable disposable = apiService.changeMobile(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateMobileResult,
                        throwable -> ToastUtil.show(throwable.getMessage()));
        disposables.add(disposable);
    }

    public final void onBindWechatResult(BaseResponse<BindMobileWithWechatResponse> result) {
        BindMobileWithWechatResponse data = result.getData();
        // A failed response or a missing payload shows the server message and leaves the screen
        // open.
        if (!result.isSuccess() || data == null) {
            ToastUtil.show(result.getMessage());
            return;
        }
        // handleBindResponse has already shown its own message when it returns false.
        if (!handleBindResponse(data)) {
            return;
        }
        ToastUtil.show(getString(StringIds.bindMobileSuccess));
        loadUserInfo();
    }

    public final void onUpdateMobileResult(BaseResponse<Boolean> result) {
        if (!result.isSuccess() || !Boolean.TRUE.equals(result.getData())) {
            ToastUtil.show(result.getMessage());
            return;
        }
        ToastUtil.show(getString(StringIds.changeMobileSuccess));
        loadUserInfo();
    }

    public final boolean handleBindResponse(BindMobileWithWechatResponse data) {
        // A binding the server reports as not belonging to the current account is treated as a
        // mismatch.
        if (data == null || !data.isCurrentAccountBinding()) {
            ToastUtil.show(getString(StringIds.bindMobileAccountMismatch));
            return false;
        }
        LoginData stored = UserStore.getInstance().getLoginData();
        // Compares the stored user id with the returned one. Stored 7 and returned 42 is a
        // mismatch and returns false; stored null and returned 42 saves 42 into the login data.
        if (stored != null && data.getUserId() != null) {
            Long oldUserId = stored.getUserId();
            if (oldUserId != null && oldUserId.longValue() != data.getUserId().longValue()) {
                ToastUtil.show(getString(StringIds.bindMobileAccountMismatch));
                return false;
            }
            if (oldUserId == null) {
                stored.setUserId(data.getUserId());
                UserStore.getInstance().saveLoginData(stored);
            }
        }
        return true;
    }

    /**
     * Called only after a successful bind or change; both of its callbacks finish the activity.
     */
    public final void loadUserInfo() {
        Disposable disposable = apiService.getUserInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserInfoLoaded, this::onUserInfoError);
        disposables.add(disposable);
    }

    public final void onUserInfoLoaded(BaseResponse<UserInfo> result) {
        // The session is updated only for a successful response with data, but the screen closes
        // in every case.
        if (result.isSuccess() && result.getData() != null) {
            UserSession.getInstance().setUserInfo(result.getData());
        }
        finish();
    }

    public final void onUserInfoError(Throwable throwable) {
        // 拉取用户信息失败不阻断主流程，本地已绑定，直接返回
        finish();
    }

    public static String getTrimmedText(EditText editText) {
        // A null editable is treated as empty text.
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /**
     * 把手机号脱敏展示为「前3位 + **** + 后4位」，不足 7 位时原样返回。
     */
    public static String maskPhone(String mobile) {
        // "13812345678" becomes "138****5678"; a number shorter than 7 characters, such as
        // "12345", is returned unchanged, and null becomes "".
        if (mobile == null || mobile.length() < 7) {
            return mobile == null ? "" : mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before the requests are disposed, so no tick or response callback
        // runs after destruction.
        resetCountdown();
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Only onTextChanged acts, re-checking the buttons after every keystroke in either field.
     */
    public class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
