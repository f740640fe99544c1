/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
 */
package unnamed;

public abstract class ObjectUtils {
    public static boolean nullSafeEquals(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }
}
