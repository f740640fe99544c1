/*
 * Singleton ObjectEncoder whose static initializer builds two field descriptors: language with tag
 * 1 and inferenceCommonLogEvent with tag 2.
 */
package unnamed;

public final class LanguageEventEncoder implements ObjectEncoder {
    public static final LanguageEventEncoder INSTANCE = new LanguageEventEncoder();

    static {
        FieldDescriptor.Builder languageBuilder = FieldDescriptor.builder("language");
        EncoderBuilder languageTag = new EncoderBuilder();
        languageTag.tag(1);
        languageBuilder.withProperty(languageTag.build()).build();
        FieldDescriptor.Builder logEventBuilder = FieldDescriptor.builder("inferenceCommonLogEvent");
        EncoderBuilder logEventTag = new EncoderBuilder();
        logEventTag.tag(2);
        logEventBuilder.withProperty(logEventTag.build()).build();
    }

    @Override
    public final void encode(final Object value, final Object context) {
        // A null value fails the precondition check, and a context that is not an
        // ObjectEncoderContext fails the cast with ClassCastException.
        Preconditions2.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
