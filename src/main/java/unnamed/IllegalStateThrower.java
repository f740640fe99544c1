/*
 * Appends value to the given builder, then throws IllegalStateException carrying the builder's
 * full text.
 */
package unnamed;

public final class IllegalStateThrower {
    public static void throwWithMessage(StringBuilder sb, Object value) {
        sb.append(value);
        String msg = sb.toString();
        throw new IllegalStateException(msg);
    }
}
