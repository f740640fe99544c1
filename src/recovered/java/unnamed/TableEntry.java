/*
 * Map entry of a CompactMap that keeps its key and a cached index. When the table has a delegate
 * map, every read and write goes there; otherwise the index is rechecked against the key before
 * use, so the entry stays valid after the table is rearranged.
 */
package unnamed;

import java.util.Map;

public final class TableEntry extends EntryBase {
    public int index;
    public final Object key;
    public final CompactMap table;

    public TableEntry(CompactMap map, int i) {
        super();
        this.table = map;
        this.key = CompactMap.keyAtIndex(map, i);
        this.index = i;
    }

    /**
     * The cached index is kept only if it is in range and still holds this key. Index 3 in a table
     * shrunk to 3 entries fails the range check and is looked up again by key, giving -1 if the
     * key is gone.
     */
    public final void refreshIndex() {
        int i = this.index;
        if (i != -1 && i < this.table.size() && Equality.equalOrNull(this.key, CompactMap.keyAtIndex(this.table, this.index))) {
            return;
        }
        this.index = CompactMap.indexOfKey(this.table, this.key);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        Map delegate = this.table.delegateOrNull();
        if (delegate != null) {
            return delegate.get(this.key);
        }
        refreshIndex();
        int i = this.index;
        if (i == -1) {
            return null;
        }
        return CompactMap.valueAtIndex(this.table, i);
    }

    @Override
    public final Object setValue(Object obj) {
        Map delegate = this.table.delegateOrNull();
        if (delegate != null) {
            return delegate.put(this.key, obj);
        }
        refreshIndex();
        int i = this.index;
        // A key removed since the entry was made is put back with the new value, and null is
        // returned as for a new mapping.
        if (i == -1) {
            this.table.put(this.key, obj);
            return null;
        }
        Object oldValue = CompactMap.valueAtIndex(this.table, i);
        CompactMap.setValueAtIndex(this.table, this.index, obj);
        return oldValue;
    }
}
