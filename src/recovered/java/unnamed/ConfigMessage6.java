/*
 * Message type with integer counters, string fields, two list fields and a nested ConfigInfo. One
 * shared default instance is registered through jg4.g when the class loads. Like the other message
 * classes, p answers request 1 with a marker byte, 3 with a schema description, 4 with a new
 * instance, 5 with a builder and 6 with the default instance.
 */
package unnamed;

public final class ConfigMessage6 extends jg4 implements uh4 {
    private static final ConfigMessage6 defaultInstance;
    private int bitField0;
    private int count;
    private ConfigInfo info;
    private int limit;
    private int offset;
    private int timeoutMillis;
    /**
     * Both list fields start from jg4.D() and jg4.B() rather than null, so they are set before any
     * builder touches them.
     */
    private qg4 items = jg4.D();
    /**
     * mode starts at -1, not at the usual zero default.
     */
    private int mode = -1;
    private String label = "";
    private og4 entries = jg4.B();
    private String text = "";

    static {
        ConfigMessage6 configMessage6 = new ConfigMessage6();
        defaultInstance = configMessage6;
        jg4.g(ConfigMessage6.class, configMessage6);
    }

    public static ConfigMessage6 getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public final Object p(int method, Object firstArg, Object secondArg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return jg4.d(defaultInstance, "", new Object[]{"", "", LeadingValueVerifier.INSTANCE, "", ConfigItem.class, "", "", "", "", ValidRangeVerifier.instance, "", ValidStateFilter.INSTANCE, "", "", "", TrailingValueVerifier.INSTANCE});
            case 3:
                return new ConfigMessage6();
            case 4:
                return new ConfigMessage6Builder(null);
            case 5:
                return defaultInstance;
            default:
                return null;
        }
    }
}
