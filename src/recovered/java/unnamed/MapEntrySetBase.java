/*
 * Entry-set view over a map that subclasses supply through backingMap, answering size and
 * membership from that map.
 */
package unnamed;

import java.util.Map;

public abstract class MapEntrySetBase extends i05 {
    public abstract b05 backingMap();

    @Override
    public final boolean contains(Object object) {
        // Non-entries are never members. An entry is a member only when the map holds a non-null
        // value for its key that equals the entry's value, so a map value of null never matches.
        if (!(object instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) object;
        Object entryKey = entry.getKey();
        Object value = backingMap().get(entryKey);
        return value != null && value.equals(entry.getValue());
    }

    @Override
    public final int hashCode() {
        return y25.a(backingMap().d_4());
    }

    @Override
    public final boolean n() {
        return false;
    }

    @Override
    public final int size() {
        return backingMap().size();
    }
}
