/*
 * Provider that calls its supplier once, on the first get, and returns the cached result
 * afterwards, using double-checked locking on volatile fields.
 */
package unnamed;

public class LazyValue<T> implements Provider<T> {
   /**
    * A private sentinel rather than null, so a supplier that returns null is cached too and not
    * called again.
    */
   public static final Object UNINITIALIZED = new Object();
   public volatile Object value = UNINITIALIZED;
   public volatile Provider<T> supplier;

   public LazyValue(Provider<T> supplier) {
      this.supplier = supplier;
   }

   @Override
   public T get() {
      Object current = this.value;
      Object uninitialized = UNINITIALIZED;
      if (current == uninitialized) {
         Object result;
         synchronized (this) {
            result = this.value;
            if (result == uninitialized) {
               result = this.supplier.get();
               this.value = result;
               // The supplier reference is cleared after its one use so whatever it holds can be
               // collected; it is not needed again because value no longer equals the sentinel.
               this.supplier = null;
            }
         }

         return (T) result;
      }

      return (T) current;
   }
}
