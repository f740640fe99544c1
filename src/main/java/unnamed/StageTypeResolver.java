package unnamed;

/** The game a memory snapshot's stage belongs to, from the game package: "tft" or "delta". */
public final class StageTypeResolver {
    public static String resolve(String packageName) {
        if (TftPlugin.isSupportedPackage(packageName)) {
            return "tft";
        }
        if ("com.tencent.tmgp.dfm".equals(packageName) || "com.proxima.dfm".equals(packageName)) {
            return "delta";
        }
        return null;
    }
}
