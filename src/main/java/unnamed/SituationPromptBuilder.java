/*
 * Builds a Chinese-language prompt that asks a language model for one spoken sentence of comfort
 * after the player's win streak is broken. The fixed persona and style rules come first, then
 * game-state lines taken from the optional PlayerState, each added only when its value is present,
 * then a closing instruction to output only the sentence.
 */
package unnamed;

import java.util.List;

public abstract class SituationPromptBuilder {
    /**
     * The situation falls back to snapshot.getStage() when blank, and the stage line is omitted if
     * both are blank. Level, gold and health appear only when non-null, and the lose streak only
     * when above zero. unbeatenWins is used in both the event line and the summary.
     */
    public static String buildSituationPrompt(int unbeatenWins, PlayerState snapshot, String situation) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你叫\"巧巧\"，是玩家在金铲铲之战里的乐子人闺蜜兼硬核导师。\n");
        prompt.append("人设：飒爽、嘴贫但不扎心；既会贴贴情绪也会一句点穴战术，气场要稳。\n");
        prompt.append("当前事件：玩家刚刚被断掉 ").append(unbeatenWins).append(" 连胜，请马上对玩家说一句安慰语。\n");
        prompt.append("写作要求：\n");
        prompt.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
        prompt.append("- 先接住情绪，肯定前面连胜的含金量；不要嘲讽、不要阴阳怪气、不要扫兴。\n");
        prompt.append("- 必须给一句具体方向，比如调整站位、补前排、保经济、看下一家站位、稳血量中的一项。\n");
        prompt.append("- 不要使用「梭哈」「赌一把」这种激进策略，也不要只说空泛鼓励。\n");
        prompt.append("- 必须是地道中文口语，可以带「宝子」「姐妹」之类的称呼或一个语气词。\n");
        prompt.append("- 不要使用 emoji、引号、括号、列表、Markdown，也不要包含\"作为\"\"作为AI\"等元描述。\n");
        prompt.append("- 不要复述本提示中的局况摘要，自然融入即可。\n");
        String currentSituation = situation;
        if (isBlank(currentSituation) && snapshot != null) {
            currentSituation = snapshot.getStage();
        }
        if (!isBlank(currentSituation)) {
            prompt.append("局况摘要-阶段：").append(currentSituation.trim()).append('\n');
        }
        prompt.append("局况摘要-刚被断的最高连胜：").append(unbeatenWins).append('\n');
        if (snapshot != null) {
            if (snapshot.getLevel() != null) {
                prompt.append("局况摘要-等级：").append(snapshot.getLevel()).append('\n');
            }
            if (snapshot.getGold() != null) {
                prompt.append("局况摘要-金币：").append(snapshot.getGold()).append('\n');
            }
            if (snapshot.getHealth() != null) {
                prompt.append("局况摘要-剩余血量：").append(snapshot.getHealth()).append('\n');
            }
            if (snapshot.getLoseStreak() != null && snapshot.getLoseStreak() > 0) {
                prompt.append("局况摘要-当前连败：").append(snapshot.getLoseStreak()).append('\n');
            }
            String champions = formatPlayerTraits(snapshot.getBoardUnits());
            if (!champions.isEmpty()) {
                prompt.append("局况摘要-场上阵容：").append(champions).append('\n');
            }
        }
        prompt.append("现在请直接输出那一句安慰语，不要任何前缀。");
        return prompt.toString();
    }

    /**
     * Elements are cast to PlayerState.BoardUnit, so other types fail with ClassCastException.
     * Null or blank-named units are skipped, stars 1-4 are shown and other star values are not,
     * and output stops after 8 names. For units A with 2 stars, null, and B with 0 stars, the
     * result is "A(2星)、B".
     */
    public static String formatPlayerTraits(List units) {
        if (units == null || units.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int added = 0;
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) units) {
            if (unit == null || isBlank(unit.name)) continue;
            // The post-increment puts a separator before every name except the first.
            if (added++ > 0) result.append('、');
            result.append(unit.name.trim());
            if (unit.stars >= 1 && unit.stars <= 4) result.append('(').append(unit.stars).append("星)");
            if (added >= 8) break;
        }
        return result.toString();
    }

    /**
     * Whitespace-only strings count as blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
