/*
 * Read-only list of a map's entries, where each entry is made on demand from the
 * ImmutableMapEntrySet's flat array.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Objects;

public final class ImmutableEntryList extends IndexedImmutableList {
    public final ImmutableMapEntrySet map;

    public ImmutableEntryList(ImmutableMapEntrySet map) {
        this.map = map;
    }

    // Keys and values are stored alternately in one array.
    @Override
    public final Object get(int i) {
        // The index is checked against the entry count, so only 0..size−1 is valid.
        IndexPreconditions.checkElementIndex(i, ImmutableMapEntrySet.sizeOf(this.map), "index");
        Object[] entries = ImmutableMapEntrySet.entriesOf(this.map);
        // Entry i's key sits at 2i and its value at 2i+1; for example, i = 3 reads slots 6 and 7.
        int keyIndex = i + i;
        Object obj = entries[keyIndex];
        Objects.requireNonNull(obj);
        Object obj2 = ImmutableMapEntrySet.entriesOf(this.map)[keyIndex + 1];
        Objects.requireNonNull(obj2);
        // A new entry object is created on each call, so two get(i) results are equal but not the
        // same object.
        return new AbstractMap.SimpleImmutableEntry<>(obj, obj2);
    }

    @Override
    public final int size() {
        return ImmutableMapEntrySet.sizeOf(this.map);
    }
}
