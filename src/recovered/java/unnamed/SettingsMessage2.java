/*
 * Protobuf-lite message type that holds a detail message, a scale and a mode. Its dynamicMethod
 * answers runtime requests for the initialization byte, schema info, new instances, a builder and
 * the default instance, which is registered once at class load.
 */
package unnamed;

public final class SettingsMessage2 extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final SettingsMessage2 DEFAULT_INSTANCE;
    private int bitField0;
    private DetailMessage detail;
    private float scale;
    private byte memoizedIsInitialized;
    private int mode;

    public SettingsMessage2() {
        this.memoizedIsInitialized = 2;
        // Every new instance, the default one included, starts with mode 2 rather than 0.
        this.mode = 2;
    }

    public static SettingsMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new SettingsMessage2();
        GeneratedMessageLite.registerDefaultInstance(SettingsMessage2.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg1, Object arg2) {
        // Uses the same offset-by-one dispatch: methodToInvoke 1 gives the memoized byte, 3 the
        // schema, 4 a new instance, 5 a builder and 6 the default instance. Any other value sets
        // the byte to 0 for a null arg1 and 1 otherwise.
        switch(methodToInvoke - 1) {
            case 0:
                return (byte) this.memoizedIsInitialized;
            case 2: {
                // ModeVerifier.INSTANCE is the only entry in the schema array that is not a
                // string.
                Object[] objects = {"", "", ModeVerifier.INSTANCE, "", ""};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new SettingsMessage2();
            case 4:
                return new SettingsMessage2Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = (byte)(arg1 == null ? 0 : 1);
                return null;
        }
    }
}
