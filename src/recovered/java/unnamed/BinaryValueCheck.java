/*
 * Shared stateless filter that accepts only 0 and 1; every other int fails.
 */
package unnamed;

public final class BinaryValueCheck implements IntFilter2 {
   public static final IntFilter2 INSTANCE = new BinaryValueCheck();

   @Override
   public final boolean isValid(int value) {
      return value == 0 || value == 1;
   }
}
