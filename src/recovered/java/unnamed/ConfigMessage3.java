/*
 * Lite protocol-buffer message holding flags, confidence and a string value. GeneratedMessageLite
 * calls dispatch to obtain the message info, new instances, an adapter object and the shared
 * default instance. The static block creates and registers that default once, when the class
 * initializes, before getDefaultInstance can return it.
 */
package unnamed;

public final class ConfigMessage3 extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private int flags;
    private float confidence;
    private String value = "";
    private static final ConfigMessage3 DEFAULT_INSTANCE;

    @Override
    public final Object dispatch(int method, Object arg1, Object arg2) {
        // Dispatch is keyed on method − 1. Codes with no case here, including method 2, fall
        // through to null.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                Object[] objects = {"", "", ""};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 3: {
                // Each call returns a fresh empty instance, distinct from DEFAULT_INSTANCE.
                return new ConfigMessage3();
            }
            case 4: {
                return new GeneratedAdapterA(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }
        return null;
    }

    public static ConfigMessage3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        ConfigMessage3 mgr = new ConfigMessage3();
        DEFAULT_INSTANCE = mgr;
        GeneratedMessageLite.registerDefaultInstance(ConfigMessage3.class, mgr);
    }
}
