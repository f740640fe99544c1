/*
 * Throws an IndexOutOfBoundsException whose message joins all five arguments in order, with no
 * separators.
 */
package unnamed;

public final class IndexChecks2 {
    public static void throwIndexOutOfBounds(int index, Object text, int length, Object value, int size) {
        throw new IndexOutOfBoundsException(new StringBuilder().append(index).append(text).append(length).append(value).append(size).toString());
    }
}
