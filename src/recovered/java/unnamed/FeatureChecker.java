/*
 * Shared filter that accepts a value when EnumCodes.toCode maps it to a nonzero code.
 */
package unnamed;

public final class FeatureChecker implements IntFilter2 {
	public static final IntFilter2 INSTANCE = new FeatureChecker();

	@Override
	public final boolean isSupported(int i) {
		return EnumCodes.toCode(i) != 0;
	}
}
