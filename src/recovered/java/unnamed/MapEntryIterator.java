/*
 * Iterates an ObjectMap's entries, first every entry of its backing map, then its entry list from
 * last to first. index starts at the list size and counts down, and the map iterator is created
 * lazily on first use.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MapEntryIterator implements Iterator {
    public Iterator mapIterator;
    public final ObjectMap owner;
    public int index;

    public MapEntryIterator(ObjectMap objectMap) {
        this.owner = objectMap;
        this.index = ObjectMap.entryList(objectMap).size();
    }

    public final Iterator getMapIterator() {
        if (this.mapIterator == null) {
            this.mapIterator = ObjectMap.backingMap(this.owner).entrySet().iterator();
        }
        Iterator it = this.mapIterator;
        return it;
    }

    @Override
    public boolean hasNext() {
        int i = this.index;
        // Example: with three list entries, index goes 3, 2, 1, 0, giving list items 2, 1 and 0
        // once the map is exhausted; the size check stops early if the list has shrunk below
        // index.
        return (i > 0 && i <= ObjectMap.entryList(this.owner).size()) || getMapIterator().hasNext();
    }

    @Override
    public Object next() {
        if (getMapIterator().hasNext()) {
            Object next = getMapIterator().next();
            return (Map.Entry) next;
        }
        List entryList = ObjectMap.entryList(this.owner);
        int i = this.index - 1;
        this.index = i;
        Object obj = entryList.get(i);
        return (Map.Entry) obj;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public MapEntryIterator(ObjectMap objectMap, MapHelper defaultConstructorMarker) {
        this(objectMap);
    }
}
