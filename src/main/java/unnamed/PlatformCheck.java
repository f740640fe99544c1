package unnamed;

/** Runtime platform check: true when running on Android's runtime (not a desktop JVM). */
public final class PlatformCheck {
    private PlatformCheck() {
    }

    public static boolean isSupported() {
        return System.getProperty("java.vendor", "").toLowerCase(java.util.Locale.ROOT).contains("android");
    }
}
