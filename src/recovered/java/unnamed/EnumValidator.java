/*
 * Validates a number by checking that dc5.a.a returns a non-null result for it.
 */
package unnamed;

public final class EnumValidator implements fs5 {
   public static final fs5 INSTANCE = new EnumValidator();

   public EnumValidator() {
      super();
   }

   @Override
   public final boolean a(int number) {
      return dc5.a.a(number) != null;
   }
}
