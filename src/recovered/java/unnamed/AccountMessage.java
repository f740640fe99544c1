/*
 * Message type with an int field and two string fields, built around one shared default instance
 * that is registered through jg4.g when the class loads. The p method acts as a dispatcher: its
 * integer argument, less one, selects what is returned. The options are the byte 1, message info
 * built from a field table, a fresh instance, a new zl4, or the default instance; any other code
 * gives null.
 */
package unnamed;

public final class AccountMessage extends jg4 implements uh4 {
    private static final AccountMessage DEFAULT_INSTANCE = new AccountMessage();
    // Field names are resolved reflectively through the message info.
    private int zbd;
    private String zbe = "";
    private String zbf = "";

    static {
        jg4.g(AccountMessage.class, DEFAULT_INSTANCE);
    }

    public static AccountMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int i, Object arg0, Object arg1) {
        // Codes shift down by one, so i = 1 reaches case 0 and i = 2 falls to the default null.
        int value = i - 1;
        switch (value) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] infoArray = new Object[]{
                        "",
                        "",
                        "",
                };
                Object messageInfo = jg4.d(DEFAULT_INSTANCE, "", infoArray);
                return messageInfo;
            case 3:
                return new AccountMessage();
            case 4:
                return new zl4(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
