/*
 * Keeps short-term dialog memory for the current match. appendTurn reads the recent messages, adds
 * a user and an assistant message, writes the new ones to a JSON file store and then triggers a
 * mid-match summary; reads try the JSON store first and fall back to SQLite. Each call works
 * within a ShortMemoryScope of user, session, match, season and scope ids. These come from a
 * thread-local scope when a ScopeGuard set one, else from the projection service's session
 * snapshot or from locally generated keys. Writes run only while that scope is still active, so a
 * turn from a finished match is dropped.
 */
package unnamed;

import android.content.Context;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryDialogVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMemoryConverter;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMemoryConverter2;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadRequestVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.service.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public abstract class ShortMemoryStore {
    /**
     * Per-thread scope set by ScopeGuard; when it is empty, reads resolve ids from the service or
     * from the local fallback keys.
     */
    public static final ThreadLocal scopeHolder = new ThreadLocal();
    /**
     * Fallback match and session keys used when the service reports none. refreshSession writes
     * them only under the class lock; they are volatile so readers outside the lock see the latest
     * values.
     */
    public static volatile String matchContextKey;
    public static volatile String sessionId;
    public static volatile String currentMatchKey;

    public static String getUserId() {
        return GameState.currentUserId();
    }

    public static String sanitizeForLog(String text) {
        return LogTextSanitizer.sanitize(text);
    }

    /**
     * Returns a subList view of the last count items rather than a copy. It returns the list
     * itself when the list is no longer than count or count is not positive, and an empty list for
     * null. For 45 items and count 40 it is subList(5, 45).
     */
    public static List takeLast(List list, int count) {
        return list != null && !list.isEmpty() && count > 0 ? (list.size() > count ? list.subList(list.size() - count, list.size()) : list) : (list == null ? Collections.emptyList() : list);
    }

    public static ShortMemoryReadResultVO pickFirstNonNull(ShortMemoryReadResultVO first, ShortMemoryReadResultVO fallback) {
        ShortMemoryReadResultVO result = first;
        if (first == null) {
            result = fallback;
        }

        return result;
    }

    public static ThreadLocal getScopeHolder() {
        return scopeHolder;
    }

    public static String getScopeId() {
        return defaultScopeId();
    }

    /**
     * Stores one exchange for the given scope; does nothing when context or scope is null or the
     * scope is no longer active.
     */
    public static void appendTurn(Context context, ShortMemoryScope scope, String intent, String userText, String assistantText) {
        if (context != null && scope != null) {
            if (scope.isActive()) {
                ShortMemoryReadResultVO memory;
                // Binding the scope to this thread makes readShortMemory use the scope's ids
                // instead of the live ones; the guard restores the previous binding when the block
                // ends.
                try (ScopeGuard guard = openScope(scope)) {
                    memory = readShortMemory(context, 40);
                }

                ArrayList appended = new ArrayList();
                // appended receives only the newly created messages, which are the ones written to
                // the store; merged also holds the earlier history.
                List merged = mergeRecentMessages(memory, intent, userText, assistantText, System.currentTimeMillis(), appended);
                // Nothing is stored when there is no history and both texts are null or empty.
                if (!merged.isEmpty()) {
                    // trimmed is used only for its size in the log line below.
                    ArrayList trimmed = new ArrayList(takeLast(merged, 40));
                    String scopeUserId = scope.userId;
                    String scopeSessionId = scope.sessionId;
                    String scopeMatchId = scope.matchId;
                    String scopeSeason = scope.season;

                    try {
                        ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(context.getApplicationContext());
                        ArrayList dialogs;
                        boolean saved;
                        // With no store from the factory nothing is written, yet the log and
                        // summary steps below still run.
                        if (store != null) {
                            dialogs = new ArrayList();
                            Iterator iterator = appended.iterator();

                            while(iterator.hasNext()) {
                                DialogMessageVO message = (DialogMessageVO)iterator.next();
                                // Messages the converter maps to null are dropped.
                                ShortMatchMemoryDialogVO dialog = ShortMemoryConverter.toDialogVO(message);
                                if (dialog != null) {
                                    dialogs.add(dialog);
                                }
                            }

                            // The write runs only if the scope is still active at that moment.
                            // Otherwise the turn is abandoned without logging or summary.
                            saved = scope.tryRunWhenActive(() -> {
                                store.appendDialogs(scope.scopeId, scopeSeason, scopeMatchId, scopeSessionId, scopeUserId, dialogs);
                            });
                            if (!saved) {
                                return;
                            }
                        }

                        AppLogger.info("MemoryFlow", "short.dialog.saved source=json, season=" + scopeSeason + ", matchId=" + scopeMatchId + ", sessionId=" + scopeSessionId + ", intent=" + sanitizeForLog(intent) + ", appended=" + appended.size() + ", userText=" + sanitizeForLog(userText) + ", assistantText=" + sanitizeForLog(assistantText) + ", recentAfterTrim=" + trimmed.size());
                        // Activity is checked again because the session may end between the write
                        // and the summary.
                        saved = scope.isActive();
                        if (!saved) {
                            return;
                        }

                        MidMatchMemoryStore.autoSaveSummary(context.getApplicationContext(), scope);
                    } catch (Throwable e) {
                        AppLogger.error("RtcShortMemoryStore", "appendTurn failed", e);
                        AppLogger.warning("MemoryFlow", "short.dialog.save.failed error=" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                    }
                }
            }
        }
    }

    public static void appendTurnForCurrent(Context context, String intent, String userText, String assistantText) {
        appendTurn(context, currentScope(), intent, userText, assistantText);
    }

    /**
     * Starts a new local session. The id joins the current key with a random UUID, so each refresh
     * is unique, and the match key is rebuilt from the same key. Shares the class lock with
     * ensureSession.
     */
    public static synchronized void refreshSession() {
        String key = SessionState.currentKey();
        currentMatchKey = key;
        sessionId = "local_rtc_session_" + currentMatchKey + "_" + UUID.randomUUID();
        matchContextKey = buildMatchContextKey(currentMatchKey);
    }

    public static ScopeGuard openScope(ShortMemoryScope scope) {
        return new ScopeGuard(scope);
    }

    /**
     * Null or empty keys map to default; otherwise the key is trimmed, so ' 42 ' gives
     * local_rtc_match_42_context. A whitespace-only key is not blank here and trims to empty,
     * giving local_rtc_match__context.
     */
    public static String buildMatchContextKey(String key) {
        String normalized;
        if (isBlank(key)) {
            normalized = "default";
        } else {
            normalized = key.trim();
        }

        return "local_rtc_match_" + normalized + "_context";
    }

    /**
     * Each message gets a fresh random UUID as its id.
     */
    public static DialogMessageVO createDialogMessage(String role, String content, String intent, long timestamp) {
        DialogMessageVO message = new DialogMessageVO();
        message.setMessageId(UUID.randomUUID().toString());
        message.setRole(role);
        message.setContent(content);
        message.setIntent(intent);
        message.setTimestamp(timestamp);
        return message;
    }

    /**
     * The new history is the earlier recent messages, then the trimmed user text, then the trimmed
     * assistant text, each added only when non-empty; the last 40 are kept. For example, 39 stored
     * messages plus two new ones give 41, and the oldest is dropped.
     */
    public static ArrayList mergeRecentMessages(ShortMemoryReadResultVO memory, String intent, String userText, String assistantText, long timestamp, List appended) {
        ArrayList messages = new ArrayList();
        if (memory != null && memory.getRecentMessages() != null) {
            messages.addAll(memory.getRecentMessages());
        }

        // isBlank only tests for null or empty, so whitespace-only text passes and is stored as
        // empty content after trim.
        if (!isBlank(userText)) {
            DialogMessageVO userMessage = createDialogMessage("user", userText.trim(), intent, timestamp);
            messages.add(userMessage);
            if (appended != null) {
                appended.add(userMessage);
            }
        }

        if (!isBlank(assistantText)) {
            // The reply is stamped one millisecond after the user text so ordering by timestamp
            // keeps it second.
            DialogMessageVO assistantMessage = createDialogMessage("assistant", assistantText.trim(), intent, timestamp + 1L);
            messages.add(assistantMessage);
            if (appended != null) {
                appended.add(assistantMessage);
            }
        }

        return new ArrayList(takeLast(messages, 40));
    }

    /**
     * Prefers the thread-bound scope. Otherwise it builds a new scope from the service snapshot,
     * taking the season from its stateKey; when there is no snapshot, each id comes from its
     * resolver.
     */
    public static ShortMemoryScope currentScope() {
        ShortMemoryScope scope = (ShortMemoryScope)scopeHolder.get();
        if (scope != null) {
            return scope;
        } else {
            SessionState.Snapshot snapshot = MediaProjectionService.getSessionSnapshot();
            return new ShortMemoryScope(snapshot, defaultScopeId(), getUserId(), snapshot == null ? resolveSessionId() : snapshot.projectionSessionId, snapshot == null ? resolveMatchId() : snapshot.matchId, snapshot == null ? resolveSeason() : snapshot.stateKey);
        }
    }

    public static int sizeOrZero(List list) {
        int size;
        if (list == null) {
            size = 0;
        } else {
            size = list.size();
        }

        return size;
    }

    /**
     * Regenerates the local keys when either is missing or when the service's current key differs
     * from the one they were built from; both resolvers call it before reading those keys.
     */
    public static synchronized void ensureSession() {
        String key = SessionState.currentKey();
        if (isBlank(sessionId) || isBlank(matchContextKey) || !key.equals(currentMatchKey)) {
            refreshSession();
        }
    }

    public static boolean isBlank(String text) {
        boolean blank;
        if (text != null && text.length() != 0) {
            blank = false;
        } else {
            blank = true;
        }

        return blank;
    }

    /**
     * Adopts an unscoped legacy record into scopeId. This happens only for the current_delta
     * season, a valid scope id, and a legacy record whose season, match id and user match the
     * current ones. Returns the migrated record or null.
     */
    public static ShortMatchMemoryFileVO migrateLegacyShortMemory(ShortMatchMemoryStore store, String scopeId, String season, String matchId) {
        if (store != null && ScopeMatcher.isValidScope(scopeId) && "current_delta".equals(season)) {
            ShortMatchMemoryFileVO legacy = store.findMatch((String)null, season, matchId);
            boolean matches = isCurrentDeltaMatch(legacy, season, matchId, getUserId());
            if (!matches) {
                return null;
            } else {
                ShortMatchMemoryFileVO migrated = store.migrateLegacyMatch(scopeId, season, matchId);
                if (migrated != null) {
                    AppLogger.info("MemoryFlow", "short.legacy.migrated source=json, scopeId=" + scopeId + ", season=" + season + ", matchId=" + matchId);
                }

                return migrated;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when nothing could be read.
     */
    public static List readRecentMessages(Context context, int limit) {
        ShortMemoryReadResultVO memory = readShortMemory(context, limit);
        List messages;
        if (memory != null && memory.getRecentMessages() != null) {
            messages = memory.getRecentMessages();
        } else {
            messages = Collections.emptyList();
        }

        return messages;
    }

    public static ShortMemoryReadResultVO readRecentMemory(Context context, int limit) {
        return readShortMemory(context, limit);
    }

    public static ShortMemoryReadResultVO readJsonShortMemory(Context context, String season, String matchId, int limit) {
        // Returns null for a missing context, a blank season or match id, a missing store, or any
        // failure while reading.
        if (context != null && !isBlank(season) && !isBlank(matchId)) {
            try {
                ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(context.getApplicationContext());
                if (store == null) {
                    return null;
                } else {
                    String scopeId;
                    if (scopeHolder.get() == null) {
                        scopeId = defaultScopeId();
                    } else {
                        scopeId = ((ShortMemoryScope)scopeHolder.get()).scopeId;
                    }

                    ShortMatchMemoryFileVO file = store.findMatch(scopeId, season, matchId);
                    // The legacy unscoped record is tried only when the scoped lookup finds
                    // nothing.
                    if (file == null) {
                        file = migrateLegacyShortMemory(store, scopeId, season, matchId);
                    }

                    return ShortMemoryConverter2.convertMemoryFile(file, limit);
                }
            } catch (Throwable e) {
                AppLogger.warning("RtcShortMemoryStore", "read json short memory failed: " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves season and match id from the thread-bound scope or the live service, then reads
     * JSON first and SQLite second. It returns null without reading when a bound scope has become
     * invalid, since its ids would point at another match.
     */
    public static ShortMemoryReadResultVO readShortMemory(Context context, int limit) {
        if (context == null) {
            return null;
        } else {
            ShortMemoryScope scope = (ShortMemoryScope)scopeHolder.get();
            if (scope != null && !scope.isValid()) {
                return null;
            } else {
                String matchId;
                if (scope == null) {
                    matchId = resolveMatchId();
                } else {
                    matchId = scope.matchId;
                }

                String season;
                if (scope == null) {
                    season = resolveSeason();
                } else {
                    season = scope.season;
                }

                ShortMemoryReadResultVO jsonMemory = readJsonShortMemory(context, season, matchId, limit);
                if (jsonMemory != null) {
                    AppLogger.info("MemoryFlow", "short.recall source=json, season=" + season + ", matchId=" + matchId + ", snapshots=" + sizeOrZero(jsonMemory.getSnapshotPayload()) + ", recentMessages=" + sizeOrZero(jsonMemory.getRecentMessages()));
                    return pickFirstNonNull(jsonMemory, (ShortMemoryReadResultVO)null);
                } else {
                    ShortMemoryReadResultVO sqliteMemory = readSqliteRecall(context, season, matchId, limit);
                    AppLogger.info("MemoryFlow", "short.recall source=sqlite, season=" + season + ", matchId=" + matchId + ", snapshots=" + sizeOrZero(sqliteMemory == null ? null : sqliteMemory.getSnapshotPayload()) + ", recentMessages=" + sizeOrZero(sqliteMemory == null ? null : sqliteMemory.getRecentMessages()));
                    // jsonMemory is null in this branch, so the SQLite result is returned.
                    return pickFirstNonNull(jsonMemory, sqliteMemory);
                }
            }
        }
    }

    public static ShortMemoryReadResultVO readSqliteShortMemory(Context context, ShortMemoryReadRequestVO request) {
        if (context != null && request != null) {
            try {
                // Try-with-resources closes the database after each read, also when the read
                // throws.
                try (MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext())) {
                    return database.readShortMemory(request);
                }
            } catch (Throwable e) {
                AppLogger.error("RtcShortMemoryStore", "read sqlite short memory failed", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Requests recent messages plus snapshot and dialog data. User, session and scope ids come
     * from the bound scope, or without one from the current user, the resolved session and the
     * default scope.
     */
    public static ShortMemoryReadResultVO readSqliteRecall(Context context, String season, String matchId, int limit) {
        if (context != null && !isBlank(season) && !isBlank(matchId)) {
            ShortMemoryReadRequestVO request = new ShortMemoryReadRequestVO();
            ShortMemoryScope scope = (ShortMemoryScope)scopeHolder.get();
            String value;
            if (scope == null) {
                value = getUserId();
            } else {
                value = scope.userId;
            }

            request.setUserId(value);
            if (scope == null) {
                value = resolveSessionId();
            } else {
                value = scope.sessionId;
            }

            request.setSessionId(value);
            request.setMatchId(matchId);
            request.setSeason(season);
            if (scope == null) {
                value = defaultScopeId();
            } else {
                value = scope.scopeId;
            }

            request.setScopeId(value);
            request.setRecentMessageLimit(limit);
            request.setIncludeSnapshot(Boolean.TRUE);
            request.setIncludeDialog(Boolean.TRUE);
            request.setNowTimestamp(System.currentTimeMillis());
            return readSqliteShortMemory(context, request);
        } else {
            return null;
        }
    }

    /**
     * Uses the service's match id, else the local match key after ensureSession has aligned it
     * with the current session key.
     */
    public static String resolveMatchId() {
        String matchId = MediaProjectionService.getMatchId();
        if (isBlank(matchId)) {
            ensureSession();
            matchId = matchContextKey;
        }

        return matchId;
    }

    public static String defaultScopeId() {
        return GameState.currentScopeId();
    }

    public static String resolveSeason() {
        return MediaProjectionService.getCurrentSeason();
    }

    /**
     * Uses the service's session id, else the locally generated one.
     */
    public static String resolveSessionId() {
        String id = MediaProjectionService.getSessionId();
        if (isBlank(id)) {
            ensureSession();
            id = sessionId;
        }

        return id;
    }

    /**
     * Binds a scope to the current thread for the life of the guard. close restores whatever was
     * bound before, or clears the slot when nothing was, so nested guards unwind in order. Being
     * thread-local, it must be closed on the thread that created it.
     */
    public static final class ScopeGuard implements AutoCloseable {
        public final ShortMemoryScope previousScope;

        public ScopeGuard(ShortMemoryScope scope) {
            this.previousScope = (ShortMemoryScope)getScopeHolder().get();
            getScopeHolder().set(scope);
        }

        @Override
        public void close() {
            if (this.previousScope == null) {
                getScopeHolder().remove();
            } else {
                getScopeHolder().set(this.previousScope);
            }

        }
    }

    /**
     * True only for a record with no scope id whose season is current_delta and whose match id and
     * user id equal the given ones; any null argument gives false.
     */
    public static boolean isCurrentDeltaMatch(ShortMatchMemoryFileVO file, String season, String matchId, String userId) {
        boolean matches;
        if (file != null && isBlank(file.getScopeId()) && "current_delta".equals(season) && season.equals(file.getSeason()) && matchId != null && matchId.equals(file.getMatchId()) && userId != null && userId.equals(file.getUserId())) {
            matches = true;
        } else {
            matches = false;
        }

        return matches;
    }

    /**
     * Immutable set of ids naming where short memory is read and written, optionally tied to a
     * service session whose state decides whether the scope still counts.
     */
    public static final class ShortMemoryScope {
        public final SessionState.Snapshot serviceSession;
        public final String scopeId;
        public final String userId;
        public final String sessionId;
        public final String matchId;
        public final String season;

        public ShortMemoryScope(SessionState.Snapshot serviceSession, String scopeId, String userId, String sessionId, String matchId, String season) {
            this.serviceSession = serviceSession;
            this.scopeId = scopeId;
            this.userId = userId;
            this.sessionId = sessionId;
            this.matchId = matchId;
            this.season = season;
        }

        /**
         * With a service session this defers to the session's activity; without one, active means
         * valid.
         */
        public boolean isActive() {
            return this.serviceSession != null ? this.serviceSession.isActive() : this.isValid();
        }

        /**
         * Without a service session, valid means the stored match id and scope id still equal the
         * live ones, with two nulls counting as equal.
         */
        public boolean isValid() {
            boolean valid;
            if (this.serviceSession != null) {
                valid = this.serviceSession.isCurrent();
            } else if (Objects.equals(this.matchId, ShortMemoryStore.resolveMatchId()) && Objects.equals(this.scopeId, ShortMemoryStore.getScopeId())) {
                valid = true;
            } else {
                valid = false;
            }

            return valid;
        }

        /**
         * Runs the action only while the scope holds; otherwise it is skipped without notice.
         */
        public void runWhenActive(Runnable action) {
            if (this.serviceSession != null) {
                this.serviceSession.runIfCurrent(action);
            } else if (this.isValid()) {
                action.run();
            }

        }

        /**
         * Like runWhenActive, but reports whether the action ran so callers can stop on false.
         */
        public boolean tryRunWhenActive(Runnable action) {
            if (this.serviceSession != null) {
                return this.serviceSession.tryRunIfActive(action);
            } else if (!this.isValid()) {
                return false;
            } else {
                action.run();
                return true;
            }
        }
    }
}
