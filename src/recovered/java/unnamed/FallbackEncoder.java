package unnamed;

// Used to handle when there is no Encoder found for a particular class.
public final class FallbackEncoder implements BirthEventListener {
  public final static FallbackEncoder INSTANCE = new FallbackEncoder();

  @Override
  public final void encode(Object obj, Object encoderContext) {
    final ObjectEncoderContext c = (ObjectEncoderContext) encoderContext;
    BirthEventListener defaultEncoder = EncoderDefaults.defaultEncoder;
    // This always throws, naming the object's runtime type that has no registered encoder.
    throw new ConfigException(
        "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }
}
