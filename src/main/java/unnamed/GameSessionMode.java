package unnamed;

import java.util.Locale;

/**
 * Which assistant the user is talking to: the plain platform assistant, or the one of the game whose
 * plugin is running (its responder answers and adds game context to the prompts).
 */
public final class GameSessionMode {
    public enum GameMode {
        PLATFORM,
        TFT,
        DELTA;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Entity lookups a game responder may offer to the intent classifier. */
    public interface EntityIndex {
        void appendCandidates(StringBuilder builder, ChatRequest request);

        String resolve(String intent, String type, String value);

        boolean allows(String intent, String question);
    }

    public static final class AssistantConfig {
        public final GameMode gameMode;
        public final ModelSession session;
        public final MarkupFormatter responder;

        public AssistantConfig(GameMode gameMode, ModelSession session, MarkupFormatter responder) {
            this.gameMode = gameMode;
            this.session = session;
            this.responder = responder;
        }

        public GameMode getGameMode() {
            return gameMode;
        }

        public ModelSession getSession() {
            return session;
        }

        public MarkupFormatter getResponder() {
            return responder;
        }

        /** The intent rules asset of the responder; the platform assistant has none. */
        public String getIntentConfig() {
            return responder == null ? null : responder.getFormatName();
        }

        public EntityIndex getEntityIndex() {
            return responder instanceof EntityIndex ? (EntityIndex) responder : null;
        }
    }

    /** The assistant of the running game plugin, else the platform assistant. */
    public static AssistantConfig current() {
        PluginRegistry registry = PluginRegistry.getInstance();
        String packageName = registry.activePackage;
        GamePlugin plugin = registry.getActivePlugin();
        if (packageName == null || plugin == null) {
            return new AssistantConfig(GameMode.PLATFORM, null, null);
        }
        MarkupFormatter responder = plugin instanceof TelemetrySink ? ((TelemetrySink) plugin).getTelemetry() : null;
        GameMode mode = TftPlugin.isSupportedPackage(packageName) ? GameMode.TFT : GameMode.DELTA;
        return new AssistantConfig(mode, ActiveWindowRegistry.getInstance().lookup(packageName), responder);
    }
}
