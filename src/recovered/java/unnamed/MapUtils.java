/*
 * getOrThrow tells a key mapped to null apart from an absent key: only absence throws
 * NoSuchElementException, and a KeyedMap answers through its own getOrThrow.
 */
package unnamed;

import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapUtils {
    public static final Object getOrThrow(final Map map, final Object key) {
        // Fails fast with NullPointerException on a null map.
        map.getClass();
        if (map instanceof KeyedMap) {
            return ((KeyedMap) map).getOrThrow(key);
        }
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }
}
