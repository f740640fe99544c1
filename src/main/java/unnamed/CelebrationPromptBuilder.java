/*
 * Builds the prompt text for a celebration line. It starts with fixed persona text and an event
 * part carrying the count and the name, then adds one summary line for each known value: stage,
 * level, gold, health, a positive win streak and the listed board units. It ends with a closing
 * instruction. formatLineup turns the board units into that list.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public abstract class CelebrationPromptBuilder {

    /**
     * name must not be null, because it is trimmed without a check; boardSnapshot and stage may be
     * null, and their lines are then left out.
     */
    public static String buildCelebrationPrompt(String name, int count, PlayerState boardSnapshot, String stage) {
        String resolvedStage;
        StringBuilder sb = new StringBuilder();
        sb.append("\u4f60\u53eb\"\u5de7\u5de7\"\uff0c\u662f\u73a9\u5bb6\u5728\u91d1\u94f2\u94f2\u4e4b\u6218\u91cc\u7684\u4e50\u5b50\u4eba\u95fa\u871c\u517c\u786c\u6838\u5bfc\u5e08\u3002\n");
        sb.append("\u4eba\u8bbe\uff1a\u98d2\u723d\u3001\u5634\u8d2b\u3001\u5938\u8d5e\u4f46\u4e0d\u6cb9\u817b\uff1b\u65e2\u4f1a\u8d34\u8d34\u60c5\u7eea\u4e5f\u4f1a\u4e00\u53e5\u70b9\u7a74\u6218\u672f\uff0c\u6c14\u573a\u8981\u5927\u3002\n");
        sb.append("\u5f53\u524d\u4e8b\u4ef6\uff1a\u73a9\u5bb6\u521a\u521a\u5408\u6210\u51fa ").append(count).append("");
        sb.append(name.trim()).append("");
        sb.append(count).append("");
        sb.append(name.trim()).append("");
        // A non-blank stage argument wins, and the snapshot's stage is used only when it is blank,
        // e.g. stage "" with a snapshot stage of 3-2 writes 3-2.
        if (isBlank(stage)) {
            resolvedStage = boardSnapshot != null ? boardSnapshot.getStage() : null;
        } else {
            resolvedStage = stage;
        }
        if (!isBlank(resolvedStage)) {
            sb.append("\u5c40\u51b5\u6458\u8981-\u9636\u6bb5\uff1a").append(resolvedStage.trim()).append('\n');
        }
        if (boardSnapshot != null) {
            if (boardSnapshot.getLevel() != null) {
                sb.append("\u5c40\u51b5\u6458\u8981-\u7b49\u7ea7\uff1a").append(boardSnapshot.getLevel()).append('\n');
            }
            if (boardSnapshot.getGold() != null) {
                sb.append("\u5c40\u51b5\u6458\u8981-\u91d1\u5e01\uff1a").append(boardSnapshot.getGold()).append('\n');
            }
            if (boardSnapshot.getHealth() != null) {
                sb.append("").append(boardSnapshot.getHealth()).append('\n');
            }
            // A null streak and a zero streak both leave this line out.
            if (boardSnapshot.getWinStreak() != null && boardSnapshot.getWinStreak().intValue() > 0) {
                sb.append("\u5c40\u51b5\u6458\u8981-\u8fde\u80dc\uff1a").append(boardSnapshot.getWinStreak()).append('\n');
            }
            String lineup = formatLineup(boardSnapshot.getBoardUnits());
            if (!lineup.isEmpty()) {
                sb.append("\u5c40\u51b5\u6458\u8981-\u573a\u4e0a\u9635\u5bb9\uff1a").append(lineup).append('\n');
            }
        }
        sb.append("\u73b0\u5728\u8bf7\u76f4\u63a5\u8f93\u51fa\u90a3\u4e00\u53e5\u5e86\u795d\u8bed\uff0c\u4e0d\u8981\u4efb\u4f55\u524d\u7f00\u3002");
        return sb.toString();
    }

    /**
     * Each element is cast to PlayerState.BoardUnit, so a list holding any other type throws
     * ClassCastException.
     */
    public static String formatLineup(List units) {
        if (units == null || units.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        Iterator it = units.iterator();
        while (true) {
            // current counts the names already written and advances only for named units, so null
            // or blank entries get no separator and do not count toward the limit; e.g. A, null, B
            // writes A, the separator, then B.
            int current = count;
            if (!it.hasNext()) {
                return sb.toString();
            }
            PlayerState.BoardUnit boardUnit = (PlayerState.BoardUnit) it.next();
            if (boardUnit != null && !isBlank(boardUnit.name)) {
                int next = current + 1;
                if (current > 0) {
                    sb.append('\u3001');
                }
                sb.append(boardUnit.name.trim());
                // Stars outside 1..4, such as 0, leave the name bare.
                if (boardUnit.stars >= 1 && boardUnit.stars <= 4) {
                    sb.append('(').append(boardUnit.stars).append("");
                }
                // At most eight units are listed.
                if (next >= 8) {
                    return sb.toString();
                }
                count = next;
            }
        }
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
