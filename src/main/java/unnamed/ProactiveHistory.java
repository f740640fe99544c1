package unnamed;

import java.util.HashSet;
import java.util.Set;

/** Settlement ranks already handled in this match; a consumed rank can be handed back with restore. */
public final class ProactiveHistory {
    private final Set<Integer> consumed = new HashSet<>();

    public static final class Entry {
        public final int rank;

        public Entry(int rank) {
            this.rank = rank;
        }
    }

    /** Null when the rank was already consumed. */
    public synchronized Entry tryConsume(Integer rank) {
        if (rank == null || !consumed.add(rank)) {
            return null;
        }
        return new Entry(rank);
    }

    public synchronized void restore(Entry entry) {
        if (entry != null) {
            consumed.remove(entry.rank);
        }
    }

    public synchronized void clear() {
        consumed.clear();
    }
}
