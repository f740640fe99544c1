package unnamed;

/**
 * The TFT season mode and game package the recognition runs with (chosen by
 * RecognitionLauncher.selectAssets, read by the TFT plugin, detector and advisors).
 */
public final class AppConfig {
    public static final String DEFAULT_PACKAGE = "com.tencent.jkchess";

    public static volatile BuildInfo active;
    public static volatile String activePackage;

    private AppConfig() {
    }

    /** The selected mode's BuildInfo, or the default one before any selection. */
    public static BuildInfo currentBuildInfo() {
        BuildInfo current = active;
        return current != null ? current : ModelPathResolver.defaultBuild();
    }

    public static String currentPackage() {
        String pkg = activePackage;
        return pkg != null ? pkg : DEFAULT_PACKAGE;
    }

    /** True when the selected mode uses the English assets. */
    public static boolean isEnglish() {
        BuildInfo current = active;
        return current != null && "en".equals(current.variant);
    }

    public static void selectAssets(String mode, String pkg, boolean english) {
        active = ModelPathResolver.resolve(mode, english);
        activePackage = pkg;
    }

    public static void apply(BuildInfo buildInfo) {
        if (buildInfo != null) {
            active = buildInfo;
        }
    }

    public static void clear() {
        active = null;
        activePackage = null;
    }
}
