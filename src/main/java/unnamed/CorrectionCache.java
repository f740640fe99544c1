package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which OCR text signatures were already spoken for a lineup. A reservation counts only
 * once it is confirmed (when speech starts), so a skipped or failed dispatch can be tried again.
 */
public final class CorrectionCache {
    private final Set<String> consumed = new HashSet<>();

    public static final class Reservation {
        public final String key;

        public Reservation(String key) {
            this.key = key;
        }
    }

    /** Null when this signature was already consumed for this lineup. */
    public synchronized Reservation reserve(String signature, String lineupId) {
        String key = signature + "#" + (lineupId == null ? "" : lineupId);
        if (consumed.contains(key)) {
            return null;
        }
        return new Reservation(key);
    }

    public synchronized void confirm(Reservation reservation) {
        if (reservation != null) {
            consumed.add(reservation.key);
        }
    }

    public synchronized void clear() {
        consumed.clear();
    }
}
