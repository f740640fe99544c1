/*
 * Message type with one shared default instance, created and passed to jg4.g when the class loads;
 * getDefaultInstance and p() both hand back that same object. p() selects on an integer code and
 * returns a byte, data built by jg4.d, a fresh instance, a dr3 or the default.
 */
package unnamed;

public final class GeneratedMessage2 extends jg4 implements uh4 {

    // == Fields ======================================================================================================

    private static final GeneratedMessage2 defaultInstance;

    static {
        defaultInstance = new GeneratedMessage2();

        jg4.g(GeneratedMessage2.class, defaultInstance);
    }

    private int zbd;
    private int zbe;
    private int zbf;

    public static GeneratedMessage2 getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public final Object p(int methodToInvoke, Object arg1, Object arg2) {
        // Codes are shifted down by one: code 1 returns byte 1, code 4 a new instance, code 6 the
        // shared default; code 2, codes of 0 or below and codes of 7 or more return null.
        switch (methodToInvoke - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                Object[] objects = {"", "", ""};

                return jg4.d(GeneratedMessage2.defaultInstance, "", objects);
            case 3:
                return new GeneratedMessage2();
            case 4:
                return new dr3(null);
            case 5:
                return defaultInstance;
            default:
                return null;
        }
    }
}
