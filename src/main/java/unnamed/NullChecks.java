/*
 * Throws a NullPointerException carrying the given message; it never returns normally.
 */
package unnamed;

public final class NullChecks {
    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }
}
