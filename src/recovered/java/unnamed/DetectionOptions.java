/*
 * Protobuf-lite message with defaults set in its initializers: overlap ratio 0.2, threshold 0.7,
 * window count 2 and version 0. The static block builds and registers a single default instance.
 * dynamicMethod serves that instance, new instances, builders and the schema info on request.
 */
package unnamed;

public final class DetectionOptions extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final DetectionOptions DEFAULT_INSTANCE;
    private float overlapRatio_ = 0.2f;
    private float threshold_ = 0.7f;
    private int version_;
    private int windowCount_ = 2;

    static {
        DetectionOptions detectionOptions = new DetectionOptions();
        DEFAULT_INSTANCE = detectionOptions;
        registerDefaultInstance(DetectionOptions.class, detectionOptions);
    }

    public static DetectionOptions getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Method codes are shifted by one. Code 1 answers with the byte 1, while code 2 and any
        // code past 6 return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new DetectionOptions();
            case 4:
                return new DetectionOptionsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
