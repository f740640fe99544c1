package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyrato.gameskill.App;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stored login: the LoginData of the signed-in user, kept as JSON in preferences, and the callbacks
 * run on logout.
 */
public class UserStore {

    public static final String PREFS_NAME = "user_store";
    public static final String KEY_LOGIN_DATA = "login_data";
    /** The backend's tenant. */
    public static final String TENANT_ID = "1";
    public static final UserStore instance = new UserStore();

    public final List<Runnable> logoutCallbacks = new CopyOnWriteArrayList<>();
    public final Gson gson = new Gson();
    public LoginData loginData;
    public boolean loaded;

    public static UserStore getInstance() {
        return instance;
    }

    public static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized LoginData getLoginData() {
        if (!loaded) {
            loaded = true;
            String json = prefs().getString(KEY_LOGIN_DATA, null);
            loginData = json == null ? null : gson.fromJson(json, LoginData.class);
        }
        return loginData;
    }

    /** Logged in while a login with an access token is stored. */
    public boolean isLoggedIn() {
        LoginData data = getLoginData();
        return data != null && !TextUtils.isEmpty(data.getAccessToken());
    }

    public void saveLoginData(LoginData data) {
        synchronized (this) {
            loginData = data;
            loaded = true;
            prefs().edit().putString(KEY_LOGIN_DATA, gson.toJson(data)).apply();
        }
        AppCache.getInstance(App.getInstance()).putString("accessToken",
                data.getAccessToken() == null ? "" : data.getAccessToken());
        CloudConfigManager.setUser(data);
        // As App.onCreate does for a stored login: the history belongs to this account from now on.
        if (data.getUserId() != null && data.getUserId() > 0) {
            MessageHistory.bindAccount(String.valueOf(data.getUserId()));
        }
    }

    /** Drops the stored login without running the logout callbacks. */
    public void clearSession() {
        synchronized (this) {
            loginData = null;
            loaded = true;
            prefs().edit().remove(KEY_LOGIN_DATA).apply();
        }
        AppCache.getInstance(App.getInstance()).remove("accessToken");
    }

    /** Drops the stored login and the user's session, then runs the logout callbacks. */
    public void logout() {
        clearSession();
        UserSession.getInstance().logout();
        CloudConfigManager.clear();
        for (Runnable callback : logoutCallbacks) {
            callback.run();
        }
    }

    public void addLogoutCallback(Runnable callback) {
        logoutCallbacks.add(callback);
    }

    public String getTenantId() {
        return TENANT_ID;
    }
}
