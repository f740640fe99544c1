/*
 * Helpers shared by the memory tests. reset clears the static file store, the active session and
 * scope, and the login session, because Robolectric keeps statics between tests. signIn and
 * observeTftSession then set the user and match scope that memory writes are keyed by. worker and
 * periodOf build or inspect WorkManager jobs through the app's own WorkManager instance. Tests
 * call reset first, then signIn, before any code that reads the current user or scope.
 */
package com.cyrato.gameskill.memory;

import com.cyrato.gameskill.data.model.vo.LoginData;

import org.robolectric.RuntimeEnvironment;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.util.Collections;
import java.util.UUID;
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

    /**
     * Clears the cached file store, the active session and scope, and then the login, so each test
     * starts signed out with no match observed.
     */
    static void reset() {
        ShortMemoryFileStoreFactory.store = null;
        GameState.activeSessionId = null;
        GameState.activeScope = null;
        UserStore.getInstance().clearSession();
    }

    /**
     * Stores a login that holds only the user id and the access token; MemoryPromptBuilderTest,
     * for example, signs in as 7 with token-7.
     */
    static void signIn(long userId, String token) {
        LoginData login = new LoginData();
        login.setUserId(userId);
        login.setAccessToken(token);
        UserStore.getInstance().saveLoginData(login);
    }

    /** A TFT match scope observed as the recognition start does. */
    static String observeTftSession(String sessionId) {
        // Returns the scope id string built from the game package and season, which tests pass to
        // the match-file stores.
        ScopeKey scope = ScopeKey.forGame("com.tencent.jkchess", "s18");
        GameState.observe(sessionId, scope);
        return scope.toScopeId();
    }

    static void drain(ExecutorService executor) throws Exception {
        // Submits an empty task and waits on it, which returns once the tasks queued before it
        // have run, provided the executor runs tasks in order; the wait fails after 30 seconds.
        executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** A worker made as WorkManager makes it: its parameters from the app's WorkManager and factory. */
    @SuppressWarnings("unchecked")
    static <W extends ListenableWorker> W worker(Class<W> type) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app());
        Configuration configuration = workManager.getConfiguration();
        // Uses empty input data and tags, zero run attempt and generation, and null progress and
        // foreground updaters; the executors and worker factory come from the app's WorkManager
        // configuration.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0,
                configuration.getExecutor(), workManager.getWorkTaskExecutor(), configuration.getWorkerFactory(),
                null, null);
        return (W) configuration.getWorkerFactory().createWorkerWithDefaultFallback(app(), type.getName(), parameters);
    }

    /** The repeat interval of a unique periodic work, in milliseconds. */
    static long periodOf(String uniqueName) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app());
        // Takes the first WorkInfo registered under the unique name, so the call throws if nothing
        // was enqueued under it.
        WorkInfo info = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0);
        // Room refuses the main thread.
        ExecutorService reader = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // Reads intervalDuration from the stored work spec on a separate thread, with a
            // 30-second limit; for example, memory_sync_periodic yields 900000.
            return reader.submit(() -> workManager.getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString()).intervalDuration).get(30, TimeUnit.SECONDS);
        } finally {
            reader.shutdown();
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
