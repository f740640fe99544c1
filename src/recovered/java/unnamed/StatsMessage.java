/*
 * Extendable protobuf-lite message with three int and three double fields, driven through
 * dynamicMethod. It stores its initialized state in a byte, and the static block registers the
 * shared default instance.
 */
package unnamed;

public final class StatsMessage extends ExtendableMessageBase implements MessageLiteOrBuilder {
    private static final StatsMessage DEFAULT_INSTANCE;
    // Field names are resolved reflectively by the message schema.
    private int zbe;
    private double zbf;
    private int zbg;
    private int zbh;
    private double zbi;
    private double zbj;
    /**
     * 2 is neither of the values written in dynamicMethod (0 or 1), so it marks the state as not
     * yet recorded.
     */
    private byte initialized = 2;

    public StatsMessage() {
    }

    @Override // unnamed.GeneratedMessageLite
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            // Returns the stored state unchanged.
            return Byte.valueOf(this.initialized);
        }
        if (i2 == 2) {
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", ""});
        }
        if (i2 != 3) {
            if (i2 == 4) {
                return new StatsMessageBuilder(null);
            }
            if (i2 != 5) {
                // Every other case records 1 for a non-null obj and 0 for null, then returns null.
                this.initialized = obj == null ? (byte) 0 : (byte) 1;
                return null;
            }
            return DEFAULT_INSTANCE;
        }
        return new StatsMessage();
    }

    static {
        StatsMessage defaultInstance = new StatsMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(StatsMessage.class, defaultInstance);
    }

    public static StatsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
