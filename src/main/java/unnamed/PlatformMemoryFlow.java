/*
 * Saves conversation turns into on-device memory and ends memory sessions, all on one background
 * writer thread. Turn records are built on the caller's thread from GameState's current user,
 * scope and session. A background task then saves them through HeuristicExtractor and schedules a
 * memory sync. Ending a session queues a flush of its extraction buffer, then clears it from
 * GameState. The writer thread runs tasks in submission order, so a turn enqueued before
 * endSession for the same session is saved before that session is flushed.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.MemorySyncWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PlatformMemoryFlow {

    /**
     * A daemon thread does not keep the process alive on exit, and one thread means saves and
     * flushes never run at the same time.
     */
    public static final ExecutorService platformWriteExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "platform-memory-write");
        thread.setDaemon(true);
        return thread;
    });

    public static void recordReplyFailure(Context context, String intent, String userText) {
        // Only user text that IntentPhrases judges a personal fact is kept after a failed reply; a
        // null context or empty text records nothing.
        if (context == null || TextUtils.isEmpty(userText) || !IntentPhrases.isPersonalFact(userText)) {
            return;
        }
        AppLogger.info("MemoryFlow", "platform.turn.reply_failure_explicit_fact"
                + ", intent=" + sanitizeForLog(intent)
                + ", userText=" + sanitizeForLog(userText));
        // The reply failed, so the assistant side is empty, the turn is not proactive and it gets
        // importance 8.
        enqueueTurn(context, intent, userText, "", false, "local_rtc_reply_failure", 8);
    }

    public static void enqueueTurn(Context context,
                                   String intent,
                                   String userText,
                                   String assistantText,
                                   boolean proactive,
                                   String sourcePlugin,
                                   int importance) {
        // One side of the turn is enough, e.g. an empty userText with assistantText "ok" is still
        // saved.
        if (context == null || (TextUtils.isEmpty(userText) && TextUtils.isEmpty(assistantText))) {
            return;
        }

        // The background task holds the application context rather than whatever context the
        // caller passed.
        Context appContext = context.getApplicationContext();
        PlatformTurnRecord record = new PlatformTurnRecord();
        // User, scope and session are read now on the caller's thread, so a session change before
        // the task runs does not move this turn.
        String userId = GameState.currentUserId();
        record.setUserId(userId);
        record.setScopeId(GameState.currentScopeId());
        // Turns share the user's current platform session from GameState, so one conversation is
        // batched, recalled and flushed together.
        record.setPlatformSessionId(GameState.sessionForUser(userId));
        record.setIntent(intent);
        record.setUserText(userText);
        record.setAssistantText(assistantText);
        record.setProactive(proactive);
        record.setSourcePlugin(sourcePlugin);
        record.setImportance(importance);

        AppLogger.info("MemoryFlow", "platform.turn.enqueued"
                + ", userId=" + userId
                + ", platformSessionId=" + record.getPlatformSessionId()
                + ", intent=" + sanitizeForLog(intent)
                + ", proactive=" + proactive
                + ", sourcePlugin=" + sanitizeForLog(sourcePlugin)
                + ", importance=" + importance
                + ", userText=" + sanitizeForLog(userText)
                + ", assistantText=" + sanitizeForLog(assistantText));

        // Sync is only requested after saveTurn returns; any Throwable from either step is logged
        // and kept inside the task.
        platformWriteExecutor.execute(() -> {
            try {
                new HeuristicExtractor(appContext).saveTurn(record);
                MemorySyncWorker.enqueueSync(appContext, "platform_memory_write");
            } catch (Throwable throwable) {
                AppLogger.error("PlatformMemoryStore", "appendTurn failed: " + errorMessage(throwable));
            }
        });
    }

    /**
     * Clears at once on the caller's thread with no flush, unlike endSession, which buffers
     * nothing to memory first.
     */
    public static void discardSession(String sessionId) {
        GameState.clear(sessionId);
    }

    public static void observeSession(String sessionId, ScopeKey scopeKey) {
        GameState.observe(sessionId, scopeKey);
    }

    /**
     * Ends whatever session GameState reports as active; an empty id makes this a no-op.
     */
    public static void flushSession(Context context) {
        endSession(context, GameState.activeSessionId());
    }

    public static void endSession(Context context, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // A null context still clears the session but skips the flush.
        Context appContext = context == null ? null : context.getApplicationContext();
        platformWriteExecutor.execute(() -> {
            if (appContext != null) {
                try {
                    MemoryExtractor.flushSession(appContext, sessionId, "session_end");
                } catch (Throwable throwable) {
                    AppLogger.error("PlatformMemoryStore", "flush extraction buffer failed: " + errorMessage(throwable));
                }
            }
            // Clearing runs after the flush even when the flush threw.
            GameState.clear(sessionId);
        });
    }

    public static String sanitizeForLog(String text) {
        return LogTextSanitizer.sanitize(text);
    }

    public static String errorMessage(Throwable throwable) {
        // Falls back to the throwable's string form, so a null throwable yields "null".
        return throwable == null || throwable.getMessage() == null ? String.valueOf(throwable) : throwable.getMessage();
    }
}
