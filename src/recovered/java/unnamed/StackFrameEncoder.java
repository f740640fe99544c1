/*
 * Exposes one shared encoder instance. Its class initializer builds field descriptors named
 * status, filename and lineNumber, tagged 1, 2 and 3 in that order, each tag coming from
 * EncoderBuilder.value.
 */
package unnamed;

public final class StackFrameEncoder implements BirthEventListener {
  public static final StackFrameEncoder INSTANCE = new StackFrameEncoder();

  static {
    FieldDescriptor.Builder statusBuilder = FieldDescriptor.of("status");
    EncoderBuilder statusTag = new EncoderBuilder();
    statusTag.value(1);
    statusBuilder.annotation(statusTag.build()).build();
    FieldDescriptor.Builder filenameBuilder = FieldDescriptor.of("filename");
    EncoderBuilder filenameTag = new EncoderBuilder();
    filenameTag.value(2);
    filenameBuilder.annotation(filenameTag.build()).build();
    FieldDescriptor.Builder lineNumberBuilder = FieldDescriptor.of("lineNumber");
    EncoderBuilder lineNumberTag = new EncoderBuilder();
    lineNumberTag.value(3);
    lineNumberBuilder.annotation(lineNumberTag.build()).build();
  }

  @Override
  public final void encode(Object value, Object encoder) {
    // A null value fails here, before the context is cast.
    Preconditions2.requireNonNull(value);
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) encoder;
    throw null;
  }
}
