/*
 * Shared matcher that accepts exactly the states 0, 1 and 2 and rejects every other int.
 */
package unnamed;

/**
 * 仅接受取值 0、1、2。
 */
public final class StateFilter implements ValueMatcher {
    public static final ValueMatcher INSTANCE = new StateFilter();

    @Override
    public final boolean accepts(int state) {
        return state == 0 || state == 1 || state == 2;
    }
}
