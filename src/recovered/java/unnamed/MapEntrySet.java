/*
 * Presents a ProtoMap as a set of its entries; every operation goes straight to the map, so
 * changes through the set show in the map and the other way round. An entry counts as present when
 * its key maps to an equal value, and iteration uses an EntryIterator over the same map.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class MapEntrySet extends AbstractSet {
    public final ProtoMap map;

    public MapEntrySet(ProtoMap protoMap, MapAccessToken mapAccessToken) {
        this.map = protoMap;
    }

    @Override // java.util.AbstractSet, java.util.Collection, java.util.Set
    public final boolean add(Object obj) {
        // An entry already present leaves the map as it is and returns false; otherwise the key is
        // put, replacing any different value. Keys must be Comparable.
        if (contains((Map.Entry) obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        this.map.put((Comparable) entry.getKey(), entry.getValue());
        return true;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final void clear() {
        this.map.clear();
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Object obj2 = this.map.get(entry.getKey());
        Object value = entry.getValue();
        // The same reference, both null included, counts as present; so an entry (k, null) matches
        // even when k is absent from the map. Other values are compared with equals.
        if (obj2 != value) {
            return obj2 != null && obj2.equals(value);
        }
        return true;
    }

    @Override // java.util.AbstractCollection, java.lang.Iterable, java.util.Collection, java.util.Set
    public final Iterator iterator() {
        return new EntryIterator(this.map, null);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final boolean remove(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        // Removes only on a matching value: (k, v) with k mapped to w leaves the map unchanged and
        // returns false.
        if (!contains(entry)) {
            return false;
        }
        this.map.remove(entry.getKey());
        return true;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.Set
    public final int size() {
        return this.map.size();
    }
}
