/*
 * Answers a free-text question with a one-line hint taken from rows of two YAML assets. The rows
 * are loaded lazily on the first getEntries call, under a lock, and then shared as one
 * unmodifiable list. findBestHint normalizes the question and lets every HintEntry score it. The
 * single highest scorer then describes itself from its stored text. A tie at the top score gives
 * no answer.
 */
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class LocationHintIndex {
    public final Context context;

    /**
     * Null until the first getEntries call fills it. It is volatile so the unlocked read in
     * getEntries sees a fully built list. A non-null list given to the constructor is used as is,
     * and the assets are then never read.
     */
    public volatile List<HintEntry> entries;

    public LocationHintIndex(Context context, List<HintEntry> entries) {
        this.context = context;
        this.entries = entries;
    }

    public static String extractField(String text, String label) {
        return findField(text, label);
    }

    public static String normalizeText(String value) {
        return normalizeKey(value);
    }

    // 取 label 之后到换行或全角分号之前的内容
    public static String findField(String text, String label) {
        // Only the first occurrence of label is used; without it the result is empty.
        int labelIndex = text.indexOf(label);
        if (labelIndex < 0) {
            return "";
        }
        int start = labelIndex + label.length();
        int lineEnd = text.indexOf('\n', start);
        // Only the full-width semicolon ends the value, so an ASCII ';' stays inside it.
        int semicolon = text.indexOf('；', start);
        if (lineEnd < 0) {
            lineEnd = text.length();
        }
        // Example: text "a：b；c\nd" with label "a：" gives start 2, newline at 5 and semicolon at 3,
        // so the value is "b". With no line break, the value runs to the end of text.
        return text.substring(start, semicolon >= 0 ? Math.min(lineEnd, semicolon) : lineEnd).trim();
    }

    public static LocationHintIndex create(Context context) {
        // Entries start as null, so the assets are read on the first lookup rather than here.
        return new LocationHintIndex(context.getApplicationContext(), null);
    }

    public String findBestHint(String question) {
        String normalizedQuestion = normalizeKey(question);
        if (normalizedQuestion.isEmpty()) {
            return "";
        }
        HintEntry best = null;
        int bestScore = 0;
        for (HintEntry entry : getEntries()) {
            int score = entry.score(normalizedQuestion);
            // Example: scores 5, 7, 7 leave best null at bestScore 7, so the answer is empty. A
            // third 7 keeps it null, but a later 9 still wins.
            if (score > bestScore) {
                bestScore = score;
                best = entry;
            } else if (score == bestScore && score > 0) {
                // 同分时候选不明确，丢弃当前候选，等待更高分
                best = null;
            }
        }
        return best != null && bestScore > 0 ? best.describe(normalizedQuestion) : "";
    }

    public boolean hasHint(String question) {
        return !findBestHint(question).isEmpty();
    }

    public final List<HintEntry> getEntries() {
        // Double-checked locking: the volatile read skips the lock once loaded, and the second
        // check keeps two threads from both loading.
        List<HintEntry> current = entries;
        if (current != null) return current;
        synchronized (this) {
            if (entries == null) {
                List<HintEntry> loaded = new ArrayList<>();
                // Container rows come before red rows. A file that fails adds nothing, and the
                // list is published anyway, so it is not retried.
                loadFileInto("data/detlaforce/raw/sources/kb/kb_location_containers.yaml", loaded);
                loadFileInto("data/detlaforce/raw/sources/kb/kb_red_spots.yaml", loaded);
                entries = Collections.unmodifiableList(loaded);
            }
            return entries;
        }
    }

    public final void loadFileInto(String path, List<HintEntry> out) {
        // Any Throwable, such as a missing asset or bad YAML, is swallowed. Rows reach out only
        // after the whole file parsed.
        try (InputStream raw = context.getAssets().open(path)) {
            out.addAll(parseEntries(raw));
        } catch (Throwable ignored) {
        }
    }

    public static List<HintEntry> parseEntries(InputStream input) {
        Object yamlData = new Yaml().load(input);
        if (!(yamlData instanceof Map)) return Collections.emptyList();
        Map<?, ?> top = (Map<?, ?>) yamlData;
        List<HintEntry> parsed = new ArrayList<>();
        for (Map.Entry<?, ?> row : top.entrySet()) {
            // Keys and values go through String.valueOf, so a null value becomes "null". Rows that
            // HintEntry.parse rejects are skipped.
            HintEntry entry = HintEntry.parse(String.valueOf(row.getKey()), String.valueOf(row.getValue()));
            if (entry != null) parsed.add(entry);
        }
        return parsed;
    }

    public static String normalizeKey(String value) {
        if (value == null) return "";
        // Example: "Ab (C)？" becomes "abc", since whitespace, ASCII and full-width punctuation,
        // underscores and hyphens are removed after root-locale lower-casing.
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s，,。！？?；;：:'\"（）()_-]+", "");
    }

    public static final class HintEntry {

        public final String kind;

        public final String location;

        public final String detail;

        public final String name;

        public final String text;

        public static HintEntry parse(String key, String text) {
            // The key splits on the full-width bar, so "地点容器卡｜A｜B｜C" gives location A, detail B
            // and name C. split drops trailing empty parts.
            String[] parts = key.split("｜");
            if (key.startsWith("地点容器卡｜") && parts.length >= 4) {
                return new HintEntry("container", parts[1], parts[2], parts[3], text);
            }
            if (key.startsWith("刷点卡｜") && parts.length >= 3 && !parts[2].isEmpty()) {
                return new HintEntry("red", parts[1], "", parts[2], text);
            }
            return null;
        }

        public HintEntry(String kind, String location, String detail, String name, String text) {
            this.kind = kind;
            this.location = location;
            this.detail = detail;
            this.name = name;
            this.text = text;
        }

        public int score(String question) {
            // The question must already be normalized. Each kind scores only if the question holds
            // one of its own keywords.
            boolean askedContainer = question.contains("容器") || question.contains("搜什么") || question.contains("先摸");
            boolean askedRed = question.contains("出红") || question.contains("红点") || question.contains("刷什么");
            if ("container".equals(kind) && !askedContainer) return 0;
            if ("red".equals(kind) && !askedRed) return 0;
            if (!question.contains(normalizeText(location)) || !question.contains(normalizeText(name))) return 0;
            if ("container".equals(kind) && !question.contains(normalizeText(detail))) return 0;
            // Longer matches score higher, so more specific rows win. Location "ab", name "cde"
            // and empty detail score 2 + 3 + 0 = 5.
            return normalizeText(location).length() + normalizeText(name).length() + normalizeText(detail).length();
        }

        public String describe(String question) {
            if ("container".equals(kind)) {
                String best = extractField(text, "的重点容器：");
                if (best.isEmpty()) best = extractField(text, "的可搜容器：");
                return name + "（" + location + detail + "）优先看：" + best;
            }
            return name + "（" + location + "）记录的特殊红：" + extractField(text, "特殊红列表：");
        }
    }
}
