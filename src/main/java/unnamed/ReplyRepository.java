/*
 * Turns a user utterance into a ChatRequest by choosing an intent from a JSON config read from
 * Android assets. loadConfig parses the file with Gson, normalizes it and keeps it in CONFIG_CACHE
 * under CONFIG_LOCK, so repeat calls for one file share one IntentConfig. resolveWithConfig trims
 * the input, applies the config's ASR replacements, then scores the keyword rules and keeps the
 * best. With no match it walks a fallback chain of game intent, default intent, an intent named
 * general, then the first intent, while resolveByName skips scoring and picks an intent by exact
 * name.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public abstract class ReplyRepository {
    /**
     * Keyed by "isolated:" plus the asset file name; loadConfig reads and writes it only while
     * holding CONFIG_LOCK.
     */
    public static final Map<String, IntentConfig> CONFIG_CACHE = new HashMap<String, IntentConfig>();
    public static final Object CONFIG_LOCK = new Object();

    public static String normalizeText(String value) {
        return trimNonNull(value);
    }

    /**
     * Lowercases with Locale.ROOT so results don't depend on the device locale, and strips spaces
     * and question marks to give the compact form used for keyword matching. Null or empty input
     * gives an empty string.
     */
    public static String normalizeKey(String query) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }
        String lower = query.toLowerCase(Locale.ROOT);
        return lower.replace(" ", "").replace("", "").replace("", "").replace("?", "");
    }

    // Matches the term only where it is not flanked by lowercase letters or digits.
    public static boolean containsWord(String text, String term) {
        // Empty text skips the loop and returns false. For text "ago go" and term "go", the hit at
        // 1 fails because 'a' precedes it, and the hit at 4 has a space before and the text end
        // after, so the result is true.
        int index = 0;
        while (index >= 0 && index < text.length()) {
            index = text.indexOf(term, index);
            if (index < 0) {
                return false;
            }

            // Only lowercase ASCII letters and digits count as word characters, so callers pass
            // lowercased text; an uppercase neighbour would count as a boundary.
            boolean leftBoundary = index == 0 || !isLowerAlnum(text.charAt(index - 1));
            int end = index + term.length();
            boolean rightBoundary = end == text.length() || !isLowerAlnum(text.charAt(end));
            if (leftBoundary && rightBoundary) {
                return true;
            }
            // Resuming one past the rejected hit, not past its end, lets overlapping occurrences
            // still be tried.
            index += 1;
        }
        return false;
    }

    /**
     * Uses the same rules as intent keywords (see matchesKeyword); false for a null config, an
     * empty query or no game keywords.
     */
    public static boolean matchesGameKeyword(IntentConfig config, String query) {
        if (config == null || TextUtils.isEmpty(query) || config.gameKeywords.isEmpty()) {
            return false;
        }
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        String normalizedQuery = normalizeKey(query);
        for (String keyword : config.gameKeywords) {
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
            if (matchesKeyword(lowerQuery, normalizedQuery, lowerKeyword)) {
                return true;
            }
        }
        return false;
    }

    public static ChatRequest resolve(Context context, String input, String configFileName) {
        IntentConfig config = loadConfig(context, configFileName);
        return resolveWithConfig(config, input);
    }

    /**
     * Picks the intent by exact, case-sensitive trimmed name instead of keywords, returning null
     * when no intent has that name. The matched-keyword list is empty and gamePlaying fills both
     * of the last two ChatRequest arguments.
     */
    public static ChatRequest resolveByName(
            Context context,
            String input,
            String configFileName,
            String intentName,
            boolean gamePlaying
    ) {
        IntentConfig config = loadConfig(context, configFileName);
        IntentRule rule = config.findIntent(trimNonNull(intentName));
        if (rule == null) {
            return null;
        }

        String cleanInput = trimNonNull(input);
        String normalizedQuery = normalizeQuery(config, cleanInput);
        return new ChatRequest(
                cleanInput,
                normalizedQuery,
                rule.name,
                trimNonNull(rule.systemPrompt),
                Collections.<String>emptyList(),
                gamePlaying,
                gamePlaying
        );
    }

    public static ChatRequest resolveByNameAndGame(Context context, String input, String fileName, String intentName) {
        return resolveByName(context, input, fileName, intentName, true);
    }

    /**
     * config must be non-null, since normalizeQuery and findBestRule read its lists directly;
     * loadConfig never returns null and normalize makes those lists non-null. The last ChatRequest
     * argument is true for a keyword match and false for any fallback.
     */
    public static ChatRequest resolveWithConfig(IntentConfig config, String input) {
        String cleanInput = trimNonNull(input);
        String normalizedQuery = normalizeQuery(config, cleanInput);
        MatchResult best = findBestRule(config, normalizedQuery);
        if (best != null && best.rule != null) {
            return new ChatRequest(
                    cleanInput,
                    normalizedQuery,
                    best.rule.name,
                    trimNonNull(best.rule.systemPrompt),
                    best.matchedKeywords,
                    true
            );
        }

        IntentRule fallback = findFallbackRule(config, normalizedQuery);
        // Last resort before the built-in name: the first intent in config order, which may even
        // be fallback-only.
        if (fallback == null && !config.intents.isEmpty()) {
            fallback = config.intents.get(0);
        }
        return new ChatRequest(
                cleanInput,
                normalizedQuery,
                fallback == null ? "general" : fallback.name,
                fallback == null ? "" : trimNonNull(fallback.systemPrompt),
                Collections.<String>emptyList(),
                false
        );
    }

    /**
     * Order is fixed: the fallback game intent when the query hits a game keyword and that intent
     * exists, otherwise the default intent, otherwise an intent literally named general. Returns
     * null if none exist or config is null.
     */
    public static IntentRule findFallbackRule(IntentConfig config, String normalizedQuery) {
        if (config == null) {
            return null;
        }

        if (matchesGameKeyword(config, normalizedQuery)) {
            IntentRule gameRule = config.findIntent(config.fallbackGameIntent);
            if (gameRule != null) {
                return gameRule;
            }
        }

        IntentRule defaultRule = config.findIntent(config.defaultIntent);
        if (defaultRule != null) {
            return defaultRule;
        }

        return config.findIntent("general");
    }

    public static String normalizeQuery(IntentConfig config, String input) {
        String normalized = trimNonNull(input)
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("", " ")
                .trim();

        // Replacements run in list order, so a later one sees the output of earlier ones; null
        // entries and empty from values are skipped, and a null to deletes the matched text.
        for (AsrReplacement replacement : config.asrReplacements) {
            if (replacement == null || TextUtils.isEmpty(replacement.from)) {
                continue;
            }
            normalized = normalized.replace(replacement.from, trimNonNull(replacement.to));
        }
        return normalized.trim();
    }

    /**
     * Returns null for an empty query or no match; fallbackOnly rules and rules without keywords
     * never compete. Each matched keyword adds 1000 plus ten times its length squared, then the
     * rule adds ten times the total matched length, 200 times the longest match and 500 per match.
     * For matches "weather" and "rain": 1490 + 1160 + 110 + 1400 + 1000 = 5160, while "rain" alone
     * gives 1160 + 40 + 800 + 500 = 2500, so more and longer matches win.
     */
    public static MatchResult findBestRule(IntentConfig config, String normalizedQuery) {
        if (TextUtils.isEmpty(normalizedQuery)) {
            return null;
        }

        String lowerQuery = normalizedQuery.toLowerCase(Locale.ROOT);
        String compactQuery = normalizeKey(normalizedQuery);
        MatchResult best = null;

        for (int index = 0; index < config.intents.size(); index++) {
            IntentRule rule = config.intents.get(index);
            if (rule == null || rule.fallbackOnly || rule.keywords.isEmpty()) {
                continue;
            }

            // Keeps keywords as written in the config, not lowercased; this list becomes the
            // request's matched keywords.
            List<String> matched = new ArrayList<String>();
            int score = 0;
            int totalLength = 0;
            int maxLength = 0;
            for (String keyword : rule.keywords) {
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }

                String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
                if (!matchesKeyword(lowerQuery, compactQuery, lowerKeyword)) {
                    continue;
                }

                matched.add(keyword);
                int keywordLength = lowerKeyword.length();
                score += 1000;
                score += keywordLength * keywordLength * 10;
                totalLength += keywordLength;
                if (keywordLength > maxLength) {
                    maxLength = keywordLength;
                }
            }

            if (matched.isEmpty()) {
                continue;
            }

            score += totalLength * 10;
            score += maxLength * 200;
            score += matched.size() * 500;

            // Highest score wins; ties go to the lower priority value, then to the earlier rule.
            MatchResult candidate = new MatchResult(rule, matched, score, rule.priority, index);
            // Rules with no configured priority carry Integer.MAX_VALUE, so they lose ties to any
            // rule that sets one.
            if (best == null
                    || candidate.score > best.score
                    || (candidate.score == best.score && candidate.priority < best.priority)
                    || (candidate.score == best.score
                    && candidate.priority == best.priority
                    && candidate.index < best.index)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * A null context or empty file name yields a fresh empty config that is not cached. Otherwise
     * lookup, read and store all run under CONFIG_LOCK, so the first caller for a file parses it
     * and later callers receive the same instance.
     */
    public static IntentConfig loadConfig(Context context, String configFileName) {
        if (context == null || TextUtils.isEmpty(configFileName)) {
            return new IntentConfig().normalize();
        }

        String cacheKey = "isolated:" + configFileName;
        synchronized (CONFIG_LOCK) {
            IntentConfig cached = CONFIG_CACHE.get(cacheKey);
            if (cached != null) {
                return cached;
            }

            IntentConfig loaded = readConfigFromAssets(context, configFileName);
            // A missing, unreadable or empty file caches an empty config too, so later calls get
            // it without re-reading the asset.
            if (loaded == null) {
                loaded = new IntentConfig().normalize();
            }
            CONFIG_CACHE.put(cacheKey, loaded);
            return loaded;
        }
    }

    /**
     * Returns names in config order as a read-only list. The empty check matters because a
     * whitespace-only name survives IntentConfig.normalize and is trimmed to an empty string.
     */
    public static List<String> listIntentNames(Context context, String configFileName) {
        IntentConfig config = loadConfig(context, configFileName);
        List<String> names = new ArrayList<String>();
        for (IntentRule rule : config.intents) {
            if (rule != null && !TextUtils.isEmpty(rule.name)) {
                names.add(rule.name);
            }
        }
        return Collections.unmodifiableList(names);
    }

    /**
     * Returns null instead of throwing: for bad arguments, for a parsed config with no intents,
     * ASR replacements or game keywords, and for any Throwable while opening or parsing, which is
     * logged with the file name. The stream and reader are closed on every path.
     */
    public static IntentConfig readConfigFromAssets(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(fileName);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            Gson parser = new Gson();
            IntentConfig parsed = (IntentConfig) parser.fromJson(reader, IntentConfig.class);
            return parsed == null || !parsed.hasContent() ? null : parsed.normalize();
        } catch (Throwable throwable) {
            AppLogger.warning("IntentEngine", "load intent config failed: " + fileName + ", " + messageOf(throwable));
            return null;
        }
    }

    /**
     * A keyword made only of lowercase ASCII letters and digits must match as a whole word, so
     * "go" does not fire inside "ago". Any other keyword matches as a substring of the lowercased
     * query or, compacted, of the compact query: "mine craft" is not in "play minecraft", but
     * "minecraft" is in "playminecraft".
     */
    public static boolean matchesKeyword(String lowerQuery, String compactQuery, String lowerKeyword) {
        if (TextUtils.isEmpty(lowerQuery) || TextUtils.isEmpty(lowerKeyword)) {
            return false;
        }

        if (isLowerAlnumOnly(lowerKeyword)) {
            return containsWord(lowerQuery, lowerKeyword);
        }

        String compactKeyword = normalizeKey(lowerKeyword);
        return lowerQuery.contains(lowerKeyword)
                || (!TextUtils.isEmpty(compactKeyword) && compactQuery.contains(compactKeyword));
    }

    public static boolean isLowerAlnum(char value) {
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9');
    }

    /**
     * An empty string returns false, so it never takes the whole-word path.
     */
    public static boolean isLowerAlnumOnly(String value) {
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (!((current >= 'a' && current <= 'z') || (current >= '0' && current <= '9'))) {
                return false;
            }
        }
        return !value.isEmpty();
    }

    /**
     * Falls back to "unknown" so the log line never shows null.
     */
    public static String messageOf(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null
                ? "unknown"
                : throwable.getMessage();
    }

    public static String trimNonNull(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Gson model of the config file, with JSON keys given by the annotations. Lists can be null
     * straight after parsing, so normalize must run before they are read.
     */
    public static final class IntentConfig {
        @SerializedName("default_intent")
        String defaultIntent;

        @SerializedName("fallback_game_intent")
        String fallbackGameIntent;

        @SerializedName("game_related_keywords")
        List<String> gameKeywords;

        @SerializedName("asr_replacements")
        List<AsrReplacement> asrReplacements;

        @SerializedName("intents")
        List<IntentRule> intents;

        /**
         * Returns the first intent whose name equals the argument exactly; null for an empty name
         * or no match.
         */
        public IntentRule findIntent(String name) {
            if (TextUtils.isEmpty(name) || intents == null) {
                return null;
            }
            for (IntentRule intent : intents) {
                if (intent != null && name.equals(intent.name)) {
                    return intent;
                }
            }
            return null;
        }

        /**
         * Default and fallback intent names alone do not count, so a file with only those is
         * treated as unreadable.
         */
        public boolean hasContent() {
            return (intents != null && !intents.isEmpty())
                    || (asrReplacements != null && !asrReplacements.isEmpty())
                    || (gameKeywords != null && !gameKeywords.isEmpty());
        }

        /**
         * Mutates and returns this; afterwards every list is non-null, null and unnamed intents
         * are dropped and each kept intent is normalized. ASR replacement entries are left as they
         * are, since normalizeQuery skips bad ones.
         */
        public IntentConfig normalize() {
            defaultIntent = ReplyRepository.normalizeText(defaultIntent);
            fallbackGameIntent = ReplyRepository.normalizeText(fallbackGameIntent);
            if (asrReplacements == null) {
                asrReplacements = new ArrayList<AsrReplacement>();
            }
            if (gameKeywords == null) {
                gameKeywords = new ArrayList<String>();
            } else {
                // A whitespace-only keyword passes the empty check and is kept as an empty string
                // after trimming; matching skips it later.
                List<String> cleanGameKeywords = new ArrayList<String>();
                for (String keyword : gameKeywords) {
                    if (!TextUtils.isEmpty(keyword)) {
                        cleanGameKeywords.add(keyword.trim());
                    }
                }
                gameKeywords = cleanGameKeywords;
            }
            if (intents == null) {
                intents = new ArrayList<IntentRule>();
            }
            List<IntentRule> normalizedIntents = new ArrayList<IntentRule>();
            for (IntentRule intent : intents) {
                if (intent == null || TextUtils.isEmpty(intent.name)) {
                    continue;
                }
                normalizedIntents.add(intent.normalize());
            }
            intents = normalizedIntents;
            return this;
        }
    }

    /**
     * fallbackOnly rules are never scored by findBestRule but can still be chosen through the
     * fallback chain.
     */
    public static final class IntentRule {
        @SerializedName("name")
        String name;

        @SerializedName("priority")
        Integer priority;

        @SerializedName("fallback_only")
        boolean fallbackOnly;

        @SerializedName("keywords")
        List<String> keywords;

        @SerializedName("system_prompt")
        String systemPrompt;

        public IntentRule normalize() {
            name = ReplyRepository.normalizeText(name);
            // An unset priority becomes Integer.MAX_VALUE, the weakest value in tie-breaks.
            priority = priority == null ? Integer.MAX_VALUE : priority;
            systemPrompt = ReplyRepository.normalizeText(systemPrompt);
            if (keywords == null) {
                keywords = new ArrayList<String>();
            } else {
                List<String> cleanKeywords = new ArrayList<String>();
                for (String keyword : keywords) {
                    if (!TextUtils.isEmpty(keyword)) {
                        cleanKeywords.add(keyword.trim());
                    }
                }
                keywords = cleanKeywords;
            }
            return this;
        }
    }

    /**
     * from is matched as literal text, not as a regular expression.
     */
    public static final class AsrReplacement {
        @SerializedName("from")
        String from;

        @SerializedName("to")
        String to;
    }

    /**
     * Candidate from findBestRule; score, then priority, then index (the rule's position in
     * config.intents) decide between rules.
     */
    public static final class MatchResult {
        public final IntentRule rule;
        public final List<String> matchedKeywords;
        public final int score;
        public final int priority;
        public final int index;

        public MatchResult(IntentRule rule, List<String> matchedKeywords, int score, Integer priority, int index) {
            this.rule = rule;
            this.matchedKeywords = matchedKeywords;
            this.score = score;
            this.priority = priority == null ? Integer.MAX_VALUE : priority;
            this.index = index;
        }
    }
}
