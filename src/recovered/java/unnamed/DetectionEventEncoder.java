/*
 * Encoder for detection events. Loading the class creates the single INSTANCE and builds one
 * FieldSpec for each of four named fields: errorCode, isColdCall, imageInfo and detectorOptions.
 * Each spec gets its own EncoderBuilder property, with tags numbered 1 through 4 in that order.
 */
package unnamed;

public final class DetectionEventEncoder 
    implements BirthEventListener {
  public static final DetectionEventEncoder INSTANCE;

  static {
    INSTANCE = new DetectionEventEncoder();
    // Each field follows the same steps: create a builder by name, set its numeric tag, attach the
    // built property, then build.
    FieldSpec.Builder errorCode = FieldSpec.builder("errorCode");
    EncoderBuilder errorCodeTag = new EncoderBuilder();
    errorCodeTag.setTag(1);
    errorCode.withProperty(errorCodeTag.build()).build();
    FieldSpec.Builder isColdCall = FieldSpec.builder("isColdCall");
    EncoderBuilder isColdCallTag = new EncoderBuilder();
    isColdCallTag.setTag(2);
    isColdCall.withProperty(isColdCallTag.build()).build();
    FieldSpec.Builder imageInfo = FieldSpec.builder("imageInfo");
    EncoderBuilder imageInfoTag = new EncoderBuilder();
    imageInfoTag.setTag(3);
    imageInfo.withProperty(imageInfoTag.build()).build();
    FieldSpec.Builder detectorOptions = FieldSpec.builder("detectorOptions");
    EncoderBuilder detectorOptionsTag = new EncoderBuilder();
    detectorOptionsTag.setTag(4);
    detectorOptions.withProperty(detectorOptionsTag.build()).build();
  }

  @Override
  public final void encode(Object object1, Object object2) {
    // The first argument goes through Preconditions2.check before the second is cast to
    // EncoderContext.
    Preconditions2.check(object1);
    EncoderContext objectEncoderContext = (EncoderContext) object2;
    throw null;
  }
}
