/*
 * Builds short strings for objects: the simple class name, the identity hash in hex, and a form
 * for `qp` objects that depends on whether they are `i30` instances.
 */
package unnamed;

public abstract class ObjectStrings {
    public static final String getSimpleClassName(Object obj) {
        return obj.getClass().getSimpleName();
    }

    public static final String identityHash(Object obj) {
        // For example, an identity hash of 255 gives `ff`.
        return Integer.toHexString(System.identityHashCode(obj));
    }

    public static final String safeToString(qp obj) {
        // `i30` instances use their own `toString`; every other object gets its text plus `@` plus
        // its identity hash.
        if (obj instanceof i30) {
            return obj.toString();
        }
        Object value;
        try {
            value = k12.a(obj + "@" + identityHash(obj));
        } catch (Throwable throwable) {
            value = k12.a(n12.a(throwable));
        }
        // Falls back to the class name when toString() failed.
        return (String) (k12.b(value) != null ? obj.getClass().getName() + "@" + identityHash(obj) : value);
    }
}
