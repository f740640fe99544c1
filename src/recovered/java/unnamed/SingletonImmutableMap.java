/*
 * One-entry immutable map that reads its key from slot 0 and its value from slot 1 of the shared
 * array.
 */
package unnamed;

import java.util.Objects;

/** An immutable map holding a single entry in an alternating key/value array. */
public final class SingletonImmutableMap extends ImmutableMapBase {
  public final transient Object[] values;

  public SingletonImmutableMap(Object key, Object[] values, int entryIndex) {
    this.values = values;
  }

  public static SingletonImmutableMap fromArray(int entryCount, Object[] inTableAndKeyValueArray,
      MapBuilder smartBuilder) {
    // Both slots must be non-null before the entry check runs; the given array itself becomes the
    // map's storage.
    Object k = Objects.requireNonNull(inTableAndKeyValueArray[0]);
    Object v = Objects.requireNonNull(inTableAndKeyValueArray[1]);
    EntryChecks.checkEntry(k, v);
    return new SingletonImmutableMap(
        null, inTableAndKeyValueArray, 1
    );
  }

  @Override
  public final Object get(Object key) {
    // A null key, or any key not equal to the stored key, returns null; the stored key's equals
    // method decides the match.
    return (key != null && values[0].equals(key))
        ? Objects.requireNonNull(values[1])
        : null;
  }

  @Override
  public final int size() {
    return 1;
  }

  @Override
  public final ImmutableSetBase createEntrySet() {
    Object[] values0 = values;
    return new ImmutableMapEntrySet(
        this, values0, 0, 1);
  }

  @Override
  public final ImmutableSetBase createKeySet() {
    // Keys are a one-element view starting at slot 0; createValues views slot 1 in the same way.
    ArrayView keys =
          new ArrayView(
              values, 0, 1);
    return new KeySetView(this, keys);
  }

  @Override
  public final ImmutableCollectionBase createValues() {
    return new ArrayView(
          values, 1, 1);
  }
}
