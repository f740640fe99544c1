package unnamed;

public abstract class FeatureFlags3 {
    public static boolean isDebugEnabled() {
        return false;
    }
}
