/*
 * Message class with a single default instance, registered with jg4 in the static initializer. Its
 * p method answers numbered requests: return or set the memoized initialization byte, return
 * schema data, make a new instance, make a k64, or return the default instance.
 */
package unnamed;

public final class SettingsProto extends jg4 implements uh4 {
    private static final SettingsProto DEFAULT_INSTANCE;
    // The message schema resolves these fields by name.
    private int zbd;
    private y64 zbg;
    /**
     * Starts at 2, which is neither of the values 0 and 1 that p can store.
     */
    private byte memoizedIsInitialized = 2;
    private String zbe = "";
    private String zbf = "";

    static {
        SettingsProto settingsProto = new SettingsProto();
        DEFAULT_INSTANCE = settingsProto;
        jg4.g(SettingsProto.class, settingsProto);
    }

    public static SettingsProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int i, Object obj, Object obj2) {
        // Request numbers start at 1, so subtracting 1 maps request 1 to case 0.
        switch (i - 1) {
            case 0:
                return Byte.valueOf(memoizedIsInitialized);
            case 1:
                // Stores 1 when obj is non-null and 0 when it is null. The default case does the
                // same for any request number outside 1 to 6.
                byte b = obj == null ? (byte) 0 : (byte) 1;
                memoizedIsInitialized = b;
                return null;
            case 2:
                return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new SettingsProto();
            case 4:
                return new k64(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
