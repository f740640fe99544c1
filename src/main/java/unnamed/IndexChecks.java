/*
 * Throws a NullPointerException that carries the given index in its message.
 */
package unnamed;

public final class IndexChecks {
  public static void checkIndex(int index) {
    throw new NullPointerException("at index " + index);
  }
}
