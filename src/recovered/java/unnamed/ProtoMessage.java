/*
 * Lite message type with five instance fields; its shared default instance is created and
 * registered in the static block, and dispatch answers numbered requests from that base.
 */
package unnamed;

public final class ProtoMessage extends
        LiteMessage implements LiteMessageOrBuilder {
    private static final ProtoMessage DEFAULT_INSTANCE;

    private boolean enabled_;
    /**
     * Only scale_ has a non-zero default, 0.8.
     */
    private float scale_ = 0.8F;
    private int widthValue_;
    private int heightValue_;
    private int frameRateValue_;

    public static ProtoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new ProtoMessage();
        registerDefaultInstance(ProtoMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatch(
            int method,
            Object obj,
            Object obj2
    )
    {
        // Cases are shifted by one: method 1 returns byte 1, 3 the message info, 4 a new message,
        // 5 a new MessageBuilder, 6 the default instance; 2 and any other value return null.
        switch (method - 1) {
            default:
                return null;
            case 0:
                return (byte) 1;
            case 2:
                return
                        newMessageInfo(
                                DEFAULT_INSTANCE,
                                "",
                                new Object[]{"", "", "", "", ""}
                        );
            case 3:
                return new ProtoMessage();
            case 4:
                return new MessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

}
