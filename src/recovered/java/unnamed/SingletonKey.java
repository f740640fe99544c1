/*
 * Every SingletonKey equals every other, and all of them share one class-based hash code.
 */
package unnamed;

public final class SingletonKey implements Registry.Key {
  @Override
  public final boolean equals(Object o) {
    return o instanceof SingletonKey;
  }

  @Override
  public final int hashCode() {
    return Hashes.classHash(SingletonKey.class);
  }
}
