/*
 * Keeps a process-wide list of item ids that have been seen, without duplicates. recordIds adds
 * ids, and containsId checks an item against everything recorded so far.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class SeenIdTracker {

    public static final List seenIds = new ArrayList();

    public static void recordIds(List list) {
        // A null or empty list does nothing. Every element must be a SeenItem, or the cast fails.
        if (list != null && !list.isEmpty()) {
            for (Object o : list) {
                String id = ((SeenItem) o).getId();
                if (!CollectionUtils.contains(seenIds, id)) {
                    seenIds.add(id);
                }
            }
        }
    }

    public static boolean containsId(SeenItem seenItem) {
        // A null item gives false.
        return seenItem != null && CollectionUtils.contains(seenIds, seenItem.getId());
    }

}
