/*
 * Immutable set holding exactly one non-null element. Membership is decided by element.equals,
 * size is always 1, and the hash and string form come from the element.
 */
package unnamed;

import java.util.Iterator;

public final class SingletonSet extends i05 {
  public final transient Object element;

  public SingletonSet(Object element) {
    // Rejects null with a NullPointerException, so contains, hashCode and toString can call the
    // element directly.
    element.getClass();
    this.element = element;
  }

  @Override
  public boolean contains(Object target) {
    // contains(null) is false, since equals with null returns false.
    return element.equals(target);
  }

  @Override
  public int f(Object[] dst, int offset) {
    dst[offset] = element;
    return offset + 1;
  }

  @Override
  public int hashCode() {
    return element.hashCode();
  }

  @Override
  public Iterator iterator() {
    return new k15(element);
  }

  @Override
  public e45 k() {
    return new k15(element);
  }

  @Override
  public xz4 p() {
    return xz4.q(element);
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public String toString() {
    // The char '[' joins a String, so this concatenates; an element printing as "a" gives "[a]".
    return '[' + element.toString() + ']';
  }

}
