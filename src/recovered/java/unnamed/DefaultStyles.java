/*
 * Holds the two default style holders, PRIMARY then SECONDARY, in a shared static array.
 */
package unnamed;

public abstract class DefaultStyles {

    public static final ByteArrayHolder[] DEFAULT_STYLES;

    static {
        DEFAULT_STYLES = new ByteArrayHolder[]{DefaultStyleHolders.PRIMARY, DefaultStyleHolders.SECONDARY};
    }
}
