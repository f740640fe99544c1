/*
 * Singleton encoder whose static initializer describes two named fields, "errorCode" with tag 1
 * and "durationMs" with tag 2, each built from a FieldDescriptor builder and an EncoderBuilder
 * property.
 */
package unnamed;

public final class LogEventEncoder implements BirthEventListener {
    public static final LogEventEncoder INSTANCE = new LogEventEncoder();

    static {
        FieldDescriptor.Builder errorCodeField = FieldDescriptor.builder("errorCode");
        EncoderBuilder errorCodeTag = new EncoderBuilder();
        errorCodeTag.tag(1);
        errorCodeField.withProperty(errorCodeTag.build()).build();
        FieldDescriptor.Builder durationField = FieldDescriptor.builder("durationMs");
        EncoderBuilder durationTag = new EncoderBuilder();
        durationTag.tag(2);
        durationField.withProperty(durationTag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object context) {
        Preconditions2.check(obj);
        // A context of any other type makes this cast throw ClassCastException.
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
