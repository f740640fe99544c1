/*
 * Defines a message type with two double fields and an int bit field. Its single shared default
 * instance is registered with GeneratedMessageBase when the class loads and is served back through
 * dispatchMethod.
 */
package unnamed;

public final class ProtoMessageTemplate extends GeneratedMessageBase implements ProtoMessageOrBuilder {
    private static final ProtoMessageTemplate DEFAULT_INSTANCE = new ProtoMessageTemplate();
    private int bitField;
    private double firstValue;
    private double secondValue;

    // Registers the shared default instance with the message runtime.
    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoMessageTemplate.class, DEFAULT_INSTANCE);
    }

    public static ProtoMessageTemplate getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Answers the runtime's per-operation requests for this message type.
    @Override
    public final Object dispatchMethod(int method, Object firstArg, Object secondArg) {
        // Subtracting 1 maps request codes starting at 1 onto cases 0 to 5. Any other code returns
        // null, and so does case 1.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"", "", ""};
                return GeneratedMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoMessageTemplate();
            case 4:
                return new ProtoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
