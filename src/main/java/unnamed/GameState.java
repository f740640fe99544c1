package unnamed;

import com.cyrato.gameskill.data.model.vo.LoginData;

import java.util.UUID;

/**
 * The memory owner and scope of the running assistant session: the signed-in user (else "guest"),
 * the platform session (the one observed at recognition start, else one started by the first chat
 * turn) and its memory scope (else the platform default scope).
 */
public final class GameState {
    public static volatile String activeSessionId;
    public static volatile ScopeKey activeScope;

    public static String currentUserId() {
        try {
            LoginData loginData = UserStore.getInstance().getLoginData();
            if (loginData != null && loginData.getUserId() != null) {
                return String.valueOf(loginData.getUserId());
            }
        } catch (Throwable ignored) {
        }
        return "guest";
    }

    public static String currentScopeId() {
        ScopeKey scope = activeScope;
        return (scope == null ? ScopeKey.platformDefault() : scope).toScopeId();
    }

    /** The active platform session; without one a new session is started and becomes active. */
    public static synchronized String sessionForUser(String userId) {
        if (activeSessionId == null) {
            activeSessionId = "platform_session_" + userKey(userId) + "_" + UUID.randomUUID();
        }
        return activeSessionId;
    }

    public static String activeSessionId() {
        return activeSessionId;
    }

    public static synchronized void observe(String sessionId, ScopeKey scopeKey) {
        activeSessionId = sessionId;
        activeScope = scopeKey;
    }

    /** Forgets the session if it is the active one. */
    public static synchronized void clear(String sessionId) {
        if (sessionId != null && sessionId.equals(activeSessionId)) {
            activeSessionId = null;
            activeScope = null;
        }
    }

    public static String userKey(String userId) {
        return userId == null || userId.trim().isEmpty() ? "guest" : userId.trim();
    }
}
