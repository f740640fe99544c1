/*
 * Declares a singleton encoder. Its static initializer builds field descriptors named
 * inferenceCommonLogEvent, imageInfo, errorCode and params, with tags 1 to 4 in that order.
 */
package unnamed;

public final class InferenceLogEncoder2
   implements BirthEventListener
{
   public static final InferenceLogEncoder2 INSTANCE = new InferenceLogEncoder2();

   /**
    * Each descriptor pairs a field name passed to sa0.a with an EncoderBuilder whose tag is set
    * through setTag before build.
    */
   static
   {
      sa0.b inferenceCommonDescriptor = sa0.a("inferenceCommonLogEvent");
      EncoderBuilder inferenceCommonBuilder = new EncoderBuilder();
      inferenceCommonBuilder.setTag(1);
      inferenceCommonDescriptor.b(inferenceCommonBuilder.build()).a();

      sa0.b imageInfoDescriptor = sa0.a("imageInfo");
      EncoderBuilder imageInfoBuilder = new EncoderBuilder();
      imageInfoBuilder.setTag(2);
      imageInfoDescriptor.b(imageInfoBuilder.build()).a();

      sa0.b errorCodeDescriptor = sa0.a("errorCode");
      EncoderBuilder errorCodeBuilder = new EncoderBuilder();
      errorCodeBuilder.setTag(3);
      errorCodeDescriptor.b(errorCodeBuilder.build()).a();

      sa0.b paramsDescriptor = sa0.a("params");
      EncoderBuilder paramsBuilder = new EncoderBuilder();
      paramsBuilder.setTag(4);
      paramsDescriptor.b(paramsBuilder.build()).a();
   }

   @Override
   public final void encode(Object o, Object o2)
   {
      ValueCheck.check(o);
      bd1 ctx = (bd1) o2;
      throw null;
   }
}
