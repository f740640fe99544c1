/*
 * Runs a Google sign-in through Credential Manager and then exchanges the resulting ID token with
 * the app's login server. signIn checks the locale, the busy flag and Play Services, then the flow
 * runs: config (loadConfig, or the cached authConfig) → fetchChallenge → requestCredential →
 * handleCredentialResult → exchangeToken → handleLoginResponse. Network calls run on the io
 * scheduler and deliver on the main thread, and each subscription is held in disposables. The
 * completion paths fail, succeed and onCredentialCancelled each copy the stored callback, call
 * reset, and only then notify, so the callback can start a new sign-in. reset clears the per-run
 * fields (challenge, callback, flags) but keeps authConfig and activity for the next run.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.cyrato.gameskill.http.model.BaseResponse;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.cyrato.gameskill.data.model.vo.GoogleAuthConfig;
import com.cyrato.gameskill.data.model.vo.GoogleChallenge;
import com.cyrato.gameskill.data.model.vo.GoogleLoginRequest;
import com.cyrato.gameskill.data.model.vo.LoginData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class GoogleSignInController {

    /**
     * Reported through both callback types; classifyError maps server error messages onto
     * NETWORK_ERROR, INVALID_CONFIG, CHALLENGE_EXPIRED or INVALID_CREDENTIAL, or else onto a given
     * fallback.
     */
    public enum ErrorType {
        DISABLED,
        INVALID_CONFIG,
        PLAY_SERVICES_UNAVAILABLE,
        NO_GOOGLE_ACCOUNT,
        CREDENTIAL_CANCELLED,
        CREDENTIAL_UNAVAILABLE,
        INVALID_CREDENTIAL,
        CHALLENGE_EXPIRED,
        NETWORK_ERROR,
        SERVER_ERROR
    }

    public interface ConfigCallback {
        void onConfig(GoogleAuthConfig config);

        void onError(ErrorType errorType, String message);
    }

    public interface FlowCallback {
        void onSuccess(LoginData loginData);

        void onCancel();

        void onError(ErrorType errorType, String message);
    }

    public final LoginApi api;
    public final CredentialManager credentialManager;
    /**
     * Holds every in-flight request of the current run; reset clears it, which disposes pending
     * requests so their handlers no longer run.
     */
    public final CompositeDisposable disposables;

    /**
     * Replaced on each accepted signIn; used for the locale check, the credential sheet and its
     * main-thread executor.
     */
    public Activity activity;
    public FlowCallback callback;
    public GoogleAuthConfig authConfig;
    public GoogleChallenge challenge;
    public CancellationSignal cancellationSignal;
    /**
     * Set once signIn passes its checks and cleared only by reset, so a second signIn during a run
     * is rejected.
     */
    public boolean inProgress;
    /**
     * True only between starting the credential request and receiving a usable ID token; reset
     * also clears it.
     */
    public boolean awaitingCredential;

    public GoogleSignInController(Activity activity) {
        this.api = ApiClient.getInstance().create(LoginApi.class);
        this.disposables = new CompositeDisposable();
        this.activity = activity;
        // Built from the application context rather than from the activity passed in.
        this.credentialManager = CredentialManager.create(activity.getApplicationContext());
    }

    public static boolean isEnglishLocale(Context context) {
        // A null context gives false, which callers treat as Google sign-in being disabled.
        return context != null && isEnglish(DeviceCapabilities.getLanguage(context));
    }

    public static boolean isEnglish(String language) {
        return "en".equals(language);
    }

    /**
     * With a non-English locale the error is delivered synchronously and no request is made;
     * otherwise handleConfigResponse decides between onConfig and onError.
     */
    public void loadConfig(ConfigCallback configCallback) {
        if (!isEnglishLocale(activity)) {
            configCallback.onError(ErrorType.DISABLED, "Google 登录仅支持英文版");
            return;
        }

        AppLogger.verbose("GoogleSignIn", "loadConfig start");
        // The handlers run on the main thread, since they touch the screen.
        Disposable disposable = api.fetchGoogleConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> handleConfigResponse(configCallback, response),
                        throwable -> configCallback.onError(
                                ErrorType.SERVER_ERROR,
                                "Google 登录配置获取失败"
                        )
                );
        disposables.add(disposable);
    }

    /**
     * Checks run in order: locale, busy, Play Services. A rejected call changes no fields, so a
     * running flow keeps its own callback. isGooglePlayServicesAvailable returns 0 when services
     * are usable.
     */
    public void signIn(Activity activity, FlowCallback callback) {
        AppLogger.verbose("GoogleSignIn", "signIn start; hasUsableConfig=" + (authConfig != null && authConfig.isUsable()));
        if (!isEnglishLocale(activity)) {
            callback.onError(ErrorType.DISABLED, "Google 登录仅支持英文版");
            return;
        }
        if (inProgress) {
            callback.onError(ErrorType.CREDENTIAL_UNAVAILABLE, "登录请求正在处理中");
            return;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != 0) {
            callback.onError(ErrorType.PLAY_SERVICES_UNAVAILABLE, "Google Play Services 不可用");
            return;
        }

        // Run state is written only after all checks pass, so fail can find this callback and
        // clear inProgress.
        this.activity = activity;
        this.callback = callback;
        this.inProgress = true;
        this.awaitingCredential = false;

        // A usable cached config skips the config request and goes straight to fetching a fresh
        // challenge.
        if (authConfig != null && authConfig.isUsable()) {
            fetchChallenge();
            return;
        }

        loadConfig(new ConfigCallback() {
            @Override
            public void onConfig(GoogleAuthConfig config) {
                fetchChallenge();
            }

            @Override
            public void onError(ErrorType errorType, String message) {
                // Routing through fail resets inProgress and reports to the flow callback rather
                // than to this ConfigCallback.
                fail(errorType, message);
            }
        });
    }

    /**
     * Stops a pending credential sheet and clears state without calling any callback, unlike fail
     * or onCredentialCancelled.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        reset();
    }

    /**
     * Fetches the server challenge, whose nonce is bound into the credential request and whose
     * requestId is sent back at token exchange.
     */
    public final void fetchChallenge() {
        Disposable disposable = api.fetchGoogleChallenge()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> handleChallengeResponse(response),
                        throwable -> onChallengeError(throwable)
                );
        disposables.add(disposable);
    }

    /**
     * A failed response is classified from its error message, e.g. "Challenge invalid" becomes
     * CHALLENGE_EXPIRED. A successful but null or already-unusable challenge is also reported as
     * CHALLENGE_EXPIRED.
     */
    public final void handleChallengeResponse(BaseResponse options) throws PackageManager.NameNotFoundException {
        GoogleChallenge challengeValue = (GoogleChallenge) options.getData();
        AppLogger.verbose("GoogleSignIn", "challenge success=" + options.isSuccess() + ", usable=" + (challengeValue != null && challengeValue.isUsableAt(System.currentTimeMillis())));
        if (!options.isSuccess()) {
            fail(classifyError(options.getErrorMessage(), ErrorType.SERVER_ERROR), "登录请求失败，请重试");
            return;
        }
        if (challengeValue == null || !challengeValue.isUsableAt(System.currentTimeMillis())) {
            fail(ErrorType.CHALLENGE_EXPIRED, "登录请求已失效，请重试");
            return;
        }

        // Stored before requestCredential, which reads it from the field rather than from a
        // parameter.
        challenge = challengeValue;
        requestCredential();
    }

    public final void onChallengeError(Throwable throwable) {
        fail(ErrorType.SERVER_ERROR, "登录请求失败，请重试");
    }

    public final void requestCredential() throws PackageManager.NameNotFoundException {
        // Rechecked here because the challenge round trip may have let the activity finish or the
        // challenge lapse; any of these gives CHALLENGE_EXPIRED.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || authConfig == null || challenge == null || !challenge.isUsableAt(System.currentTimeMillis())) {
            fail(ErrorType.CHALLENGE_EXPIRED, "登录请求已过期，请重试");
            return;
        }

        awaitingCredential = true;

        // A blank client ID or nonce makes buildCredentialRequest throw instead of returning a
        // request.
        GetCredentialRequest credentialRequest = buildCredentialRequest(authConfig.getWebClientId(), challenge.getNonce());
        AppLogger.verbose("GoogleSignIn", "request credential; flow=explicit_google_button");
        // A fresh signal per request; cancel() uses it to dismiss this request only.
        cancellationSignal = new CancellationSignal();
        // Results are delivered on the activity's main executor, the same thread the Rx handlers
        // observe on.
        credentialManager.getCredentialAsync(
                activity,
                credentialRequest,
                cancellationSignal,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        AppLogger.verbose("GoogleSignIn", "credential result; hasCredential=" + (result != null && result.getCredential() != null) + (result != null && result.getCredential() != null ? ", type=" + result.getCredential().getType() : ""));
                        handleCredentialResult(result);
                    }

                    @Override
                    public void onError(GetCredentialException result) {
                        AppLogger.error("GoogleSignIn", "credential error=" + exceptionName(result));
                        handleCredentialError(result);
                    }
                }
        );
    }

    /**
     * Accepts only a CustomCredential whose type is one of the two Google ID token types; anything
     * else fails as INVALID_CREDENTIAL.
     */
    public final void handleCredentialResult(GetCredentialResponse response) {
        if (response == null || response.getCredential() == null) {
            fail(ErrorType.INVALID_CREDENTIAL, "未获取到 Google 凭据");
            return;
        }

        Credential credential = response.getCredential();
        if (!(credential instanceof CustomCredential)
                || (!"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())
                && !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL".equals(credential.getType()))) {
            fail(ErrorType.INVALID_CREDENTIAL, "Google 凭据类型不受支持");
            return;
        }

        try {
            // createFrom reads the credential's data bundle and can throw; the catch below turns
            // that into INVALID_CREDENTIAL.
            String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
            if (isBlank(idToken) || challenge == null || !challenge.isUsableAt(System.currentTimeMillis())) {
                fail(ErrorType.INVALID_CREDENTIAL, "Google 凭据已失效，请重试");
                return;
            }

            awaitingCredential = false;
            // requestId is read before the challenge is cleared, so the challenge serves one
            // exchange only.
            String requestId = challenge.getRequestId();
            // Only logs claim checks; its outcome does not change whether the exchange continues.
            verifyTokenClaims(idToken, challenge.getNonce());
            challenge = null;
            exchangeToken(requestId, idToken);
        } catch (Exception e) {
            AppLogger.error("GoogleSignIn", "credential parse error=" + e.getClass().getSimpleName());
            fail(ErrorType.INVALID_CREDENTIAL, "Google 凭据解析失败，请重试");
        }
    }

    /**
     * A user cancellation reaches onCancel rather than onError; NoCredentialException and all
     * other errors both map to CREDENTIAL_UNAVAILABLE, with different messages.
     */
    public final void handleCredentialError(GetCredentialException e) {
        if (e instanceof GetCredentialCancellationException) {
            onCredentialCancelled();
        } else if (e instanceof NoCredentialException) {
            fail(ErrorType.CREDENTIAL_UNAVAILABLE, "Google 凭据暂不可用，请检查账号登录状态");
        } else {
            fail(ErrorType.CREDENTIAL_UNAVAILABLE, "Google 登录暂不可用，请稍后重试");
        }
    }

    public final void onCredentialCancelled() {
        AppLogger.verbose("GoogleSignIn", "credential flow cancelled");
        // Copied first because reset nulls the field before the notification.
        FlowCallback callback = this.callback;
        reset();
        if (callback != null) {
            callback.onCancel();
        }
    }

    public final void exchangeToken(String requestId, String idToken) {
        Disposable disposable = api.loginWithGoogle(new GoogleLoginRequest(requestId, idToken))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> handleLoginResponse(response),
                        throwable -> onLoginFailure(throwable)
                );
        disposables.add(disposable);
    }

    public final void handleLoginResponse(BaseResponse response) {
        AppLogger.verbose("GoogleSignIn", "server login result success=" + response.isSuccess() + ", code=" + response.getCode() + ", error=" + describeSecret(response.getErrorMessage()));
        // Success needs both a success flag and non-null data; otherwise the error message is
        // classified with SERVER_ERROR as the fallback.
        if (!response.isSuccess() || response.getData() == null) {
            fail(classifyError(response.getErrorMessage(), ErrorType.SERVER_ERROR), "Google 登录验证失败，请重试");
            return;
        }

        succeed((LoginData) response.getData());
    }

    public final void onLoginFailure(Throwable throwable) {
        fail(ErrorType.SERVER_ERROR, "Google 登录失败，请重试");
    }

    /**
     * Logs only the error type name, not the user-facing message.
     */
    public final void fail(ErrorType errorType, String message) {
        AppLogger.error("GoogleSignIn", "login flow failure=" + errorType.name());
        FlowCallback callback = this.callback;
        reset();
        if (callback != null) {
            callback.onError(errorType, message);
        }
    }

    public final void succeed(LoginData loginData) {
        FlowCallback callback = this.callback;
        reset();
        if (callback != null) {
            callback.onSuccess(loginData);
        }
    }

    /**
     * Clearing disposables from inside a subscriber's handler disposes that same subscription,
     * which is harmless because it has already delivered.
     */
    public final void reset() {
        disposables.clear();
        inProgress = false;
        awaitingCredential = false;
        challenge = null;
        callback = null;
        cancellationSignal = null;
    }

    /**
     * androidx Preconditions.checkArgument(false, …) throws IllegalArgumentException, so the null
     * return is not reached.
     */
    public static GetCredentialRequest buildCredentialRequest(String clientId, String nonce) {
        if (isBlank(clientId) || isBlank(nonce)) {
            Preconditions.checkArgument(false, "Google button requires a client ID and server challenge");
            return null;
        }

        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(clientId)
                .setNonce(nonce)
                .build();

        return new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
    }

    /**
     * Splits the JWT into three dot-separated parts and decodes the middle one as URL-safe Base64
     * JSON. It derives audience, nonce, issuer, expiry, issued-at and email-verified flags, writes
     * them only to the log, and catches every exception, so it never returns or throws a verdict.
     */
    public final void verifyTokenClaims(String idToken, String expectedNonce) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length != 3) {
                AppLogger.error("GoogleSignIn", "token claims malformed");
                return;
            }
            String payload = new String(
                    android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP),
                    java.nio.charset.StandardCharsets.UTF_8);
            org.json.JSONObject claims = new org.json.JSONObject(payload);

            String aud = claims.optString("aud", "");
            String nonce = claims.optString("nonce", "");
            String iss = claims.optString("iss", "");
            long exp = claims.optLong("exp", 0);
            long iat = claims.optLong("iat", 0);
            // JWT exp is in seconds, hence the division; e.g. now 1000 and exp 1060 gives expValid
            // true, and a missing exp defaults to 0, giving false.
            long now = System.currentTimeMillis() / 1000;

            boolean audMatch = authConfig != null && authConfig.getWebClientId() != null && authConfig.getWebClientId().equals(aud);
            boolean nonceMatch = expectedNonce != null && expectedNonce.equals(nonce);
            boolean issMatch = "accounts.google.com".equals(iss) || "https://accounts.google.com".equals(iss);
            boolean expValid = exp > now;
            boolean iatValid = iat > 0;
            boolean emailVerified = claims.optBoolean("email_verified", false);

            // Logs only booleans and a hash prefix of the audience, never the raw claims or token.
            AppLogger.verbose("GoogleSignIn", "token claims audienceMatches=" + audMatch + ", noncePresent=" + !nonce.isEmpty() + ", nonceMatches=" + nonceMatch + ", issuerMatches=" + issMatch + ", expValid=" + expValid + ", iatPresent=" + iatValid + ", emailVerified=" + emailVerified + ", audienceHash=" + hashPrefix(aud));
        } catch (Exception e) {
            AppLogger.error("GoogleSignIn", "token claims parse error=" + e.getClass().getSimpleName());
        }
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String describeSecret(String value) {
        // Reports only whether a value is present, so server error text never reaches the log.
        return value != null && !value.trim().isEmpty() ? "<present; redacted>" : "<none>";
    }

    public static String hashPrefix(String value) {
        if (value == null || value.isEmpty()) {
            return "<none>";
        }
        try {
            final java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(12);
            for (int index = 0; index < 6; index++) {
                builder.append(String.format(java.util.Locale.ROOT, "%02x", hash[index]));
            }
            return builder.toString();
        } catch (Exception e) {
            return "<hash-error>";
        }
    }

    public static String exceptionName(Throwable throwable) {
        return throwable == null ? "<null>" : throwable.getClass().getSimpleName();
    }

    /**
     * Lowercases with Locale.ROOT, then tests keyword groups in a fixed order where the first
     * match wins: network, config, challenge, credential. For example, "network timeout on nonce"
     * is NETWORK_ERROR even though it also contains "nonce"; a blank or unmatched message returns
     * fallback.
     */
    public static ErrorType classifyError(String message, ErrorType fallback) {
        if (isBlank(message)) {
            return fallback;
        }
        String normalized = message.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("无网络") || normalized.contains("连接失败")
                || normalized.contains("请求超时") || normalized.contains("network")
                || normalized.contains("timeout") || normalized.contains("unable to resolve host")) {
            return ErrorType.NETWORK_ERROR;
        }
        if (normalized.contains("audience") || normalized.contains("client id")
                || normalized.contains("client_id")) {
            return ErrorType.INVALID_CONFIG;
        }
        if (normalized.contains("challenge") || normalized.contains("nonce")
                || normalized.contains("过期") || normalized.contains("expired")) {
            return ErrorType.CHALLENGE_EXPIRED;
        }
        if (normalized.contains("id token") || normalized.contains("id_token")
                || normalized.contains("token 校验") || normalized.contains("token invalid")) {
            return ErrorType.INVALID_CREDENTIAL;
        }
        return fallback;
    }

    /**
     * authConfig is stored even when it is unusable, so signIn will reload it next time because
     * isUsable is false. enabled equal to TRUE yields INVALID_CONFIG; false or null yields
     * DISABLED.
     */
    public final void handleConfigResponse(ConfigCallback configCallback, BaseResponse response) {
        GoogleAuthConfig config = (GoogleAuthConfig) response.getData();
        AppLogger.verbose("GoogleSignIn", "loadConfig success=" + response.isSuccess() + ", usable=" + (config != null && config.isUsable()));
        if (!response.isSuccess() || config == null) {
            configCallback.onError(classifyError(response.getErrorMessage(), ErrorType.SERVER_ERROR), "Google 登录配置获取失败");
            return;
        }
        authConfig = config;
        if (!config.isUsable()) {
            configCallback.onError(
                    Boolean.TRUE.equals(config.getEnabled())
                            ? ErrorType.INVALID_CONFIG
                            : ErrorType.DISABLED,
                    Boolean.TRUE.equals(config.getEnabled())
                            ? "Google 登录配置无效"
                            : "Google 登录暂不可用"
            );
            return;
        }
        configCallback.onConfig(config);
    }
}
