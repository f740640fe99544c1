/*
 * Adds the RandomAccess marker to nq4 and passes all four constructor arguments straight to it.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessListView extends nq4 implements RandomAccess {
    public RandomAccessListView(tq4 parentJob, Object channel, List state, aq4 paramsProvider) {
        super(parentJob, channel, state, paramsProvider);
    }
}
