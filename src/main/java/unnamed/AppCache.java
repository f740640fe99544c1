package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value cache, kept in the "gameSkill" preferences. Values of one account are kept under
 * the key followed by the account key.
 */
public class AppCache {

    public static final String PREFS_NAME = "gameSkill";
    public static volatile AppCache instance;
    public final SharedPreferences prefs;

    public AppCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppCache getInstance(Context context) {
        if (instance == null) {
            synchronized (AppCache.class) {
                if (instance == null) {
                    instance = new AppCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called as a new login is stored: the previous user's cached session (token, user info) is dropped.
     */
    public static void refresh(Context context) {
        getInstance(context).prefs.edit().remove("accessToken").remove("user_info").apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public long getLong(String key, long defaultValue, String accountKey) {
        return prefs.getLong(key + "_" + accountKey, defaultValue);
    }

    public void putLong(String key, long value, String accountKey) {
        prefs.edit().putLong(key + "_" + accountKey, value).apply();
    }
}
