package unnamed;

/**
 * Tests on scope ids. A game scope ("g=<game>;..." with a game other than platform) is a valid
 * match scope; preference lookups widen to shared scopes as below.
 */
public final class ScopeMatcher {
    public static final String PLATFORM_DEFAULT = ScopeKey.platformDefault().toScopeId();

    public static boolean isValidScope(String scopeId) {
        String game = MemoryDatabase.gameFromScope(scopeId);
        return game != null;
    }

    /** A game scope also sees the user's platform preferences. */
    public static boolean includesPlatformPrefs(String scopeId) {
        return isValidScope(scopeId);
    }

    /** The platform chat scope also sees preferences stated in a game. */
    public static boolean includesGamePrefs(String scopeId) {
        return scopeId != null && PLATFORM_DEFAULT.equals(scopeId.trim());
    }

    /** Any other platform scope also sees the default platform preferences. */
    public static boolean includesDefaultPrefs(String scopeId) {
        return scopeId != null && !scopeId.trim().isEmpty() && !isValidScope(scopeId) && !includesGamePrefs(scopeId);
    }
}
