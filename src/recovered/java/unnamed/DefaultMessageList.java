/*
 * Message type with a single shared default instance, registered with jg4 in a static initializer;
 * p dispatches on an operation code to return a marker byte, null, a descriptor built by jg4.d, a
 * new instance, a new MessageBuilder or the default instance.
 */
package unnamed;

public final class DefaultMessageList extends jg4 implements uh4 {
    private static final DefaultMessageList DEFAULT_INSTANCE = new DefaultMessageList();
    private qg4 unknownFields = jg4.D();

    static {
        jg4.g(DefaultMessageList.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object p(int operation, Object first, Object second) {
        // Codes are one-based: operation 1 maps to case 0 and returns byte 1, and codes outside 1
        // to 6 fall through to null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] args = new Object[]{"", DefaultMessage.class};
                return jg4.d(DEFAULT_INSTANCE, "", args);
            case 3:
                return new DefaultMessageList();
            case 4:
                return new MessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static DefaultMessageList getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
