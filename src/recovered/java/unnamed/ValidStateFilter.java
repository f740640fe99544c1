/*
 * isValid accepts exactly 0, 1, 2 and 3, rejecting negatives and larger values; INSTANCE is one
 * shared filter.
 */
package unnamed;

public final class ValidStateFilter implements IntValueFilter {
    public static final IntValueFilter INSTANCE = new ValidStateFilter();

    @Override
    public final boolean isValid(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3;
    }
}
