package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrato.gameskill.App;
import com.cyrato.gameskill.ui.activity.AssetPreparationActivity;
import com.cyrato.gameskill.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Accounts;
import backend.BackendServer;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.google.gson.Gson;
import unnamed.AppCache;
import unnamed.BackendHost;
import unnamed.CloudConfigManager;
import unnamed.UserSession;
import unnamed.UserStore;

/**
 * Starts the backend stand-in on a free localhost port for each test and points the app at it. The
 * account singletons outlive one test's Application, so they are dropped around each test.
 */
public abstract class AccountsTestBase {

    protected BackendServer server;
    protected App app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        forgetSession();
        // Only this test's App keeps its logout callback.
        List<Runnable> callbacks = UserStore.getInstance().logoutCallbacks;
        while (callbacks.size() > 1) {
            callbacks.remove(0);
        }
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(BackendHost.PROPERTY);
        forgetSession();
    }

    private static void forgetSession() {
        synchronized (UserStore.getInstance()) {
            UserStore.getInstance().loginData = null;
            UserStore.getInstance().loaded = false;
        }
        AppCache.instance = null;
        UserSession.instance = null;
        CloudConfigManager.currentUserKey = null;
        CloudConfigManager.cachedConfig = null;
    }

    /** Sets the app's UI language as its language setting does ("zh" or "en"). */
    protected void setLanguage(String language) {
        app.getSharedPreferences("gameSkill", Context.MODE_PRIVATE).edit()
                .putString("app_ui_language", language).commit();
    }

    /** The app's start with no stored user: the launcher opens the login chooser. */
    protected LoginActivity startAtLogin() {
        Robolectric.buildActivity(AssetPreparationActivity.class).setup();
        return (LoginActivity) open(LoginActivity.class);
    }

    /** Waits for the next started activity, checks it is the expected one and starts it. */
    protected Activity open(Class<? extends Activity> expected) {
        return launch(expected).get();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> expected) {
        Intent next = nextStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** A login the backend issued for its user, stored as the app stores a login. */
    protected LoginData storeLogin(Accounts.User user) {
        LoginData data = new Gson().fromJson(server.accounts.login(user, "sms", false, user.mobile != null), LoginData.class);
        UserStore.getInstance().saveLoginData(data);
        return data;
    }

    /** Waits until the screen is started, passing over other started intents. */
    protected Intent awaitStarted(Class<? extends Activity> expected) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(expected.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("no activity started", next[0]);
        return next[0];
    }

    /** Runs the main looper until the condition holds (backend answers arrive on other threads), at most 5 s. */
    protected static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits for a toast with the text. */
    protected static void assertToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
