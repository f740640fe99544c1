/*
 * A shared, stateless filter whose isPointerSource accepts exactly the integers 0 through 4 and
 * rejects every other value.
 */
package unnamed;

public final class PointerSourceFilter
implements IntFilter2 {
    public static final IntFilter2 instance = new PointerSourceFilter();

    @Override
    public final boolean isPointerSource(int n) {
        if (n == 0 || n == 1 || n == 2 || n == 3 || n == 4) {
            return true;
        }
        return false;
    }
}
