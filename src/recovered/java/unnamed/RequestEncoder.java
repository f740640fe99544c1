/*
 * Singleton encoder whose static initializer declares five tagged fields: options 1, latencyMs 2,
 * burstCount 3, estimatedCaptureLatencyMs 4 and errorCode 5.
 */
package unnamed;

public final class RequestEncoder implements BirthEventListener {
    public static final RequestEncoder INSTANCE = new RequestEncoder();

    static {
        // Each descriptor pairs a field name with a property built by a fresh EncoderBuilder that
        // carries its tag, so tags run from 1 to 5 in declaration order.
        FieldDescriptor.FieldDescriptorBuilder builder = FieldDescriptor.builder("options");
        EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.tag(1);
        builder.withProperty(encoderBuilder.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder2 = FieldDescriptor.builder("latencyMs");
        EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.tag(2);
        builder2.withProperty(encoderBuilder2.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder3 = FieldDescriptor.builder("burstCount");
        EncoderBuilder encoderBuilder3 = new EncoderBuilder();
        encoderBuilder3.tag(3);
        builder3.withProperty(encoderBuilder3.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder4 = FieldDescriptor.builder("estimatedCaptureLatencyMs");
        EncoderBuilder encoderBuilder4 = new EncoderBuilder();
        encoderBuilder4.tag(4);
        builder4.withProperty(encoderBuilder4.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder5 = FieldDescriptor.builder("errorCode");
        EncoderBuilder encoderBuilder5 = new EncoderBuilder();
        encoderBuilder5.tag(5);
        builder5.withProperty(encoderBuilder5.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.verify(obj);
        EncoderContext context = (EncoderContext) obj2;
        throw null;
    }
}
