/*
 * Protobuf-lite message type whose dynamicMethod answers the runtime's numbered requests. It can
 * return the memoized initialization byte, the message schema info, a new instance, a builder or
 * the shared default instance. That default instance is created and registered once, when the
 * class loads.
 */
package unnamed;

public final class ServiceConfigMessage extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final ServiceConfigMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int firstInt;
    private int secondInt;
    private int thirdInt;
    private int fourthInt;
    private float timeoutMillis;
    private RetryPolicy retryPolicy;
    private byte memoizedIsInitialized;

    public ServiceConfigMessage() {
        // Starts at 2, a value distinct from the 0 or 1 that the default branch of dynamicMethod
        // stores.
        this.memoizedIsInitialized = 2;
    }

    public static ServiceConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new ServiceConfigMessage();
        GeneratedMessageLite.registerDefaultInstance(ServiceConfigMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg1, Object arg2) {
        // Cases are offset by one: methodToInvoke 1 returns the memoized byte, 3 the schema info,
        // 4 a new message, 5 a builder and 6 the default instance. Method 2 and any other value
        // set the memoized byte to 0 for a null arg1 and 1 otherwise, then return null.
        switch(methodToInvoke - 1) {
            case 0:
                return (byte) this.memoizedIsInitialized;
            case 2: {
                Object[] objects = {"", "", "", "", "", "", ""};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new ServiceConfigMessage();
            case 4:
                return new ServiceConfigMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = (byte)(arg1 == null ? 0 : 1);
                return null;
        }
    }
}
