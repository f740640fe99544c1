package unnamed;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named model slots (such as "qnn_model1", the vision QNN lane). A user of a model takes its slot
 * with tryAcquire and gives it back with release or unload; isAvailable tells other features that
 * the model is free to use.
 */
public final class ModelLoader {
    public static final Set<String> held = ConcurrentHashMap.newKeySet();

    private ModelLoader() {
    }

    /** Takes the slot; false when someone holds it already. */
    public static boolean tryAcquire(String name) {
        boolean acquired = held.add(name);
        AppLogger.info("ModelLoader", "tryAcquire " + name + " -> " + acquired);
        return acquired;
    }

    public static boolean isAvailable(String name) {
        return !held.contains(name);
    }

    public static void release(String name) {
        if (held.remove(name)) {
            AppLogger.info("ModelLoader", "released " + name);
        }
    }

    /** The model is no longer loaded for its holder, so the slot is free again. */
    public static void unload(String name) {
        release(name);
    }
}
