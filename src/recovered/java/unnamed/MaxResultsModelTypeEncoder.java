/*
 * Encoder with two field descriptors, maxResults with tag 1 and modelType with tag 2. These are
 * built in the static block from a name and an integer tag. encode checks the value and casts the
 * context.
 */
package unnamed;

public final class MaxResultsModelTypeEncoder implements BirthEventListener {
    public static final MaxResultsModelTypeEncoder INSTANCE = new MaxResultsModelTypeEncoder();

    public static final FieldDescriptor MAX_RESULTS_FIELD;

    public static final FieldDescriptor MODEL_TYPE_FIELD;

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }

    static {
        FieldDescriptor.FieldDescriptorBuilder builder = FieldDescriptor.builder("maxResults");
        IntTagBuilder intTagBuilder = new IntTagBuilder();
        intTagBuilder.tag(1);
        MAX_RESULTS_FIELD = builder.withProperty(intTagBuilder.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder2 = FieldDescriptor.builder("modelType");
        IntTagBuilder intTagBuilder2 = new IntTagBuilder();
        intTagBuilder2.tag(2);
        MODEL_TYPE_FIELD = builder2.withProperty(intTagBuilder2.build()).build();
    }
}
