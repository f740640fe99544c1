/*
 * Message type with one repeated entries field. Its single default instance is created and
 * registered with jg4.g in the static block.
 */
package unnamed;

public final class RepeatedEntryMessage extends jg4 implements uh4 {
    private static final RepeatedEntryMessage DEFAULT_INSTANCE;
    private qg4 entries = jg4.D();

    public static RepeatedEntryMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }


    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // Switches on method minus 1: 0 returns 1; 2 returns jg4.d built from the default instance
        // with cm3; 3 a new instance; 4 an em3; 5 the default instance. Any other value, such as
        // method 2, returns null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return jg4.d(DEFAULT_INSTANCE, "", new Object[]{"", cm3.class});
            case 3:
                return new RepeatedEntryMessage();
            case 4:
                return new em3(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        RepeatedEntryMessage defaultInstance = new RepeatedEntryMessage();
        DEFAULT_INSTANCE = defaultInstance;
        jg4.g(RepeatedEntryMessage.class, defaultInstance);
    }
}
