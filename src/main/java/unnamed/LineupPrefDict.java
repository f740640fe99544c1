/*
 * Builds and caches a dictionary of hero names, hero alias rules and trait names, read from JSON
 * app assets, and uses it to rewrite or classify lineup titles. getInstance keeps one shared
 * instance and rebuilds it whenever the key derived from the current BuildInfo changes. build
 * loads the heroes, turns each hero and each asset alias into an AliasRule, loads the traits, and
 * sorts both lists longest-first, so longer terms win in the first-match loops of applyAliases,
 * resolveAlias and findTrait. Asset failures are logged and leave partial or empty sets rather
 * than throwing.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class LineupPrefDict {
    /**
     * Guards rebuilding; reads made outside the lock rely on instance being volatile.
     */
    public static final Object LOCK = new Object();
    public static volatile LineupPrefDict instance;
    public final List<AliasRule> aliases;
    public final String name;
    public final Set<String> heroes;
    public final List<String> traits;

    /**
     * The collections are wrapped in unmodifiable views. name holds the config key that
     * getInstance compares to decide whether the cache is stale.
     */
    public LineupPrefDict(String name, List<AliasRule> aliases, Set<String> heroes, List<String> traits) {
        this.name = name;
        this.aliases = Collections.unmodifiableList((List<? extends LineupPrefDict.AliasRule>) aliases);
        this.heroes = Collections.unmodifiableSet(heroes);
        this.traits = Collections.unmodifiableList((List<? extends String>) traits);
    }

    /**
     * Double-checked locking: a fast unsynchronized read of the volatile field, then a recheck
     * under LOCK, so only one thread rebuilds when the key changes, for example when the BuildInfo
     * version differs from value.name.
     */
    public static LineupPrefDict getInstance(Context context) {
        BuildInfo mode = AppConfig.currentBuildInfo();
        String key = configKey(mode);
        LineupPrefDict value = instance;
        if (value != null && key.equals(value.name)) {
            return value;
        }
        synchronized (LOCK) {
            value = instance;
            if (value == null || !key.equals(value.name)) {
                instance = build(context.getApplicationContext(), mode, key);
                value = instance;
            }
            return value;
        }
    }

    /**
     * Never returns null: a null text becomes an empty string.
     */
    public String stripPattern(String text) {
        if (TextUtils.isEmpty(text)) {
            return text == null ? "" : text;
        }
        if (traits.contains("")) {
            return text.replaceAll("", "");
        }
        return text;
    }

    /**
     * Scans left to right, and at each index the first rule in aliases that matches wins; because
     * build sorts the rules longest-first, the longest term has priority. Matched text is replaced
     * and skipped, and unmatched characters are copied one at a time. Example: with rule
     * "Ann"->"Annie" and text "ann x", index 0 matches case-insensitively, "Annie" is appended,
     * index jumps to 3, and " x" is copied, giving "Annie x".
     */
    public String applyAliases(String text) {
        if (TextUtils.isEmpty(text)) {
            return text == null ? "" : text;
        }
        StringBuilder builder = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            AliasRule match = null;
            for (AliasRule rule : aliases) {
                if (rule.matchesAt(text, index)) {
                    match = rule;
                    break;
                }
            }
            if (match == null) {
                builder.append(text.charAt(index));
                index++;
            } else {
                builder.append(match.replacement);
                // Advances by the term length, not the replacement length, because index walks the
                // input text.
                index += match.term.length();
            }
        }
        return builder.toString();
    }

    /**
     * Returns the replacement of the first rule whose term appears anywhere in title (whole-word
     * for plain ASCII terms), or null when none matches.
     */
    public String resolveAlias(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        for (AliasRule rule : aliases) {
            if (rule.matches(title)) {
                return rule.replacement;
            }
        }
        return null;
    }

    /**
     * Returns the first trait contained in the stripped title; with traits sorted longest-first, a
     * longer trait that contains a shorter one is preferred.
     */
    public String findTrait(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        String clean = stripPattern(title);
        for (String trait : traits) {
            if (clean.contains(trait)) {
                return trait;
            }
        }
        return null;
    }

    public static LineupPrefDict build(Context context, BuildInfo mode, String key) {
        Set<String> heroes = loadHeroNames(context, mode);
        List<AliasRule> aliases = buildAliases(context, mode, heroes);
        Set<String> traitSet = loadTraitNames(context, mode);
        // The sort is stable, so terms of equal length keep insertion order: hero names first,
        // then asset aliases in file order.
        aliases.sort(Comparator.comparingInt((AliasRule value) -> value.term.length()).reversed());
        List<String> traits = new ArrayList<>(traitSet);
        traits.sort(Comparator.comparingInt(String::length).reversed());
        AppLogger.info("TftLineupPrefDict", "preference dict built: mode=" + mode.mode + " heroes=" + heroes.size()
                + " heroTerms=" + aliases.size() + " traits=" + traits.size());
        return new LineupPrefDict(key, aliases, heroes, traits);
    }

    /**
     * Each hero first maps to itself, so a bare hero name is also a rule. The seen set is shared
     * with loadHeroAliases so that duplicates are dropped across both sources.
     */
    public static List<AliasRule> buildAliases(Context context, BuildInfo mode, Set<String> heroes) {
        ArrayList<AliasRule> aliases = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String hero : heroes) {
            addAlias(aliases, seen, hero, hero);
        }
        String asset = heroAliasAsset(mode);
        if (!TextUtils.isEmpty(asset)) {
            loadHeroAliases(context, asset, heroes, aliases, seen);
        }
        return aliases;
    }

    /**
     * Returns an asset path under lineupsDir only for the modes it recognises; otherwise it
     * returns null, and buildAliases then skips alias loading.
     */
    public static String heroAliasAsset(BuildInfo mode) {
        if ("".equals(mode.mode) || "".equals(mode.mode)) {
            return mode.lineupsDir.endsWith("") ? mode.lineupsDir + "/hero_aliases_en.json" : mode.lineupsDir + "/hero_aliases_zh.json";
        }
        return null;
    }

    /**
     * Expects a data array of entries, each with a canonical name and an aliases array. Entries
     * whose trimmed canonical name is not a loaded hero are skipped, so aliases can only point at
     * heroes that are already known.
     */
    public static void loadHeroAliases(Context context, String asset, Set<String> heroes,
                                       List<AliasRule> aliases, Set<String> seen) {
        try {
            String text = readAsset(context.getAssets(), asset);
            if (TextUtils.isEmpty(text)) {
                return;
            }
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            JsonElement data = root.has("data") ? root.get("data") : null;
            if (data == null || !data.isJsonArray()) {
                return;
            }
            for (JsonElement item : data.getAsJsonArray()) {
                if (item == null || !item.isJsonObject()) {
                    continue;
                }
                JsonObject entry = item.getAsJsonObject();
                if (!entry.has("canonical") || entry.get("canonical").isJsonNull()) {
                    continue;
                }
                String canonical = entry.get("canonical").getAsString().trim();
                if (TextUtils.isEmpty(canonical) || !heroes.contains(canonical)) {
                    continue;
                }
                JsonElement array = entry.has("aliases") ? entry.get("aliases") : null;
                if (array == null || !array.isJsonArray()) {
                    continue;
                }
                for (JsonElement alias : array.getAsJsonArray()) {
                    if (alias == null || alias.isJsonNull()) {
                        continue;
                    }
                    addAlias(aliases, seen, alias.getAsString(), canonical);
                }
            }
        } catch (Throwable error) {
            // Any failure, such as a missing asset, malformed JSON or a non-string alias, stops
            // the remaining entries; rules added before the failure stay, because they were
            // appended straight to aliases.
            AppLogger.error("TftLineupPrefDict", "loadHeroAliases failed: asset=" + asset + " error=" + error.getMessage());
        }
    }

    /**
     * BuildInfo labels take precedence: non-blank labels are trimmed and returned without reading
     * any asset. Only when none remain is the heroes file read, and the name of each object value
     * in its data object is taken.
     */
    public static Set<String> loadHeroNames(Context context, BuildInfo mode) {
        LinkedHashSet<String> heroes = new LinkedHashSet<>();
        if (mode.labels != null) {
            for (String hero : mode.labels) {
                if (!TextUtils.isEmpty(hero) && !hero.trim().isEmpty()) {
                    heroes.add(hero.trim());
                }
            }
        }
        if (!heroes.isEmpty()) {
            return heroes;
        }
        String asset = mode.lineupsDir + "/" + mode.heroesFile;
        try {
            JsonObject root = JsonParser.parseString(readAsset(context.getAssets(), asset)).getAsJsonObject();
            JsonObject data = root.has("data") && root.get("data").isJsonObject() ? root.getAsJsonObject("data") : null;
            if (data == null) {
                // A missing data object yields an empty set, which leaves build with no hero
                // rules.
                return heroes;
            }
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null || !value.isJsonObject()) {
                    continue;
                }
                JsonObject hero = value.getAsJsonObject();
                if (!hero.has("name") || hero.get("name").isJsonNull()) {
                    continue;
                }
                String name = hero.get("name").getAsString();
                if (!TextUtils.isEmpty(name)) {
                    heroes.add(name.trim());
                }
            }
        } catch (Throwable error) {
            AppLogger.error("TftLineupPrefDict", "loadHeroNames fallback failed: asset=" + asset + " error=" + error.getMessage());
        }
        return heroes;
    }

    /**
     * Collects the trimmed name of each object value in the asset's data object; when parsing
     * fails or yields nothing, a built-in fallback list is added instead.
     */
    public static Set<String> loadTraitNames(Context context, BuildInfo mode) {
        LinkedHashSet<String> traits = new LinkedHashSet<>();
        String asset = mode.lineupsDir + "";
        try {
            String text = readAsset(context.getAssets(), asset);
            if (!TextUtils.isEmpty(text)) {
                JsonObject root = JsonParser.parseString(text).getAsJsonObject();
                JsonElement data = root.has("data") ? root.get("data") : null;
                if (data != null && data.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject().entrySet()) {
                        if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                            continue;
                        }
                        JsonObject trait = entry.getValue().getAsJsonObject();
                        if (!trait.has("name") || trait.get("name").isJsonNull()) {
                            continue;
                        }
                        String name = trait.get("name").getAsString();
                        if (!TextUtils.isEmpty(name)) {
                            traits.add(name.trim());
                        }
                    }
                }
            }
        } catch (Throwable error) {
            AppLogger.error("TftLineupPrefDict", "loadTraitNames failed: asset=" + asset + " error=" + error.getMessage());
        }
        if (traits.isEmpty()) {
            traits.addAll(Arrays.asList("", "", "",
                    "", "", ""));
        }
        return traits;
    }

    /**
     * Ignores a term or replacement that is null, empty or blank, and trims both. The dedupe key
     * is the lower-cased term plus "->" plus the target, so "Ann" and "ann" for the same hero
     * collapse to the first one added, while one term mapped to two heroes keeps both.
     */
    public static void addAlias(List<AliasRule> aliases, Set<String> seen, String term, String replacement) {
        if (TextUtils.isEmpty(term) || TextUtils.isEmpty(replacement)) {
            return;
        }
        String clean = term.trim();
        String target = replacement.trim();
        if (clean.isEmpty() || target.isEmpty()) {
            return;
        }
        if (seen.add(toLowerKey(clean) + "->" + target)) {
            aliases.add(new AliasRule(clean, target));
        }
    }

    public static boolean matchesWholeWord(String title, String term) {
        return matchesWord(title, term);
    }

    /**
     * Case-insensitive search that accepts a hit only on word boundaries, retrying from hit+1
     * after a rejected hit. Example: "ann" in "joann ann" first hits at 2, which is rejected
     * because it follows 'o'; it then hits at 6, after a space and ending at the text end, so the
     * result is true.
     */
    public static boolean matchesWord(String title, String term) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(term)) {
            return false;
        }
        String haystack = title.toLowerCase(Locale.ROOT);
        String needle = term.toLowerCase(Locale.ROOT);
        int start = 0;
        while (start < haystack.length()) {
            int hit = haystack.indexOf(needle, start);
            if (hit < 0) {
                return false;
            }
            int end = hit + needle.length();
            if (isStartBoundary(haystack, hit) && isEndBoundary(haystack, end)) {
                return true;
            }
            start = hit + 1;
        }
        return false;
    }

    public static boolean isSimpleTerm(String term) {
        return isPlainText(term);
    }

    /**
     * True only for non-empty ASCII made of letters, digits, apostrophe, ampersand, space, hyphen
     * and period; AliasRule gives such terms whole-word, case-insensitive matching.
     */
    public static boolean isPlainText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch > 127 || (!Character.isLetterOrDigit(ch)
                    && ch != '\'' && ch != '&' && ch != ' ' && ch != '-' && ch != '.')) {
                return false;
            }
        }
        return true;
    }

    public static String toLowerKey(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    public static boolean endsAtBoundary(String text, int end) {
        return isEndBoundary(text, end);
    }

    public static boolean startsAtBoundary(String text, int start) {
        return isStartBoundary(text, start);
    }

    /**
     * Index 0, or a preceding code point that is not a word character, counts as a boundary;
     * codePointBefore keeps surrogate pairs whole.
     */
    public static boolean isStartBoundary(String text, int start) {
        return start <= 0 || !isWordCodePoint(text.codePointBefore(start));
    }

    /**
     * The text end, or a following code point that is not a word character, counts as a boundary.
     */
    public static boolean isEndBoundary(String text, int end) {
        return end >= text.length() || !isWordCodePoint(text.codePointAt(end));
    }

    /**
     * Letters, digits, underscore and combining marks count as word characters, so a letter
     * followed by a combining mark is not split at the mark.
     */
    public static boolean isWordCodePoint(int codePoint) {
        int type = Character.getType(codePoint);
        return Character.isLetterOrDigit(codePoint)
                || codePoint == '_'
                || type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * A change in any one of these five fields makes getInstance discard the cached dictionary.
     */
    public static String configKey(BuildInfo mode) {
        return mode.mode + "|" + mode.lineupsDir + "|" + mode.variant + "|" + mode.heroesFile + "|" + mode.version;
    }

    /**
     * Reads the whole asset as UTF-8 through a 4096-byte buffer; try-with-resources closes both
     * streams, and an open or read failure propagates as IOException to the caller's catch.
     */
    public static String readAsset(AssetManager assets, String asset) throws IOException {
        try (InputStream input = assets.open(asset); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class AliasRule {
        public final String term;
        public final String replacement;
        // Plain ASCII terms match case-insensitively on whole words only.
        public final boolean wholeWord;

        /**
         * The matching mode is fixed at construction from the term alone.
         */
        public AliasRule(String term, String replacement) {
            this.term = term;
            this.replacement = replacement;
            wholeWord = isSimpleTerm(term);
        }

        /**
         * Whole-word rules search case-insensitively anywhere in the text; other rules use a
         * case-sensitive substring test.
         */
        public boolean matches(String text) {
            if (wholeWord) {
                return matchesWord(text, term);
            }
            return text.contains(term);
        }

        /**
         * Tests the term only at start: bounds first, then an exact startsWith for non-plain
         * terms, or a case-insensitive region compare plus boundary checks for plain ones.
         * Example: "Ann" in "Annie" at 0 compares equal, but the end boundary fails at 'i', so
         * there is no match.
         */
        public boolean matchesAt(String text, int start) {
            if (TextUtils.isEmpty(text) || start < 0 || start + term.length() > text.length()) {
                return false;
            }
            if (!wholeWord) {
                return text.startsWith(term, start);
            }
            if (!text.regionMatches(true, start, term, 0, term.length())) {
                return false;
            }
            return isStartBoundary(text, start) && isEndBoundary(text, start + term.length());
        }
    }
}
