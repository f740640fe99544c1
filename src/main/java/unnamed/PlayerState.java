/*
 * Immutable snapshot of one recognized board state, built by a single constructor call and read
 * through getters. Numeric readings are boxed so that null can mean "not read on this frame". The
 * three lists are never null, since a null argument becomes an empty list. isPreparationPhase
 * compares phase with PREPARATION_PHASE, and toString prints every reading except the timestamp,
 * for logs.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * One recognized TFT board state (TftVisionAnalyzer.getSnapshot): stage, level, gold, streaks,
 * HP, board and bench units and confirmed augments. Values not read on the frame are null.
 */
public class PlayerState {
    /**
     * Compared by exact string equality in isPreparationPhase, so the detector must report this
     * phase text verbatim.
     */
    public static final String PREPARATION_PHASE = "备战中";

    /** A unit on the board or the bench: the classified name and its star count (0 = unknown). */
    public static class BoardUnit {
        public final String name;
        public final int stars;

        public BoardUnit(String name, int stars) {
            this.name = name;
            this.stars = stars;
        }

        @Override
        public String toString() {
            // Example: name "A" with stars 2 prints "A*2"; a null name prints as "null*2".
            return name + "*" + stars;
        }
    }

    public final String stage;
    public final String phase;
    /**
     * Each boxed reading stays null when unread, so callers must null-check before unboxing.
     */
    public final Integer level;
    public final Integer exp;
    public final Integer gold;
    public final Integer goldToLevel;
    public final Integer winStreak;
    public final Integer loseStreak;
    public final Integer health;
    public final List<BoardUnit> boardUnits;
    public final List<BoardUnit> benchUnits;
    public final List<String> augments;
    /**
     * Capture time in milliseconds as given by the caller; the class never reads the clock itself.
     */
    public final long timestampMs;

    public PlayerState(String stage, String phase, Integer level, Integer exp, Integer gold, Integer goldToLevel,
                       Integer winStreak, Integer loseStreak, Integer health, List<BoardUnit> boardUnits,
                       List<BoardUnit> benchUnits, List<String> augments, long timestampMs) {
        this.stage = stage;
        this.phase = phase;
        this.level = level;
        this.exp = exp;
        this.gold = gold;
        this.goldToLevel = goldToLevel;
        this.winStreak = winStreak;
        this.loseStreak = loseStreak;
        this.health = health;
        // Wraps rather than copies: the view is read-only, but later changes to the caller's list
        // still show through it.
        this.boardUnits = boardUnits == null ? Collections.emptyList() : Collections.unmodifiableList(boardUnits);
        this.benchUnits = benchUnits == null ? Collections.emptyList() : Collections.unmodifiableList(benchUnits);
        this.augments = augments == null ? Collections.emptyList() : Collections.unmodifiableList(augments);
        this.timestampMs = timestampMs;
    }

    /** Stage text such as "3-2", or null before one was read. */
    public String getStage() {
        return stage;
    }

    /** Detector phase ("备战中", "对局中", ...). */
    public String getPhase() {
        return phase;
    }

    public boolean isPreparationPhase() {
        // A null phase gives false rather than throwing.
        return PREPARATION_PHASE.equals(phase);
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getExp() {
        return exp;
    }

    public Integer getGold() {
        return gold;
    }

    /** Gold still needed for the next level. */
    public Integer getGoldToLevel() {
        return goldToLevel;
    }

    public Integer getWinStreak() {
        return winStreak;
    }

    public Integer getLoseStreak() {
        return loseStreak;
    }

    public Integer getHealth() {
        return health;
    }

    public List<BoardUnit> getBoardUnits() {
        return boardUnits;
    }

    public List<BoardUnit> getBenchUnits() {
        return benchUnits;
    }

    public List<String> getAugments() {
        return augments;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    @Override
    public String toString() {
        // Lists print through BoardUnit.toString, e.g. board=[A*1, B*3].
        return "stage=" + stage + ", phase=" + phase + ", level=" + level + ", exp=" + exp + ", gold=" + gold
                + ", goldToLevel=" + goldToLevel + ", win=" + winStreak + ", lose=" + loseStreak + ", hp=" + health
                + ", board=" + boardUnits + ", bench=" + benchUnits + ", augments=" + augments;
    }
}
