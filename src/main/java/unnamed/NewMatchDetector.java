package unnamed;

/**
 * Tells a new match from the frames: the stage falls back to chapter 1 after a later chapter was
 * seen, with full health and a low level (or with the settlement screen in view).
 */
public final class NewMatchDetector {
    private int lastStageIndex = Integer.MAX_VALUE;

    /** stageIndex is parseRangeKey of the stage ("1-2" gives 12); Integer.MAX_VALUE when unread. */
    public synchronized boolean confirm(int stageIndex, Integer level, Integer gold, Integer health, boolean force) {
        if (stageIndex == Integer.MAX_VALUE) {
            return false;
        }
        int previous = lastStageIndex;
        lastStageIndex = stageIndex;
        boolean backToStart = stageIndex < 20 && previous != Integer.MAX_VALUE && previous >= 20;
        boolean fresh = (health == null || health >= 100) && (level == null || level <= 3);
        return backToStart && (fresh || force);
    }
}
