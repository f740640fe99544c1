/*
 * Decides whether new memory content duplicates stored memory for the same account, session and
 * type. It runs a vector search with the embedding and recall query and inspects each hit. A hit
 * counts when its normalized text equals the new text or its score is at least 0.85. Any missing
 * input is reported as a duplicate.
 */
package unnamed;

import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.MemoryRetrievedItemVO;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 记忆去重工具。
 */
public abstract class MemoryDeduplicator {
    /**
     * Inclusive bound: a score of exactly 0.85 counts as similar.
     */
    private static final double HIGH_SIMILARITY_THRESHOLD = 0.85D;

    public static boolean hasSimilarMemory(
            MemoryDatabase database,
            String account,
            String sessionId,
            String content,
            float[] embedding,
            String type,
            String recallQuery
    ) {
        if (database == null || TextUtils.isEmpty(account) || TextUtils.isEmpty(sessionId)
                || TextUtils.isEmpty(content) || embedding == null || embedding.length == 0
                || TextUtils.isEmpty(type) || TextUtils.isEmpty(recallQuery)) {
            // Missing input reports true, the same answer as a real duplicate.
            return true;
        }
        final String current = normalizeText(content);
        final List<MemoryRetrievedItemVO> recallItems = database.searchVectors(account, embedding, recallQuery, Collections.singletonList(sessionId), type, 8);
        if (recallItems == null || recallItems.isEmpty()) {
            // No hits means nothing to compare, so the content is not a duplicate.
            return false;
        }
        for (MemoryRetrievedItemVO item : recallItems) {
            if (item == null) {
                continue;
            }
            final String stored = normalizeText(item.getContent());
            // Empty stored text never matches, even if the new text also normalizes to empty.
            if (!TextUtils.isEmpty(stored) && stored.equals(current)) {
                return true;
            }
            // A hit with a null score can still match only through equal text.
            if (item.getScore() != null && item.getScore() >= HIGH_SIMILARITY_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the text, turns newlines into spaces, removes spaces, maps full-width comma and period
     * to ASCII and lowercases with Locale.ROOT. For example, " Hello，World。\n" becomes
     * "hello,world.".
     */
    public static String normalizeText(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return content.trim()
                .replace("\n", " ")
                .replace(" ", "")
                .replace("，", ",")
                .replace("。", ".")
                .toLowerCase(Locale.ROOT);
    }
}
