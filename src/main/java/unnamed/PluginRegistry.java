package unnamed;

import android.content.Context;

/**
 * Runs at most one game plugin at a time. The plugin class comes from the game's entry in
 * ActiveWindowRegistry and is built through its (Context) constructor.
 */
public final class PluginRegistry {
    public static final PluginRegistry instance = new PluginRegistry();

    public volatile GamePlugin activePlugin;
    public volatile String activePackage;

    public static PluginRegistry getInstance() {
        return instance;
    }

    public boolean isRegistered(String packageName) {
        return ActiveWindowRegistry.getInstance().lookup(packageName) != null;
    }

    public ModelSession getWindowInfo(String packageName) {
        return ActiveWindowRegistry.getInstance().lookup(packageName);
    }

    public GamePlugin getActivePlugin() {
        return activePlugin;
    }

    /** Keeps a plugin already running for the same package; any other plugin is stopped first. */
    public synchronized boolean startPlugin(String packageName, Context context) {
        if (activePlugin != null && packageName != null && packageName.equals(activePackage)) {
            return true;
        }
        return switchPlugin(packageName, context);
    }

    /** Stops the running plugin and builds a new one for the package. */
    public synchronized boolean switchPlugin(String packageName, Context context) {
        stopActivePlugin();
        ModelSession session = ActiveWindowRegistry.getInstance().lookup(packageName);
        if (session == null || session.getPluginClass() == null || context == null) {
            return false;
        }
        try {
            activePlugin = (GamePlugin) session.getPluginClass()
                    .getConstructor(Context.class)
                    .newInstance(context.getApplicationContext());
            activePackage = packageName;
            AppLogger.info("PluginRegistry", "plugin started: package=" + packageName
                    + ", plugin=" + session.getPluginClass().getSimpleName());
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            AppLogger.error("PluginRegistry", "plugin start failed: package=" + packageName, e);
            return false;
        }
    }

    public synchronized void stopActivePlugin() {
        GamePlugin plugin = activePlugin;
        activePlugin = null;
        activePackage = null;
        if (plugin != null) {
            plugin.shutdown();
        }
    }
}
