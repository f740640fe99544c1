/*
 * Singleton encoder whose static initializer describes two named fields, "options" with tag 1 and
 * "errorCode" with tag 2, each built from a FieldDescriptor builder and an EncoderBuilder
 * property.
 */
package unnamed;

public final class ErrorEventEncoder implements BirthEventListener {
    public static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();

    static {
        FieldDescriptor.Builder optionsField = FieldDescriptor.builder("options");
        EncoderBuilder optionsTag = new EncoderBuilder();
        optionsTag.tag(1);
        optionsField.withProperty(optionsTag.build()).build();
        FieldDescriptor.Builder errorCodeField = FieldDescriptor.builder("errorCode");
        EncoderBuilder errorCodeTag = new EncoderBuilder();
        errorCodeTag.tag(2);
        errorCodeField.withProperty(errorCodeTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object context) {
        Preconditions2.check(obj);
        // A context of any other type makes this cast throw ClassCastException.
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
