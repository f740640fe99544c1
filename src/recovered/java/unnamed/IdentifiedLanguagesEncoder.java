/*
 * Singleton ObjectEncoder whose static initializer builds one descriptor, identifiedLanguages,
 * with tag 1.
 */
package unnamed;

public final class IdentifiedLanguagesEncoder implements ObjectEncoder {
   public static final IdentifiedLanguagesEncoder INSTANCE = new IdentifiedLanguagesEncoder();

   // The descriptor is built here but not kept.
   static {
      FieldDescriptor.Builder identifiedLanguages = FieldDescriptor.builder("identifiedLanguages");
      EncoderBuilder property = new EncoderBuilder();
      property.setTag(1);
      identifiedLanguages.withProperty(property.build()).build();
   }

   @Override
   public final void encode(Object value, Object context) {
      // After Preconditions2.check sees value, context is cast to ObjectEncoderContext, so any
      // other context type throws ClassCastException.
      Preconditions2.check(value);
      ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
      throw null;
   }
}
