/*
 * Builds, once at class load, descriptors for four fields, each carrying an integer tag property:
 * errorCode 1, imageInfo 2, isColdCall 3 and detectorOptions 4. The encoder is shared through the
 * INSTANCE singleton.
 */
package unnamed;

public final class DetectorEventEncoder2 implements ObjectEncoder {

    public static final DetectorEventEncoder2 INSTANCE = new DetectorEventEncoder2();
    public static final FieldDescriptors errorCodeField;
    public static final FieldDescriptors imageInfoField;
    public static final FieldDescriptors isColdCallField;
    public static final FieldDescriptors detectorOptionsField;

    static {
        // Each descriptor is built in three steps: a named builder, an IntTagBuilder set to the
        // tag number, then withProperty attaching the built tag before build.
        FieldDescriptors.Builder errorCodeBuilder = FieldDescriptors.builder("errorCode");
        IntTagBuilder errorCodeTag = new IntTagBuilder();
        errorCodeTag.tag(1);
        errorCodeField = errorCodeBuilder.withProperty(errorCodeTag.build()).build();
        FieldDescriptors.Builder imageInfoBuilder = FieldDescriptors.builder("imageInfo");
        IntTagBuilder imageInfoTag = new IntTagBuilder();
        imageInfoTag.tag(2);
        imageInfoField = imageInfoBuilder.withProperty(imageInfoTag.build()).build();
        FieldDescriptors.Builder isColdCallBuilder = FieldDescriptors.builder("isColdCall");
        IntTagBuilder isColdCallTag = new IntTagBuilder();
        isColdCallTag.tag(3);
        isColdCallField = isColdCallBuilder.withProperty(isColdCallTag.build()).build();
        FieldDescriptors.Builder detectorOptionsBuilder = FieldDescriptors.builder("detectorOptions");
        IntTagBuilder detectorOptionsTag = new IntTagBuilder();
        detectorOptionsTag.tag(4);
        detectorOptionsField = detectorOptionsBuilder.withProperty(detectorOptionsTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        ValueChecks.check(obj);
        EncoderContext encoderContext = (EncoderContext) obj2;
        throw null;
    }
}
