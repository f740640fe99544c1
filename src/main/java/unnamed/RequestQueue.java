package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Waits for the recognized pieces to settle before S18 strategy advice is asked for: the board and
 * bench must read the same on consecutive frames.
 */
public final class RequestQueue {
    private String lastPieces = "";
    private int sameFrames;

    /**
     * True once the same pieces have been read on 2 frames in a row, or on 3 at the early stages
     * (1-4, 2-1, 2-2) where the opening advice is built.
     */
    public synchronized boolean isStable(PlayerState state, boolean earlyStage) {
        String pieces = describePieces(state);
        if (pieces.isEmpty()) {
            lastPieces = "";
            sameFrames = 0;
            return false;
        }
        if (pieces.equals(lastPieces)) {
            sameFrames++;
        } else {
            lastPieces = pieces;
            sameFrames = 1;
        }
        return sameFrames >= (earlyStage ? 3 : 2);
    }

    public synchronized void clear() {
        lastPieces = "";
        sameFrames = 0;
    }

    /**
     * Board and bench names with stars, each part sorted, e.g. "board=A*2,B*1;bench=C*1". Empty
     * when there is no state or no piece.
     */
    public static String describePieces(PlayerState state) {
        if (state == null) {
            return "";
        }
        String board = describeUnits(state.getBoardUnits());
        String bench = describeUnits(state.getBenchUnits());
        if (board.isEmpty() && bench.isEmpty()) {
            return "";
        }
        return "board=" + board + ";bench=" + bench;
    }

    /**
     * True when the lineup has knowledge-matched heroes and at least one of them is still on the
     * board or bench (FrameSource.buildOpeningAdvice recovers the opening direction only then).
     */
    public static boolean isEligible(LineupContext lineup, PlayerState state) {
        if (lineup == null || state == null || lineup.matchedHeroes.isEmpty()) {
            return false;
        }
        List<PlayerState.BoardUnit> units = new ArrayList<>(state.getBoardUnits());
        units.addAll(state.getBenchUnits());
        for (PlayerState.BoardUnit unit : units) {
            if (unit != null && unit.name != null && lineup.matchedHeroes.contains(unit.name.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String describeUnits(List<PlayerState.BoardUnit> units) {
        if (units == null || units.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (PlayerState.BoardUnit unit : units) {
            if (unit != null && unit.name != null && !unit.name.trim().isEmpty()) {
                names.add(unit.name.trim() + "*" + unit.stars);
            }
        }
        Collections.sort(names);
        return String.join(",", names);
    }
}
