/*
 * Abstract options base whose constructor ignores the source passed in.
 */
package unnamed;

public abstract class BaseOptions {

    public static final int DEFAULT_MODE = 0;

    public BaseOptions(OptionsSource source) {
    }
}
