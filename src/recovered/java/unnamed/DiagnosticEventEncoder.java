/*
 * Encoder singleton that declares four named fields of a diagnostic event, errorCode, imageInfo,
 * isColdCall and options, each with a numeric tag, in a static block that runs when the class
 * loads.
 */
package unnamed;

public final class DiagnosticEventEncoder implements ad1 {
    public static final DiagnosticEventEncoder INSTANCE = new DiagnosticEventEncoder();

    public static final sa0 errorCodeDescriptor;

    public static final sa0 imageInfoDescriptor;

    public static final sa0 isColdCallDescriptor;

    public static final sa0 optionsDescriptor;

    static {
        // Each descriptor pairs a field name with a tag built by IntTagBuilder. Tags run 1 to 4 in
        // declaration order, so reordering or renumbering them changes which tag each field
        // carries.
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        IntTagBuilder errorCodeTag = new IntTagBuilder();
        errorCodeTag.tag(1);
        errorCodeDescriptor = errorCodeBuilder.b(errorCodeTag.build()).a();
        sa0.b imageInfoBuilder = sa0.a("imageInfo");
        IntTagBuilder imageInfoTag = new IntTagBuilder();
        imageInfoTag.tag(2);
        imageInfoDescriptor = imageInfoBuilder.b(imageInfoTag.build()).a();
        sa0.b isColdCallBuilder = sa0.a("isColdCall");
        IntTagBuilder isColdCallTag = new IntTagBuilder();
        isColdCallTag.tag(3);
        isColdCallDescriptor = isColdCallBuilder.b(isColdCallTag.build()).a();
        sa0.b optionsBuilder = sa0.a("options");
        IntTagBuilder optionsTag = new IntTagBuilder();
        optionsTag.tag(4);
        optionsDescriptor = optionsBuilder.b(optionsTag.build()).a();
    }

    @Override
    public final void a(Object diagnosticEvent, Object dataEncoderContext) {
        EncoderSupport.check(diagnosticEvent);
        bd1 dataEncoderContext2 = (bd1) dataEncoderContext;
        throw null;
    }
}
