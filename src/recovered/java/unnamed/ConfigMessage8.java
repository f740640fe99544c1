/*
 * Message holding a float threshold, default 50.0, and an int mode, default 1; one shared default
 * instance is passed to jg4.g at class load.
 */
package unnamed;

public final class ConfigMessage8 extends jg4 implements uh4 {
    private int bitField0;
    private float threshold_ = 50.0f;
    private static final ConfigMessage8 defaultInstance = new ConfigMessage8();
    private int mode_ = 1;

    // Answers the runtime's per-operation requests; the operation code is one-based
    @Override
    public final Object p(int i, Object obj, Object obj2) {
        // The one-based code maps to zero-based cases: 1 returns 1, 3 returns jg4.d over the
        // default instance, 4 a new instance, 5 a new builder, 6 the default instance; 2 and
        // anything else return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ""};
                return jg4.d(defaultInstance, "", objArr);
            case 3:
                return new ConfigMessage8();
            case 4:
                return new ConfigMessage8Builder(null);
            case 5:
                return defaultInstance;
            default:
                return null;
        }
    }

    static {
        jg4.g(ConfigMessage8.class, defaultInstance);
    }

    public static final ConfigMessage8 getDefaultInstance() {
        return defaultInstance;
    }
}
