/*
 * Message class with list, text, number and nested-message fields, plus a shared default instance
 * made and registered in its static block. dynamicMethod works like the other lite messages: 1
 * returns the byte 1, 3 builds message info, 4 a new instance, 5 a builder, 6 the default
 * instance, and other numbers give null.
 */
package unnamed;

public final class StatusMessage2 extends GeneratedLiteMessage implements LiteMessageOrBuilder {
    private static final StatusMessage2 DEFAULT_INSTANCE;
    /**
     * Both lists start as the shared empty list from GeneratedLiteMessage, not as new lists.
     */
    private ProtoList2 items_ = GeneratedLiteMessage.emptyProtobufList();
    private ProtoList2 extras_ = GeneratedLiteMessage.emptyProtobufList();
    private String title_;
    private int bitField0;
    private int index_;
    private DetailMessage detail_;
    private ResultMessage target_;
    private LiteMessageProto source_;
    private int count_;
    private float ratio_;

    static {
        StatusMessage2 statusMessage2 = new StatusMessage2();
        DEFAULT_INSTANCE = statusMessage2;
        GeneratedLiteMessage.registerDefaultInstance(StatusMessage2.class, statusMessage2);
    }

    public StatusMessage2() {
        // Count and index start at -1 rather than 0, and the title starts empty instead of null.
        this.count_ = -1;
        this.index_ = -1;
        this.title_ = "";
    }

    public static StatusMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        switch (i) {
            case 1:
                return (byte) 1;
            case 3:
                // The info array has ten entries, one per listed object passed with the default
                // instance.
                return newMessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{"", "", "", "", "", "", "", "", "", ""});
            case 4:
                return new StatusMessage2();
            case 5:
                return new StatusMessage2Builder(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
