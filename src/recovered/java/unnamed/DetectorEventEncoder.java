/*
 * ObjectEncoder for a detector event. The static block builds field descriptors for errorCode,
 * isColdCall, imageInfo and options, tagged 1 to 4 in declaration order, and stores them in public
 * constants beside the singleton INSTANCE.
 */
package unnamed;

public final class DetectorEventEncoder implements ObjectEncoder {
    public static final DetectorEventEncoder INSTANCE;
    public static final FieldDescriptor ERROR_CODE;
    public static final FieldDescriptor IS_COLD_CALL;
    public static final FieldDescriptor IMAGE_INFO;
    public static final FieldDescriptor OPTIONS;

    @Override
    public final void encode(final Object value, final Object config) {
        Preconditions2.check(value);
        final ObjectEncoderContext encoderContext = (ObjectEncoderContext)config;
        throw null;
    }

    static {
        // The singleton is created first, then each descriptor in turn, all during class
        // initialization.
        INSTANCE = new DetectorEventEncoder();
        // Each descriptor pairs a field name with a tag property from a fresh IntTagBuilder.
        // Reusing one builder would mix tags between fields.
        final FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        final IntTagBuilder tagBuilder = new IntTagBuilder();
        tagBuilder.setTag(1);
        ERROR_CODE = builder.withProperty(tagBuilder.build()).build();
        final FieldDescriptor.Builder builder2 = FieldDescriptor.builder("isColdCall");
        final IntTagBuilder tagBuilder2 = new IntTagBuilder();
        tagBuilder2.setTag(2);
        IS_COLD_CALL = builder2.withProperty(tagBuilder2.build()).build();
        final FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        final IntTagBuilder tagBuilder3 = new IntTagBuilder();
        tagBuilder3.setTag(3);
        IMAGE_INFO = builder3.withProperty(tagBuilder3.build()).build();
        final FieldDescriptor.Builder builder4 = FieldDescriptor.builder("options");
        final IntTagBuilder tagBuilder4 = new IntTagBuilder();
        tagBuilder4.setTag(4);
        // Options takes tag 4, the last of the four numbers.
        OPTIONS = builder4.withProperty(tagBuilder4.build()).build();
    }
}
