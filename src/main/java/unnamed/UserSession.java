/*
 * Keeps the signed-in user's info in a process-wide singleton, mirrored as JSON under the cache
 * key user_info and broadcast to registered listeners. Reads go through getUserInfo, which loads
 * from the cache whenever memory holds null. Write paths update memory, then the cache, then
 * notify listeners in registration order. setUserInfo and logout also bind or unbind the message
 * history account.
 */
package unnamed;

import com.cyrato.gameskill.App;
import com.cyrato.gameskill.data.model.UserInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户会话管理类
 * 统一管理用户信息的存储、获取、更新和状态通知
 */
public class UserSession {
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile UserSession instance;
    public UserInfo userInfo;
    public final List<UserInfoListener> listeners = new ArrayList<>();
    
    /**
     * 用户信息监听器接口
     */
    public interface UserInfoListener {
        void onUserInfoChanged(UserInfo userInfo);
    }
    
    /**
     * 获取UserSession单例实例
     */
    public static UserSession getInstance() {
        // The first check avoids locking once the session exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating a session.
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    /**
     * 添加用户信息监听器
     */
    public void addListener(UserInfoListener listener) {
        // A listener already present, by equals, is ignored, so it is not called twice per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 执行登出
     */
    public void logout() {
        // 清理通知账户
        MessageHistory.unbindSession();
        // 清理内存
        this.userInfo = null;
        // 清理缓存
        AppCache cache = AppCache.getInstance(App.getInstance());
        // With the key gone, a later getUserInfo finds nothing to load and returns null until
        // setUserInfo runs again.
        cache.remove("user_info");
        // 通知监听器
        notifyListeners(null);
    }

    /**
     * 获取用户信息
     */
    public UserInfo getUserInfo() {
        // A null user triggers a cache read on every call, so after logout this reads the cache
        // each time and keeps returning null.
        if (userInfo == null) {
            loadUserInfo();
        }
        return userInfo;
    }

    /**
     * 从缓存加载用户信息
     */
    public final void loadUserInfo() {
        AppCache cache = AppCache.getInstance(App.getInstance());
        String jsonString = cache.getString("user_info", "");
        // The empty default, used when the key is missing, skips parsing and leaves userInfo as it
        // was.
        if (!jsonString.isEmpty()) {
            Gson gson = new Gson();
            userInfo = gson.fromJson(jsonString, UserInfo.class);
        }
    }

    /**
     * 通知所有监听器用户信息已更改
     */
    public final void notifyListeners(UserInfo newUserInfo) {
        // Listeners run synchronously on the caller's thread. They must not add or remove
        // listeners from inside the callback, because the ArrayList iterator would then throw.
        for (UserInfoListener listener : listeners) {
            listener.onUserInfoChanged(newUserInfo);
        }
    }

    /**
     * 移除用户信息监听器
     */
    public void removeListener(UserInfoListener listener) {
        listeners.remove(listener);
    }

    /**
     * 保存用户信息到缓存
     */
    public final void saveUserInfo() {
        // A null user writes nothing, so the cache keeps whatever JSON it already had.
        if (userInfo != null) {
            AppCache cache = AppCache.getInstance(App.getInstance());
            Gson gson = new Gson();
            String jsonString = gson.toJson(userInfo);
            cache.putString("user_info", jsonString);
        }
    }

    /**
     * 设置用户信息
     */
    public void setUserInfo(UserInfo userInfo) {
        // Only a positive id binds the message history account. A null user or a non-positive id
        // still replaces the in-memory user and notifies listeners.
        if (userInfo != null && userInfo.getid() > 0) {
            // 切换到当前登录账户
            MessageHistory.bindAccount(String.valueOf(userInfo.getid()));
        }
        this.userInfo = userInfo;
        saveUserInfo();
        notifyListeners(userInfo);
    }

    /**
     * 更新用户头像
     */
    public void updateAvatar(String avatar) {
        // Updates are dropped when no user is in memory; they do not load from the cache first.
        if (userInfo != null) {
            userInfo.setAvatar(avatar);
            saveUserInfo();
            notifyListeners(userInfo);
        }
    }

    /**
     * 更新用户昵称
     */
    public void updateNickname(String nickname) {
        if (userInfo != null) {
            userInfo.setNickname(nickname);
            saveUserInfo();
            notifyListeners(userInfo);
        }
    }

    /**
     * 更新用户性别
     */
    public void updateSex(long sex) {
        if (userInfo != null) {
            userInfo.setSex(sex);
            saveUserInfo();
            notifyListeners(userInfo);
        }
    }
}
