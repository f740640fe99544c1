/*
 * Message type whose single default instance is built in the static block and passed to jg4.g,
 * holding an int bit field and four float fields.
 */
package unnamed;

public final class TransformMessage extends jg4 implements uh4 {
    private static final TransformMessage DEFAULT_INSTANCE;

    private int bitField0_;
    private float scaleX_;
    private float scaleY_;
    private float offsetX_;
    private float offsetY_;

    static {
        TransformMessage transformMessage = new TransformMessage();
        DEFAULT_INSTANCE = transformMessage;
        jg4.g(TransformMessage.class, transformMessage);
    }

    public static TransformMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int method, Object arg, Object arg2) {
        // Dispatch on method: 1 returns byte 1, 3 the result of jg4.d with the default instance, 4
        // a new empty message, 5 a new TransformMessageBuilder, 6 the shared default instance, and
        // any other value null.
        int methodIndex = method - 1;
        if (methodIndex == 0) {
            return (byte) 1;
        }
        if (methodIndex != 2) {
            if (methodIndex == 3) {
                return new TransformMessage();
            }
            if (methodIndex == 4) {
                return new TransformMessageBuilder(null);
            }
            if (methodIndex != 5) {
                return null;
            }
            return DEFAULT_INSTANCE;
        }
        return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
    }
}
