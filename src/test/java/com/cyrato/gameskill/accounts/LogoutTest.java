/*
 * Verifies two ways a signed-in session ends: the logout button in main's drawer, and a 401 answer
 * after the server revokes the token. Both must bring up the login screen and leave UserStore
 * logged out.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Accounts;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AccountsTestBase {

    /**
     * Stores a login and runs the asset preparation screen before opening main, the same start the
     * other signed-in tests use.
     */
    private MainActivity startSignedIn() {
        Accounts.User user = server.accounts.createUser();
        user.mobile = "13700000000";
        storeLogin(user);
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        return (MainActivity) open(MainActivity.class);
    }

    @Test
    public void logoutRowClearsSessionAndOpensLogin() {
        MainActivity main = startSignedIn();
        main.binding.drawerSection.logoutButton.performClick();

        awaitStarted(LoginActivity.class);
        assertFalse(UserStore.getInstance().isLoggedIn());
        // Logout must also remove the saved login from preferences, not only the in-memory state.
        assertNull(app.getSharedPreferences(UserStore.PREFS_NAME, 0).getString(UserStore.KEY_LOGIN_DATA, null));
    }

    /** A token the server no longer knows gets code 401 on the first call, which signs the app out. */
    @Test
    public void unauthorizedAnswerLogsOut() {
        Accounts.User user = server.accounts.createUser();
        storeLogin(user);
        // Revoking after storeLogin leaves the app holding a token the server now refuses.
        server.accounts.revokeTokens();
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        open(MainActivity.class);

        // The sign-out follows main's first server call, so the test waits for the login screen
        // instead of checking at once.
        awaitStarted(LoginActivity.class);
        assertFalse(UserStore.getInstance().isLoggedIn());
    }
}
