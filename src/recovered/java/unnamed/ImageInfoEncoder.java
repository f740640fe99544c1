/*
 * Singleton encoder whose static initializer registers two field descriptors:
 * "inferenceCommonLogEvent" with tag 1 and "imageInfo" with tag 2. encode rejects a null event and
 * then casts the encoder argument to ObjectEncoderContext.
 */
package unnamed;

public final class ImageInfoEncoder implements BirthEventListener {
    public static final ImageInfoEncoder INSTANCE = new ImageInfoEncoder();

    static {
        FieldDescriptor.b inferenceCommonLogEventBuilder =
                FieldDescriptor.a("inferenceCommonLogEvent");
        EncoderBuilder inferenceCommonLogEventAnnotation = new EncoderBuilder();
        // The tag numbers 1 and 2 are what distinguish this encoder's two fields.
        inferenceCommonLogEventAnnotation.tag(1);
        inferenceCommonLogEventBuilder
                .b(inferenceCommonLogEventAnnotation.build())
                .a();

        FieldDescriptor.b imageInfoBuilder =
                FieldDescriptor.a("imageInfo");
        EncoderBuilder imageInfoAnnotation = new EncoderBuilder();
        imageInfoAnnotation.tag(2);
        imageInfoBuilder
                .b(imageInfoAnnotation.build())
                .a();
    }

    @Override
    public final void encode(Object event, Object encoder) {
        Preconditions2.checkNotNull(event);
        // The cast throws ClassCastException for any encoder that is not an ObjectEncoderContext,
        // after the null check on the event.
        ObjectEncoderContext context = (ObjectEncoderContext) encoder;
        throw null;
    }
}
