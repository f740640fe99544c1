/*
 * Encoder singleton whose static block builds a field descriptor named errorCode with tag 1.
 * encode checks its first argument with Preconditions2.verify and casts the target to
 * ObjectEncoderContext.
 */
package unnamed;

public final class ErrorCodeEncoder implements BirthEventListener {
    public static final ErrorCodeEncoder INSTANCE = new ErrorCodeEncoder();
    public static final FieldDescriptor DESCRIPTOR;

    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        IntTagBuilder tag = new IntTagBuilder();
        tag.tag(1);
        DESCRIPTOR = builder.addAnnotation(tag.build()).build();
    }

    @Override
    public final void encode(Object obj, Object target) {
        Preconditions2.verify(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) target;
        throw null;
    }
}
