/*
 * Holds the projection session id, match id and state key for one session. A class-wide record of
 * the last remembered session lets a refresh for "init" or a reconnect within five minutes reuse
 * the previous ids. Instance state changes under the instance monitor, and the static last* fields
 * change under the SessionState.class monitor; refreshWith and markFinished both take the instance
 * lock before the class lock. Snapshot freezes the ids and later checks them against its owner
 * under the owner's monitor, so queued work can be skipped once the session is cancelled, finished
 * or refreshed to another match.
 */
package com.cyrato.gameskill.service;

import java.util.Locale;
import java.util.UUID;

import unnamed.AppConfig;
import unnamed.BuildInfo;
import unnamed.ModelPathResolver;

/**
 * 比赛投影会话状态。
 *
 * 这里只负责会话作用域：projection_session_id、match_id、state_key
 * 以及是否可以跨短暂重连复用。
 */
public final class SessionState {

    public volatile String stateKey;
    public volatile String projectionSessionId;
    public volatile String matchId;
    /**
     * These flags are not volatile; Snapshot reads them only while holding the owner's monitor.
     */
    public boolean finished;
    public boolean cancelled;

    public SessionState() {
        // Passing "init" lets a newly built instance pick up the previous session's ids when
        // canReuse allows it.
        refresh("init");
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public String getMatchId() {
        // Reading the ids counts as use, so it extends the five-minute reuse window of the
        // remembered session.
        touch();
        return matchId;
    }

    public String getStateKey() {
        return stateKey;
    }

    public String getProjectionSessionId() {
        touch();
        return projectionSessionId;
    }

    /**
     * Takes the instance lock, then the class lock, the same order as refreshWith.
     */
    public synchronized void markFinished() {
        finished = true;
        synchronized (SessionState.class) {
            // Marks the remembered session finished only if this instance still owns it; that
            // blocks later reuse of these ids.
            if (matchId != null && matchId.equals(lastMatchId)) {
                lastFinished = true;
            }
        }
    }

    /** 从当前配置读取 session key。 */
    public static String currentKey() {
        BuildInfo info = AppConfig.currentBuildInfo();
        return normalizeKey(info.name);
    }

    public static String currentStateKey() {
        return stateKeyOf(AppConfig.currentBuildInfo());
    }

    public static String stateKeyOf(BuildInfo info) {
        // A null BuildInfo falls back to ModelPathResolver.defaultBuild(), so a state key can
        // always be produced.
        BuildInfo source = info == null ? ModelPathResolver.defaultBuild() : info;
        return stateKeyFor(source.name);
    }

    public static String stateKeyFor(String key) {
        return "current_" + normalizeKey(key);
    }

    public static String normalizeKey(String raw) {
        // Blank or null input maps to "s16", so every key is non-empty.
        if (raw == null || raw.trim().isEmpty()) {
            return "s16";
        }
        // Example: " S16 Pro-Max " is trimmed, lowercased and has each run of characters outside
        // [a-z0-9_] replaced, giving "s16_pro_max".
        return raw.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_]+", "_");
    }

    public static boolean isInitOrReconnect(String reason) {
        if (reason == null) {
            return false;
        }
        // The reason must be exactly "init", or it must contain "reconnect" anywhere in the
        // string.
        return "init".equals(reason) || reason.contains("reconnect");
    }

    public static volatile String lastKey;
    public static volatile String lastSessionId;
    public static volatile String lastMatchId;
    public static volatile long lastUsedAt;
    public static volatile boolean lastFinished;

    public synchronized void refresh(String reason) {
        refreshWith(currentKey(), reason);
    }

    public synchronized void refreshWith(String rawKey, String reason) {
        // Both flags are reset before rememberSession runs, so the remembered session is always
        // stored as not finished.
        finished = false;
        cancelled = false;
        String sessionKey = normalizeKey(rawKey);
        long now = System.currentTimeMillis();
        synchronized (SessionState.class) {
            // The decision and the update of the static record happen under the class lock, so two
            // refreshes cannot both read the old record and then overwrite each other's ids.
            if (canReuse(sessionKey, reason, now)) {
                projectionSessionId = lastSessionId;
                matchId = lastMatchId;
                stateKey = stateKeyFor(sessionKey);
                rememberSession(sessionKey, now);
                return;
            }
            // The match id carries both the current time and a UUID, so every non-reused refresh
            // yields a match id unequal to any earlier one, and existing Snapshots stop being
            // current.
            projectionSessionId = "projection_session_" + sessionKey + "_" + UUID.randomUUID();
            matchId = "match_" + sessionKey + "_" + now + "_" + UUID.randomUUID();
            stateKey = stateKeyFor(sessionKey);
            rememberSession(sessionKey, now);
        }
    }

    /**
     * This is not synchronized; it only refreshes lastUsedAt while this instance's match is still
     * the remembered one.
     */
    public final void touch() {
        if (matchId != null && matchId.equals(lastMatchId)) {
            lastUsedAt = System.currentTimeMillis();
        }
    }

    public static boolean canReuse(String currentKey, String reason, long now) {
        if (!isInitOrReconnect(reason)) {
            return false;
        }
        // A finished or missing remembered session is never reused.
        if (lastMatchId == null || lastFinished || lastSessionId == null) {
            return false;
        }
        if (!currentKey.equals(lastKey)) {
            return false;
        }
        // The window is 300000 ms, inclusive. With lastUsedAt = 1000, now = 301000 reuses the ids,
        // but 301001 does not.
        return now - lastUsedAt <= 5 * 60 * 1000L;
    }

    /**
     * Callers hold the class lock; this copies the instance ids into the class-wide record and
     * stamps now as the last use.
     */
    public final void rememberSession(String sessionKey, long now) {
        lastKey = sessionKey;
        lastSessionId = projectionSessionId;
        lastMatchId = matchId;
        lastUsedAt = now;
        lastFinished = finished;
    }

    public Snapshot snapshot() {
        synchronized (this) {
            return new Snapshot(this, projectionSessionId, matchId, stateKey);
        }
    }

    public static final class Snapshot {
        public final SessionState owner;
        public final String projectionSessionId;
        public final String matchId;
        public final String stateKey;

        public Snapshot(SessionState owner, String projectionSessionId, String matchId, String stateKey) {
            this.owner = owner;
            this.projectionSessionId = projectionSessionId;
            this.matchId = matchId;
            this.stateKey = stateKey;
        }

        public boolean isActive() {
            // Active means still current and not yet marked finished.
            synchronized (owner) {
                return isCurrent() && !owner.finished;
            }
        }

        public boolean isCurrent() {
            synchronized (owner) {
                // This uses the match id captured in the snapshot, so a refresh that mints new ids
                // makes this false, while a refresh that reuses the same ids keeps it true.
                return !owner.cancelled && matchId.equals(owner.matchId);
            }
        }

        public void runIfCurrent(Runnable action) {
            synchronized (owner) {
                if (isCurrent()) {
                    // The action runs on the calling thread while the owner's monitor is held, so
                    // cancel, refresh and markFinished wait until it returns.
                    action.run();
                }
            }
        }

        /**
         * Returns whether the action ran, which lets callers tell a skipped action from a
         * completed one.
         */
        public boolean tryRunIfActive(Runnable action) {
            synchronized (owner) {
                if (isActive()) {
                    action.run();
                    return true;
                }
                return false;
            }
        }
    }
}
