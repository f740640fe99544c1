/*
 * Simulates a process restart by clearing the in-memory state of UserStore and UserSession and the
 * AppCache instance. The login, user info, cached token and tenant id must then be read back from
 * preferences. Logout must run a registered callback once and leave nothing that a fresh read
 * could restore.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.data.model.vo.LoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import backend.Accounts;
import unnamed.AppCache;
import unnamed.UserSession;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest extends AccountsTestBase {

    /** Login and user info survive a restart (only preferences remain); logout clears both and runs the callbacks. */
    @Test
    public void sessionSurvivesRestartAndLogoutClearsIt() {
        Accounts.User user = server.accounts.createUser();
        user.mobile = "13600000000";
        LoginData stored = storeLogin(user);
        UserInfo info = new UserInfo();
        info.setNickname("Ann");
        // User info set after storeLogin must also come back after the restart below.
        UserSession.getInstance().setUserInfo(info);

        // A new process: the singletons start empty and read the preferences.
        UserStore.getInstance().loginData = null;
        // With loaded false, the next getLoginData reads preferences again instead of returning
        // the cleared field.
        UserStore.getInstance().loaded = false;
        AppCache.instance = null;
        UserSession.instance = null;
        assertEquals(stored.getAccessToken(), UserStore.getInstance().getLoginData().getAccessToken());
        assertEquals(Long.valueOf(user.id), UserStore.getInstance().getLoginData().getUserId());
        assertEquals("Ann", UserSession.getInstance().getUserInfo().getNickname());
        // The access token is also cached in AppCache under "accessToken".
        assertEquals(stored.getAccessToken(), AppCache.getInstance(app).getString("accessToken", null));
        assertEquals("1", UserStore.getInstance().getTenantId());

        // Counts callback runs; a count of exactly 1 shows logout ran it once.
        AtomicInteger loggedOut = new AtomicInteger();
        UserStore.getInstance().addLogoutCallback(loggedOut::incrementAndGet);
        UserStore.getInstance().logout();
        assertEquals(1, loggedOut.get());
        // loaded is reset, so isLoggedIn reads preferences again, proving logout removed the saved
        // login and not only the fields.
        UserStore.getInstance().loaded = false;
        assertFalse(UserStore.getInstance().isLoggedIn());
        // A fresh UserSession must find no user info, so logout cleared the saved copy too.
        UserSession.instance = null;
        assertNull(UserSession.getInstance().getUserInfo());
    }
}
