/*
 * Settings type with an id field that starts as cf4.b and a float scale; one default instance is
 * built in the static initializer and registered with jg4.g under this class.
 */
package unnamed;

public final class RecognitionSettings extends jg4 implements uh4 {
    private static final RecognitionSettings DEFAULT_INSTANCE;
    public static RecognitionSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private int bitField;
    private cf4 robotViewId_;
    private float robotViewScale_;

    public RecognitionSettings() {
        this.robotViewId_ = cf4.b;
    }

    @Override
    public final Object p(int methodToInvoke, Object arg0, Object arg1) {
        // Dispatches on methodToInvoke - 1: 0 gives byte 1, 2 gives the jg4.d result for the
        // default instance, 3 a new instance, 4 a new SessionFactory, 5 the shared default, and 1
        // or any other value gives null; for example, 6 maps to case 5.
        return switch (methodToInvoke - 1) {
            case 0 -> (byte) 1;
            case 2 -> {
                Object[] objects = new Object[3];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                yield jg4.d(DEFAULT_INSTANCE, "", objects);
            }
            case 3 -> new RecognitionSettings();
            case 4 -> new SessionFactory(null);
            case 5 -> DEFAULT_INSTANCE;
            default -> null;
        };
    }

    static {
        RecognitionSettings defaultInstance = new RecognitionSettings();
        DEFAULT_INSTANCE = defaultInstance;
        jg4.g(RecognitionSettings.class, defaultInstance);
    }
}
