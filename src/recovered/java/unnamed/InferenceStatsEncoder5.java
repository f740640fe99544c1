/*
 * Singleton encoder whose static block sets up three field descriptors, logEventKey, eventCount
 * and inferenceDurationStats, with tags 1, 2 and 3.
 */
package unnamed;

public final class InferenceStatsEncoder5 implements BirthEventListener {
    public static final InferenceStatsEncoder5 INSTANCE = new InferenceStatsEncoder5();

    static {
        // Each descriptor gets its tag as a property built by an EncoderBuilder before the
        // descriptor itself is built.
        FieldDescriptor.Builder fieldDescriptorBuilderOf = FieldDescriptor.of("logEventKey");
        EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.tag(1);
        fieldDescriptorBuilderOf.withProperty(encoderBuilder.build()).build();
        FieldDescriptor.Builder fieldDescriptorBuilderOf2 = FieldDescriptor.of("eventCount");
        EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.tag(2);
        fieldDescriptorBuilderOf2.withProperty(encoderBuilder2.build()).build();
        FieldDescriptor.Builder fieldDescriptorBuilderOf3 = FieldDescriptor.of("inferenceDurationStats");
        EncoderBuilder encoderBuilder3 = new EncoderBuilder();
        encoderBuilder3.tag(3);
        fieldDescriptorBuilderOf3.withProperty(encoderBuilder3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // The first argument must be non-null; the second is cast to ObjectEncoderContext.
        Preconditions2.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
