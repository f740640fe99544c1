/*
 * Values view of an `su4` map. `clear` and `size` go straight to the map. Iteration uses the
 * values of the map returned by `p()` when that is non-null, and otherwise an `IndexedValueView`
 * over the map itself.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

public final class MapValuesCollection extends AbstractCollection {
    public final su4 map;

    public MapValuesCollection(su4 map) {
        this.map = map;
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final Iterator iterator() {
        su4 backingMap = this.map;
        Map delegate = backingMap.p();
        return delegate != null ? delegate.values().iterator() : new IndexedValueView(backingMap);
    }

    @Override
    public final int size() {
        return this.map.size();
    }
}
