/*
 * Base for immutable sets: equality follows the Set contract, hashing goes through SetHashing, and
 * an array form of the elements is built on first use and then cached.
 */
package unnamed;

import java.util.Set;

public abstract class AbstractSetCollection extends ImmutableCollectionBase implements Set {
    public transient ImmutableArray cachedHashSet;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            try {
                if (size() == set.size()) {
                    if (containsAll(set)) {
                        return true;
                    }
                }
            } catch (NullPointerException | ClassCastException ignored) {
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return SetHashing.hash(this);
    }

    /**
     * Built lazily without locking, so racing threads may each build one; the transient field is
     * rebuilt after deserialization.
     */
    public final ImmutableArray getIndexSet() {
        ImmutableArray cached = this.cachedHashSet;
        if (cached == null) {
            cached = createIndexSet();
            this.cachedHashSet = cached;
        }
        return cached;
    }

    public ImmutableArray createIndexSet() {
        Object[] array = toArray();
        ImmutableListIterator emptyIterator = ImmutableArray.EMPTY;
        return ImmutableArray.fromArray(array, array.length);
    }
}
