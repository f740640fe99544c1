package unnamed;

/**
 * The game profile the debug screens work on: the game whose plugin is running, else the
 * default TFT game (AppConfig.DEFAULT_PACKAGE).
 */
public final class GameConfigManager {
    public static final GameConfigManager instance = new GameConfigManager();

    private GameConfigManager() {
    }

    public static GameConfigManager getInstance() {
        return instance;
    }

    public ModelSession getCurrentGame() {
        String active = PluginRegistry.getInstance().activePackage;
        ModelSession session = ActiveWindowRegistry.getInstance().lookup(active);
        return session != null ? session : ActiveWindowRegistry.getInstance().lookup(AppConfig.DEFAULT_PACKAGE);
    }
}
