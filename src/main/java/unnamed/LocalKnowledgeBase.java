/*
 * The YAML asset is read once by create, and each entry's keywords are normalized at load time.
 * answer normalizes the question the same way, then scores every entry by summing the lengths of
 * its keywords found in the question. The single highest positive score wins. matches is true
 * exactly when answer returns a non-empty string. If loading fails, the base is empty and every
 * answer is "".
 */
package unnamed;

import android.content.Context;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local question-and-answer knowledge (Chinese): a YAML list of entries {keywords: [...], answer}.
 * The entry whose keywords the question hits most answers it.
 */
public final class LocalKnowledgeBase {
    public static final String ASSET_PATH = "data/detlaforce/local_knowledge.yaml";

    public static final class Entry {
        public final List<String> keywords;
        public final String answer;

        public Entry(List<String> keywords, String answer) {
            this.keywords = keywords;
            this.answer = answer;
        }

        /**
         * The question must already be normalized, as answer passes it. For example, keywords "ab"
         * and "abc" against "xabcx" score 2 + 3 = 5. A keyword listed twice counts twice.
         */
        public int score(String question) {
            int score = 0;
            for (String keyword : keywords) {
                if (!keyword.isEmpty() && question.contains(keyword)) score += keyword.length();
            }
            return score;
        }
    }

    public final List<Entry> entries;

    public LocalKnowledgeBase(List<Entry> entries) {
        this.entries = entries;
    }

    public static LocalKnowledgeBase create(Context context) {
        // try-with-resources closes the asset stream. Any Throwable, such as a missing asset or
        // malformed YAML, falls through to the empty base below.
        try (InputStream input = context.getAssets().open(ASSET_PATH)) {
            Object root = new Yaml().load(input);
            List<Entry> entries = new ArrayList<>();
            if (root instanceof List) {
                for (Object item : (List<?>) root) {
                    // Items that are not maps, have no answer, or whose keywords are not a list
                    // are skipped without a log line. Null keywords are dropped, and other values
                    // become their String.valueOf form.
                    if (!(item instanceof Map)) continue;
                    Map<?, ?> map = (Map<?, ?>) item;
                    Object answer = map.get("answer");
                    Object keywords = map.get("keywords");
                    if (answer == null || !(keywords instanceof List)) continue;
                    List<String> words = new ArrayList<>();
                    for (Object keyword : (List<?>) keywords) {
                        if (keyword != null) words.add(normalize(String.valueOf(keyword)));
                    }
                    entries.add(new Entry(words, String.valueOf(answer).trim()));
                }
            }
            AppLogger.info("DeltaLocalKnowledge", "loaded local knowledge entries=" + entries.size());
            // The entry list is wrapped unmodifiable, so callers cannot add to or remove from it.
            return new LocalKnowledgeBase(Collections.unmodifiableList(entries));
        } catch (Throwable error) {
            AppLogger.warning("DeltaLocalKnowledge", "load local knowledge failed: " + error.getMessage());
            return new LocalKnowledgeBase(Collections.emptyList());
        }
    }

    public boolean matches(String question) {
        return !answer(question).isEmpty();
    }

    /** The best entry's answer, or "" when no keyword is hit or two entries tie. */
    public String answer(String question) {
        String value = normalize(question);
        if (value.isEmpty()) return "";
        Entry best = null;
        int bestScore = 0;
        boolean tie = false;
        for (Entry entry : entries) {
            int score = entry.score(value);
            // A higher score replaces the best entry and clears any tie. For example, scores 5, 3,
            // 5 end tied and give "". Scores 5, 5, 7 clear the tie at 7 and give the third answer.
            if (score > bestScore) {
                best = entry;
                bestScore = score;
                tie = false;
            } else if (score > 0 && score == bestScore) {
                tie = true;
            }
        }
        return best == null || tie ? "" : best.answer;
    }

    public static String normalize(String value) {
        // Only ASCII spaces are removed. trim then drops leading and trailing whitespace such as
        // tabs, and lowercasing uses Locale.ROOT so it does not depend on the device locale.
        return value == null ? "" : value.replace(" ", "").toLowerCase(Locale.ROOT).trim();
    }
}
