/*
 * Answers free-text questions from a wiki index bundled as a gzipped JSON asset, which is loaded
 * on first use into an unmodifiable list of pages sorted by path. Queries and page fields are
 * normalized, then each page is scored by the longest substrings it shares with its title,
 * heading, group and content. findBest keeps only a clear winner and returns an extract of its
 * text, while searchTop ranks every page above a low cut-off. The static helpers drop source
 * sections, markdown and metadata, then cut the extract at a sentence mark.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class WikiSearchIndex {
    public final Context context;
    /**
     * Null until loadPages fills it; volatile so the unlocked fast path in loadPages sees a fully
     * published list.
     */
    public volatile List<Page> pages;
    /**
     * Common English words that hasKeyword ignores, so a query word like "where" or "which" cannot
     * by itself tie a Latin query to a page.
     */
    public static final Set<String> STOP_WORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "a", "an", "and", "are", "at", "about", "can", "could", "do", "does", "find", "for", "from",
        "give", "how", "i", "in", "is", "it", "its", "me", "my", "of", "on", "or", "please",
        "should", "show", "tell", "that", "the", "these", "this", "to", "what", "when", "where",
        "which", "who", "why", "with", "would", "you", "your"
    )));

    public static WikiSearchIndex create(Context context) {
        // Pages start null, so the asset is read only on the first query, not at construction.
        return new WikiSearchIndex(context.getApplicationContext(), null);
    }

    public WikiSearchIndex(Context context, List<Page> pages) {
        this.context = context;
        this.pages = pages;
    }

    // Accepts the best page only if it scores high enough and clearly ahead of the runner-up.
    public Answer findBest(String str) {
        String normalize = normalize(str);
        // Normalized queries under 3 chars are rejected, since overlapLength needs a 3-char window
        // to score anything.
        if (normalize.length() < 3) {
            return null;
        }
        Page none = null;
        int maxScore = 0;
        int secondScore = 0;
        // Tracks the top two scores in one pass; a score equal to the leader raises secondScore to
        // the same value, so the margin check below rejects ties.
        for (Page page : this.loadPages()) {
            int score = page.score(normalize);
            if (score > maxScore) {
                secondScore = maxScore;
                none = page;
                maxScore = score;
                continue;
            }
            if (score > secondScore) {
                secondScore = score;
            }
        }
        // A 3-char title or heading overlap alone gives 300, the minimum; the winner must also
        // lead by 80, so 420 against 350 fails.
        if (none == null || maxScore < 300 || maxScore - secondScore < 80) {
            return null;
        }
        // For queries with Latin letters, the winner must share a whole word of 4+ chars, not a
        // stop word, with its title or group; the raw query is passed because hasKeyword does its
        // own splitting.
        if (hasLatin(str) && !none.hasKeyword(str)) {
            return null;
        }
        // For CJK queries, the winner must share a 3+ char normalized window with its title plus
        // group; a query with both scripts must pass both checks.
        if (hasCjk(str) && !none.matchesTitleOrGroup(normalize)) {
            return null;
        }
        return new Answer(none.path, none.title, buildSummary(none, normalize), maxScore);
    }

    public boolean hasMatch(String str) {
        return this.findBest(str) != null;
    }

    public String getSummary(String str) {
        Answer best = this.findBest(str);
        if (best == null) {
            return "";
        }
        return best.text;
    }

    public String getContent(String str) {
        if (str != null && !str.trim().isEmpty()) {
            for (Page page : this.loadPages()) {
                // Only the input is trimmed; page paths are compared as stored.
                if (str.trim().equals(page.path)) {
                    return toText(page.content);
                }
            }
        }
        return "";
    }

    public String getSectionFor(String str, String str2) {
        if (str != null && !str.trim().isEmpty()) {
            for (Page page : this.loadPages()) {
                if (str.trim().equals(page.path)) {
                    // The question is normalized here because extractSection and containsAny
                    // expect a normalized query.
                    return buildSummary(page, normalize(str2));
                }
            }
        }
        return "";
    }

    public List<SearchHit> searchTop(String str, int n) {
        String normalize = normalize(str);
        if (normalize.length() < 3 || n <= 0) {
            return Collections.emptyList();
        }
        List<ScoredPage> list = new ArrayList<>();
        for (Page page : this.loadPages()) {
            int score = page.score(normalize);
            // The cut-off of 30 is far below findBest's 300, so a 3-char group overlap (36) or a
            // 10-char content overlap (30) is enough to be listed.
            if (score >= 30) {
                list.add(new ScoredPage(page, score));
            }
        }
        // Highest score first, with ties broken by path so the order is stable.
        list.sort(Comparator.comparingInt((ScoredPage o) -> o.score)
            .reversed()
            .thenComparing(o -> toText(o.page.path)));
        int min = Math.min(n, list.size());
        List<SearchHit> collection = new ArrayList<>(min);
        for (int i = 0; i < min; i++) {
            ScoredPage scoredPage = list.get(i);
            collection.add(new SearchHit(scoredPage.page.path, scoredPage.page.title, scoredPage.score));
        }
        return Collections.unmodifiableList(collection);
    }

    // Lazily loads the gzipped index from assets once; falls back to an empty list on failure.
    public final List<Page> loadPages() {
        // Double-checked locking: the volatile field is read once without the lock, then rechecked
        // under the monitor so only one thread parses the asset.
        List<Page> list = this.pages;
        if (list != null) {
            return list;
        }
        synchronized (this) {
            if (this.pages == null) {
                try (InputStream inputStream = this.context.getAssets().open("data/detlaforce/wiki_search_index.idx");
                     GZIPInputStream gZIPInputStream = new GZIPInputStream(inputStream);
                     Reader reader = new InputStreamReader(gZIPInputStream, StandardCharsets.UTF_8)) {
                    this.pages = parseIndex(reader).pages;
                    AppLogger.info("DeltaWikiKnowledgeIndex", "loaded generated Wiki index pages=" + this.pages.size());
                } catch (Throwable th) {
                    AppLogger.warning("DeltaWikiKnowledgeIndex", "load generated Wiki index failed: " + toText(th));
                    this.pages = Collections.emptyList();
                }
            }
            return this.pages;
        }
    }

    public static WikiSearchIndex parseIndex(Reader reader) {
        PageIndex index = new Gson().fromJson(reader, PageIndex.class);
        // A null document or a missing pages array yields no pages.
        List<Page> list = index == null || index.pages == null ? Collections.emptyList() : index.pages;
        // Sorted in place by path before the copy; the returned instance has no context, but
        // loadPages on it returns the list without touching the context.
        list.sort(Comparator.comparing(page -> toText(page.path)));
        return new WikiSearchIndex(null, Collections.unmodifiableList(new ArrayList<>(list)));
    }

    public static String buildSummary(Page page, String str) {
        // Prefers the section matching the question's intent; if none applies, it falls back to
        // the whole page with source sections and markdown removed.
        String extractSection = extractSection(stripSourceSections(page.content), str);
        if (extractSection.isEmpty()) {
            extractSection = stripMetadata(stripMarkdown(stripSourceSections(page.content)));
        } else {
            extractSection = stripMetadata(extractSection);
        }
        // Capped at 520 chars; truncateText tries to end on a sentence mark.
        return truncateText(extractSection, 520);
    }

    public static String extractSection(String str, String str2) {
        String[] strArr;
        // Intent groups are checked in order, so a query with both combat and location phrases
        // gets combat headings; a query with none of the phrases returns empty and the caller uses
        // the whole page.
        if (containsAny(str2, "怎么打", "打法", "战斗", "机制", "技巧")) {
            strArr = new String[]{"战斗", "战术", "机制", "反制", "应对"};
        } else if (containsAny(str2, "在哪", "位置", "哪里", "地点")) {
            strArr = new String[]{"位置", "地点", "刷新", "条件"};
        } else if (!containsAny(str2, "掉落", "奖励", "产出")) {
            return "";
        } else {
            strArr = new String[]{"掉落", "奖励", "产出"};
        }
        String[] split = str.split("\\n");
        for (int i = 0; i < split.length; i++) {
            String str3 = split[i];
            // Any line starting with '##', at any depth, whose normalized text contains a group
            // word starts a section that runs to the next '##' line; an empty section is skipped
            // and the search goes on.
            if (str3.startsWith("##") && containsAny(normalize(str3), strArr)) {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < split.length && !split[j].startsWith("##")) {
                    sb.append(split[j]).append('\n');
                    j++;
                }
                String stripMarkdown = stripMarkdown(sb.toString());
                if (!stripMarkdown.isEmpty()) {
                    return stripMarkdown;
                }
            }
        }
        return "";
    }

    public static String stripMetadata(String str) {
        // Drops two labelled value fields up to the next whitespace, then collapses whitespace to
        // single spaces.
        return toText(str).replaceAll("单格价值：\\S*", "").replaceAll("物品名称：\\S*", "").replaceAll("\\s+", " ").trim();
    }

    public static String stripSourceSections(String str) {
        if (str == null) {
            return "";
        }
        String[] split = str.split("\\n");
        StringBuilder sb = new StringBuilder();
        boolean z = false;
        for (String str2 : split) {
            // A '##' heading containing the source keyword starts skipping, including the heading
            // itself; the next '##' heading without the keyword ends the skip and is kept.
            if (str2.startsWith("##") && normalize(str2).contains("来源")) {
                z = true;
            } else {
                if (z && str2.startsWith("##")) {
                    z = false;
                }
                if (!z) {
                    sb.append(str2).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public static String stripMarkdown(String str) {
        // Link syntax is unwrapped to its captured text before '*', '_' and '`' are removed, and
        // the last steps join all lines into one space-separated string.
        return toText(str)
            .replaceAll("(?m)^#{1,6}\\s*", "")
            .replaceAll("!?(?:\\[([^]]+)\\]\\([^)]*\\)|\\[\\[([^]|]+)\\|?([^]]*)\\]\\])", "$1$2$3")
            .replaceAll("[*_`>]", "")
            .replaceAll("(?m)^[-+*]\\s*", "")
            .replaceAll("\\s+", " ")
            .trim();
    }

    public static boolean containsAny(String str, String... strArr) {
        for (String str2 : strArr) {
            // Only the needles are normalized here; the caller must pass an already normalized
            // haystack.
            if (str.contains(normalize(str2))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLatin(String str) {
        return toText(str).matches(".*[A-Za-z].*");
    }

    public static boolean hasCjk(String str) {
        // The range spans CJK ideographs from Extension A through the main unified block, so kana
        // or Hangul alone don't count.
        return toText(str).matches(".*[\\u3400-\\u9fff].*");
    }

    public static String truncateText(String str, int n) {
        if (str.length() <= n) {
            return str;
        }
        // lastIndexOf(ch, n) searches backward from index n. With n=520, a '。' at 400 (at least
        // 260) cuts there; if the only one is at 100, the cut stays at 520. The mark itself is
        // dropped and a '。' is appended.
        int max = Math.max(str.lastIndexOf('。', n), str.lastIndexOf('；', n));
        int n2 = n;
        if (max >= n / 2) {
            n2 = max;
        }
        return str.substring(0, n2).trim() + "。";
    }

    public static boolean containsWholeWord(String str, String str2) {
        // Spaces pad both ends and the lookarounds accept only non-alphanumeric neighbours, so
        // 'rat' matches in 'Rat King' but not in 'pirate'; the needle must already be lowercase.
        return (" " + toText(str).toLowerCase(Locale.ROOT) + " ")
            .matches(".*(?<![a-z0-9])" + Pattern.quote(str2) + "(?![a-z0-9]).*");
    }

    public static String normalize(String str) {
        // Lowercases, then deletes whitespace and ASCII and full-width punctuation, so 'Boss 位置?'
        // and 'boss位置' give the same key.
        return toText(str)
            .toLowerCase(Locale.ROOT)
            .replaceAll("[\\s，,。！？?；;：:'\"（）()【】\\[\\]_-]+", "");
    }

    public static String toText(Object obj) {
        // Null becomes an empty string; anything else goes through String.valueOf and is trimmed.
        return obj == null ? "" : String.valueOf(obj).trim();
    }

    public static Set<String> stopWords() {
        return STOP_WORDS;
    }

    public static boolean containsWord(String str, String str2) {
        return containsWholeWord(str, str2);
    }

    public static String normalizeKey(String str) {
        return normalize(str);
    }

    public static String textOf(Object obj) {
        return toText(obj);
    }

    public static final class Page {
        @SerializedName("p")
        String path;
        @SerializedName("t")
        String title;
        @SerializedName("g")
        String group;
        @SerializedName("h")
        String heading;
        @SerializedName("c")
        String content;

        public int score(String str) {
            String normalizeKey = WikiSearchIndex.normalizeKey(this.title);
            // Title or heading overlap dominates at 100 points per char; a whole title key of 3+
            // chars inside the query adds 10 per title char before the multiply. Example: title
            // key 'abcd' in query 'abcdxy' gives (4+40)*100 = 4400, plus group overlap*12 and
            // content overlap*3.
            int maxScore = Math.max(overlapLength(str, normalizeKey), overlapLength(str, WikiSearchIndex.normalizeKey(this.heading)));
            if (normalizeKey.length() >= 3 && str.contains(normalizeKey)) {
                maxScore += normalizeKey.length() * 10;
            }
            return maxScore * 100
                + overlapLength(str, WikiSearchIndex.normalizeKey(this.group)) * 12
                + overlapLength(str, WikiSearchIndex.normalizeKey(this.content)) * 3;
        }

        // Length of the longest substring of str (3 to 12 chars) found in str2.
        public static int overlapLength(String str, String str2) {
            // An empty target, or a query under 3 chars, scores 0.
            if (str2.isEmpty()) {
                return 0;
            }
            int min = Math.min(12, str.length());
            // The longest windows are tried first, so the first hit is the answer. Query
            // 'abcdefgh' against 'xxcdefyy' finds no window of 5+ and returns 4. Windows stop at
            // 12 chars, so longer matches score the same as 12.
            for (int n = min; n >= 3; n--) {
                for (int i = 0; i + n <= str.length(); i++) {
                    if (str2.contains(str.substring(i, i + n))) {
                        return n;
                    }
                }
            }
            return 0;
        }

        public boolean matchesTitleOrGroup(String str) {
            // Title and group keys are joined, so a window may straddle the boundary between them.
            String normalizeKey = WikiSearchIndex.normalizeKey(this.title) + WikiSearchIndex.normalizeKey(this.group);
            int min = Math.min(12, str.length());
            for (int n = min; n >= 3; n--) {
                for (int i = 0; i + n <= str.length(); i++) {
                    if (normalizeKey.contains(str.substring(i, i + n))) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean hasKeyword(String str) {
            // Only ASCII letters and digits form words; any other text acts as a separator.
            String[] split = toText(str).toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
            String str2 = toText(this.title) + " " + toText(this.group);
            for (String str3 : split) {
                if (str3.length() >= 4 && !WikiSearchIndex.stopWords().contains(str3) && WikiSearchIndex.containsWord(str2, str3)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class SearchHit {
        public final String path;
        public final String title;
        public final int score;

        public SearchHit(String str, String str2, int score) {
            // A null path or title becomes an empty string.
            this.path = toText(str);
            this.title = toText(str2);
            this.score = score;
        }
    }

    /**
     * Pairs a page with its score so searchTop can sort without scoring again.
     */
    public static final class ScoredPage {
        public final Page page;
        public final int score;

        public ScoredPage(Page page, int score) {
            this.page = page;
            this.score = score;
        }
    }

    public static final class Answer {
        public final String path;
        public final String title;
        public final String text;
        public final int score;

        public Answer(String str, String str2, String str3, int score) {
            this.path = str;
            this.title = str2;
            this.text = str3;
            this.score = score;
        }
    }

    public static final class PageIndex {
        @SerializedName("pages")
        List<Page> pages;

        /**
         * Gson fills the pages field reflectively, so a private no-arg constructor is enough.
         */
        private PageIndex() {
        }
    }
}
