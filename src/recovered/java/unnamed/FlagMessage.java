/*
 * Message class with one boolean field and a shared default instance that the static block creates
 * and registers once. dynamicMethod dispatches on an operation number: 1 returns the byte 1, 3
 * builds message info from the default instance, 4 makes a new instance, 5 a builder, 6 returns
 * the default instance, and any other number gives null.
 */
package unnamed;

public final class FlagMessage extends GeneratedLiteMessage implements LiteMessageOrBuilder {
    private static final FlagMessage DEFAULT_INSTANCE;
    /**
     * Stays false unless set, because the constructor does not touch it.
     */
    private boolean enabled_;
    private int bitField0;

    public static FlagMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        switch (i) {
            case 1:
                return (byte) 1;
            case 3:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", ""});
            case 4:
                return new FlagMessage();
            case 5:
                return new FlagMessageBuilder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        // The default instance must be assigned before it is registered, since case 6 and
        // getDefaultInstance return this field.
        FlagMessage flagMessage = new FlagMessage();
        DEFAULT_INSTANCE = flagMessage;
        GeneratedLiteMessage.registerDefaultInstance(FlagMessage.class, flagMessage);
    }
}
