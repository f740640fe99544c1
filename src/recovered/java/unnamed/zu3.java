/*
 * Singleton predicate accepting only the int values 0, 1 and 2.
 */
package unnamed;

public final class zu3 implements mg4 {
    public static final mg4 a = new zu3();

    @Override
    public final boolean a(int value) {
        return value == 0 || value == 1 || value == 2;
    }
}
