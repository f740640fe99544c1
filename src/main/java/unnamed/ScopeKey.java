package unnamed;

import java.util.Locale;

/**
 * A memory scope: game, mode and source, written as the scope id "g=<game>;m=<mode>;s=<source>".
 * The platform chat scope "g=platform;m=default;s=chat" is the default.
 */
public final class ScopeKey {
    public final String game;
    public final String mode;
    public final String source;

    public ScopeKey(String game, String mode, String source) {
        this.game = normalize(game, "platform");
        this.mode = normalize(mode, "default");
        this.source = normalize(source, "chat");
    }

    public static ScopeKey platformDefault() {
        return new ScopeKey("platform", "default", "chat");
    }

    /** A TFT gameplay scope for the season mode. */
    public static ScopeKey forGameplayMode(String mode) {
        return new ScopeKey("jinchanchan", mode, "gameplay");
    }

    /** The gameplay scope of a game package; an unknown package gets the platform default. */
    public static ScopeKey forGame(String packageName, String mode) {
        if (TftPlugin.isSupportedPackage(packageName)) {
            return forGameplayMode(mode);
        }
        if ("com.tencent.tmgp.dfm".equals(packageName) || "com.proxima.dfm".equals(packageName)) {
            return new ScopeKey("delta", mode, "gameplay");
        }
        return platformDefault();
    }

    public String toScopeId() {
        return "g=" + game + ";m=" + mode + ";s=" + source;
    }

    public static String normalize(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.trim().toLowerCase(Locale.US).replace(';', '_').replace('=', '_');
    }
}
