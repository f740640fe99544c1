/*
 * The present case of an optional value. equals, hashCode and toString all dereference the stored
 * value directly.
 */
package unnamed;

public final class OptionalPresent extends AbstractOptional {
   public final Object value;

   public OptionalPresent(Object value) {
      this.value = value;
   }

   @Override
   public final Object get() {
      return this.value;
   }

   @Override
   public final boolean isPresent() {
      return true;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof OptionalPresent) {
         OptionalPresent present = (OptionalPresent)other;
         // Equal only to another present optional holding an equal value. This, hashCode and
         // toString all require a non-null value.
         return this.value.equals(present.value);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.value.hashCode() + 1502476572;
   }

   @Override
   public final String toString() {
      return "Optional.of(" + this.value.toString() + ")";
   }
}
