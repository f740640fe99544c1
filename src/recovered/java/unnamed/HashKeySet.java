/*
 * Set view over the keys of an ObjectHashMap. Membership, size, iteration, add, remove and clear
 * all delegate to the backing map, so changes on either side show in both. The bulk operations
 * call checkMutable first and then fall back to the base class's element-by-element logic. freeze
 * marks the map read-only and hands back the shared EMPTY_SET when nothing is in it.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class HashKeySet extends AbstractSetBase implements Set, Serializable {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Shared empty instance that freeze returns in place of an empty set.
     */
    public static final HashKeySet EMPTY_SET = new HashKeySet(ObjectHashMap.EMPTY.createEmpty());
    public final ObjectHashMap backing;

    public static final class Companion {
        public Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }
    }

    public HashKeySet(ObjectHashMap objectHashMap) {
        // getClass() throws NullPointerException on a null map, so construction fails at once.
        objectHashMap.getClass();
        this.backing = objectHashMap;
    }

    @Override
    public boolean add(Object obj) {
        // A non-negative index from addIndex is reported as an insertion, and a negative one as no
        // change.
        return this.backing.addIndex(obj) >= 0;
    }

    @Override
    public boolean addAll(Collection collection) {
        collection.getClass();
        // Checking mutability before the element loop makes a frozen set fail before any element
        // is touched.
        this.backing.checkMutable();
        return super.addAll(collection);
    }

    @Override
    public void clear() {
        this.backing.clear();
    }

    @Override
    public boolean contains(Object obj) {
        return this.backing.containsKey(obj);
    }

    @Override
    public int getSize() {
        return this.backing.size();
    }

    public final Set freeze() {
        this.backing.setReadOnly();
        // The backing map is frozen either way, even when EMPTY_SET is returned instead of this.
        return size() > 0 ? this : EMPTY_SET;
    }

    @Override
    public boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return this.backing.keyIterator();
    }

    @Override
    public boolean remove(Object obj) {
        return this.backing.removeKey(obj);
    }

    @Override
    public boolean removeAll(Collection collection) {
        collection.getClass();
        this.backing.checkMutable();
        return super.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        collection.getClass();
        this.backing.checkMutable();
        return super.retainAll(collection);
    }

    public HashKeySet() {
        this(new ObjectHashMap());
    }
}
