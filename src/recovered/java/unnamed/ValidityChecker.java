/*
 * Singleton check that accepts a number exactly when wj5.a returns non-null for it.
 */
package unnamed;

public final class ValidityChecker implements fs5 {
  public static final fs5 INSTANCE = new ValidityChecker();

  @Override
  public final boolean a(int number) {
    return wj5.a(number) != null;
  }
}
