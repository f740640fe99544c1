/*
 * Message holding a rectangle as four float edges, left, top, right and bottom, each zero until
 * set, plus a bit field. One shared default instance is created at class load.
 */
package unnamed;

public final class RectMessage extends jg4 implements uh4 {

    private static final RectMessage defaultInstance;

    private int bitField;

    private float left_;

    private float top_;

    private float right_;

    private float bottom_;

    static {
        RectMessage rectMessage = new RectMessage();
        defaultInstance = rectMessage;
        jg4.g(RectMessage.class, rectMessage);
    }

    public static RectMessage getDefaultInstance() {
        return defaultInstance;
    }

    // 1: memoized flag, 3: message info, 4: new instance, 5: builder, 6: default instance
    @Override
    public final Object p(int methodToInvoke, Object argument, Object extra) {
        switch (methodToInvoke) {
            case 1:
                // Unlike a message that memoizes, this always answers 1, and the default branch
                // stores nothing.
                return (byte) 1;
            case 3:
                Object[] objArr = {"", "", "", "", ""};
                return jg4.d(defaultInstance, "", objArr);
            case 4:
                // Returns a new instance per call, while case 6 hands out the shared default.
                return new RectMessage();
            case 5:
                return new RectMessageBuilder(null);
            case 6:
                return defaultInstance;
            default:
                return null;
        }
    }
}
