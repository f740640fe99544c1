/*
 * Orders Map.Entry objects by key alone, handing the two keys to the wrapped comparator.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

public final class KeyComparator implements Comparator {
    public final Comparator keyComparator;

    public KeyComparator(Comparator keyComparator) {
      this.keyComparator = keyComparator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final int compare(Object o1, Object o2) {
      // A non-entry argument throws ClassCastException, and a null entry throws
      // NullPointerException before the keys are compared.
      Map.Entry entry1 = (Map.Entry) o1;
      Map.Entry entry2 = (Map.Entry) o2;
      Objects.requireNonNull(entry1);
      Objects.requireNonNull(entry2);
      return keyComparator.compare(entry1.getKey(), entry2.getKey());
    }
}
