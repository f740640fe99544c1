/*
 * Wraps a LinkedHashMap kept in access order, so get and put move a key to the end and entries()
 * iterates from least to most recently used.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Set;

public final class LruStore {
    public final LinkedHashMap map;

    public LruStore(int initialCapacity, float loadFactor) {
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    public Object get(Object key) {
        // getClass() throws NullPointerException on a null key, or value in put, before the map is
        // touched.
        key.getClass();
        return this.map.get(key);
    }

    public Set entries() {
        Set entries = map.entrySet();
        //noinspection ConstantValue
        entries.getClass();
        return entries;
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    public Object put(Object key, Object value) {
        key.getClass();
        value.getClass();
        return this.map.put(key, value);
    }

    public Object remove(Object key) {
        key.getClass();
        return this.map.remove(key);
    }
}
