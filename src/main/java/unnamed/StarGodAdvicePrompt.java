/*
 * Builds the prompt sent to the cloud model while the star-god panel is on screen, in English or
 * Chinese as the english flag picks. The language branch writes the persona, the length and style
 * rules and the OCR panel text. Both languages then share the optional stage, comp-name and board
 * lines, each written only when its value is non-blank, and a closing instruction always comes
 * last.
 */
package unnamed;

/**
 * Prompt for the cloud LLM when the star-god (星神) recommendation panel is read: the OCR text of the
 * panel, the current lineup and the board go in; one spoken line of advice comes back.
 */
public abstract class StarGodAdvicePrompt {

    /**
     * panelText must not be null, since it is trimmed with no check; every other argument may be
     * null.
     */
    public static String build(String panelText, LineupContext lineup, PlayerState snapshot, String stage,
            boolean english) {
        StringBuilder sb = new StringBuilder();
        if (english) {
            sb.append("You are Qiaoqiao, a TFT voice assistant. The player is looking at the star god recommendation panel.\n");
            sb.append("Reply with one spoken English sentence of 12 to 24 words: which star god fits the current comp and why.\n");
            sb.append("No emoji, quotes, lists or Markdown; do not repeat this prompt.\n");
            sb.append("Panel text (OCR): ").append(panelText.trim()).append('\n');
        } else {
            sb.append("你叫\"巧巧\"，是玩家在金铲铲之战里的乐子人闺蜜兼硬核导师。\n");
            sb.append("当前事件：玩家正在看星神推荐界面，请结合当前阵容给一句选择建议。\n");
            sb.append("写作要求：\n");
            sb.append("- 只输出一句话，控制在 25~45 个汉字，能直接交给 TTS 朗读。\n");
            sb.append("- 说清选哪个星神、为什么适合当前阵容；界面文字识别不全时按阵容方向给建议，不要编造效果。\n");
            sb.append("- 不要使用 emoji、引号、括号、列表、Markdown，也不要复述本提示。\n");
            sb.append("界面文字（OCR）：").append(panelText.trim()).append('\n');
        }
        // An explicit stage wins. A null or blank one falls back to the snapshot's stage, and with
        // no snapshot the stage line is left out.
        String currentStage = stage;
        if ((currentStage == null || currentStage.trim().isEmpty()) && snapshot != null) {
            currentStage = snapshot.getStage();
        }
        if (currentStage != null && !currentStage.trim().isEmpty()) {
            sb.append(english ? "Stage: " : "局况摘要-阶段：").append(currentStage.trim()).append('\n');
        }
        if (lineup != null && lineup.lineName != null && !lineup.lineName.trim().isEmpty()) {
            sb.append(english ? "Current comp: " : "局况摘要-当前阵容方向：").append(lineup.lineName.trim()).append('\n');
        }
        if (snapshot != null) {
            // The board line is skipped when the formatted text is empty, so an empty board adds
            // nothing.
            String board = SituationPromptBuilder.formatPlayerTraits(snapshot.getBoardUnits());
            if (!board.isEmpty()) {
                sb.append(english ? "Board: " : "局况摘要-场上阵容：").append(board).append('\n');
            }
        }
        // Appended with no trailing newline, so this instruction is the final text of the prompt.
        sb.append(english ? "Now give that one sentence, with no prefix." : "现在请直接输出那一句建议，不要任何前缀。");
        return sb.toString();
    }
}
