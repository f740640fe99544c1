package unnamed;

/**
 * Gate for the final-circle celebration: it is offered while the final circle is confirmed with
 * valid game evidence, until it has been shown once in the match.
 */
public final class LookupTable {
    private boolean shown;

    public static final class Match {
        public final String key;

        public Match(String key) {
            this.key = key;
        }
    }

    /** Null unless both the final circle and the game evidence hold and nothing was shown yet. */
    public synchronized Match find(boolean finalCircle, boolean gameEvidence) {
        if (!finalCircle || !gameEvidence || shown) {
            return null;
        }
        return new Match("final_circle");
    }

    public synchronized void markShown(Match match) {
        if (match != null) {
            shown = true;
        }
    }

    public synchronized void clear() {
        shown = false;
    }
}
