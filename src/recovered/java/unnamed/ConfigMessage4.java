/*
 * Message class holding a bit field and seven nested configuration sub-messages, with one shared
 * default instance created when the class loads.
 */
package unnamed;

public final class ConfigMessage4 extends jg4 implements uh4 {

    private static final ConfigMessage4 defaultInstance;

    private int bitField;

    /**
     * The nested message fields start as null.
     */
    private SettingsMessage3 sessionOptions_;

    private TelemetryConfig telemetryConfig_;

    private CacheConfig cacheConfig_;

    private NetworkConfig networkConfig_;

    private RetryConfig retryConfig_;

    private LoggingConfig loggingConfig_;

    private FeatureFlags featureFlags_;

    /**
     * Starts at 2, a value that is neither 0 nor 1, so case 1 of p returns 2 until the default
     * branch stores a result.
     */
    private byte memoizedIsInitialized = 2;

    static {
        ConfigMessage4 protoBase = new ConfigMessage4();
        defaultInstance = protoBase;
        jg4.g(ConfigMessage4.class, protoBase);
    }

    public static ConfigMessage4 getDefaultInstance() {
        return defaultInstance;
    }

    // 1: memoized flag, 3: message info, 4: new instance, 5: builder, 6: default instance; anything else stores the flag
    @Override
    public final Object p(int methodToInvoke, Object argument, Object extra) {
        switch (methodToInvoke) {
            case 1:
                return this.memoizedIsInitialized;
            case 3:
                Object[] objArr = {"", "", "", "", "", "", "", ""};
                return jg4.d(defaultInstance, "", objArr);
            case 4:
                // Each call makes a fresh instance, while case 6 always returns the same shared
                // one.
                return new ConfigMessage4();
            case 5:
                return new SettingsBuilder(null);
            case 6:
                return defaultInstance;
            default:
                // Stores 1 for a non-null argument and 0 for null; a later case-1 call then
                // returns that stored byte.
                this.memoizedIsInitialized = argument == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
