/*
 * equalOrNull treats two nulls as equal and otherwise defers to a.equals(b).
 */
package unnamed;

public abstract class Equality extends ed6 {

    public static boolean equalOrNull(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
