/*
 * Equality that tolerates nulls: the same reference, including two nulls, is equal, and a null
 * first argument matches only null.
 */
package unnamed;

public abstract class NullSafeObjects
extends ObjectBase {
    public static boolean equalsNullSafe(Object object, Object object2) {
        if (object == object2) {
            return true;
        }
        boolean bl = object != null && object.equals(object2);
        return bl;
    }
}
