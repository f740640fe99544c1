/*
 * Keeps a per-user cloud configuration of service keys and endpoints, both in memory and as an
 * encrypted SharedPreferences entry. init must run first: it sets appContext and builds the
 * Retrofit service once. setUser then loads that user's stored entry and starts a background
 * refresh. getConfig returns the in-memory config while it is valid; otherwise it runs one network
 * refresh or waits for one already running. Stored entries are AES-GCM encrypted with an Android
 * keystore key and saved as base64 IV, a colon, then base64 ciphertext; clear removes both copies
 * and wakes waiting threads.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.cyrato.gameskill.data.model.vo.CloudConfigData;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.http.model.BaseResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class CloudConfigManager {
  public static final String BASE_URL = "https://config.example/";
  public static final Gson gson = new Gson();
  public static final Object lock = new Object();

  /**
   * Application context set by init; prefs reads it, so every store access depends on init having
   * run.
   */
  public static volatile Context appContext;
  /**
   * Built once under lock in init; refreshFromNetwork reports and returns early while it is still
   * null.
   */
  public static CloudConfigApi apiService;
  /**
   * Key from userKey for the signed-in user; a refresh result is dropped if this changed while the
   * request was in flight.
   */
  public static volatile String currentUserKey;
  /**
   * Read without the lock on getConfig's fast path, so writers publish a fully built object in one
   * assignment.
   */
  public static volatile CloudConfig cachedConfig;
  /**
   * True while one getConfig caller runs a refresh; guarded by lock, and other callers wait on
   * lock for it to clear.
   */
  public static boolean refreshing;

  /**
   * Gson serialises every field of this holder into the encrypted entry; expiresAt is compared
   * with System.currentTimeMillis, so it is epoch milliseconds.
   */
  public static final class CloudConfig {
    public String configVersion;
    public long expiresAt;
    public String arkApiKey;
    public String arkEndpointId;
    public String geminiApiKey;
    public String deepgramApiKey;
    public String cartesiaApiKey;
    public String volcanoAppId;
    public String volcanoAccessToken;
    public String volcanoAsrResourceId;
    public String volcanoTtsVoiceType;

    /**
     * Maps null to empty so fromData never leaves a null string field.
     */
    public static String trimOrEmpty(String val) {
      return val == null ? "" : val.trim();
    }

    /**
     * The version, ark, gemini, deepgram and cartesia fields must all be non-empty. The four
     * volcano fields must be either all empty or all set, so an app id without a token makes the
     * config incomplete.
     */
    public boolean isComplete() {
      return !TextUtils.isEmpty(configVersion)
          && !TextUtils.isEmpty(arkApiKey)
          && !TextUtils.isEmpty(arkEndpointId)
          && !TextUtils.isEmpty(geminiApiKey)
          && !TextUtils.isEmpty(deepgramApiKey)
          && !TextUtils.isEmpty(cartesiaApiKey)
          && (isVolcanoEmpty() || hasVolcanoCredentials());
    }

    public boolean isValid() {
      // Treats the config as expired 60 s early: with expiresAt 1,000,000 it is valid only while
      // the clock reads below 940,000.
      return isComplete() && expiresAt - 60_000L > System.currentTimeMillis();
    }

    public String getGeminiApiKey() {
      return geminiApiKey;
    }

    public String getDeepgramApiKey() {
      return deepgramApiKey;
    }

    public String getCartesiaApiKey() {
      return cartesiaApiKey;
    }

    public String getVolcanoAppId() {
      return volcanoAppId;
    }

    public String getVolcanoAccessToken() {
      return volcanoAccessToken;
    }

    public String getVolcanoAsrResourceId() {
      return volcanoAsrResourceId;
    }

    public String getVolcanoTtsVoiceType() {
      return volcanoTtsVoiceType;
    }

    public boolean isVolcanoComplete() {
      return hasVolcanoCredentials();
    }

    public final boolean hasVolcanoCredentials() {
      return !TextUtils.isEmpty(volcanoAppId)
          && !TextUtils.isEmpty(volcanoAccessToken)
          && !TextUtils.isEmpty(volcanoAsrResourceId)
          && !TextUtils.isEmpty(volcanoTtsVoiceType);
    }

    public final boolean isVolcanoEmpty() {
      return TextUtils.isEmpty(volcanoAppId)
          && TextUtils.isEmpty(volcanoAccessToken)
          && TextUtils.isEmpty(volcanoAsrResourceId)
          && TextUtils.isEmpty(volcanoTtsVoiceType);
    }

    /**
     * Trims every string, so whitespace-only values count as missing in isComplete; data itself
     * must not be null.
     */
    public static CloudConfig fromData(CloudConfigData data) {
      CloudConfig config = new CloudConfig();
      config.configVersion = trimOrEmpty(data.getConfigVersion());
      config.expiresAt = data.getExpiresAt();
      config.arkApiKey = trimOrEmpty(data.getArkApiKey());
      config.arkEndpointId = trimOrEmpty(data.getArkEndpointId());
      config.geminiApiKey = trimOrEmpty(data.getGeminiApiKey());
      config.deepgramApiKey = trimOrEmpty(data.getDeepgramApiKey());
      config.cartesiaApiKey = trimOrEmpty(data.getCartesiaApiKey());
      config.volcanoAppId = trimOrEmpty(data.getVolcanoAppId());
      config.volcanoAccessToken = trimOrEmpty(data.getVolcanoAccessToken());
      config.volcanoAsrResourceId = trimOrEmpty(data.getVolcanoAsrResourceId());
      config.volcanoTtsVoiceType = trimOrEmpty(data.getVolcanoTtsVoiceType());
      return config;
    }

    public static String getConfigVersion(CloudConfig config) {
      return config.configVersion;
    }
  }

  /**
   * Uses the user id when present, otherwise the hex hash of the access token; with both null the
   * hash call throws.
   */
  public static String userKey(LoginData data) {
    return data.getUserId() != null
        ? String.valueOf(data.getUserId())
        : Integer.toHexString(data.getAccessToken().hashCode());
  }

  /**
   * A null ctx is ignored. The API service is created only on the first call; later calls only
   * replace appContext. Each call may take 5 s in total, and 3 s each for connect, read and write.
   */
  public static void init(Context ctx) {
    if (ctx == null) {
      return;
    }
    appContext = ctx.getApplicationContext();
    synchronized (lock) {
      if (apiService == null) {
        OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(5L, TimeUnit.SECONDS)
            .connectTimeout(3L, TimeUnit.SECONDS)
            .readTimeout(3L, TimeUnit.SECONDS)
            .writeTimeout(3L, TimeUnit.SECONDS)
            .addInterceptor(new BackendHost())
            .addInterceptor(new LoggingInterceptor())
            .build();

        apiService = (CloudConfigApi) new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(CloudConfigApi.class);
      }
    }
  }

  /**
   * Holding lock makes this atomic against a refresh publishing its result, and notifyAll releases
   * any getConfig waiters at once.
   */
  public static void clear() {
    synchronized (lock) {
      if (currentUserKey != null) {
        prefs().edit().remove(prefKey(currentUserKey)).apply();
      }
      currentUserKey = null;
      cachedConfig = null;
      refreshing = false;
      lock.notifyAll();
    }
  }

  /**
   * Null data signs out in memory only, leaving stored entries in place. The stored config is
   * loaded on the calling thread; a refresh starts on a new thread only when an access token
   * exists, and its failures are only logged. The refresh reads the user from UserStore, not from
   * data.
   */
  public static void setUser(LoginData data) {
    currentUserKey = data == null ? null : userKey(data);
    cachedConfig = currentUserKey == null ? null : loadFromSecureStore(currentUserKey);
    if (data == null || TextUtils.isEmpty(data.getAccessToken())) {
      return;
    }
    new Thread(() -> {
      try {
        refreshFromNetwork();
      } catch (Throwable e) {
        AppLogger.error(
            "CloudKeyManager", "cloud config refresh failed: " + e.getMessage());
      }
    }, "cloud-config-refresh").start();
  }

  public static SharedPreferences prefs() {
    return appContext.getSharedPreferences("cloud_config_secure_v1", Context.MODE_PRIVATE);
  }

  public static String prefKey(String userKey) {
    return "config_" + userKey;
  }

  /**
   * Returns null when the entry is absent, incomplete or expired. Any failure to split, decode,
   * decrypt or parse deletes the entry, so it is not read again and a network refresh has to
   * replace it.
   */
  public static CloudConfig loadFromSecureStore(String userKey) {
    try {
      String raw = prefs().getString(prefKey(userKey), null);
      if (TextUtils.isEmpty(raw)) {
        return null;
      }
      // Limit 2 keeps the IV before the first colon and everything after it as ciphertext; base64
      // output contains no colon.
      String[] parts = raw.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length must match the tag the encrypting cipher appended.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
      String json = new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
          StandardCharsets.UTF_8);
      CloudConfig cached = (CloudConfig) gson.fromJson(json, CloudConfig.class);
      return cached != null && cached.isValid() ? cached : null;
    } catch (Exception e) {
      prefs().edit().remove(prefKey(userKey)).apply();
      AppLogger.error(
          "CloudKeyManager", "cloud config secure cache unreadable; network refresh required");
      return null;
    }
  }

  /**
   * Blocks the calling thread. The fetched config is fully validated before it is published under
   * lock. IOExceptions for a bad response or an invalid config reach the caller undeclared through
   * SneakyThrows; any other throwable is logged and swallowed.
   */
  @SneakyThrows
  public static void refreshFromNetwork() {
    LoginData user = UserStore.getInstance().getLoginData();
    if (user == null || TextUtils.isEmpty(user.getAccessToken())) {
      AppLog.reportError("");
      return;
    }
    CloudConfigApi api = apiService;
    if (api == null) {
      AppLog.reportError("");
      return;
    }
    try {
      // blockingFirst waits for the first emission; a missing body, a nonzero code or missing data
      // all count as failure.
      BaseResponse body = (BaseResponse) api.fetchConfig("gameskill-android", "1.0.2").blockingFirst();
      if (body == null || body.getCode() != 0 || body.getData() == null) {
        throw new IOException("" + (body == null ? "empty" : body.getCode()));
      }
      CloudConfig config = CloudConfig.fromData((CloudConfigData) body.getData());
      if (!config.isComplete() || !config.isValid()) {
        throw new IOException("云配置字段不完整或已过期");
      }
      // This check skips the lock when the user changed during the request; the repeat under lock
      // covers a clear or setUser that runs in between.
      if (!userKey(user).equals(currentUserKey)) {
        return;
      }
      synchronized (lock) {
        if (!userKey(user).equals(currentUserKey)) {
          return;
        }
        cachedConfig = config;
        // If saving throws an IOException, the old stored entry is removed and the fresh config
        // stays in memory only.
        try {
          saveToSecureStore(currentUserKey, config);
        } catch (IOException e) {
          prefs().edit().remove(prefKey(currentUserKey)).apply();
          AppLogger.error(
              "CloudKeyManager",
              "cloud config secure cache unavailable; using validated in-memory config");
        }
      }
      AppLogger.info(
          "CloudKeyManager",
          "cloud config refreshed: version=" + CloudConfig.getConfigVersion(config));
    } catch (IOException e) {
      throw e;
    } catch (Throwable e) {
      ErrorLog.log("", e);
    }
  }

  /**
   * Only one caller refreshes at a time. Others wait up to 3.5 s in 100 ms steps and return the
   * cache if it became valid; a caller whose wait ends without a valid config sets refreshing and
   * refreshes itself. Returns null after reporting when no valid config results; an IOException
   * from the refresh still propagates.
   */
  @SneakyThrows
  public static CloudConfig getConfig() {
    CloudConfig cached = cachedConfig;
    if (cached != null && cached.isValid()) {
      return cached;
    }
    synchronized (lock) {
      if (refreshing) {
        // A wait starting at t=0 gives up at t=3500 ms even if refreshing is still true.
        long deadline = System.currentTimeMillis() + 3500L;
        while (refreshing && System.currentTimeMillis() < deadline) {
          try {
            lock.wait(100L);
          } catch (InterruptedException ie) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("配置请求被中断", ie);
          }
        }
        if (cachedConfig != null && cachedConfig.isValid()) {
          return cachedConfig;
        }
      }
      refreshing = true;
    }
    try {
      refreshFromNetwork();
    } finally {
      synchronized (lock) {
        refreshing = false;
        lock.notifyAll();
      }
    }
    CloudConfig result = cachedConfig;
    if (result != null && result.isValid()) {
      return result;
    }
    AppLog.reportError("云端配置不可用，请先登录并重试");
    return null;
  }

  /**
   * Reuses the keystore AES key under a fixed alias, or creates it for GCM without padding on
   * first use; only the key handle leaves the keystore.
   */
  public static SecretKey getOrCreateKey() throws IOException,
      InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    String alias = "gameskill_cloud_config_v1";
    if (keyStore.containsAlias(alias)) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  /**
   * The cipher chooses a fresh IV for each encryption; getIV reads it back so it can be stored
   * before the colon. Any error is logged here and not rethrown.
   */
  public static void saveToSecureStore(String userKey, CloudConfig config) throws IOException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      byte[] iv = cipher.getIV();
      String ciphertext = Base64.encodeToString(
          cipher.doFinal(gson.toJson(config).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      prefs().edit().putString(prefKey(userKey),
          Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + ciphertext).apply();
    } catch (Exception e) {
      ErrorLog.log("", e);
    }
  }
}
