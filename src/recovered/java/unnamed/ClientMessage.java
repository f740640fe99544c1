/*
 * Message type holding a single field initialised from jg4.D(), with one shared default instance
 * that is registered through jg4.g at class load. Its p method shifts its argument down by one and
 * returns the byte 1, message info built from a table, a fresh instance, a new zm3, or the default
 * instance; unmatched codes return null.
 */
package unnamed;

public final class ClientMessage extends jg4 implements uh4 {
    private static final ClientMessage DEFAULT_INSTANCE = new ClientMessage();
    // Field name is resolved reflectively through the message info.
    private qg4 zbd = jg4.D();

    static {
        jg4.g(ClientMessage.class, DEFAULT_INSTANCE);
    }

    public static ClientMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int methodToInvoke, Object arg0, Object arg1) {
        int value = methodToInvoke - 1;
        switch (value) {
            case 0:
                return (byte) 1;
            case 2:
                // The table passes xm3.class to jg4.d together with the string entry.
                Object[] infoArray = new Object[]{
                        "",
                        xm3.class,
                };
                Object messageInfo = jg4.d(DEFAULT_INSTANCE, "", infoArray);
                return messageInfo;
            case 3:
                return new ClientMessage();
            case 4:
                // Called with code 5, after the shift to 4.
                return new zm3(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
