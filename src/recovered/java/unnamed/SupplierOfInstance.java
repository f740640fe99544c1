/*
 * Supplier that always returns the one value it was built with. Two instances are equal when
 * NullSafeObjects.equalsNullSafe finds their values equal, and toString shows the wrapped value.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;

public final class SupplierOfInstance implements Serializable, Supplier2 {
   public final Object value;

   public SupplierOfInstance(Object instance) {
      this.value = instance;
   }

   @Override
   public final boolean equals(Object obj) {
      if (obj instanceof SupplierOfInstance) {
         SupplierOfInstance that = (SupplierOfInstance)obj;
         return NullSafeObjects.equalsNullSafe(this.value, that.value);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Arrays.hashCode over one element gives 31 + value.hashCode(), or 31 when the value is
      // null.
      return Arrays.hashCode(new Object[]{this.value});
   }

   @Override
   public final String toString() {
      return "Suppliers.ofInstance(" + this.value + ")";
   }

   @Override
   public final Object get() {
      return this.value;
   }
}
