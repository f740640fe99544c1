/*
 * Holds one shared INSTANCE and three static field descriptors, errorCode, imageInfo and
 * isColdCall. Each is built with an integer tag property, 1, 2 and 3 in that order.
 */
package unnamed;

public final class FieldDescriptors implements BirthEventListener {

    public static final FieldDescriptors INSTANCE;

    public static final FieldDescriptor errorCodeKey;
    public static final FieldDescriptor imageInfoKey;
    public static final FieldDescriptor isColdCallKey;

    @Override
    public final void encode(Object messageOrNode, Object writerOrFlow) {
        Preconditions2.check(messageOrNode);
        EncoderContext encoderContext = (EncoderContext) writerOrFlow;
        throw null;
    }

    static {
        INSTANCE = new FieldDescriptors();

        // Each descriptor takes its name from the builder call and its tag from a fresh
        // IntTagBuilder, so changing one tag affects only that field.
        FieldDescriptor.Builder errorCodeKeyBuilder = FieldDescriptor.builder("errorCode");
        IntTagBuilder errorCodeTagBuilder = new IntTagBuilder();
        errorCodeTagBuilder.tag(1);
        errorCodeKey = errorCodeKeyBuilder.withProperty(errorCodeTagBuilder.build()).build();

        FieldDescriptor.Builder imageInfoKeyBuilder = FieldDescriptor.builder("imageInfo");
        IntTagBuilder imageInfoTagBuilder = new IntTagBuilder();
        imageInfoTagBuilder.tag(2);
        imageInfoKey = imageInfoKeyBuilder.withProperty(imageInfoTagBuilder.build()).build();

        FieldDescriptor.Builder isColdCallKeyBuilder = FieldDescriptor.builder("isColdCall");
        IntTagBuilder isColdCallTagBuilder = new IntTagBuilder();
        isColdCallTagBuilder.tag(3);
        isColdCallKey = isColdCallKeyBuilder.withProperty(isColdCallTagBuilder.build()).build();
    }
}
