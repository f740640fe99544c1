/*
 * Singleton ObjectEncoder. Its static initializer builds descriptors for two fields:
 * detectorOptions with tag 1 and errorCode with tag 2.
 */
package unnamed;

public final class DetectorEncoder implements ObjectEncoder {
   public static final DetectorEncoder INSTANCE = new DetectorEncoder();

   // The descriptors are built here but not kept.
   static {
      FieldDescriptor.Builder detectorOptions = FieldDescriptor.builder("detectorOptions");
      EncoderBuilder detectorProperty = new EncoderBuilder();
      detectorProperty.setTag(1);
      detectorOptions.withProperty(detectorProperty.build()).build();
      FieldDescriptor.Builder errorCode = FieldDescriptor.builder("errorCode");
      EncoderBuilder errorProperty = new EncoderBuilder();
      errorProperty.setTag(2);
      errorCode.withProperty(errorProperty.build()).build();
   }

   @Override
   public final void encode(Object value, Object context) {
      // value goes through Preconditions2.check, then context is cast to ObjectEncoderContext, so
      // a context of any other type throws ClassCastException.
      Preconditions2.check(value);
      ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
      throw null;
   }
}
