/*
 * Shared encoder that declares three named fields, inferenceCommonLogEvent, options and imageInfo,
 * carrying integer tag properties 1, 2 and 3.
 */
package unnamed;

public final class InferenceEventEncoder implements ObjectEncoder {
    public static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();
    public static final FieldDescriptor inferenceCommonLogEventKey;
    public static final FieldDescriptor optionsKey;
    public static final FieldDescriptor imageInfoKey;

    static {
        // Each descriptor is built the same way: an IntTagBuilder gets the tag number, and its
        // built property is attached to a descriptor builder for the field name before the
        // descriptor is built.
        IntTagBuilder inferenceCommonLogEventTag = new IntTagBuilder();
        inferenceCommonLogEventTag.withTag(1);
        inferenceCommonLogEventKey = FieldDescriptor.builder("inferenceCommonLogEvent").withProperty(
                inferenceCommonLogEventTag.build()
        ).build();
        IntTagBuilder optionsTag = new IntTagBuilder();
        optionsTag.withTag(2);
        optionsKey = FieldDescriptor.builder("options").withProperty(
                optionsTag.build()
        ).build();
        IntTagBuilder imageInfoTag = new IntTagBuilder();
        imageInfoTag.withTag(3);
        imageInfoKey = FieldDescriptor.builder("imageInfo").withProperty(
                imageInfoTag.build()
        ).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.checkNotNull(obj);
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
