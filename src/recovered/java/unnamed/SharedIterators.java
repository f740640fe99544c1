/*
 * Provides one shared empty Iterable and one shared empty Iterator, created once in the static
 * initializer, so callers reuse the same instances.
 */
package unnamed;

import java.util.Iterator;

public abstract class SharedIterators {

    public static final Iterable EMPTY_ITERABLE;
    public static final Iterator EMPTY_ITERATOR;

    static {
        EMPTY_ITERATOR = new EmptyIteratorImpl();
        EMPTY_ITERABLE = new EmptyIterableImpl();
    }

    public static Iterable emptyIterable() {
        return EMPTY_ITERABLE;
    }

    public static Iterator emptyIterator() {
        return EMPTY_ITERATOR;
    }
}
