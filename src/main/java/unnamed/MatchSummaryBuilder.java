/*
 * Builds a multi-line text summary of a player's match state, writing one labelled line for each
 * field that is set and ending with a fixed closing sentence. formatLineup renders the board units
 * for that summary, and isBlank is the blank test used by both methods.
 */
package unnamed;

import java.util.List;

public abstract class MatchSummaryBuilder {

    public static String buildSummary(PlayerState summary, String currentPhase) {
        StringBuilder builder = new StringBuilder();
        // A non-blank currentPhase wins; otherwise the stage from summary is used, and with a null
        // summary and a blank phase no phase line is written.
        String phase = isBlank(currentPhase)
                ? (summary == null ? null : summary.getStage())
                : currentPhase;
        if (!isBlank(phase)) {
            builder.append("局况摘要-阶段：").append(phase.trim()).append('\n');
        }
        if (summary != null) {
            if (summary.getLevel() != null) {
                builder.append("局况摘要-等级：").append(summary.getLevel()).append('\n');
            }
            if (summary.getGold() != null) {
                builder.append("局况摘要-金币：").append(summary.getGold()).append('\n');
            }
            if (summary.getHealth() != null) {
                builder.append("").append(summary.getHealth()).append('\n');
            }
            // Streak lines are written only for positive counts, so a null or zero streak is left
            // out.
            if (summary.getWinStreak() != null && summary.getWinStreak() > 0) {
                builder.append("局况摘要-连胜：").append(summary.getWinStreak()).append('\n');
            }
            if (summary.getLoseStreak() != null && summary.getLoseStreak() > 0) {
                builder.append("局况摘要-连败：").append(summary.getLoseStreak()).append('\n');
            }
            // An empty string here means no named units, so the lineup line is omitted.
            String formattedBoard = formatLineup(summary.getBoardUnits());
            if (!formattedBoard.isEmpty()) {
                builder.append("局况摘要-场上阵容：").append(formattedBoard).append('\n');
            }
        }
        // Appended in every case, even for a null summary, and with no trailing newline.
        builder.append("现在请直接输出那一句鼓励语，不要任何前缀。");
        return builder.toString();
    }

    /**
     * Joins named units with '、' and returns "" for a null or empty board. The raw List is cast
     * element by element as it is iterated, so a non-BoardUnit element throws ClassCastException.
     */
    public static String formatLineup(List board) {
        if (board == null || board.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int added = 0;
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) board) {
            // Null units and units with blank names are skipped and add no separator.
            if (unit == null || isBlank(unit.name)) {
                continue;
            }
            if (added > 0) {
                builder.append('、');
            }
            builder.append(unit.name.trim());
            // Star counts outside 1 to 4 are not shown; for example, a unit with 0 stars appears
            // as its name alone.
            if (unit.stars >= 1 && unit.stars <= 4) {
                builder.append('(').append(unit.stars).append("");
            }
            // Only units that were actually written count toward the limit, so skipped entries use
            // up none of the eight slots.
            added++;
            // At most eight units are listed.
            if (added >= 8) {
                break;
            }
        }
        return builder.toString();
    }

    public static boolean isBlank(String value) {
        // Whitespace-only text counts as blank, so "  " returns true.
        return value == null || value.trim().isEmpty();
    }
}
