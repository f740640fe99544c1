/*
 * Part of the backend stand-in (see BackendServer): the accounts it keeps in memory. Users, access tokens,
 * the SMS and email codes it sends (kept in an outbox, which plays the phone and the mailbox), the WeChat
 * auth codes (playing WeChat's OAuth server) and the Google sign-in challenges and ID tokens (playing
 * Google's account service: tokens are signed with a key only this stand-in holds).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Accounts {

    public static final long CODE_TTL_MS = 5 * 60_000L;
    public static final long SEND_INTERVAL_MS = 60_000L;
    public static final long TOKEN_TTL_MS = 30L * 24 * 3600_000L;
    public static final long CHALLENGE_TTL_MS = 5 * 60_000L;
    public static final String TENANT_ID = "1";

    /** SMS codes one number may be sent per day. */
    public int smsDailyLimit = 10;
    /** Wrong email logins before the account is locked. */
    public int emailMaxFailures = 5;
    /** The Google sign-in switch and the web client id the app requests ID tokens for. */
    public boolean googleEnabled = true;
    public String googleWebClientId = "gameskill-web.apps.googleusercontent.com";
    /** Shifts this server's clock, as time passing would. */
    public long clockOffsetMs;

    public static final class User {
        public long id;
        public String mobile;
        public String email;
        public String password;
        public String nickname;
        public String avatar;
        public long sex;
        public String createTime;
        public String wechatOpenid;
        public String googleSubject;
        public boolean disabled;
        public int failedLogins;
    }

    /** A one-time value with its expiry: an SMS or e-mail code, or a Google challenge's nonce. */
    static final class Code {
        final String value;
        final long expiresAt;
        boolean used;

        Code(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    static final class Session {
        final long userId;
        final long expiresAt;

        Session(long userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }


    private final SecureRandom random = new SecureRandom();
    private final byte[] googleKey = new byte[32];
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, List<Long>> sendTimes = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();
    private final Map<String, Code> challenges = new HashMap<>();
    private long nextId = 1;

    public Accounts() {
        random.nextBytes(googleKey);
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    // ── users and tokens

    public synchronized User createUser() {
        User user = new User();
        user.id = nextId++;
        user.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now()));
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User findBy(java.util.function.Predicate<User> test) {
        for (User user : users.values()) {
            if (test.test(user)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userOfToken(String token) {
        Session session = sessions.get(token);
        if (session == null || session.expiresAt <= now()) {
            return null;
        }
        return users.get(session.userId);
    }

    /** Issues a token pair; the answer is the app's LoginData. */
    public synchronized JsonObject login(User user, String provider, boolean newUser, boolean phoneBound) {
        String access = token();
        String refresh = token();
        long expires = now() + TOKEN_TTL_MS;
        sessions.put(access, new Session(user.id, expires));
        JsonObject data = new JsonObject();
        // A login whose account has no phone number yet carries no user id: the app then binds one.
        data.addProperty("userId", phoneBound ? user.id : null);
        data.addProperty("accessToken", access);
        data.addProperty("refreshToken", refresh);
        data.addProperty("expiresTime", expires);
        data.addProperty("openid", user.wechatOpenid);
        data.addProperty("loginProvider", provider);
        data.addProperty("newUser", newUser);
        return data;
    }

    /** Ends every session, as a token expiry or a server-side sign-out does. */
    public synchronized void revokeTokens() {
        sessions.clear();
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ── verification codes

    /** Why a code can't be sent now, or null when it was sent. */
    public enum SendRefusal { TOO_FAST, DAILY_LIMIT }

    /** Sends a 6-digit code to the number or address for the scene, unless refused. */
    public synchronized SendRefusal sendCode(String channel, String target, int scene, int dailyLimit) {
        String key = channel + ":" + target;
        long now = now();
        List<Long> times = sendTimes.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> t <= now - 24 * 3600_000L);
        if (!times.isEmpty() && now - times.get(times.size() - 1) < SEND_INTERVAL_MS) {
            return SendRefusal.TOO_FAST;
        }
        if (times.size() >= dailyLimit) {
            return SendRefusal.DAILY_LIMIT;
        }
        times.add(now);
        String value = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(key + ":" + scene, new Code(value, now + CODE_TTL_MS));
        outbox.put(key, value);
        return null;
    }

    /** Checks and uses up the code sent to the target for the scene. */
    public synchronized boolean useCode(String channel, String target, int scene, String value) {
        Code code = codes.get(channel + ":" + target + ":" + scene);
        if (code == null || code.used || code.expiresAt <= now() || !code.value.equals(value)) {
            return false;
        }
        code.used = true;
        return true;
    }

    /** The last code sent to the number ("sms") or address ("email"), as its owner reads it. */
    public synchronized String lastCode(String channel, String target) {
        return outbox.get(channel + ":" + target);
    }

    // ── WeChat (its OAuth server's part)

    /** The WeChat user allowed the app: a one-time auth code for the account. */
    public synchronized String wechatAuthorize(String openid) {
        String code = token();
        wechatCodes.put(code, openid);
        return code;
    }

    /** Exchanges a WeChat auth code for the account's openid; null for an unknown or used code. */
    public synchronized String wechatExchange(String code) {
        return code == null ? null : wechatCodes.remove(code);
    }

    // ── Google (challenge on this server; ID tokens as Google's account service issues them)

    public synchronized JsonObject googleChallenge() {
        String requestId = token();
        String nonce = token();
        long expiresAt = now() + CHALLENGE_TTL_MS;
        challenges.put(requestId, new Code(nonce, expiresAt));
        JsonObject data = new JsonObject();
        data.addProperty("requestId", requestId);
        data.addProperty("nonce", nonce);
        data.addProperty("expiresAt", expiresAt);
        return data;
    }

    /** Uses up the challenge and gives its nonce; null when unknown, used or expired. */
    public synchronized String useChallenge(String requestId) {
        Code challenge = requestId == null ? null : challenges.get(requestId);
        if (challenge == null || challenge.used || challenge.expiresAt <= now()) {
            return null;
        }
        challenge.used = true;
        return challenge.value;
    }

    /** A signed ID token (header.payload.signature) for the Google account, as Google issues it. */
    public String googleIdToken(String subject, String email, String audience, String nonce) {
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://accounts.google.com");
        claims.addProperty("aud", audience);
        claims.addProperty("sub", subject);
        claims.addProperty("email", email);
        claims.addProperty("email_verified", true);
        claims.addProperty("nonce", nonce);
        long seconds = now() / 1000;
        claims.addProperty("iat", seconds);
        claims.addProperty("exp", seconds + 3600);
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(claims.toString());
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned));
    }

    /** The claims of an ID token this service signed, or null when the signature doesn't hold. */
    public JsonObject verifyGoogleIdToken(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = sign(parts[0] + "." + parts[1]);
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!java.security.MessageDigest.isEqual(expected, given)) {
            return null;
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(googleKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
