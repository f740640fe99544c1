/*
 * Iterator view that yields a CompactMap's values by position through valueAtIndex.
 */
package unnamed;

public final class IndexedValueView extends MapIteratorBase {
    public final CompactMap source;

    public IndexedValueView(CompactMap map) {
        super(map, null);
        this.source = map;
    }

    @Override
    public final Object valueAt(int i) {
        return CompactMap.valueAtIndex(this.source, i);
    }
}
