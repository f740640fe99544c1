package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The supported games by package name. Registering a package again replaces its entry.
 */
public final class ActiveWindowRegistry {
    public static final ActiveWindowRegistry instance = new ActiveWindowRegistry();

    public final Map<String, ModelSession> sessions = new ConcurrentHashMap<>();

    public static ActiveWindowRegistry getInstance() {
        return instance;
    }

    public void register(ModelSession session) {
        if (session != null && session.getPackageName() != null) {
            sessions.put(session.getPackageName(), session);
        }
    }

    /** The entry for the package, or null when the game is not supported. */
    public ModelSession lookup(String packageName) {
        return packageName == null ? null : sessions.get(packageName);
    }
}
