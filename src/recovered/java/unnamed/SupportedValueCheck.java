/*
 * A stateless filter exposed through one shared instance. Negative values and values from 3 upward
 * are rejected.
 */
package unnamed;

/** Accepts only the values 0, 1 and 2. */
public final class SupportedValueCheck implements IntFilter2 {

  public static final IntFilter2 INSTANCE = new SupportedValueCheck();

  @Override
  public final boolean isSupported(int number) {
    return number == 0 || number == 1 || number == 2;
  }
}
