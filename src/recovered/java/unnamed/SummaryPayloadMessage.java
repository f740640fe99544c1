/*
 * Message class for a summary payload: a title, four list fields and a fielded-comp message. The
 * static initializer creates one default instance and registers it through jg4.g. p dispatches on
 * an operation code to return or set the memoized flag, to pass the default instance and an object
 * array to jg4.d, or to return a new instance, a new builder or the default instance.
 */
package unnamed;

public final class SummaryPayloadMessage extends jg4 implements uh4 {
    private static final SummaryPayloadMessage DEFAULT_INSTANCE;
    private int bitField0_;
    /**
     * Starts at 2; only p sets it to 0 or 1.
     */
    private byte memoizedIsInitialized = 2;
    private String summaryTitle_;
    private qg4 keyDecisions_;
    private qg4 mistakes_;
    private qg4 highlights_;
    private FieldedCompMessage fieldedComp_;
    private qg4 keyItems_;

    public SummaryPayloadMessage() {
        // Non-null starting values; fieldedComp_ alone starts null.
        this.summaryTitle_ = "";
        this.keyItems_ = jg4.D();
        this.keyDecisions_ = jg4.D();
        this.mistakes_ = jg4.D();
        this.highlights_ = jg4.D();
    }

    public static SummaryPayloadMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        SummaryPayloadMessage defaultInstance = new SummaryPayloadMessage();
        DEFAULT_INSTANCE = defaultInstance;
        jg4.g(SummaryPayloadMessage.class, defaultInstance);
    }

    @Override
    public final Object p(int methodToInvoke, Object arg0, Object arg1) {
        // The code is shifted down by one, so 1 maps to case 0. Codes outside 1..6 fall through to
        // the default branch shared with case 1, which sets the flag to 0 when arg0 is null and to
        // 1 otherwise.
        switch (methodToInvoke - 1) {
            case 0:
                return memoizedIsInitialized;
            case 1:
            default:
                memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                return null;
            case 2:
                Object[] objects = new Object[]{
                        "", "", "", "", "", "", ""
                };
                return jg4.d(
                        DEFAULT_INSTANCE,
                        "",
                        objects
                );
            case 3:
                return new SummaryPayloadMessage();
            case 4:
                return new unnamed.SummaryPayloadBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
