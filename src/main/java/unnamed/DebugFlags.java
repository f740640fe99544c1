/*
 * Reports debug mode; isDebugEnabled always returns false.
 */
package unnamed;

public abstract class DebugFlags {
    public static boolean isDebugEnabled() {
        return false;
    }
}
