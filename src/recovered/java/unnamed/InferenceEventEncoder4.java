/*
 * ObjectEncoder for an inference event. The singleton INSTANCE is created, then descriptors are
 * built for inferenceCommonLogEvent, imageInfo and detectorOptions.
 */
package unnamed;

public final class InferenceEventEncoder4 implements ObjectEncoder {
    public static final InferenceEventEncoder4 INSTANCE;

    @Override
    public final void encode(final Object value, final Object config) {
        Preconditions2.check(value);
        final ObjectEncoderContext encoderContext = (ObjectEncoderContext)config;
        throw null;
    }

    static {
        INSTANCE = new InferenceEventEncoder4();
        final FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        // Tag properties here come from EncoderBuilder rather than IntTagBuilder. Each field gets
        // its own builder, with tags 1, 2 and 3 in order.
        final EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.setTag(1);
        builder.withProperty(encoderBuilder.build()).build();
        final FieldDescriptor.Builder builder2 = FieldDescriptor.builder("imageInfo");
        final EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.setTag(2);
        builder2.withProperty(encoderBuilder2.build()).build();
        final FieldDescriptor.Builder builder3 = FieldDescriptor.builder("detectorOptions");
        final EncoderBuilder encoderBuilder3 = new EncoderBuilder();
        encoderBuilder3.setTag(3);
        builder3.withProperty(encoderBuilder3.build()).build();
    }
}
