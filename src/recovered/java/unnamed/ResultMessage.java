/*
 * Message holding a payload, a nested time range and a text value alongside a bit field, with a
 * shared default instance created at class load.
 */
package unnamed;

public final class ResultMessage extends jg4 implements uh4 {

    private static final ResultMessage defaultInstance;

    private int bitField;

    /**
     * The payload starts as cf4.b and the time range as null.
     */
    private cf4 payload_ = cf4.b;

    private TimeRange timeRange_;

    private String text_ = "";

    static {
        ResultMessage resultMessageBase = new ResultMessage();
        defaultInstance = resultMessageBase;
        jg4.g(ResultMessage.class, resultMessageBase);
    }

    public static ResultMessage getDefaultInstance() {
        return defaultInstance;
    }

    // 1: memoized flag, 3: message info, 4: new instance, 5: builder, 6: default instance
    @Override
    public final Object p(int methodToInvoke, Object argument, Object extra) {
        switch (methodToInvoke) {
            case 1:
                // Always reports 1 regardless of state, and the default branch ignores its
                // argument and returns null.
                return (byte) 1;
            case 3:
                Object[] objArr = {"", "", "", ""};
                return jg4.d(defaultInstance, "", objArr);
            case 4:
                return new ResultMessage();
            case 5:
                return new ResultMessageBuilder(null);
            case 6:
                return defaultInstance;
            default:
                return null;
        }
    }
}
