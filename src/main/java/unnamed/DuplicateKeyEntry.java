/*
 * Carries a key that occurred twice, along with the two values found for it, and turns them into
 * an IllegalArgumentException describing the clash.
 */
package unnamed;

public final class DuplicateKeyEntry {
   public final Object key;
   public final Object first;
   public final Object second;

   public DuplicateKeyEntry(Object key, Object first, Object second) {
      this.key = key;
      this.first = first;
      this.second = second;
   }

   /**
    * The key is written twice, once before each value, so key k with values 1 and 2 gives
    * "Multiple entries with same key: k=1 and k=2".
    */
   public final IllegalArgumentException createException() {
      Object secondValue = this.second;
      Object firstValue = this.first;
      Object duplicateKey = this.key;
      StringBuilder sb = new StringBuilder("Multiple entries with same key: ");
      sb.append(duplicateKey);
      sb.append("=");
      sb.append(firstValue);
      sb.append(" and ");
      sb.append(duplicateKey);
      sb.append("=");
      sb.append(secondValue);
      return new IllegalArgumentException(sb.toString());
   }
}
