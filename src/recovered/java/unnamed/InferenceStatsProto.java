/*
 * Message with three int fields whose shared default instance is registered with jg4 when the
 * class loads. p dispatches on method - 1: cases 2 to 5 supply field info, a new message, an
 * InferenceStatsBuilder or the default instance.
 */
package unnamed;

public final class InferenceStatsProto extends jg4 implements uh4 {
    private static final InferenceStatsProto DEFAULT_INSTANCE;
    // Field names are resolved reflectively by the message runtime
    private int zbd;
    private int zbe;
    private int zbf;
    private byte memoizedIsInitialized;
    
    static {
        DEFAULT_INSTANCE = new InferenceStatsProto();
        jg4.g(InferenceStatsProto.class, InferenceStatsProto.DEFAULT_INSTANCE);
    }
    
    public InferenceStatsProto() {
        // 2 stays in place until the default branch of p records a 0 or 1.
        this.memoizedIsInitialized = 2;
    }
    
    public static InferenceStatsProto getDefaultInstance() {
        return InferenceStatsProto.DEFAULT_INSTANCE;
    }
    
    @Override
    public final Object p(final int method, final Object arg, final Object arg2) {
        switch (method - 1) {
            default: {
                // Codes without their own case, such as method 2, record 0 when arg is null and 1
                // otherwise. Case 0 returns the stored byte, so before any such call it returns 2.
                byte memoizedIsInitialized;
                if (arg == null) {
                    memoizedIsInitialized = 0;
                }
                else {
                    memoizedIsInitialized = 1;
                }
                this.memoizedIsInitialized = memoizedIsInitialized;
                return null;
            }
            case 4: {
                return new InferenceStatsBuilder(null);
            }
            case 3: {
                return new InferenceStatsProto();
            }
            case 2: {
                final Object[] array = { "", "", "" };
                return jg4.d(InferenceStatsProto.DEFAULT_INSTANCE, "", array);
            }
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 5: {
                return InferenceStatsProto.DEFAULT_INSTANCE;
            }
        }
    }
}
