/*
 * Presents a wrapped map's keys as a set view: size, emptiness and membership read the map
 * directly, while subclasses supply the iteration.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public abstract class MapKeyCollection extends BaseSet {
  public final Map backingMap;

  public MapKeyCollection(Map backingMap) {
    // A null map fails here, at construction, rather than at the first query.
    this.backingMap = Objects.requireNonNull(backingMap);
  }

  @Override
  public final int size() {
    return backingMap.size();
  }

  @Override
  public final boolean isEmpty() {
    return backingMap.isEmpty();
  }

  @Override
  public abstract Iterator iterator();

  @Override
  public final boolean contains(Object key) {
    return backingMap.containsKey(key);
  }
}
