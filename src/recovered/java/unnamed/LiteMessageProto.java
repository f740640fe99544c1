/*
 * Message type with one shared default instance, registered with jg4 when the class loads. Its p
 * method answers requests from jg4 by an integer code.
 */
package unnamed;

public final class LiteMessageProto extends jg4 implements uh4
{
    private static final LiteMessageProto DEFAULT_INSTANCE = new LiteMessageProto();
    // Fields are populated reflectively by the message schema.
    private int bitField0_;
    private h14 name_;
    private nj4 extensions;

    public static LiteMessageProto getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int methodToInvoke, Object arg1, Object arg2)
    {
        // The switch is on methodToInvoke minus one. So 1 gives the byte 1, 3 the result of jg4.d,
        // 4 a fresh instance, 5 a new ln3 and 6 the shared default; 2 and any other value give
        // null.
        switch (methodToInvoke - 1)
        {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new LiteMessageProto();
            case 4:
                return new ln3(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
        return null;
    }

    static
    {
        // Static initializers run in textual order, so DEFAULT_INSTANCE is already built when it
        // is registered here.
        jg4.g(LiteMessageProto.class, DEFAULT_INSTANCE);
    }
}
