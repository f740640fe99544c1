/*
 * Singleton encoder whose static initializer builds a field descriptor named "format" with integer
 * tag 1 and keeps it in FORMAT_DESCRIPTOR; encode requires a non-null object and casts the second
 * argument to an ObjectEncoderContext.
 */
package unnamed;

public final class FormatEncoder implements BirthEventListener {
  public static final FormatEncoder INSTANCE = new FormatEncoder();
  public static final FieldDescriptor FORMAT_DESCRIPTOR;

  static {
    FieldDescriptor.Builder builder = FieldDescriptor.builder("format");
    IntTagBuilder tagBuilder = new IntTagBuilder();
    tagBuilder.tag(1);
    FORMAT_DESCRIPTOR = builder.withProperty(tagBuilder.build()).build();
  }

  @Override
  public final void encode(Object obj, Object obj2) {
    Preconditions2.checkNotNull(obj);
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
    throw null;
  }
}
