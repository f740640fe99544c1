package com.cyrato.gameskill.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.Accounts;
import backend.BackendServer;

import unnamed.AppCache;
import unnamed.MessageHistory;
import unnamed.UserStore;

/** Starts the app as a signed-in user reaches the home screen, for the home-area tests. */
final class Home {

    private Home() {
    }

    /** The backend stand-in of the running test, and the user signed in on it. */
    static BackendServer server;
    static Accounts.User user;

    /**
     * Starts the backend stand-in with a user, signs in there and stores the login as LoginActivity does,
     * binds the history to the account as App.onCreate does for a stored login, then starts the launcher
     * and opens the screen it starts (MainActivity).
     */
    static ActivityController<MainActivity> start(String nickname, String mobile) {
        try {
            server = BackendServer.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        user = server.accounts.createUser();
        user.nickname = nickname;
        user.mobile = mobile;
        LoginData login = new Gson().fromJson(server.accounts.login(user, "sms", false, true), LoginData.class);
        Application app = RuntimeEnvironment.getApplication();
        AppCache.refresh(app);
        UserStore.getInstance().saveLoginData(login);
        MessageHistory.bindAccount(String.valueOf(login.getUserId()));
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        Intent next = nextStarted(MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Waits for the app to start the given screen and gives its intent. */
    static Intent nextStarted(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 400; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            sleep(25);
        }
        assertNotNull(screen.getSimpleName() + " not started", null);
        return null;
    }

    /** Runs the main looper until the condition holds (or about 10 s pass). */
    static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(25);
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Drops the stored login and the history binding, which live on across tests in static state. */
    static void signOut() {
        UserStore.getInstance().clearSession();
        MessageHistory.unbindSession();
        MessageHistory.storageReady = false; // the next test's app gets its own files directory
        if (server != null) {
            server.stop();
            server = null;
        }
        System.clearProperty("gameskill.backend");
    }
}
