package unnamed;

/**
 * A lite message with three sub-message fields and a boolean flag. A single default instance is
 * registered with LiteMessageBase in the static block, and dynamicMethod answers the runtime's
 * numbered requests.
 */
public final class ProtoMessage3 extends LiteMessageBase implements LiteMessageView {
    private static final ProtoMessage3 DEFAULT_INSTANCE = new ProtoMessage3();
    private int bitField0;
    private SubMessage1 firstSubMessage_;
    private SubMessage2 secondSubMessage_;
    private RequestMessage3 thirdSubMessage_;
    private boolean flag_;
    /**
     * Starts at 2, a value outside the 0 or 1 that the default branch stores.
     */
    private byte memoizedIsInitialized = 2;

    static {
        LiteMessageBase.registerDefaultInstance(ProtoMessage3.class, DEFAULT_INSTANCE);
    }

    public static ProtoMessage3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Dispatch on the 1-based operation code of the message runtime
        switch (method - 1) {
            case 0: {
                return memoizedIsInitialized;
            }
            case 2: {
                Object[] objects = {"", "", "", "", ""};
                return LiteMessageBase.newMessageInfo(DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 3: {
                return new ProtoMessage3();
            }
            case 4: {
                return new ProtoMessage3Builder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            default: {
                memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }
}
