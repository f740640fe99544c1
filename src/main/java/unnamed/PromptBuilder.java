/*
 * Builds a text prompt in Chinese or English that asks a language model to pick one augment from a
 * candidate list at stage 2-1. buildPrompt picks a language builder by the english flag. Each
 * builder appends fixed instructions, then the stage, the candidates joined by joinCandidates, and
 * the recommended comp or a fallback line. It then calls appendBoardUnits and ends with the output
 * format. joinCandidates reformats each candidate through formatLabeledText, and appendBoardUnits
 * lists units through formatUnitList only when the PlayerState timestamp is recent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class PromptBuilder {

    public static void appendBoardUnits(StringBuilder stringBuilder, PlayerState playerState, boolean english) {
        // A null state gives an age of -1 so that the recency check below fails. Otherwise the age
        // is the wall-clock time minus the state's timestamp, in milliseconds.
        long ageMs = playerState == null ? -1L : System.currentTimeMillis() - playerState.getTimestampMs();
        // Units are only trusted when the state was updated within the last three minutes.
        boolean recent = playerState != null && playerState.getTimestampMs() > 0 && ageMs >= 0 && ageMs <= 180000;
        // Missing, stale or future-dated state leaves both lists empty. For example, an age of
        // 200000 ms is over the 180000 ms limit and leads to the single unconfirmed line.
        String boardList = recent ? formatUnitList(playerState.getBoardUnits(), english) : "";
        String benchList = recent ? formatUnitList(playerState.getBenchUnits(), english) : "";
        // If only one list is empty, both lines are still written, with the unconfirmed word
        // standing in for the empty one.
        if (boardList.isEmpty() && benchList.isEmpty()) {
            stringBuilder.append(english ? "Current units are unconfirmed; the recommended comp does not establish ownership.\n" : "当前棋子未确认；不能从推荐阵容推断已拥有棋子。\n");
            return;
        }
        String unconfirmed = english ? "unconfirmed" : "未确认";
        stringBuilder.append(english ? "Current board units: " : "场上棋子：").append(boardList.isEmpty() ? unconfirmed : boardList).append('\n');
        stringBuilder.append(english ? "Current bench units: " : "备战席：").append(benchList.isEmpty() ? unconfirmed : benchList).append('\n');
    }

    public static String buildPrompt(String phase, List candidates, LineupContext recommendation, PlayerState playerState, boolean english) {
        if (english) {
            return buildEnglishPrompt(phase, candidates, recommendation, playerState);
        }
        return buildChinesePrompt(phase, candidates, recommendation, playerState);
    }

    public static String buildChinesePrompt(String phase, List candidates, LineupContext recommendation, PlayerState playerState) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是金铲铲之战的中文语音助手，正在帮玩家做 2-1 第一个强化符文选择。\n");
        sb.append("任务：只能从候选列表里选 1 个最适合当前早期局面的强化符文，并用一句自然中文直接播报。\n");
        sb.append("要求：不要编造候选外的符文；最终回复只能使用强化符文标题，不要复述候选描述或效果内容；不要使用 Markdown；不要输出编号。\n");
        sb.append("推荐口吻示例：选XXX。\n\n");
        // A null or blank phase is reported as "2-1"; any other phase is trimmed.
        sb.append("当前阶段：").append(isBlank(phase) ? "2-1" : phase.trim()).append("\n");
        sb.append("候选强化：").append(joinCandidates(candidates, false)).append('\n');
        // A null recommendation or a blank lineName leads to the fallback line, which tells the
        // model to judge by generic strength instead.
        if (recommendation != null && !isBlank(recommendation.lineName)) {
            sb.append("当前推荐阵容：").append(recommendation.lineName.trim()).append('\n');
        } else {
            sb.append("当前推荐阵容：暂未确定，请按 2-1 通用强度、经济、战力和泛用性判断。\n");
        }
        // Board units go after the comp line and before the closing instruction, so the same order
        // holds in both languages.
        appendBoardUnits(sb, playerState, false);
        sb.append("\n请直接输出一句话，格式类似：选XXX。");
        return sb.toString();
    }

    public static String buildEnglishPrompt(String phase, List candidates, LineupContext recommendation, PlayerState playerState) {
        StringBuilder sb = new StringBuilder();
        sb.append("You are a TFT voice assistant helping the player choose the first augment at 2-1.\n");
        sb.append("Task: choose exactly 1 augment from the candidate list for the current early game, then give one natural spoken English reply.\n");
        sb.append("Rules: do not invent augments outside the candidates; use descriptions only for judging; the final reply must use only the selected augment title; do not repeat descriptions or effects; do not use Markdown; do not output numbering.\n");
        sb.append("Example: Pick XXX.\n\n");
        sb.append("Current stage: ").append(isBlank(phase) ? "2-1" : phase.trim()).append("\n");
        sb.append("Candidate augments: ").append(joinCandidates(candidates, true)).append('\n');
        if (recommendation != null && !isBlank(recommendation.lineName)) {
            sb.append("Recommended comp: ").append(recommendation.lineName.trim()).append('\n');
        } else {
            sb.append("Recommended comp: not locked yet; judge by generic 2-1 strength, economy, tempo, and flexibility.\n");
        }
        appendBoardUnits(sb, playerState, true);
        sb.append("\nOutput one sentence, similar to: Pick XXX.");
        return sb.toString();
    }

    /**
     * Returns "" when LabelUtils finds no label. Otherwise it joins the label and any remaining
     * detail with a colon in the chosen language. For example, if the label for "A\n：x  y" is "A",
     * the English result is "A: x y".
     */
    public static String formatLabeledText(String text, boolean english) {
        String firstNonBlankLabel = LabelUtils.firstNonBlankLabel(text);
        if (isBlank(firstNonBlankLabel)) {
            return "";
        }
        // Collapse line breaks and runs of whitespace into single spaces.
        String normalized = text == null ? "" : text.trim().replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " ").trim();
        // If the normalized text does not begin with the label, the whole text is kept as the
        // detail, so the label then appears twice.
        String rest = normalized.startsWith(firstNonBlankLabel) ? normalized.substring(firstNonBlankLabel.length()).trim() : normalized;
        // Strips leading separators such as colons, commas, periods, semicolons, hyphens, dashes
        // and spaces, in either width.
        String detail = rest.replaceFirst("^[：:，,。.;；\\-—\\s]+", "").trim();
        if (isBlank(detail)) {
            // A label with no detail is returned alone, with no trailing colon.
            return firstNonBlankLabel;
        }
        return english ? firstNonBlankLabel + ": " + detail : firstNonBlankLabel + "：" + detail;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String joinCandidates(List candidates, boolean english) {
        if (candidates == null || candidates.isEmpty()) {
            return english ? "none" : "无";
        }
        StringBuilder sb = new StringBuilder();
        for (Object candidate : candidates) {
            // Each element is cast to String, so a non-String element throws ClassCastException.
            // Blank entries are skipped, and a separator is added only between kept entries.
            if (!isBlank((String) candidate)) {
                String formatted = formatLabeledText((String) candidate, english);
                if (!isBlank(formatted)) {
                    if (sb.length() > 0) {
                        sb.append(english ? "; " : "；");
                    }
                    sb.append(formatted);
                }
            }
        }
        // If every entry was blank or formatted to blank, the result is the same "none" word used
        // for an empty list.
        return sb.length() == 0 ? english ? "none" : "无" : sb.toString();
    }

    /**
     * The list itself must be non-null because it is iterated directly. Null units and blank names
     * are dropped. A positive star count is appended, so "X" with 2 stars becomes "X (2-star)" or
     * "X（2星）".
     */
    public static String formatUnitList(List units, boolean english) {
        ArrayList names = new ArrayList();
        for (Object next : units) {
            PlayerState.BoardUnit unit = (PlayerState.BoardUnit) next;
            if (unit != null && !isBlank(unit.name)) {
                String label = unit.name.trim();
                if (unit.stars > 0) {
                    StringBuilder sb = new StringBuilder(label);
                    int stars = unit.stars;
                    sb.append(english ? " (" + stars + "-star)" : "（" + stars + "星）");
                    label = sb.toString();
                }
                names.add(label);
            }
        }
        return ListJoiner.join(english ? ", " : "、", names);
    }
}
