/*
 * Protobuf-lite message with an int, a loading-typed field and a repeated CardEntry list.
 * GeneratedMessageLite drives parsing, building and schema lookup through dynamicMethod. The
 * static block creates and registers the shared default instance.
 */
package unnamed;

public final class CardMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final CardMessage DEFAULT_INSTANCE;
    // Field names are resolved reflectively by the message schema.
    private int zbd;
    private loading zbe;
    /**
     * Starts as the shared empty protobuf list rather than null.
     */
    private ProtoList2 zbf = emptyProtobufList();

    public CardMessage() {
    }

    @Override // unnamed.GeneratedMessageLite
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Shifting by one gives: 0 returns 1 (initialized), 2 the schema info, 3 a fresh instance,
        // 4 a builder, 5 the default instance. Every other value returns null.
        int i2 = i - 1;
        if (i2 == 0) {
            return (byte) 1;
        }
        if (i2 == 2) {
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", CardEntry.class});
        }
        if (i2 != 3) {
            if (i2 == 4) {
                return new CardMessageBuilder(null);
            }
            if (i2 != 5) {
                return null;
            }
            return DEFAULT_INSTANCE;
        }
        return new CardMessage();
    }

    static {
        CardMessage defaultInstance = new CardMessage();
        DEFAULT_INSTANCE = defaultInstance;
        // Registration lets the runtime find the default instance by class.
        GeneratedMessageLite.registerDefaultInstance(CardMessage.class, defaultInstance);
    }

    public static CardMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
