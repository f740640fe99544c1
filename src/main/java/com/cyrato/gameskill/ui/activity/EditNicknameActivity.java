/*
 * Edits the nickname of a user passed in as JSON in the "userInfo" intent extra. A missing or
 * empty extra shows a toast and closes the screen; otherwise the nickname is prefilled and a
 * length counter follows every edit. Saving sends the new nickname together with the loaded avatar
 * and sex. On success the local object and the session are updated, and the updated JSON is
 * returned as the activity result before the screen closes. Pending requests are cleared on
 * destroy.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.data.model.vo.UpdateUserRequest;
import com.cyrato.gameskill.http.model.BaseResponse;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.FormViewBinding;
import unnamed.LoginApi;
import unnamed.Navigator;
import unnamed.LayoutResourceIds;
import unnamed.ToastUtil;
import unnamed.UserSession;

/**
 * 修改昵称
 */
public class EditNicknameActivity extends BaseActivity {

    public final CompositeDisposable compositeDisposable = new CompositeDisposable();
    public final LoginApi apiService = ApiClient.getInstance().create(LoginApi.class);

    /**
     * Parsed from the intent extra; it stays null when the extra was missing.
     */
    public UserInfo userInfo;

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_edit_nickname;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        loadUserInfoFromIntent();
        populateNickname();
        setupListeners();
    }

    @Override
    public void onDestroy() {
        compositeDisposable.clear();
        super.onDestroy();
    }

    public final void loadUserInfoFromIntent() {
        String json = getIntent().getStringExtra("userInfo");
        // The return only ends this method; populateNickname then sees a null userInfo and skips
        // prefilling.
        if (json == null || json.isEmpty()) {
            ToastUtil.show("用户信息为空");
            Navigator.getInstance().finishCurrent();
            return;
        }
        userInfo = new Gson().fromJson(json, UserInfo.class);
    }

    public final void setupListeners() {
        ((FormViewBinding) binding).ivAvatar.setOnClickListener(v -> Navigator.getInstance().finishCurrent());
        ((FormViewBinding) binding).tvTitle.setOnClickListener(this::onSaveClick);
        ((FormViewBinding) binding).etId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCounter(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public final void populateNickname() {
        // Only a non-empty nickname is prefilled, with the cursor placed after its last character.
        if (userInfo != null && userInfo.getNickname() != null && !userInfo.getNickname().isEmpty()) {
            ((FormViewBinding) binding).etId.setText(userInfo.getNickname());
            ((FormViewBinding) binding).etId.setSelection(userInfo.getNickname().length());
            updateCharCounter(userInfo.getNickname().length());
        }
    }

    public final void onSaveClick(View view) {
        submitNickname();
    }

    public final void submitNickname() {
        String nickname = ((FormViewBinding) binding).etId.getText().toString().trim();
        // A blank or whitespace-only nickname is ignored without any message.
        if (nickname.isEmpty()) {
            return;
        }
        // The limit applies to the trimmed length, so 11 characters are refused while 10 are
        // accepted.
        if (nickname.length() > 10) {
            ToastUtil.show("昵称不能超过10个字符");
            return;
        }
        // An unchanged nickname sends no request.
        if (userInfo != null && nickname.equals(userInfo.getNickname())) {
            return;
        }

        // The request passes the avatar and sex from the loaded userInfo alongside the new
        // nickname.
        Disposable disposable = apiService.updateUserInfo(
                        new UpdateUserRequest(userInfo.getAvatar(), nickname, userInfo.getSex())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onUpdateResult(nickname, response),
                        throwable -> ToastUtil.show("修改失败：" + throwable.getMessage()));
        compositeDisposable.add(disposable);
    }

    public final void onUpdateResult(String nickname, BaseResponse<Boolean> resource) {
        if (!resource.isSuccess()) {
            ToastUtil.show(resource.getMessage());
            return;
        }
        if (userInfo != null) {
            userInfo.setNickname(nickname);
        }
        UserSession.getInstance().updateNickname(nickname);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("userInfo", new Gson().toJson(userInfo));
        // -1 is Activity.RESULT_OK; the caller receives the updated user info as JSON under the
        // same "userInfo" key.
        setResult(-1, resultIntent);
        Navigator.getInstance().finishCurrent();
    }

    /**
     * The counter shows the untrimmed length, so "  abc " displays 6/10 while the save uses "abc".
     */
    public final void updateCharCounter(int currentLength) {
        ((FormViewBinding) binding).tvStatus.setText(currentLength + "/10");
    }
}
