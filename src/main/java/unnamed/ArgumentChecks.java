/*
 * Builds an IllegalArgumentException message by concatenating the three arguments in order, then
 * throws it.
 */
package unnamed;

public final class ArgumentChecks {

    public static final void throwIllegalArgument(String s, Object obj, Object obj1) {
        throw new IllegalArgumentException(new StringBuilder(s).append(obj).append(obj1).toString());
    }
}
