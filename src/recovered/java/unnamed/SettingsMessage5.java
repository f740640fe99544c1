/*
 * Lite protobuf message with seven numeric fields; one default instance is registered when the
 * class loads, and dynamicMethod answers the runtime's requests by code.
 */
package unnamed;

public final class SettingsMessage5 extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final SettingsMessage5 DEFAULT_INSTANCE;
    // Looked up by name through the message info built in dynamicMethod.
    private int zbd;
    private float zbe;
    private float zbf;
    private float zbg;
    private int zbh;
    private int zbi;
    private float zbj;

    static {
        SettingsMessage5 settingsMessage5 = new SettingsMessage5();
        DEFAULT_INSTANCE = settingsMessage5;
        // Registration lets the runtime find the default instance by class.
        GeneratedMessageLite.registerDefaultInstance(SettingsMessage5.class, settingsMessage5);
    }

    public static SettingsMessage5 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Codes are shifted to zero-based cases: 1 returns byte 1, 3 the message info, 4 a fresh
        // instance, 5 a builder and 6 the shared default; 2 and any other code return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", FloatFieldInfo.INSTANCE, "", IntFieldInfo.INSTANCE, ""});
            case 3:
                return new SettingsMessage5();
            case 4:
                return new SettingsMessage5Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
