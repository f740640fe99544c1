/*
 * Builds the single user message that asks a language model for one spoken post-match line, in
 * Chinese or English. Both builders append the same fixed instructions, then optional
 * state-summary lines, then a closing instruction. The stage comes from stageFromState unless that
 * is blank, and otherwise from the snapshot. Level, gold, streaks and board are read only from a
 * non-null snapshot, and the board line comes from a per-language formatter that lists at most
 * eight units.
 */
package unnamed;

import java.util.List;

/**
 * 构建结算页情绪总结的提示词。
 */
public abstract class SettlementPromptBuilder {

    /**
     * 按中/英语言选择对应的构建方式。
     */
    public static String buildPrompt(int placement, PlayerState snapshot, String stageFromState, boolean english) {
        // english true selects the English builder; both take the same arguments and return a
        // complete message.
        return english
                ? buildEnglishPrompt(placement, snapshot, stageFromState)
                : buildChinesePrompt(placement, snapshot, stageFromState);
    }

    /**
     * @param placement       最终名次
     * @param snapshot        结束前的局况快照，可为空
     * @param stageFromState  阶段文本，为空时取快照中的阶段
     * @return                发给 LLM 的单条用户消息
     */
    public static String buildChinesePrompt(int placement, PlayerState snapshot, String stageFromState) {
        StringBuilder sb = new StringBuilder();
        sb.append("你叫\"巧巧\"，是玩家在金铲铲之战里的乐子人闺蜜兼硬核导师。\n");
        sb.append("人设：飒爽、嘴贫、贴心但不油腻；结算时要先照顾情绪，再给一句轻战术。\n");
        // placement is written as given, with no range check.
        sb.append("当前事件：玩家这局进入结算页，最终名次：第").append(placement).append("名。\n");
        sb.append("本局已经结束，不得声称当前血量还稳、本局还能翻盘或仍在战斗；战术建议只针对下局。\n");
        sb.append("写作要求：\n");
        sb.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
        sb.append("- 直接对玩家说，像朋友当面聊天；不要用“巧巧说”等第三人称前缀，不要自我介绍。\n");
        sb.append("- 如果是第1名，要爽快庆祝吃鸡，夸玩家运营和决策到位。\n");
        sb.append("- 如果是 2到4名，要明确夸赞玩家打进前四、稳定吃分，并顺带点一句下局继续优化。\n");
        sb.append("- 如果是 5名及以后，要给鼓励和安慰，承认这局可惜，但不要阴阳怪气，也不要责备玩家。\n");
        sb.append("- 必须结合最终名次和局况摘要自然表达，不要复述字段名。\n");
        sb.append("- 不要使用 emoji、引号、括号、列表、Markdown，也不要包含\"作为\"\"作为AI\"等元描述。\n");
        sb.append("局况摘要说明：以下仅为结束前的历史快照，可能已过时，不是结算页实时状态。\n");

        // A whitespace-only stageFromState counts as blank and falls back to the snapshot's stage;
        // the chosen stage is trimmed before it is written.
        String stage = isBlank(stageFromState)
                ? (snapshot != null ? snapshot.getStage() : null)
                : stageFromState;
        if (!isBlank(stage)) {
            sb.append("局况摘要-阶段：").append(stage.trim()).append('\n');
        }

        // With a null snapshot, only the stage line, if any, sits between the disclaimer and the
        // closing instruction.
        if (snapshot != null) {
            // Level and gold are written whenever they are non-null, zero included, while the
            // streak lines below need a value above zero.
            if (snapshot.getLevel() != null) {
                sb.append("局况摘要-等级：").append(snapshot.getLevel()).append('\n');
            }
            if (snapshot.getGold() != null) {
                sb.append("局况摘要-金币：").append(snapshot.getGold()).append('\n');
            }
            // The null check must come before the comparison, which unboxes the value.
            if (snapshot.getWinStreak() != null && snapshot.getWinStreak() > 0) {
                sb.append("局况摘要-连胜：").append(snapshot.getWinStreak()).append('\n');
            }
            if (snapshot.getLoseStreak() != null && snapshot.getLoseStreak() > 0) {
                sb.append("局况摘要-连败：").append(snapshot.getLoseStreak()).append('\n');
            }
            String boardLine = formatChineseBoard(snapshot.getBoardUnits());
            if (!boardLine.isEmpty()) {
                sb.append("局况摘要-场上阵容：").append(boardLine).append('\n');
            }
        }

        // The closing instruction always comes last, after any state lines.
        sb.append("现在请直接输出那一句结算情绪价值，不要任何前缀。");
        return sb.toString();
    }

    /**
     * 英文版：同样的指令结构。
     */
    public static String buildEnglishPrompt(int placement, PlayerState snapshot, String stageFromState) {
        StringBuilder sb = new StringBuilder();
        sb.append("You are Qiaoqiao, a TFT voice assistant with sharp game sense and a warm competitive tone.\n");
        // placementOrdinal turns 2 into 2nd and 4 into 4th.
        sb.append("Current event: the player reached the match settlement screen, final placement: ")
                .append(placementOrdinal(placement))
                .append(".\n");
        sb.append("The match is over. Do not claim the player still has safe HP, can recover this match, or is still fighting. Any tactical suggestion must concern the next game.\n");
        sb.append("Writing rules:\n");
        sb.append("- Output exactly one spoken English sentence, 12 to 24 words, ready for TTS.\n");
        sb.append("- Speak directly to the player as a friend; do not introduce yourself or use a third-person prefix such as Qiaoqiao says.\n");
        sb.append("- If the placement is 1st, celebrate the win and praise the player's solid decisions.\n");
        sb.append("- If the placement is 2nd to 4th, praise the player for securing top four and mention staying sharp next game.\n");
        sb.append("- If the placement is 5th or lower, comfort the player, acknowledge it was close or rough, and keep the tone encouraging.\n");
        sb.append("- Use the placement and state summary naturally; do not repeat field labels.\n");
        sb.append("- Do not use emoji, quotes, parentheses, lists, Markdown, or meta phrases such as \"as an AI\".\n");
        sb.append("State summary: this is only a historical snapshot from before the match ended and may be outdated, not the current settlement state.\n");

        String stage = isBlank(stageFromState)
                ? (snapshot != null ? snapshot.getStage() : null)
                : stageFromState;
        if (!isBlank(stage)) {
            sb.append("State-stage: ").append(stage.trim()).append('\n');
        }

        if (snapshot != null) {
            if (snapshot.getLevel() != null) {
                sb.append("State-level: ").append(snapshot.getLevel()).append('\n');
            }
            if (snapshot.getGold() != null) {
                sb.append("State-gold: ").append(snapshot.getGold()).append('\n');
            }
            if (snapshot.getWinStreak() != null && snapshot.getWinStreak() > 0) {
                sb.append("State-win streak: ").append(snapshot.getWinStreak()).append('\n');
            }
            if (snapshot.getLoseStreak() != null && snapshot.getLoseStreak() > 0) {
                sb.append("State-loss streak: ").append(snapshot.getLoseStreak()).append('\n');
            }
            String boardLine = formatEnglishBoard(snapshot.getBoardUnits());
            if (!boardLine.isEmpty()) {
                sb.append("State-board: ").append(boardLine).append('\n');
            }
        }

        sb.append("Now output only that settlement emotion sentence, without any prefix.");
        return sb.toString();
    }

    public static String placementOrdinal(int placement) {
        // Only 1, 2 and 3 get their own suffix; every other value, such as 4 or 11, takes th.
        if (placement == 1) return "1st";
        if (placement == 2) return "2nd";
        if (placement == 3) return "3rd";
        return placement + "th";
    }

    /**
     * Skips null units and blank names without counting them, separates names with 、, adds a star
     * mark only for 1 to 4 stars, and stops after eight written units; units A at 2 stars, null,
     * and B at 0 stars give A(2星)、B.
     */
    public static String formatChineseBoard(java.util.List<PlayerState.BoardUnit> units) {
        if (units == null || units.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int written = 0;
        for (PlayerState.BoardUnit u : units) {
            if (u == null || isBlank(u.name)) continue;
            // The post-increment compares the old count, so the separator goes before every unit
            // except the first.
            if (written++ > 0) sb.append('、');
            sb.append(u.name.trim());
            if (u.stars >= 1 && u.stars <= 4) sb.append('(').append(u.stars).append("星)");
            // written counts only appended units, so skipped entries do not use up the eight
            // slots.
            if (written >= 8) break; // 最多列 8 个单位
        }
        return sb.toString();
    }

    /**
     * Same rules as the Chinese formatter, with comma separators and an English star mark, so the
     * same units give A (2 star), B.
     */
    public static String formatEnglishBoard(java.util.List<PlayerState.BoardUnit> units) {
        if (units == null || units.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int written = 0;
        for (PlayerState.BoardUnit u : units) {
            if (u == null || isBlank(u.name)) continue;
            if (written++ > 0) sb.append(", ");
            sb.append(u.name.trim());
            if (u.stars >= 1 && u.stars <= 4) sb.append(" (").append(u.stars).append(" star)");
            if (written >= 8) break;
        }
        return sb.toString();
    }

    /**
     * Null or whitespace-only text counts as blank; trim removes characters up to the space code
     * point.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
