/*
 * Protobuf-lite message with an int, a boolean and a string field; the static block creates the
 * single default instance and registers it with GeneratedMessageLite, and dynamicMethod answers
 * the runtime's requests by number code.
 */
package unnamed;

public final class ProtoInfoMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final ProtoInfoMessage DEFAULT_INSTANCE;

    private int zbd;

    private boolean zbe;

    /**
     * Starts non-null so reads never see null.
     */
    private String zbf = "";

    static {
        ProtoInfoMessage bridge = new ProtoInfoMessage();
        DEFAULT_INSTANCE = bridge;
        GeneratedMessageLite.registerDefaultInstance(ProtoInfoMessage.class, bridge);
    }

    public static ProtoInfoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int op, Object arg1, Object arg2) {
        // Codes are shifted down by one: 1 yields byte 1, 3 the message info, 4 a new empty
        // message, 5 a builder, 6 the default instance, and any other code null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] business = {"", "", ""};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", business);
            case 3:
                return new ProtoInfoMessage();
            case 4:
                return new ProtoInfoMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
        return null;
    }
}
