/*
 * Receives WeChat SDK callbacks and turns a successful login authorization into an app session.
 * onCreate and onNewIntent hand the incoming intent to the SDK, which then calls onReq or onResp.
 * An authorization code is posted to the login API on an io thread, and the result is handled on
 * the main thread. There the login data is saved and the user is routed to phone verification or
 * the main screen, and the activity then finishes.
 */
package com.cyrato.gameskill.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.cyrato.gameskill.App;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.data.model.vo.WxLoginRequest;
import com.cyrato.gameskill.http.model.BaseResponse;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.SmsLoginActivity;

import java.util.UUID;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import unnamed.ApiClient;
import unnamed.AppCache;
import unnamed.AppLogger;
import unnamed.LoginApi;
import unnamed.StringRes;
import unnamed.ToastUtil;
import unnamed.UserStore;

/**
 * 微信 SDK 回调入口，处理微信登录授权结果。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;
    /**
     * Holds the login request's subscription so that onDestroy can drop it if the activity goes
     * away before the response arrives.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // If the SDK cannot handle the launching intent, the error is logged and the activity
        // closes instead of staying open with nothing to show.
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            AppLogger.verbose("WXEntryActivity", e.getMessage());
            finish();
        }
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the intent just passed to
        // the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests sent from the SDK are not handled here; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 类型 1 为 SendAuth 授权回调
        if (baseResp.getType() == 1) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // 授权成功，用 code 换 token 登录，再持久化后跳转
                    String code = resp.code;
                    LoginApi loginApi = ApiClient.getInstance().create(LoginApi.class);
                    // A new identifier is made for every login attempt: the gameSkill_ prefix
                    // followed by a random UUID string.
                    String machineId = "gameSkill_" + UUID.randomUUID().toString();
                    WxLoginRequest request = new WxLoginRequest(code, machineId);
                    // Work runs on the io scheduler and the result is handled on the main thread;
                    // the handle is kept so onDestroy can dispose it.
                    Disposable d = loginApi.login(request)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    loginResource -> handleLoginResult(request, (BaseResponse) loginResource),
                                    throwable -> handleLoginError((Throwable) throwable)
                            );
                    disposables.add(d);
                    break;
                // Denied, cancelled and any other error codes each show a message and close
                // without calling the login API.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtil.show("微信登录授权失败");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtil.show("你取消了微信登录");
                    finish();
                    break;
                default:
                    ToastUtil.show("微信登录失败：" + resp.errStr);
                    finish();
                    break;
            }
        } else {
            // A response of any type other than authorization is ignored, and the activity closes.
            finish();
        }
    }

    public final void handleLoginResult(WxLoginRequest request, BaseResponse resource) {
        // A response counts as a login only when it reports success and carries data; otherwise
        // its message is shown.
        if (resource.isSuccess() && resource.getData() != null) {
            AppCache.refresh(App.getInstance());
            UserStore.getInstance().saveLoginData((LoginData) resource.getData());
            // If the saved login data has no user id, the user is sent to SMS login marked as a
            // new user, with the request's state passed along; otherwise the main screen opens.
            if (((LoginData) resource.getData()).getUserId() == null) {
                ToastUtil.show(getString(StringRes.PHONE_REQUIRED));
                Intent intent = new Intent(this, SmsLoginActivity.class);
                intent.putExtra("newUser", true);
                intent.putExtra("state", request.getState());
                // Clearing the task makes the next screen the only one in the back stack, so Back
                // cannot return to the login flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                ToastUtil.show("登录成功");
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
            // Passing zero for both animations makes the switch to the next screen happen without
            // a transition.
            overridePendingTransition(0, 0);
        } else {
            ToastUtil.show(resource.getMessage());
            finish();
        }
    }

    public final void handleLoginError(Throwable e) {
        ToastUtil.show(e.getMessage());
        finish();
    }
}
