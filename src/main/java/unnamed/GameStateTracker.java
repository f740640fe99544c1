package unnamed;

/**
 * Whether a Delta Force match is running, as DeltaOrchestrator last reported it (1 in match, 0 not).
 */
public final class GameStateTracker {
    public static final GameStateTracker INSTANCE = new GameStateTracker();

    public volatile int matchState = 0;

    public static GameStateTracker getInstance() {
        return INSTANCE;
    }

    public void setMatchState(int state) {
        matchState = state;
    }

    public String getCurrentState() {
        return matchState == 1 ? "局内" : "局外";
    }
}
