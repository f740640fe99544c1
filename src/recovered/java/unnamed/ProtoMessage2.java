/*
 * Message type whose p method answers operation codes. Depending on the code, it returns its
 * default instance, a new message or builder, field info, or its memoized initialized flag.
 */
package unnamed;

public final class ProtoMessage2 extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private int bitField0;
    private int count;
    private ServiceConfigMessage detail;
    private String name = "";
    private int status;
    private static final ProtoMessage2 DEFAULT_INSTANCE;
    private byte memoizedIsInitialized = 2;
    private ProtoList items = GeneratedMessageLite.B();

    @Override
    public final Object p(int op, Object arg0, Object arg1) {
        // Cases are keyed on op minus one: op 1 returns the flag, op 4 a new message and op 6 the
        // default instance. Ops with no case, such as 2, set the flag to 1 when arg0 is non-null
        // and to 0 otherwise, then return null.
        switch (op - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                return GeneratedMessageLite.d(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{
                                "", "", "", "", "", "",
                                ProtoFieldInfo.build()
                        }
                );
            case 3:
                return new ProtoMessage2();
            case 4:
                return new ProtoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }


    static {
        // The default instance is built once, when the class loads, and then passed to
        // GeneratedMessageLite.g.
        ProtoMessage2 instance = new ProtoMessage2();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.g(ProtoMessage2.class, instance);
    }

    public static ProtoMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
