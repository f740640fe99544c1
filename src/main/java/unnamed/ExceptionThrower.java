/*
 * Always throws an IllegalStateException whose message concatenates three parts, keeping the given
 * cause.
 */
package unnamed;

public final class ExceptionThrower {
    public static void throwIllegalState(Object part1, Object part2, Object part3, Throwable cause) {
        throw new IllegalStateException("" + part1 + part2 + part3, cause);
    }

}
