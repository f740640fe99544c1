/*
 * Singleton encoder whose static initializer builds field descriptors "metric" with tag 1 and
 * "result" with tag 2; encode requires a non-null object and casts the second argument to an
 * ObjectEncoderContext.
 */
package unnamed;

public final class MetricEncoder implements BirthEventListener {
  public static final MetricEncoder INSTANCE = new MetricEncoder();

  static {
    FieldDescriptor.Builder metricBuilder = FieldDescriptor.builder("metric");
    ProtoTagBuilder metricTag = new ProtoTagBuilder();
    metricTag.tag(1);
    metricBuilder.withProperty(metricTag.build()).build();
    FieldDescriptor.Builder resultBuilder = FieldDescriptor.builder("result");
    ProtoTagBuilder resultTag = new ProtoTagBuilder();
    resultTag.tag(2);
    resultBuilder.withProperty(resultTag.build()).build();
  }

  @Override
  public final void encode(Object obj, Object obj2) {
    Preconditions2.checkNotNull(obj);
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
    throw null;
  }
}
