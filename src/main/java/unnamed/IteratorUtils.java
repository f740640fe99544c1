/*
 * Empties the underlying collection through the iterator by calling next and then remove until
 * nothing is left.
 */
package unnamed;

import java.util.Iterator;

public abstract class IteratorUtils {

    /**
     * Drain the iterator.
     */
    public static void drainIterator(Iterator<?> iterator) {
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
}
