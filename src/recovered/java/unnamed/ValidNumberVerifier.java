/*
 * Accepts an int only when NumberType.VALID maps it to a non-null value.
 */
package unnamed;

public final class ValidNumberVerifier implements IntFilter {
    public static final IntFilter INSTANCE = new ValidNumberVerifier();

    @Override
    public final boolean accepts(int i) {
        return NumberType.VALID.forNumber(i) != null;
    }
}
