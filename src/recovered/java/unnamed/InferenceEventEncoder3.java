/*
 * Encoder for an event with three fields, named inferenceCommonLogEvent, options and imageInfo,
 * which carry integer tags 1, 2 and 3. The static block builds each descriptor from a name and a
 * tag. encode passes the event to Preconditions2.checkNotNull before casting the second argument
 * to ObjectEncoderContext.
 */
package unnamed;

public final class InferenceEventEncoder3 implements BirthEventListener {
    /**
     * INSTANCE is created before the static block runs, because static initializers run in textual
     * order. The implicit constructor reads no descriptors.
     */
    public static final InferenceEventEncoder3 INSTANCE = new InferenceEventEncoder3();

    public static final FieldDescriptor IMAGE_INFO_FIELD;
    public static final FieldDescriptor INFERENCE_COMMON_LOG_EVENT_FIELD;
    public static final FieldDescriptor OPTIONS_FIELD;

    static {
        FieldDescriptor.FieldDescriptorBuilder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        IntTagBuilder intTagBuilder = new IntTagBuilder();
        intTagBuilder.tag(1);
        INFERENCE_COMMON_LOG_EVENT_FIELD = builder.withProperty(intTagBuilder.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder2 = FieldDescriptor.builder("options");
        IntTagBuilder intTagBuilder2 = new IntTagBuilder();
        intTagBuilder2.tag(2);
        OPTIONS_FIELD = builder2.withProperty(intTagBuilder2.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder3 = FieldDescriptor.builder("imageInfo");
        IntTagBuilder intTagBuilder3 = new IntTagBuilder();
        intTagBuilder3.tag(3);
        IMAGE_INFO_FIELD = builder3.withProperty(intTagBuilder3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.checkNotNull(obj);
        // A context that is not an ObjectEncoderContext throws ClassCastException here, after the
        // null check on the event.
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
