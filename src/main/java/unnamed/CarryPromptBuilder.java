/*
 * Builds the Chinese prompt that asks the model for one short spoken cheer when the player fields
 * the recommended lineup's main carry. build writes fixed persona and style rules first, then one
 * labelled line for each piece of game state that is present (lineup text, stage, level, gold,
 * health, win streak, board units), and ends with the output instruction. formatBoard supplies the
 * board line. isBlank is the shared null-or-whitespace test.
 */
package unnamed;

import java.util.List;

/**
 * 把"局况摘要 + 当前推荐阵容 + 上场主C"拼成喂给模型的提示词。
 *
 * 目标：让模型只输出一句地道的中文鼓励话，不要前缀、不要带引号。
 */
public abstract class CarryPromptBuilder {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * carryName must not be null, because it is trimmed without a check; lineupContext,
     * playerState and stage may each be null.
     */
    public static String build(String carryName,
                               LineupContext lineupContext,
                               PlayerState playerState,
                               String stage) {
        StringBuilder sb = new StringBuilder();
        sb.append("你叫\"巧巧\"，是玩家在金铲铲之战里的乐子人闺蜜兼硬核导师。\n");
        sb.append("人设：飒爽、嘴贫、夸赞但不油腻；既会贴贴情绪也会一句点穴战术，气场要大。\n");
        sb.append("当前事件：玩家把推荐阵容里的主C「").append(carryName.trim()).append("」拉到了场上，核心位就位，请马上对玩家说一句鼓励语。\n");
        sb.append("写作要求：\n");
        sb.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
        sb.append("- 取人设的「飒爽 + 一句点穴战术」一面，先夸一句\"主C到位\"，再点一句具体方向。\n");
        sb.append("- 具体方向必须是这几个之一：搜剩下的核心、给装备、稳住经济追二星、推人口；**不要泛泛说\"加油\"\"继续\"**。\n");
        sb.append("- 必须是地道中文口语，可以带一个语气词（比如\"绝了\"\"漂亮\"\"姐妹\"），但不要使用网络梗烂梗。\n");
        sb.append("- 不要使用 emoji、引号、括号、列表、Markdown，也不要包含\"作为\"\"作为AI\"等元描述。\n");
        sb.append("- 不要复述本提示中的局况摘要，自然融入即可。\n");
        if (lineupContext != null && !isBlank(lineupContext.retrieveText)) {
            sb.append("阵容上下文-当前推荐阵容：").append(lineupContext.retrieveText.trim()).append('\n');
        }
        // An explicit stage argument wins; the player state's stage is used only when the argument
        // is blank.
        String stageText = stage;
        if (isBlank(stageText) && playerState != null) {
            stageText = playerState.getStage();
        }
        if (!isBlank(stageText)) {
            sb.append("局况摘要-阶段：").append(stageText.trim()).append('\n');
        }
        if (playerState != null) {
            Integer level = playerState.getLevel();
            if (level != null) {
                sb.append("局况摘要-等级：").append(level).append('\n');
            }
            Integer gold = playerState.getGold();
            if (gold != null) {
                sb.append("局况摘要-金币：").append(gold).append('\n');
            }
            Integer hp = playerState.getHealth();
            if (hp != null) {
                sb.append("局况摘要-剩余血量：").append(hp).append('\n');
            }
            Integer streak = playerState.getWinStreak();
            // A streak of zero or less is left out, so only an actual win streak is mentioned.
            if (streak != null && streak > 0) {
                sb.append("局况摘要-连胜：").append(streak).append('\n');
            }
            String units = formatBoard(playerState.getBoardUnits());
            if (!units.isEmpty()) {
                sb.append("局况摘要-场上阵容：").append(units).append('\n');
            }
        }
        sb.append("现在请直接输出那一句鼓励语，不要任何前缀。");
        return sb.toString();
    }

    // 最多列出 8 个单位，星级在 1~4 之间时附上星级
    public static String formatBoard(List<PlayerState.BoardUnit> units) {
        if (units == null || units.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (PlayerState.BoardUnit unit : units) {
            if (unit == null || isBlank(unit.name)) {
                continue;
            }
            // Only kept units advance count, so skipped null or nameless entries never cause a
            // stray or doubled '、'.
            if (count++ > 0) {
                sb.append('、');
            }
            sb.append(unit.name.trim());
            // For example, units A with 2 stars, a null entry, and B with 0 stars give "A(2星)、B".
            if (unit.stars >= 1 && unit.stars <= 4) {
                sb.append('(').append(unit.stars).append("星)");
            }
            // The check runs after appending, so the eighth kept unit is included and the loop
            // stops there.
            if (count >= 8) {
                break;
            }
        }
        return sb.toString();
    }
}
