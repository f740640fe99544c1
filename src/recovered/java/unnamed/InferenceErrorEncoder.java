/*
 * Singleton encoder for inference error events; its static initializer registers three field
 * descriptors: "options" with tag 1, "errorCode" with tag 2 and "durationMs" with tag 3. encode
 * rejects a null event before casting the encoder argument to ObjectEncoderContext.
 */
package unnamed;

public final class InferenceErrorEncoder implements BirthEventListener {
    public static final InferenceErrorEncoder INSTANCE = new InferenceErrorEncoder();

    static {
        FieldDescriptor.b optionsBuilder = FieldDescriptor.a("options");
        EncoderBuilder optionsAnnotation = new EncoderBuilder();
        optionsAnnotation.tag(1);
        optionsBuilder.b(optionsAnnotation.build()).a();

        FieldDescriptor.b errorCodeBuilder = FieldDescriptor.a("errorCode");
        EncoderBuilder errorCodeAnnotation = new EncoderBuilder();
        errorCodeAnnotation.tag(2);
        errorCodeBuilder.b(errorCodeAnnotation.build()).a();

        FieldDescriptor.b durationBuilder = FieldDescriptor.a("durationMs");
        EncoderBuilder durationAnnotation = new EncoderBuilder();
        durationAnnotation.tag(3);
        durationBuilder.b(durationAnnotation.build()).a();
    }

    @Override
    public final void encode(Object event, Object encoder) {
        // A null event fails here, before the encoder is ever cast.
        Preconditions2.checkNotNull(event);
        ObjectEncoderContext context = (ObjectEncoderContext) encoder;
        throw null;
    }
}
