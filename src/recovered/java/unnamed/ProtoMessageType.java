/*
 * Lite message type with one default instance, created and registered at class load. p dispatches
 * on an operation number minus one. Case 0 returns the byte 1, case 2 returns message info naming
 * ModelConfigMessage, case 3 returns a new instance, case 4 returns a builder and case 5 returns
 * the default instance. Case 1 and any other value return null.
 */
package unnamed;

public final class ProtoMessageType extends GeneratedMessageLite implements MessageLiteOrBuilder {

    private static final ProtoMessageType DEFAULT_INSTANCE;
    private int bitField0;
    private int flags;
    private ProtoList2 unknownFields;

    static {
        ProtoMessageType protoMessageType = new ProtoMessageType();
        DEFAULT_INSTANCE = protoMessageType;
        GeneratedMessageLite.registerDefaultInstance(ProtoMessageType.class, protoMessageType);
    }

    public ProtoMessageType() {
        // unknownFields starts from GeneratedMessageLite.D() rather than null.
        this.unknownFields = GeneratedMessageLite.D();
    }

    public static ProtoMessageType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ModelConfigMessage.class, ""});
            case 3:
                return new ProtoMessageType();
            case 4:
                return new DefaultMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
