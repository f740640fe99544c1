package unnamed;

/** Rejects streak counts the stage cannot have reached (a misread stage or streak number). */
public final class StreakGate {
    private StreakGate() {
    }

    /** A streak of 7 or more is only plausible from chapter 3 on, and never above 30. */
    public static boolean accepts(String stage, int count) {
        int stageKey = TftFrameOrchestrator.parseRangeKey(stage);
        return stageKey != Integer.MAX_VALUE && (count < 7 || stageKey >= 31) && count > 0 && count <= 30;
    }
}
