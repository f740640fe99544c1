/*
 * Protobuf-lite message holding a start time and end time in microseconds, a count and flags, all
 * zero by default. The static block creates and registers a single default instance. dynamicMethod
 * serves that instance, new instances, a ConfigTask2 builder and the schema info on request.
 */
package unnamed;

public final class TimeRange extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final TimeRange DEFAULT_INSTANCE;
    private int count_;
    private long endTimeMicros_;
    private int flags_;
    private long startTimeMicros_;

    static {
        TimeRange timeRange = new TimeRange();
        DEFAULT_INSTANCE = timeRange;
        registerDefaultInstance(TimeRange.class, timeRange);
    }

    public static TimeRange getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // Codes are shifted by one. Code 1 answers with the byte 1, while code 2 and any code past
        // 6 return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new TimeRange();
            case 4:
                return new ConfigTask2(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
