/*
 * Singleton JSON element with no content: all instances compare equal, share the class's hash
 * code, and deepCopy returns the shared INSTANCE.
 */
package unnamed;

public final class EmptyValue extends JsonElement {
   public static final EmptyValue INSTANCE = new EmptyValue();

   @Override
   public boolean equals(Object other) {
      return other instanceof EmptyValue;
   }

   @Override
   public int hashCode() {
      return EmptyValue.class.hashCode();
   }

   @Override
   public EmptyValue deepCopy() {
      return INSTANCE;
   }
}
