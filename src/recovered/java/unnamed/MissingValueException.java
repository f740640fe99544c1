/*
 * Unchecked exception naming the missing Feature. Its message is "Missing " followed by the
 * feature's string form, or by "null" when cause is null.
 */
package unnamed;

public final class MissingValueException extends UnsupportedOperationException {
   public final Feature cause;

   public MissingValueException(Feature cause) {
      this.cause = cause;
   }

   @Override
   public String getMessage() {
      return "Missing ".concat(String.valueOf(this.cause));
   }
}
