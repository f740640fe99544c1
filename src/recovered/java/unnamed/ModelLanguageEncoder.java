/*
 * Encoder singleton whose static block builds a field descriptor named modelLanguage with tag 1.
 * encode verifies its first argument and casts the target to ObjectEncoderContext.
 */
package unnamed;

public final class ModelLanguageEncoder implements BirthEventListener {
    public static final ModelLanguageEncoder INSTANCE = new ModelLanguageEncoder();

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("modelLanguage");
        EncoderBuilder tag = new EncoderBuilder();
        tag.tag(1);
        builder.addAnnotation(tag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object target) {
        Preconditions2.verify(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) target;
        throw null;
    }
}
