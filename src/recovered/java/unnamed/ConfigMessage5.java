/*
 * Message class with one default instance, created and passed to `jg4.g` once when the class
 * loads.
 */
package unnamed;

public final class ConfigMessage5 extends jg4 implements uh4 {
    private static final ConfigMessage5 DEFAULT_INSTANCE;
    // The message fields below are resolved by name through the message info.
    private int zbd;
    private hu3 zbe;
    private lu3 zbf;
    private ResultMessage zbg;
    private ResultMessage zbh;

    static {
        ConfigMessage5 configMessage2;
        configMessage2 = new ConfigMessage5();
        DEFAULT_INSTANCE = configMessage2;
        jg4.g(ConfigMessage5.class, configMessage2);
    }

    @Override
    public final Object p(int i, Object obj, Object obj2) {
        // Dispatches on `i - 1`: 0 returns the byte 1, 2 returns `jg4.d` applied to the default
        // instance, 3 a new empty message, 4 a new `ResponseMessage2` and 5 the shared default
        // instance. Any other value returns null; for example, `i = 4` yields a new
        // `ConfigMessage5`.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new ConfigMessage5();
            case 4:
                return new ResponseMessage2(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static ConfigMessage5 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
