/*
 * Message-style class with one shared default instance, which the static initializer registers
 * through jg4.g. In p, the code minus one selects the result: 0 gives byte 1, 2 gives jg4.d over
 * the default instance with a five-element array, 3 gives a new instance, 4 gives an rq3, and 5
 * gives the default instance. Any other code gives null.
 */
package unnamed;

public final class ScoringConfig extends jg4 implements uh4 {

    private static final ScoringConfig DEFAULT_INSTANCE;
    private ao3 zbh;
    private double zbe = 1.0d;
    private float zbg = 0.3f;
    private int zbf;
    private int zbd;

    static {
        ScoringConfig defaultInstance = new ScoringConfig();
        DEFAULT_INSTANCE = defaultInstance;
        jg4.g(ScoringConfig.class, defaultInstance);
    }

    public static ScoringConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int i, Object arg0, Object arg1) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new ScoringConfig();
            case 4:
                return new rq3(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
