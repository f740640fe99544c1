/*
 * Message type with int, boolean and string fields, one shared default instance registered at
 * class load, and a p dispatcher. p subtracts one from its code and returns the byte 1, message
 * info from a six-entry table, a fresh instance, a new yj4, or the default instance; other codes
 * give null.
 */
package unnamed;

public final class ConfigMessage extends jg4 implements uh4 {
    private static final ConfigMessage DEFAULT_INSTANCE = new ConfigMessage();
    // Field names are resolved reflectively through the message info.
    private int zbd;
    private boolean zbg;
    private int zbh;
    private String zbe = "";
    /**
     * Starts at 1, unlike the other numeric fields, which start at 0.
     */
    private int zbf = 1;

    static {
        jg4.g(ConfigMessage.class, DEFAULT_INSTANCE);
    }

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int methodToInvoke, Object arg0, Object arg1) {
        int value = methodToInvoke - 1;
        switch (value) {
            case 0:
                return (byte) 1;
            case 2:
                // zj4.a is the only non-string entry in the table handed to jg4.d.
                Object[] infoArray = {
                        "",
                        "",
                        "",
                        zj4.a,
                        "",
                        ""
                };
                // Built again on each call with code 3; no result is cached.
                Object messageInfo = jg4.d(
                        DEFAULT_INSTANCE,
                        "",
                        infoArray
                );
                return messageInfo;
            case 3:
                return new ConfigMessage();
            case 4:
                return new yj4(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
