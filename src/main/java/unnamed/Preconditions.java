/*
 * Builds an IllegalArgumentException message by concatenating a prefix and two values, then throws
 * it.
 */
package unnamed;

public final class Preconditions {
    public static void throwIllegalArgument(String str, Object first, Object second) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(first);
        sb.append(second);
        throw new IllegalArgumentException(sb.toString().toString());
    }
}
