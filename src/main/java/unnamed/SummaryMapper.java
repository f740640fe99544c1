/*
 * Builds an ordered map from section title to section text out of a mid-match summary payload.
 * toSections turns the fielded comp into one labelled block and each list into a bullet block. put
 * drops blank text, so the map holds only sections that have content, and the LinkedHashMap keeps
 * the fixed insertion order for the screen.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryPayloadVO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a match summary into the sections the game detail screen lists, in reading order: the
 * fielded comp, key decisions, highlights, mistakes and suggestions for the next game. Empty
 * sections are left out.
 */
public abstract class SummaryMapper {

    public static Map<String, String> toSections(MidMatchSummaryPayloadVO payload) {
        Map<String, String> sections = new LinkedHashMap<>();
        // A null payload yields an empty map, never null.
        if (payload == null) {
            return sections;
        }
        MidMatchSummaryPayloadVO.FieldedCompVO comp = payload.getFieldedComp();
        if (comp != null) {
            StringBuilder text = new StringBuilder();
            appendLine(text, "阵容", comp.getName());
            appendLine(text, "羁绊", join(comp.getTraits()));
            appendLine(text, "核心棋子", join(comp.getCoreUnits()));
            appendLine(text, "强化", join(comp.getAugments()));
            // If the comp has no non-blank name, traits, core units or augments, the text is empty
            // and put leaves this section out.
            put(sections, "成型阵容", text.toString());
        }
        put(sections, "关键决策", bullets(payload.getKeyDecisions()));
        put(sections, "亮点", bullets(payload.getHighlights()));
        put(sections, "失误", bullets(payload.getMistakes()));
        put(sections, "下局建议", bullets(payload.getNextGameSuggestions()));
        return sections;
    }

    /**
     * Trims the stored text, which also strips the trailing newline that appendLine and bullets
     * leave.
     */
    private static void put(Map<String, String> sections, String title, String text) {
        if (text != null && !text.trim().isEmpty()) {
            sections.put(title, text.trim());
        }
    }

    private static void appendLine(StringBuilder text, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            text.append(label).append("：").append(value.trim()).append('\n');
        }
    }

    private static String join(List<String> items) {
        return items == null ? null : String.join("、", items);
    }

    /**
     * A list holding only null or blank items gives an empty string, which put then drops. For
     * example, [" a ", null, ""] gives "• a" plus a newline, which is stored as "• a".
     */
    private static String bullets(List<String> items) {
        if (items == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String item : items) {
            if (item != null && !item.trim().isEmpty()) {
                text.append("• ").append(item.trim()).append('\n');
            }
        }
        return text.toString();
    }
}
