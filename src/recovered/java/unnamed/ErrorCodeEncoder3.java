/*
 * Singleton ObjectEncoder; its static initializer builds a field descriptor named errorCode with
 * tag 1, and encode requires a non-null value and a context that is an ObjectEncoderContext.
 */
package unnamed;

public final class ErrorCodeEncoder3 implements ObjectEncoder {
    public static final ErrorCodeEncoder3 INSTANCE = new ErrorCodeEncoder3();

    static {
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        EncoderBuilder errorCodeTag = new EncoderBuilder();
        errorCodeTag.tag(1);
        errorCodeBuilder.withProperty(errorCodeTag.build()).build();
    }

    @Override
    public final void encode(final Object value, final Object context) {
        Preconditions2.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
