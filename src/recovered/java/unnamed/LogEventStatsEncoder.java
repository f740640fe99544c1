package unnamed;

/**
 * ObjectEncoder for log-event statistics. During class initialization it builds descriptors for
 * logEventKey, eventCount and inferenceDurationStats with tags 1 to 3. These are kept in public
 * constants next to the singleton.
 */
public final class LogEventStatsEncoder implements ObjectEncoder {
    public static final LogEventStatsEncoder INSTANCE;
    public static final FieldDescriptor LOG_EVENT_KEY;
    public static final FieldDescriptor EVENT_COUNT;
    public static final FieldDescriptor INFERENCE_DURATION_STATS;

    @Override
    public final void encode(final Object value, final Object config) {
        Preconditions2.check(value);
        final ObjectEncoderContext encoderContext = (ObjectEncoderContext)config;
        throw null;
    }

    static {
        INSTANCE = new LogEventStatsEncoder();
        // Each field name gets its own IntTagBuilder, so the tag numbers 1, 2 and 3 stay tied to
        // the field they label.
        final FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        final IntTagBuilder tagBuilder = new IntTagBuilder();
        tagBuilder.setTag(1);
        LOG_EVENT_KEY = builder.withProperty(tagBuilder.build()).build();
        final FieldDescriptor.Builder builder2 = FieldDescriptor.builder("eventCount");
        final IntTagBuilder tagBuilder2 = new IntTagBuilder();
        tagBuilder2.setTag(2);
        EVENT_COUNT = builder2.withProperty(tagBuilder2.build()).build();
        final FieldDescriptor.Builder builder3 = FieldDescriptor.builder("inferenceDurationStats");
        final IntTagBuilder tagBuilder3 = new IntTagBuilder();
        tagBuilder3.setTag(3);
        INFERENCE_DURATION_STATS = builder3.withProperty(tagBuilder3.build()).build();
    }
}
