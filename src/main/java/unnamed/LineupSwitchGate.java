package unnamed;

/**
 * Holds back an unrequested S18 switch to another lineup until the same candidate comes up twice
 * in a row. Requested switches and advice for the current lineup pass at once.
 */
public final class LineupSwitchGate {
    private String pendingLineupId;

    public enum Decision {
        DELIVER,
        WAIT_FOR_CONFIRMATION
    }

    public synchronized Decision evaluate(LineupContext candidate, LineupContext current, boolean requested) {
        if (requested || current == null || candidate == null || candidate.lineupId == null
                || candidate.lineupId.equals(current.lineupId)) {
            pendingLineupId = null;
            return Decision.DELIVER;
        }
        if (!candidate.lineupId.equals(pendingLineupId)) {
            pendingLineupId = candidate.lineupId;
            return Decision.WAIT_FOR_CONFIRMATION;
        }
        pendingLineupId = null;
        return Decision.DELIVER;
    }

    public synchronized void reset() {
        pendingLineupId = null;
    }
}
