/*
 * Protobuf-lite message with one shared default instance, created and registered in the static
 * initializer. dynamicMethod dispatches on method - 1: 0 returns byte 1, 1 returns null, 2 builds
 * message info from DEFAULT_INSTANCE with ProtoMessageType among its objects, 3 a new instance, 4
 * a new AltProtoBuilder and 5 the default instance; any other value returns null.
 */
package unnamed;

public final class ProtoMessageDefault extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final ProtoMessageDefault DEFAULT_INSTANCE;
    static {
        ProtoMessageDefault protoMessageDefault = new ProtoMessageDefault();
        DEFAULT_INSTANCE = protoMessageDefault;
        registerDefaultInstance(ProtoMessageDefault.class, protoMessageDefault);
    }

    private ProtoList2 unknownFields = GeneratedMessageLite.emptyProtobufList();

    public static ProtoMessageDefault getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(final int method, final Object arg0, final Object arg1) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = new Object[] { "", ProtoMessageType.class };
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoMessageDefault();
            case 4:
                return new AltProtoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
