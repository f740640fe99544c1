/*
 * Stand-in for the WeChat app (com.tencent.mm), which is not on this machine. It plays WeChat's part of the
 * OpenSDK sign-in: it reads the SDK's SendAuth request from the intent the app sent to WeChat, and answers
 * the app's WXEntryActivity the way WeChat does, with the SDK's message extras and checksum:
 * allowed (with a one-time code the backend stand-in exchanges for the account's openid), denied or cancelled.
 */
package backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;


import java.nio.charset.StandardCharsets;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";

    /**
     * The package WeChat installs, for a package manager that should see WeChat installed. It is signed
     * with the stand-in's own certificate, not WeChat's, so the SDK's signature check of WeChat fails.
     */
    public static PackageInfo packageInfo() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature("wechat-stand-in".getBytes(StandardCharsets.UTF_8))};
        return info;
    }

    /** The sign-in request the app sent to WeChat, or null when the intent carries none. */
    public static SendAuth.Req readRequest(Intent toWeChat) {
        Bundle extras = toWeChat.getExtras();
        if (extras == null || extras.getInt("_wxapi_command_type", 0) != 1) {
            return null;
        }
        return new SendAuth.Req(extras);
    }

    /** The user allowed the sign-in for the WeChat account: answers with a one-time auth code. */
    public static void allow(Context app, Accounts accounts, SendAuth.Req request, String openid) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = accounts.wechatAuthorize(openid);
        resp.state = request.state;
        answer(app, resp);
    }

    /** The user refused (ERR_AUTH_DENIED) or backed out (ERR_USER_CANCEL). */
    public static void refuse(Context app, SendAuth.Req request, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = request.state;
        answer(app, resp);
    }

    /**
     * Sends the answer to the app's "<package>.wxapi.WXEntryActivity" as WeChat does: the SDK's message
     * extras with WeChat's package, the SDK's checksum of them, and WeChat's token.
     */
    public static void answer(Context app, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + app.getPackageName();
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent();
        intent.setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
        intent.putExtras(bundle);
        intent.putExtra("_mmessage_sdkVersion", version);
        intent.putExtra("_mmessage_appPackage", PACKAGE);
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, PACKAGE));
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(intent);
    }
}
