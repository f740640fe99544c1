/*
 * Lite protobuf message with one shared default instance, which is registered with
 * GeneratedMessageLite when the class initializes; dynamicMethod answers the runtime's operation
 * requests.
 */
package unnamed;

public final class ProtobufMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final ProtobufMessage DEFAULT_INSTANCE;
    // Field names are resolved reflectively through the message info.
    private int zbd;
    private long zbh;
    private String zbe = "";
    /**
     * Repeated fields start as the shared empty protobuf list rather than null.
     */
    private ProtoList2 zbf = GeneratedMessageLite.emptyProtobufList();
    private ProtoList2 zbg = GeneratedMessageLite.emptyProtobufList();

    public static ProtobufMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 2) {
                if (i2 != 3) {
                    if (i2 != 4) {
                        if (i2 != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new HomeSupplier(null);
                }
                return new ProtobufMessage();
            }
            return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", SessionDefaults.class, ""});
        }
        return Byte.valueOf((byte) 1);
    }

    static {
        // Creates and registers the default instance once, during class initialization.
        ProtobufMessage protobufMessage = new ProtobufMessage();
        DEFAULT_INSTANCE = protobufMessage;
        GeneratedMessageLite.registerDefaultInstance(ProtobufMessage.class, protobufMessage);
    }
}
