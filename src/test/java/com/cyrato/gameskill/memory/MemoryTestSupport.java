package com.cyrato.gameskill.memory;

import com.cyrato.gameskill.data.model.vo.LoginData;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.GameState;
import unnamed.ScopeKey;
import unnamed.ShortMemoryFileStoreFactory;
import unnamed.UserStore;

/** Resets the process-wide memory state a test leaves behind (Robolectric keeps statics between tests). */
final class MemoryTestSupport {
    private MemoryTestSupport() {
    }

    static void reset() {
        ShortMemoryFileStoreFactory.store = null;
        GameState.activeSessionId = null;
        GameState.activeScope = null;
        UserStore.getInstance().clearSession();
    }

    static void signIn(long userId, String token) {
        LoginData login = new LoginData();
        login.setUserId(userId);
        login.setAccessToken(token);
        UserStore.getInstance().saveLoginData(login);
    }

    /** A TFT match scope observed as the recognition start does. */
    static String observeTftSession(String sessionId) {
        ScopeKey scope = ScopeKey.forGame("com.tencent.jkchess", "s18");
        GameState.observe(sessionId, scope);
        return scope.toScopeId();
    }

    static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
