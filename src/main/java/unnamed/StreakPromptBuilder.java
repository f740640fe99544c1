/*
 * Builds a Chinese text prompt that asks for one spoken line, fit for text-to-speech, from a
 * companion persona after a player's win or lose streak in a game. buildPrompt appends fixed
 * persona lines, then rules for the streak type, then style rules shared by both types, then
 * optional state lines read from PlayerState, and ends with the request itself. formatLineup and
 * isBlank are its helpers.
 */
package unnamed;

import java.util.List;

public abstract class StreakPromptBuilder {

    public enum StreakType {
        WIN_STREAK,
        LOSE_STREAK
    }

    /**
     * Any type other than WIN_STREAK, null included, produces the consoling variant. streakLength is inserted
     * as-is as the streak length.
     */
    public static String buildPrompt(StreakType type, int streakLength, PlayerState playerState, String stage) {
        StringBuilder sb = new StringBuilder();
        sb.append("你叫\"巧巧\"，是玩家在金铲铲之战里的乐子人闺蜜兼硬核导师。\n");
        sb.append("人设：飒爽、嘴贫、夸赞但不油腻；既会贴贴情绪也会一句点穴战术，气场要大。\n");
        // Win streaks ask for a celebratory line that praises form or lineup and predicts a strong
        // finish. Every other type gets the consoling rules, which demand one concrete tactical
        // direction and forbid all-in plays.
        if (type == StreakType.WIN_STREAK) {
            sb.append("当前事件：玩家刚刚打出 ").append(streakLength).append(" 连胜，请马上对玩家说一句庆祝语。\n");
            sb.append("写作要求：\n");
            sb.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
            sb.append("- 取人设的「飒爽 + 嘴贫」一面，气场十足，氛围拉满；可以带「宝子」「姐妹」之类的称呼或一个语气词。\n");
            sb.append("- 必须夸玩家手感来了 / 阵容到位 / 节奏起飞之中的至少一项。\n");
            sb.append("- 必须点一句「决赛圈」「吃鸡有戏」「平推」之类的预期，让玩家知道这把要起飞。\n");
        } else {
            sb.append("当前事件：玩家刚刚遭遇 ").append(streakLength).append(" 连败，请马上对玩家说一句安抚语。\n");
            sb.append("写作要求：\n");
            sb.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
            sb.append("- 取人设的「贴贴情绪 + 一句点穴战术」一面，先共情，不要打鸡血、不要嘲讽。\n");
            sb.append("- 必须给一句具体方向，比如「稳血」「等核心」「刷新锁血」「保经济追三」中的一项，**禁止只说鼓励的空话**。\n");
            sb.append("- 不要使用「梭哈」「赌一把」这种激进策略，因为连败状态下激进会导致团灭。\n");
        }
        // These rules hold for both variants: spoken Chinese, no emoji, quotes, brackets, lists or
        // Markdown, and no restating of the state summary that follows.
        sb.append("- 必须是地道中文口语，不要使用网络梗烂梗。\n");
        sb.append("- 不要使用 emoji、引号、括号、列表、Markdown，也不要包含\"作为\"\"作为AI\"等元描述。\n");
        sb.append("- 不要复述本提示中的局况摘要，自然融入即可。\n");
        // A non-blank stage overrides the player's own stage. If both are blank, the stage line is
        // left out.
        String resolvedStage = stage;
        if (isBlank(resolvedStage)) {
            resolvedStage = playerState != null ? playerState.getStage() : null;
        }
        if (!isBlank(resolvedStage)) {
            // Trimmed so that padding around the stage text never reaches the prompt.
            sb.append("局况摘要-阶段：").append(resolvedStage.trim()).append('\n');
        }
        // Each state line is written only when its value is non-null, so a missing field is left
        // out rather than printed as null.
        if (playerState != null) {
            if (playerState.getLevel() != null) {
                sb.append("局况摘要-等级：").append(playerState.getLevel()).append('\n');
            }
            if (playerState.getGold() != null) {
                sb.append("局况摘要-金币：").append(playerState.getGold()).append('\n');
            }
            if (playerState.getHealth() != null) {
                sb.append("局况摘要-剩余血量：").append(playerState.getHealth()).append('\n');
            }
            // An empty string means there are no named units, and the lineup line is skipped.
            String lineup = formatLineup(playerState.getBoardUnits());
            if (!lineup.isEmpty()) {
                sb.append("局况摘要-场上阵容：").append(lineup).append('\n');
            }
        }
        // The closing word uses the same WIN_STREAK test as the rules above, so a null type also
        // ends by asking for the consoling line.
        sb.append("现在请直接输出那一句").append(type == StreakType.WIN_STREAK ? "庆祝" : "安抚").append("语，不要任何前缀。");
        return sb.toString();
    }

    // Lists at most 8 named units, adding the star level when it is between 1 and 4.
    public static String formatLineup(List<PlayerState.BoardUnit> units) {
        // A null or empty list returns an empty string.
        if (units != null && !units.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (PlayerState.BoardUnit boardUnit : units) {
                // Null units and units with blank names are skipped and do not count toward the
                // limit of 8.
                if (boardUnit != null && !isBlank(boardUnit.name)) {
                    int next = count + 1;
                    if (count > 0) {
                        sb.append('、');
                    }
                    sb.append(boardUnit.name.trim());
                    // Stars outside 1 to 4, such as 0, print the name alone; units A with 2 stars
                    // and B with 0 give "A(2星)、B".
                    if (boardUnit.stars >= 1 && boardUnit.stars <= 4) {
                        sb.append('(').append(boardUnit.stars).append("星)");
                    }
                    count = next;
                }
                // Checked after every element, so the loop stops right after the eighth name is
                // written and ignores any later units.
                if (count >= 8) {
                    break;
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Whitespace-only text counts as blank, because trim removes every leading and trailing
     * character up to and including a space.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
