package unnamed;

/** Lets the preparation-phase OCR run again after intervalMs, or at once when the stage changed. */
public final class RefreshGate {
    public final long intervalMs;
    public long lastRefreshMs = -1L;
    public String lastStage;

    public RefreshGate(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public synchronized boolean shouldRefresh(long nowMs, String stage) {
        return lastRefreshMs < 0L
                || nowMs - lastRefreshMs >= intervalMs
                || (stage != null && !stage.equals(lastStage));
    }

    public synchronized void markRefreshed(long nowMs, String stage) {
        lastRefreshMs = nowMs;
        lastStage = stage;
    }

    public synchronized void reset() {
        lastRefreshMs = -1L;
        lastStage = null;
    }
}
