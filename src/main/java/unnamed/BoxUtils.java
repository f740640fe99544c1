/*
 * Wraps a primitive boolean in its shared Boolean object through Boolean.valueOf.
 */
package unnamed;

public abstract class BoxUtils {
    public static final Boolean box(boolean value) {
        return Boolean.valueOf(value);
    }
}
