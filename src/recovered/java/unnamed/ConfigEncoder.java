/*
 * Singleton encoder whose static initializer declares two tagged fields: options as tag 1 and
 * errorCode as tag 2.
 */
package unnamed;

public final class ConfigEncoder implements BirthEventListener {
    public static final ConfigEncoder INSTANCE = new ConfigEncoder();

    static {
        FieldDescriptor.FieldDescriptorBuilder builder = FieldDescriptor.builder("options");
        EncoderBuilder encoderBuilder = new EncoderBuilder();
        encoderBuilder.tag(1);
        builder.withProperty(encoderBuilder.build()).build();
        FieldDescriptor.FieldDescriptorBuilder builder2 = FieldDescriptor.builder("errorCode");
        EncoderBuilder encoderBuilder2 = new EncoderBuilder();
        encoderBuilder2.tag(2);
        builder2.withProperty(encoderBuilder2.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.verify(obj);
        EncoderContext context = (EncoderContext) obj2;
        throw null;
    }
}
