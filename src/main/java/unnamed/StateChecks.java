/*
 * Throws IllegalStateException whose message is the given text followed by the value's string
 * form.
 */
package unnamed;

public final class StateChecks {
  public static void failWith(String message, Object value) {
    StringBuilder sb = new StringBuilder(message);
    sb.append(value);
    throw new IllegalStateException(sb.toString());
  }
}
