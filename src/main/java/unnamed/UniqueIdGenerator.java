/*
 * Hands out random ids that stay unique across the process, keeping each allocated id in a shared
 * static list until releaseId removes it. Both methods synchronize on the class, so allocation and
 * release are serialised against each other.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class UniqueIdGenerator {
    public static final Random random = new Random();
    public static final List usedIds = new ArrayList();
    private static final int FORBIDDEN_MASK = 1025;

    /**
     * Picks a random unused id below upperLim: from [upperLim - 10000, upperLim) above 20000,
     * otherwise from [upperLim / 2, upperLim), never 1025. Throws IllegalStateException when every
     * id in that range is taken.
     */
    public static synchronized int allocateId(int upperLim) {
        int lowerLim;
        if (upperLim > 20000) {
            lowerLim = upperLim - 10000;
        } else {
            lowerLim = upperLim / 2;
        }
        // Free slots are counted first so that a full range throws instead of looping forever.
        // Example: upperLim 3000 gives [1500, 3000) with 1500 slots, and none is dropped for 1025
        // because it lies below 1500.
        int free = upperLim - lowerLim - (lowerLim <= FORBIDDEN_MASK && FORBIDDEN_MASK < upperLim ? 1 : 0);
        for (Object id : usedIds) {
            int used = (Integer) id;
            if (used >= lowerLim && used < upperLim && used != FORBIDDEN_MASK) {
                free--;
            }
        }
        if (free <= 0) {
            throw new IllegalStateException("No free id in [" + lowerLim + ", " + upperLim + ")");
        }
        while (true) {
            int result = random.nextInt(upperLim - lowerLim) + lowerLim;
            if (result != FORBIDDEN_MASK && !usedIds.contains(Integer.valueOf(result))) {
                usedIds.add(Integer.valueOf(result));
                return result;
            }
        }
    }

    public static synchronized void releaseId(int id) {
        // Integer.valueOf selects remove(Object) rather than remove by index. This removes one
        // matching entry, and an id that was never allocated changes nothing.
        usedIds.remove(Integer.valueOf(id));
    }
}
