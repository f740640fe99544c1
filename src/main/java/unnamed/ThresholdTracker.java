package unnamed;

/**
 * Notices when a win streak of at least the threshold is broken. The break stays reported until
 * markHandled, or until a new win streak starts.
 */
public final class ThresholdTracker {
    private final int threshold;
    private int winStreak;
    private Result pending;

    public ThresholdTracker(int threshold) {
        this.threshold = threshold;
    }

    public static final class Result {
        private final int streak;

        public Result(int streak) {
            this.streak = streak;
        }

        /** The win streak that was broken. */
        public int streak() {
            return streak;
        }
    }

    /** Unread values (null) change nothing. */
    public synchronized Result detectBrokenStreak(Integer winStreak, Integer loseStreak) {
        if (winStreak != null && winStreak > 0) {
            this.winStreak = winStreak;
            pending = null;
        } else if (loseStreak != null && loseStreak > 0) {
            if (this.winStreak >= threshold) {
                pending = new Result(this.winStreak);
            }
            this.winStreak = 0;
        }
        return pending;
    }

    public synchronized void markHandled() {
        pending = null;
    }

    public synchronized void reset() {
        winStreak = 0;
        pending = null;
    }
}
