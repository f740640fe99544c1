/*
 * Singleton int filter that accepts only 0 and 1; any other value, such as 2 or -1, is rejected.
 */
package unnamed;

public final class ZeroOrOneMatcher implements IntFilter2 {
   public static final IntFilter2 INSTANCE = new ZeroOrOneMatcher();

   @Override
   public final boolean isValidValue(int value) {
      boolean valid;
      if (value != 0 && value != 1) {
         valid = false;
      } else {
         valid = true;
      }

      return valid;
   }
}
