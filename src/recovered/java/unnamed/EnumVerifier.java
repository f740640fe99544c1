package unnamed;

/** Verifies that an int is a known enum value. */
public final class EnumVerifier implements IntFilter {
  public static final IntFilter VERIFIER = new EnumVerifier();

  @Override
  public final boolean accepts(int number) {
    return ProtoEnumRegistry.ENUM_LOOKUP.findByNumber(number) != null;
  }
}
