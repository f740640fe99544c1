/*
 * An ObjectEncoder with one shared INSTANCE and three field descriptors, built once when the class
 * loads.
 */
package unnamed;

public final class InferenceEventEncoder5 implements ObjectEncoder {
    public static final InferenceEventEncoder5 INSTANCE = new InferenceEventEncoder5();
    public static final FieldDescriptors logEventKeyDescriptor;
    public static final FieldDescriptors eventCountDescriptor;
    public static final FieldDescriptors inferenceDurationStatsDescriptor;

    static {
        // Each descriptor is built the same way: a builder named after the field, an IntTagBuilder
        // set to its tag, and the built tag attached as a property; logEventKey, eventCount and
        // inferenceDurationStats get tags 1, 2 and 3.
        FieldDescriptors.Builder logEventKeyBuilder = FieldDescriptors.builder("logEventKey");
        IntTagBuilder logEventKeyTag = new IntTagBuilder();
        logEventKeyTag.tag(1);
        logEventKeyDescriptor = logEventKeyBuilder.withProperty(logEventKeyTag.build()).build();
        FieldDescriptors.Builder eventCountBuilder = FieldDescriptors.builder("eventCount");
        IntTagBuilder eventCountTag = new IntTagBuilder();
        eventCountTag.tag(2);
        eventCountDescriptor = eventCountBuilder.withProperty(eventCountTag.build()).build();
        FieldDescriptors.Builder inferenceDurationStatsBuilder = FieldDescriptors.builder("inferenceDurationStats");
        IntTagBuilder inferenceDurationStatsTag = new IntTagBuilder();
        inferenceDurationStatsTag.tag(3);
        inferenceDurationStatsDescriptor = inferenceDurationStatsBuilder.withProperty(inferenceDurationStatsTag.build()).build();
    }

    @Override
    public final void encode(Object value, Object context) {
        // The value passes EncoderChecks.checkValue before the context is cast, so a context that
        // is not an EncoderContext fails with ClassCastException.
        EncoderChecks.checkValue(value);
        EncoderContext encoderContext = (EncoderContext) context;
        throw null;
    }
}
