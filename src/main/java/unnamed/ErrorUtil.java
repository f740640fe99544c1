/*
 * Always throws IllegalArgumentException whose message is the given text with the value appended.
 */
package unnamed;

public final class ErrorUtil {
    public static void failWithValue(String message, long value) {
        throw new IllegalArgumentException(message + value);
    }
}
