/*
 * Accepts an int only when it is 0 through 4 inclusive and rejects every other value, negatives
 * included. INSTANCE is the shared filter.
 */
package unnamed;

public final class ValidStateChecker implements IntFilter2 {

    public static final IntFilter2 INSTANCE = new ValidStateChecker();

    @Override
    public final boolean isValid(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }
}
