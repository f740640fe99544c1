package unnamed;

/**
 * Published player level. The level never goes down within a match, so a lower OCR reading keeps
 * the last level; readings outside 1..10 are ignored.
 */
public final class ExpTable {
    public Integer level;

    public synchronized Integer lookupLevel(Integer rawLevel) {
        if (rawLevel != null && rawLevel >= 1 && rawLevel <= 10 && (level == null || rawLevel > level)) {
            level = rawLevel;
        }
        return level;
    }

    public synchronized void reset() {
        level = null;
    }
}
