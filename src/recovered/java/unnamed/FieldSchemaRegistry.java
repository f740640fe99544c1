/*
 * Singleton listener that, while the class loads, builds field descriptors through sa0 for
 * errorCode, isColdCall, imageInfo and subjectSegmenterOptions, with tags 1 to 4 in that order.
 * encode checks that obj is non-null before anything else.
 */
package unnamed;

public final class FieldSchemaRegistry implements BirthEventListener {
    public static final FieldSchemaRegistry INSTANCE = new FieldSchemaRegistry();

    static {
        // Each block follows the same order: name the field, set its tag on a fresh
        // EncoderBuilder, pass the built encoder to b, then finish with a().
        sa0.b errorCodeName = sa0.a("errorCode");
        EncoderBuilder errorCodeEncoderBuilder = new EncoderBuilder();
        errorCodeEncoderBuilder.tag(1);
        errorCodeName.b(errorCodeEncoderBuilder.build()).a();

        sa0.b isColdCallName = sa0.a("isColdCall");
        EncoderBuilder isColdCallEncoderBuilder = new EncoderBuilder();
        isColdCallEncoderBuilder.tag(2);
        isColdCallName.b(isColdCallEncoderBuilder.build()).a();

        sa0.b imageInfoName = sa0.a("imageInfo");
        EncoderBuilder imageInfoEncoderBuilder = new EncoderBuilder();
        imageInfoEncoderBuilder.tag(3);
        imageInfoName.b(imageInfoEncoderBuilder.build()).a();

        sa0.b subjectSegmenterName = sa0.a("subjectSegmenterOptions");
        EncoderBuilder subjectSegmenterEncoderBuilder = new EncoderBuilder();
        subjectSegmenterEncoderBuilder.tag(4);
        subjectSegmenterName.b(subjectSegmenterEncoderBuilder.build()).a();
    }

    @Override
    public final void encode(Object obj, Object objectEncoderContext) {
        Preconditions2.checkNotNull(obj);
        bd1 objectEncoderContext2 = (bd1) objectEncoderContext;
        throw null;
    }
}
