/*
 * Holds four float values and a bit field. One shared default instance is built and registered
 * through jg4.g when the class loads, and p picks an operation by number.
 */
package unnamed;

public final class TuningParams extends jg4 implements uh4 {
    private static final TuningParams DEFAULT_INSTANCE;
    private byte memoizedIsInitialized = 2;
    private int bitField0_;
    private float firstValue_;
    private float secondValue_;
    private float thirdValue_;
    private float fourthValue_;

    static {
        TuningParams tuningParams = new TuningParams();
        DEFAULT_INSTANCE = tuningParams;
        jg4.g(TuningParams.class, tuningParams);
    }

    public static TuningParams getDefaultInstance() { return DEFAULT_INSTANCE; }

    @Override
    public final Object p(int methodToInvoke, Object arg0, Object arg1) {
        // The argument is shifted down by one: 1 returns the memoized flag (initially 2), 3 the
        // jg4.d result, 4 a new instance, 5 a new zh3 and 6 the default instance. Any other value
        // stores whether arg0 is non-null as the flag and returns null.
        switch (methodToInvoke - 1) {
            case 0:
                return Byte.valueOf(memoizedIsInitialized);
            case 2: {
                Object[] objectsArr = {
                        "", "", "", "", ""
                };
                return jg4.d(DEFAULT_INSTANCE,
                        "", objectsArr);
            }
            case 3:
                return new TuningParams();
            case 4:
                return new zh3(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = (byte)(arg0 == null ? 0 : 1);
                return null;
        }
    }
}
