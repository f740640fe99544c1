/*
 * Shared mg4 whose check accepts only the ints 0 to 3; e.g. 2 passes, while 4 or -1 do not.
 */
package unnamed;

public final class ok4 implements mg4 {
    public static final mg4 a = new ok4();

    @Override
    public final boolean a(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3;
    }
}
