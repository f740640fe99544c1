/*
 * Part of the backend stand-in (see BackendServer): the member endpoints the app's LoginApi declares,
 * sign-in by SMS, email, WeChat and Google, the codes, and the signed-in user's profile and phone number.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import backend.Accounts.User;
import backend.BackendServer.Call;
import backend.BackendServer.Reply;

/**
 * Answers the member account endpoints. handle first rejects any call whose tenant differs from
 * Accounts.TENANT_ID. It then matches method and path against the signed-out sign-in routes, and
 * needs a signed-in user only for paths under /app-api/member/user/. Each sign-in route checks its
 * input and a code, token or challenge through the shared Accounts. It then finds the user by
 * mobile, email, WeChat openid or Google subject, creates one when none matches, and replies with
 * the result of accounts.login. Failures come back as Reply.fail with one of the numeric codes
 * declared here, and paths outside these routes give null.
 */
public class AccountRoutes implements BackendServer.Handler {

    public static final int SMS_DAILY_LIMIT = 1002014004;
    public static final int SMS_TOO_FAST = 1002014005;
    public static final int SMS_CODE_WRONG = 1002014000;
    public static final int MOBILE_INVALID = 1002014006;
    public static final int MOBILE_USED = 1004001002;
    public static final int EMAIL_USER_NOT_FOUND = 1004003200;
    public static final int EMAIL_PASSWORD_WRONG = 1004003201;
    public static final int EMAIL_SERVER_ERROR = 1004003202;
    public static final int EMAIL_ACCOUNT_DISABLED = 1004003203;
    public static final int EMAIL_TOO_MANY_ATTEMPTS = 1004003204;
    public static final int WECHAT_CODE_INVALID = 1002018000;
    public static final int GOOGLE_FAILED = 1002019000;
    public static final int USER_UPDATE_INVALID = 1004001001;
    public static final int BAD_REQUEST = -1;

    /**
     * Must match the whole string: 11 digits, a 1, then 3 to 9. 13000000000 passes, while
     * 12000000000 and any 12-digit number fail.
     */
    static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    /**
     * Ignores case and must fit the whole string; the text after the last dot needs two or more
     * letters.
     */
    static final Pattern EMAIL = Pattern.compile("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");

    private final Accounts accounts;

    public AccountRoutes(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public Reply handle(Call call) {
        // This check runs before any route, so a wrong or missing tenant gets BAD_REQUEST even on
        // a path this class does not serve, rather than null.
        if (!Accounts.TENANT_ID.equals(call.tenant())) {
            return Reply.fail(BAD_REQUEST, "租户标识未传递");
        }
        JsonObject body = call.json();
        // Signed-out endpoints.
        if (call.is("POST", "/app-api/member/auth/send-sms-code")) {
            return sendSmsCode(call, body);
        } else if (call.is("POST", "/app-api/member/auth/sms-login")) {
            return smsLogin(call, body);
        } else if (call.is("POST", "/app-api/member/auth/send-email-code")) {
            return sendEmailCode(call, body);
        } else if (call.is("POST", "/app-api/member/auth/email-login")) {
            return emailLogin(call, body);
        } else if (call.is("POST", "/app-api/member/auth/social-login")) {
            return wechatLogin(call, body);
        } else if (call.is("GET", "/app-api/member/auth/google/config")) {
            JsonObject data = new JsonObject();
            data.addProperty("enabled", accounts.googleEnabled);
            // Gson writes the null as JSON null, so the client id goes out only while Google
            // sign-in is enabled.
            data.addProperty("webClientId", accounts.googleEnabled ? accounts.googleWebClientId : null);
            data.addProperty("challengeTtlSeconds", Accounts.CHALLENGE_TTL_MS / 1000);
            return Reply.ok(data);
        } else if (call.is("GET", "/app-api/member/auth/google/challenge")) {
            // googleLogin checks the enabled flag again on its own, so a challenge fetched earlier
            // does not help once the flag is off.
            return accounts.googleEnabled ? Reply.ok(accounts.googleChallenge()) : Reply.fail(GOOGLE_FAILED, "Google 登录未开启");
        } else if (call.is("POST", "/app-api/member/auth/google/login")) {
            return googleLogin(call, body);
        }
        // Signed-in endpoints.
        if (!call.path.startsWith("/app-api/member/user/")) {
            return null;
        }
        // Only user routes need a caller. With no caller, even an unknown path under the prefix
        // gets unauthorized; with one, it falls through to null.
        User user = call.user();
        if (user == null) {
            return Reply.unauthorized();
        }
        if (call.is("GET", "/app-api/member/user/get")) {
            return Reply.ok(userInfo(user));
        } else if (call.is("PUT", "/app-api/member/user/update")) {
            return updateUser(call, body, user);
        } else if (call.is("PUT", "/app-api/member/user/bind-mobile")) {
            return bindMobile(call, body, user);
        } else if (call.is("PUT", "/app-api/member/user/update-mobile")) {
            return changeMobile(call, body, user);
        }
        return null;
    }

    private Reply sendSmsCode(Call call, JsonObject body) {
        String mobile = call.string(body, "mobile");
        // A missing scene reads as 0 and is refused below. Scene 1 codes serve sms-login and the
        // old number in changeMobile; scene 2 codes serve bindMobile and the new number.
        int scene = body.has("scene") ? body.get("scene").getAsInt() : 0;
        if (mobile == null || !MOBILE.matcher(mobile).matches() || (scene != 1 && scene != 2)) {
            return Reply.fail(MOBILE_INVALID, "手机号或场景不正确");
        }
        // Only TOO_FAST and DAILY_LIMIT refuse; any other result is answered as sent.
        Accounts.SendRefusal refusal = accounts.sendCode("sms", mobile, scene, accounts.smsDailyLimit);
        if (refusal == Accounts.SendRefusal.TOO_FAST) {
            return Reply.fail(SMS_TOO_FAST, "SMS_CODE_SEND_TOO_FAST: 短信发送过于频繁");
        } else if (refusal == Accounts.SendRefusal.DAILY_LIMIT) {
            return Reply.fail(SMS_DAILY_LIMIT, "超过每日短信发送数量");
        }
        return Reply.ok(true);
    }

    private Reply smsLogin(Call call, JsonObject body) {
        String mobile = call.string(body, "mobile");
        String code = call.string(body, "code");
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            return Reply.fail(MOBILE_INVALID, "手机号不正确");
        }
        // The code is checked with scene 1 before the user lookup, so a new number is registered
        // only after a valid code.
        if (!accounts.useCode("sms", mobile, 1, code)) {
            return Reply.fail(SMS_CODE_WRONG, "验证码不正确或已过期");
        }
        User user = accounts.findBy(u -> mobile.equals(u.mobile));
        boolean created = user == null;
        if (created) {
            user = accounts.createUser();
            user.mobile = mobile;
        }
        // The last argument is true here, as for email and Google, whereas wechatLogin passes true
        // only when the account has a number.
        return Reply.ok(accounts.login(user, "sms", created, true));
    }

    private Reply sendEmailCode(Call call, JsonObject body) {
        String email = call.string(body, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Reply.fail(BAD_REQUEST, "邮箱不正确");
        }
        // Email codes reuse the SMS daily limit and are always sent with scene 1, the scene
        // emailLogin checks.
        Accounts.SendRefusal refusal = accounts.sendCode("email", email, 1, accounts.smsDailyLimit);
        // Both refusal kinds end in the same EMAIL_TOO_MANY_ATTEMPTS reply.
        if (refusal != null) {
            return Reply.fail(EMAIL_TOO_MANY_ATTEMPTS, "邮件发送过于频繁");
        }
        return Reply.ok(true);
    }

    /** The mailed code signs in (and registers a new address); an account with a password may use it too. */
    private Reply emailLogin(Call call, JsonObject body) {
        String email = call.string(body, "email");
        String password = call.string(body, "password");
        if (email == null || password == null) {
            return Reply.fail(BAD_REQUEST, "参数不完整");
        }
        // The account is found by address regardless of case.
        User user = accounts.findBy(u -> email.equalsIgnoreCase(u.email));
        if (user != null && user.disabled) {
            return Reply.fail(EMAIL_ACCOUNT_DISABLED, "账号已禁用");
        }
        // This runs before the code is checked, so once failedLogins reaches emailMaxFailures
        // every attempt stops here, a correct code included. Only a success resets the count.
        if (user != null && user.failedLogins >= accounts.emailMaxFailures) {
            return Reply.fail(EMAIL_TOO_MANY_ATTEMPTS, "尝试次数过多");
        }
        // The password field is first tried as a mailed code, before being compared with a stored
        // password.
        boolean codeOk = accounts.useCode("email", email, 1, password);
        // With no account and no valid code, the reply tells an address that never had a code
        // (user not found) from a wrong code.
        if (user == null && !codeOk) {
            return accounts.lastCode("email", email) == null
                    ? Reply.fail(EMAIL_USER_NOT_FOUND, "用户不存在")
                    : Reply.fail(EMAIL_PASSWORD_WRONG, "验证码错误");
        }
        boolean created = user == null;
        if (created) {
            user = accounts.createUser();
            user.email = email;
        } else if (!codeOk && !password.equals(user.password)) {
            // Only a known account with no valid code and a wrong password counts a failure. With
            // a cap of 5, the fifth failure makes the next call stop at the cap check.
            user.failedLogins++;
            return Reply.fail(EMAIL_PASSWORD_WRONG, "密码或验证码错误");
        }
        // Reached by a valid code, a matching password or a new account, so the count starts again
        // from 0.
        user.failedLogins = 0;
        return Reply.ok(accounts.login(user, "email", created, true));
    }

    private Reply wechatLogin(Call call, JsonObject body) {
        String openid = accounts.wechatExchange(call.string(body, "code"));
        if (openid == null) {
            return Reply.fail(WECHAT_CODE_INVALID, "微信授权码无效");
        }
        User user = accounts.findBy(u -> openid.equals(u.wechatOpenid));
        boolean created = user == null;
        if (created) {
            user = accounts.createUser();
            user.wechatOpenid = openid;
        }
        // The last argument is true only when the account already has a mobile number, so it is
        // false for every account created here.
        return Reply.ok(accounts.login(user, "wechat", created, user.mobile != null));
    }

    private Reply googleLogin(Call call, JsonObject body) {
        if (!accounts.googleEnabled) {
            return Reply.fail(GOOGLE_FAILED, "Google 登录未开启");
        }
        // The challenge is looked up before the token is read, and the nonce it yields must later
        // equal the token's nonce claim.
        String nonce = accounts.useChallenge(call.string(body, "requestId"));
        if (nonce == null) {
            return Reply.fail(GOOGLE_FAILED, "challenge expired");
        }
        JsonObject claims = accounts.verifyGoogleIdToken(call.string(body, "idToken"));
        if (claims == null) {
            return Reply.fail(GOOGLE_FAILED, "id token invalid");
        }
        if (!accounts.googleWebClientId.equals(claims.get("aud").getAsString())) {
            return Reply.fail(GOOGLE_FAILED, "audience mismatch");
        }
        if (!nonce.equals(claims.get("nonce").getAsString())) {
            return Reply.fail(GOOGLE_FAILED, "nonce mismatch");
        }
        // exp is in seconds and now() in milliseconds. exp 100 becomes 100000 ms, so the token
        // counts as expired once now() reaches 100000.
        if (claims.get("exp").getAsLong() * 1000 <= accounts.now()) {
            return Reply.fail(GOOGLE_FAILED, "id token expired");
        }
        String subject = claims.get("sub").getAsString();
        User user = accounts.findBy(u -> subject.equals(u.googleSubject));
        boolean created = user == null;
        if (created) {
            user = accounts.createUser();
            user.googleSubject = subject;
            // The email claim is copied only when the account is created; later sign-ins leave the
            // stored email alone.
            user.email = claims.has("email") ? claims.get("email").getAsString() : null;
        }
        return Reply.ok(accounts.login(user, "google", created, true));
    }

    /** The app's UserInfo. */
    static JsonObject userInfo(User user) {
        // Gson writes a null string as JSON null, so an account without mobile or email still
        // sends both keys.
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("nickname", user.nickname);
        data.addProperty("avatar", user.avatar);
        data.addProperty("mobile", user.mobile);
        data.addProperty("email", user.email);
        data.addProperty("sex", user.sex);
        data.addProperty("createTime", user.createTime);
        return data;
    }

    private Reply updateUser(Call call, JsonObject body, User user) {
        String nickname = call.string(body, "nickname");
        // An absent or JSON null sex keeps the stored value, which is then checked against 0 to 2
        // like a new one.
        long sex = body.has("sex") && !body.get("sex").isJsonNull() ? body.get("sex").getAsLong() : user.sex;
        // The trimmed length must be 1 to 10 UTF-16 units: "  Ann  " is stored as "Ann", while all
        // spaces or 11 characters are refused. An absent nickname stays as it is.
        if (nickname != null && (nickname.trim().isEmpty() || nickname.trim().length() > 10)) {
            return Reply.fail(USER_UPDATE_INVALID, "昵称需为 1 到 10 个字符");
        }
        if (sex < 0 || sex > 2) {
            return Reply.fail(USER_UPDATE_INVALID, "性别不正确");
        }
        // All checks come before this block, so a refused request changes nothing. The avatar is
        // taken unchecked, and the fields are written while holding the accounts lock.
        synchronized (accounts) {
            if (nickname != null) {
                user.nickname = nickname.trim();
            }
            String avatar = call.string(body, "avatar");
            if (avatar != null) {
                user.avatar = avatar;
            }
            user.sex = sex;
        }
        return Reply.ok(true);
    }

    /** Binds a number to the signed-in account (scene 2 code). */
    private Reply bindMobile(Call call, JsonObject body, User user) {
        String mobile = call.string(body, "mobile");
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            return Reply.fail(MOBILE_INVALID, "手机号不正确");
        }
        // The code is checked before ownership, so a valid code gets a success reply below even
        // when nothing is bound.
        if (!accounts.useCode("sms", mobile, 2, call.string(body, "code"))) {
            return Reply.fail(SMS_CODE_WRONG, "验证码不正确或已过期");
        }
        // Every outcome is a success reply, and bindResult tells them apart: already on this
        // account, on another account, this account has a number, or bound now.
        User owner = accounts.findBy(u -> mobile.equals(u.mobile));
        String result;
        if (owner == user) {
            result = "ALREADY_BOUND_CURRENT_ACCOUNT";
        } else if (owner != null) {
            result = "BOUND_OTHER_ACCOUNT";
        } else if (user.mobile != null) {
            result = "CURRENT_ACCOUNT_HAS_MOBILE";
        } else {
            user.mobile = mobile;
            result = "BOUND_CURRENT_ACCOUNT";
        }
        JsonObject data = new JsonObject();
        data.addProperty("bindResult", result);
        data.addProperty("mobile", mobile);
        // userId names the number's owner when there is one, otherwise the caller.
        data.addProperty("userId", owner != null ? owner.id : user.id);
        return Reply.ok(data);
    }

    /** Replaces the number: the old number's code (scene 1) and the new number's (scene 2). */
    private Reply changeMobile(Call call, JsonObject body, User user) {
        String oldMobile = call.string(body, "oldMobile");
        String mobile = call.string(body, "mobile");
        // A null oldMobile, or an account without a number, fails here.
        if (user.mobile == null || !user.mobile.equals(oldMobile)) {
            return Reply.fail(MOBILE_INVALID, "原手机号不正确");
        }
        if (mobile == null || !MOBILE.matcher(mobile).matches() || mobile.equals(oldMobile)) {
            return Reply.fail(MOBILE_INVALID, "新手机号不正确");
        }
        // The number must be unused, and this is checked before either code.
        if (accounts.findBy(u -> mobile.equals(u.mobile)) != null) {
            return Reply.fail(MOBILE_USED, "手机号已被使用");
        }
        // The old number's code (scene 1) is checked first; if it fails, the new number's code is
        // not tried.
        if (!accounts.useCode("sms", oldMobile, 1, call.string(body, "oldCode"))
                || !accounts.useCode("sms", mobile, 2, call.string(body, "code"))) {
            return Reply.fail(SMS_CODE_WRONG, "验证码不正确或已过期");
        }
        user.mobile = mobile;
        return Reply.ok(true);
    }
}
