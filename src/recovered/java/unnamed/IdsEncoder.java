/*
 * Encoder singleton whose static block builds two field descriptors with empty names, tagged 1 and
 * 2 through EncoderBuilder. encode verifies its first argument with Preconditions2 and casts the
 * target to ObjectEncoderContext.
 */
package unnamed;

public final class IdsEncoder implements BirthEventListener {
    public static final IdsEncoder INSTANCE = new IdsEncoder();

    static {
        FieldDescriptor.Builder firstBuilder = FieldDescriptor.builder("");
        EncoderBuilder firstTag = new EncoderBuilder();
        firstTag.tag(1);
        firstBuilder.addAnnotation(firstTag.build()).build();
        FieldDescriptor.Builder secondBuilder = FieldDescriptor.builder("");
        EncoderBuilder secondTag = new EncoderBuilder();
        secondTag.tag(2);
        secondBuilder.addAnnotation(secondTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object target) {
        Preconditions2.verify(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) target;
        throw null;
    }
}
