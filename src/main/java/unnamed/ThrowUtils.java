/*
 * Always throws IllegalArgumentException; for example, "bad ", 3, "x" produces "bad 3x".
 */
package unnamed;

public final class ThrowUtils {
  
  public static void throwFormatted(String head, int partKey, Object partValue) {
    throw new IllegalArgumentException(
        (new StringBuilder(head))
        .append(partKey)
        .append(partValue)
        .toString());
  }
}
