package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries held for the settlement screen. While any are held, TftFrameOrchestrator.dispatchFrame
 * only runs the rank OCR; a changed rank clears them.
 */
public final class CacheStore {
    private final List<Object> entries = new ArrayList<>();

    public synchronized boolean hasEntries() {
        return !entries.isEmpty();
    }

    public synchronized void clear() {
        entries.clear();
    }
}
