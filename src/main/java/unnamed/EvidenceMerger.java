/*
 * Filters, ranks and trims memory evidence for a recall plan, then renders chosen evidence as a
 * hidden context block. mergeEvidence drops null, blank and negative entries, and drops stale
 * current-state entries when short-lived evidence is present. It then either keeps list order
 * through mergeOrdered for ordered-dialogue plans, or sorts by scoreEvidence and fills item and
 * character budgets. buildHiddenContext groups a list into four fixed sections through
 * appendSection, truncating each line by its type. The helpers keep no state, and each drop
 * decision is logged through logFilteredEvidence.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 证据合并器，筛选、排序证据并生成隐藏上下文。
 */
public final class EvidenceMerger {

    /**
     * Phrases meaning a lookup found nothing or is unsure; isNegativeEvidence drops any key
     * containing one, so a "not found" reply is not recalled as a fact.
     */
    public static final String[] NEGATIVE_PHRASES = {
            "没查到",
            "没有查到",
            "暂无记录",
            "暂无这方面",
            "没识别到",
            "没有识别到",
            "记不清",
            "我这边暂时没有",
            "暂时没有这方面信息"
    };

    /**
     * A diary or core key needs one of these plus one STATE_MARKERS entry to count as realtime
     * state in isRealtimeStateEvidence.
     */
    public static final String[] CURRENT_TIME_MARKERS = {
            "当前", "现在", "这局", "本局", "实时"
    };

    /**
     * Game-state terms, only ever matched together with CURRENT_TIME_MARKERS, never alone.
     */
    public static final String[] STATE_MARKERS = {
            "等级", "几级", "金币", "血量", "场上", "阵容", "备战席",
            "商店", "连胜", "连败", "人口", "羁绊"
    };

    /**
     * Returns a new list, and the caller's list is not reordered because sorting happens on the
     * filtered copy. A null plan falls back to 8 items, 800 characters and the scored path.
     */
    public List mergeEvidence(List evidenceList, RecallPlan plan) {
        if (evidenceList == null || evidenceList.isEmpty()) {
            return new ArrayList();
        }

        long now = System.currentTimeMillis();
        // Stale realtime-state entries are dropped only when at least one short-lived entry with
        // text exists, so without fresher state the older mention is kept.
        boolean hasRealtimeEvidence = hasPinnedEvidence(evidenceList);
        List filtered = new ArrayList();
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence == null || TextUtils.isEmpty(evidence.getKey())) {
                continue;
            }
            if (isNegativeEvidence(evidence)) {
                logFilteredEvidence(evidence, "negative_evidence_filtered");
                continue;
            }
            if (hasRealtimeEvidence && isRealtimeStateEvidence(evidence)) {
                logFilteredEvidence(evidence, "conflicts_with_realtime_state");
                continue;
            }
            filtered.add(evidence);
        }

        // Non-positive plan limits count as unset, e.g. maxItems 0 becomes 8.
        int maxItems = plan != null && plan.getMaxItems() > 0 ? plan.getMaxItems() : 8;
        int maxChars = plan != null && plan.getMaxChars() > 0 ? plan.getMaxChars() : 800;
        // Ordered plans skip scoring and keep the list's own order.
        if (isOrderedDialogue(plan)) {
            return mergeOrdered(filtered, plan, maxItems, maxChars);
        }
        // Highest score first; equal scores put the newer timestamp first.
        filtered.sort(Comparator
                .comparingDouble((MemoryEvidence item) -> scoreEvidence(item, now, plan))
                .reversed()
                .thenComparing(MemoryEvidence::getTimestamp, Comparator.reverseOrder()));
        List merged = new ArrayList();
        Set seen = new LinkedHashSet();
        int totalChars = 0;

        for (int i = 0; i < filtered.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) filtered.get(i);
            String key = normalize(evidence.getKey());
            if (TextUtils.isEmpty(key)) {
                logFilteredEvidence(evidence, "empty_content");
                continue;
            }
            if (isNameCoreSuppressed(evidence, plan)) {
                logFilteredEvidence(evidence, "appellation_name_core_suppressed");
                continue;
            }
            // Duplicates are judged by type plus normalized text, so the same sentence under two
            // types is kept twice, and the first, highest-scored copy wins.
            if (!seen.add(evidence.getType() + ":" + key)) {
                logFilteredEvidence(evidence, "duplicate_content");
                continue;
            }
            // The budget counts normalized key length. The first item is always taken even if it
            // alone exceeds maxChars. After that, the loop stops at the first item that would
            // overflow rather than trying shorter later ones, e.g. 780 used plus 30 gives 810 >
            // 800 and ends selection.
            int nextChars = totalChars + key.length();
            if (!merged.isEmpty() && nextChars > maxChars) {
                logFilteredEvidence(evidence, "char_budget_exceeded chars=" + totalChars
                        + ", next=" + nextChars);
                dropRemainingAfter(filtered, evidence, "char_budget_exceeded");
                break;
            }
            merged.add(evidence);
            totalChars = nextChars;
            // dropRemainingAfter only logs the later entries as item-budget drops and leaves
            // filtered unchanged.
            if (merged.size() >= maxItems) {
                dropRemainingAfter(filtered, evidence, "item_budget_exceeded maxItems=" + maxItems);
                break;
            }
        }

        AppLogger.info("EvidenceMerger",
                "merged platform evidence raw=" + evidenceList.size()
                        + ", candidates=" + filtered.size()
                        + ", selected=" + merged.size()
                        + ", chars=" + totalChars
                        + ", plan=" + (plan == null ? "" : plan.getPlanName()));
        return merged;
    }

    /**
     * Once the list is non-empty, the header and footer are always written, even if every entry is
     * null or blank; sections with nothing in them are left out.
     */
    public String buildHiddenContext(List evidenceList, RecallPlan plan) {
        if (evidenceList == null || evidenceList.isEmpty()) {
            return "";
        }

        List realtime = new ArrayList();
        List pref = new ArrayList();
        List dialogue = new ArrayList();
        List history = new ArrayList();
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence == null || TextUtils.isEmpty(evidence.getKey())) {
                continue;
            }
            // The order of checks matters: a contextual entry goes to the current-situation
            // section even if it is also a preference or dialogue.
            if (evidence.isContextual()) {
                realtime.add(evidence);
            } else if (evidence.isPref() || "pref".equals(evidence.getType())) {
                pref.add(evidence);
            } else if ("dialogue".equals(evidence.getType()) || "session_turn".equals(evidence.getType())) {
                dialogue.add(evidence);
            } else {
                history.add(evidence);
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\n─── 隐藏上下文（仅供理解，不要提及来源或机制）───\n");
        appendSection(builder, "当前局势", realtime);
        appendSection(builder, "用户偏好", pref);
        appendSection(builder, "最近对话", dialogue);
        appendSection(builder, "历史记忆证据", history);
        // The constraint block tells the model to take live game state only from the current
        // situation or the latest short-term memory.
        if (plan != null && plan.hasAnswerConstraints()) {
            builder.append("【回答约束】\n");
            builder.append("- 当前等级、金币、血量、场上棋子、商店、阵容等实时状态，只能依据当前局势或最新短期记忆回答。\n");
            builder.append("- 如果当前局势为空，不要用历史记忆猜测当前状态。\n");
        }
        builder.append("─── 隐藏上下文结束 ───\n");
        return builder.toString();
    }

    // 来源类型基础分 + 称呼类加分 + 权重 + 新鲜度
    public static double scoreEvidence(MemoryEvidence evidence, long now, RecallPlan plan) {
        if (evidence == null) {
            return 0.0;
        }
        String type = evidence.getType();
        double score = 0.0;
        // Base score by source type; unknown types add nothing here.
        if ("short_snapshot".equals(type) || "game_context".equals(type)) {
            score += 0.6;
        } else if ("dialogue".equals(type) || "session_turn".equals(type)) {
            score += 0.5;
        } else if ("mid_summary".equals(type)) {
            score += 0.45;
        } else if ("pref".equals(type)) {
            score += 0.35;
        } else if ("core".equals(type)) {
            score += 0.25;
        } else if ("diary".equals(type)) {
            score += 0.15;
        } else if ("knowledge".equals(type)) {
            score += 0.1;
        }

        // Only the appellation history plan adds these bonuses, e.g. a diary entry mentioning
        // addressing gets 0.15 + 0.3 + 0.2 = 0.65 before weight and recency.
        if (isAppellationHistoryRecall(plan)) {
            if ("diary".equals(type)) {
                score += 0.3;
            } else if ("pref".equals(type)) {
                score += 0.15;
            }
            if (mentionsAddressing(evidence.getKey())) {
                score += 0.2;
            }
        }

        // A positive ratio replaces time-based recency. Example: weight 0.5, ratio 0, an entry 3.5
        // days old gives recency 0.5, so the total is 0.5 + 0.075 + score.
        double recency = evidence.getRatio() > 0.0
                ? evidence.getRatio()
                : recencyScore(evidence.getTimestamp(), now);
        return evidence.getWeight() * 1.0 + recency * 0.15 + score;
    }

    // 一周内线性衰减的新鲜度
    public static double recencyScore(long timestamp, long now) {
        // A missing timestamp gives 0. A timestamp at or after now, or a non-positive now, counts
        // as fully fresh at 1.0.
        if (timestamp <= 0L || now <= 0L || timestamp >= now) {
            return timestamp > 0L ? 1.0 : 0.0;
        }
        long elapsed = now - timestamp;
        long week = 7L * 24L * 60L * 60L * 1000L;
        if (elapsed >= week) {
            return 0.0;
        }
        // Example: 3.5 days elapsed gives 1 - 0.5 = 0.5; the clamp keeps the value within 0..1.
        return Math.max(0.0, Math.min(1.0, 1.0 - (double) elapsed / (double) week));
    }

    /**
     * Session turns are taken first in list order, and archived dialogue is used only when there
     * are none, so the two never mix. Remaining budget is then filled with other non-dialogue
     * types, and the shared seen set keeps session turns from being added twice.
     */
    public final List mergeOrdered(List evidenceList, RecallPlan plan, int maxItems, int maxChars) {
        List merged = new ArrayList();
        Set seen = new LinkedHashSet();
        int totalChars = collectEvidence(evidenceList, merged, seen, maxItems, maxChars, "session_turn");
        if (merged.isEmpty()) {
            totalChars = collectEvidence(evidenceList, merged, seen, maxItems, maxChars, "dialogue");
        }
        if (merged.size() < maxItems && totalChars < maxChars) {
            collectEvidence(evidenceList, merged, seen, maxItems, maxChars, null);
            // The third pass's return value is not kept, so the total is recomputed from the
            // merged list.
            totalChars = totalLength(merged);
        }
        AppLogger.info("EvidenceMerger",
                "merged platform evidence raw=" + evidenceList.size()
                        + ", candidates=" + evidenceList.size()
                        + ", selected=" + merged.size()
                        + ", chars=" + totalChars
                        + ", plan=" + (plan == null ? "" : plan.getPlanName())
                        + ", orderedDialogue=true");
        return merged;
    }

    /**
     * Appends to collected in list order and returns the new character total. It starts from what
     * collected already holds, so earlier passes count against maxChars. A null onlyType means
     * every type except dialogue. The first entry is accepted even if over budget, and the loop
     * stops at the first overflow.
     */
    public static int collectEvidence(List evidenceList, List collected, Set seen,
                                      int maxItems, int maxChars, String onlyType) {
        int totalChars = totalLength(collected);
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence == null || TextUtils.isEmpty(evidence.getKey())) {
                continue;
            }
            if (onlyType != null && !onlyType.equals(evidence.getType())) {
                continue;
            }
            if (onlyType == null && "dialogue".equals(evidence.getType())) {
                continue;
            }
            String normalized = normalize(evidence.getKey());
            if (TextUtils.isEmpty(normalized)
                    || !seen.add(evidence.getType() + ":" + normalized)) {
                continue;
            }
            int nextChars = totalChars + normalized.length();
            if (!collected.isEmpty() && nextChars > maxChars) {
                break;
            }
            collected.add(evidence);
            totalChars = nextChars;
            if (collected.size() >= maxItems) {
                break;
            }
        }
        return totalChars;
    }

    /**
     * Sums normalized key lengths, the same measure the budgets use; null or blank entries count
     * as zero.
     */
    public static int totalLength(List evidenceList) {
        int total = 0;
        if (evidenceList == null || evidenceList.isEmpty()) {
            return total;
        }
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence != null && !TextUtils.isEmpty(evidence.getKey())) {
                total += normalize(evidence.getKey()).length();
            }
        }
        return total;
    }

    /**
     * Both named plans route mergeEvidence to mergeOrdered instead of scoring.
     */
    public static boolean isOrderedDialogue(RecallPlan plan) {
        if (plan == null) {
            return false;
        }
        return "ordered_dialogue_recall".equals(plan.getPlanName())
                || "session_followup".equals(plan.getPlanName());
    }

    /**
     * Matches any plan whose name contains the substring, which is broader than
     * isAppellationHistoryRecall.
     */
    public static boolean isAppellationPlan(RecallPlan plan) {
        return plan != null
                && !TextUtils.isEmpty(plan.getPlanName())
                && plan.getPlanName().contains("appellation");
    }

    public static boolean isAppellationHistoryRecall(RecallPlan plan) {
        return plan != null && "appellation_history_recall".equals(plan.getPlanName());
    }

    /**
     * Under any addressing plan, core entries stating the user's name are dropped from the scored
     * selection; other types are unaffected.
     */
    public static boolean isNameCoreSuppressed(MemoryEvidence evidence, RecallPlan plan) {
        if (evidence == null || !"core".equals(evidence.getType()) || !isAppellationPlan(plan)) {
            return false;
        }
        String key = normalize(evidence.getKey());
        return key.contains("用户姓名为") || key.contains("用户姓名是");
    }

    public static boolean mentionsAddressing(String value) {
        String text = normalize(value);
        return text.contains("称呼")
                || text.contains("喊")
                || text.contains("叫")
                || text.contains("名字")
                || text.contains("被称为")
                || text.contains("被称呼");
    }

    /**
     * Short-lived entries and session turns are never treated as negative, so a current "not
     * found" stays in context.
     */
    public static boolean isNegativeEvidence(MemoryEvidence evidence) {
        if (evidence == null || evidence.isShortLived()) {
            return false;
        }
        if ("session_turn".equals(evidence.getType())) {
            return false;
        }
        String key = normalize(evidence.getKey());
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        for (String phrase : NEGATIVE_PHRASES) {
            if (key.contains(phrase)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny(String value, String[] markers) {
        if (TextUtils.isEmpty(value) || markers == null) {
            return false;
        }
        for (String marker : markers) {
            if (value.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only diary and core entries qualify, and only when the key has both a time marker and a
     * state marker: "current gold" matches, while "gold" alone does not.
     */
    public static boolean isRealtimeStateEvidence(MemoryEvidence evidence) {
        if (evidence == null) {
            return false;
        }
        String type = evidence.getType();
        if (!"diary".equals(type) && !"core".equals(type)) {
            return false;
        }
        String key = normalize(evidence.getKey());
        return containsAny(key, CURRENT_TIME_MARKERS) && containsAny(key, STATE_MARKERS);
    }

    /**
     * True when any entry is short-lived and has text; mergeEvidence uses this as the signal that
     * fresher state exists.
     */
    public static boolean hasPinnedEvidence(List evidenceList) {
        if (evidenceList == null || evidenceList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence != null && evidence.isShortLived() && !TextUtils.isEmpty(evidence.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-line display limit in buildHiddenContext: 260 for short-lived, mid_summary and
     * session_turn entries, and 120 for everything else, including null.
     */
    public static int maxCharsFor(MemoryEvidence evidence) {
        if (evidence == null) {
            return 120;
        }
        String type = evidence.getType();
        if (evidence.isShortLived() || "mid_summary".equals(type) || "session_turn".equals(type)) {
            return 260;
        }
        return 120;
    }

    /**
     * Logs each entry after selected, which is found by identity. If selected is absent, nothing
     * is logged, and the list is never changed.
     */
    public static void dropRemainingAfter(List evidenceList, MemoryEvidence selected, String reason) {
        boolean afterSelected = false;
        for (int i = 0; i < evidenceList.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) evidenceList.get(i);
            if (evidence == selected) {
                afterSelected = true;
                continue;
            }
            if (afterSelected) {
                logFilteredEvidence(evidence, reason);
            }
        }
    }

    public static void logFilteredEvidence(MemoryEvidence evidence, String reason) {
        if (evidence == null) {
            return;
        }
        AppLogger.info("EvidenceMerger",
                "trim platform evidence reason=" + reason
                        + ", source=" + evidence.getType()
                        + ", id=" + evidence.getLabel()
                        + ", score=" + evidence.getWeight());
    }

    /**
     * Trims the value and turns line feeds into spaces so each entry stays on one context line;
     * null becomes empty.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('\n', ' ');
    }

    /**
     * Writes a bracketed title, then one bullet per entry with text. Type labels are left out in
     * the current-situation and preference sections.
     */
    public static void appendSection(StringBuilder sb, String title, List items) {
        if (sb == null || items == null || items.isEmpty()) {
            return;
        }
        sb.append('【').append(title).append("】\n");
        for (int i = 0; i < items.size(); i++) {
            MemoryEvidence evidence = (MemoryEvidence) items.get(i);
            if (evidence == null || TextUtils.isEmpty(evidence.getKey())) {
                continue;
            }
            sb.append("- ");
            // A null type gives a null label, which TextUtils.isEmpty treats as empty, so no
            // prefix is written.
            String label = sourceLabel(evidence.getType());
            if (!TextUtils.isEmpty(label)
                    && !"当前局势".equals(title)
                    && !"用户偏好".equals(title)) {
                sb.append(label).append("：");
            }
            sb.append(truncate(evidence.getKey(), maxCharsFor(evidence)));
            sb.append('\n');
        }
    }

    /**
     * Unknown types such as game_context fall through and are shown by their raw type name.
     */
    public static String sourceLabel(String type) {
        if ("core".equals(type)) {
            return "核心事实";
        }
        if ("pref".equals(type)) {
            return "用户偏好";
        }
        if ("diary".equals(type)) {
            return "日记摘要";
        }
        if ("dialogue".equals(type)) {
            return "近期归档对话";
        }
        if ("session_turn".equals(type)) {
            return "会话轮次";
        }
        if ("short_snapshot".equals(type)) {
            return "最新短期记忆";
        }
        if ("mid_summary".equals(type)) {
            return "对局复盘";
        }
        if ("knowledge".equals(type)) {
            return "游戏知识";
        }
        return type;
    }

    /**
     * For a positive limit the result never exceeds maxChars: a 130-character value with limit 120
     * keeps 119 characters plus the ellipsis.
     */
    public static String truncate(String value, int maxChars) {
        String normalized = normalize(value);
        if (normalized.length() <= maxChars) {
            return normalized;
        }
        return normalized.substring(0, Math.max(0, maxChars - 1)) + "…";
    }
}
