/*
 * Prepares text for text-to-speech in two ways. The local path splits camel-case words and applies
 * case-insensitive whole-word pronunciation aliases. The remote path asks a cloud reply service to
 * spell out numbers. getAliases loads two JSON asset files at most once, compiles them
 * longest-key-first, appends the built-in patterns and caches the unmodifiable result in a
 * volatile field guarded by cacheLock. Text containing CJK ideographs skips the alias path. The
 * number path calls the service only when digits are present, picks an English or Chinese prompt,
 * strips wrapping quotes from the reply and returns both texts in a Result.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TtsSpeechTextRewriter {
    /**
     * Built once at class load. getAliases returns this map itself when given a null Context, and
     * otherwise copies its entries after the file aliases.
     */
    public static final Map defaultAliases = createDefaultAliases();
    /**
     * Null until the first getAliases call with a non-null Context; volatile so the unlocked first
     * read in getAliases sees a fully built map.
     */
    public static volatile Map cachedAliases;
    public static final Object cacheLock = new Object();

    /**
     * Turns raw key-to-spelling strings into whole-word, case-insensitive patterns mapped to
     * trimmed replacements, keeping the sorted order that applyAliases replays. Null or empty
     * input gives an empty map. Keys are sorted by untrimmed length, so "mid lane" (8 chars) is
     * compiled before "mid" (3) and gets its own replacement before the shorter pattern can
     * consume part of it.
     */
    public static Map compileAliases(Map rawAliases) {
        LinkedHashMap compiled = new LinkedHashMap();
        if (rawAliases != null && !rawAliases.isEmpty()) {
            ArrayList<String> keys = new ArrayList<String>(rawAliases.keySet());
            // Longer aliases go first so they are replaced before their shorter parts.
            Collections.sort(keys, Comparator.comparingInt(String::length).reversed());
            for (String key : keys) {
                String value = (String) rawAliases.get(key);
                // Entries with a null or blank key or value are dropped rather than compiled.
                if (key != null && !key.trim().isEmpty() && value != null && !value.trim().isEmpty()) {
                    // The quoted key is matched literally, and the \b on each side limits matches
                    // to whole words.
                    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(key.trim()) + "\\b", Pattern.CASE_INSENSITIVE);
                    compiled.put(pattern, value.trim());
                }
            }
        }
        return compiled;
    }

    /**
     * Every built-in pattern is case-insensitive, the same as compiled file aliases.
     */
    public static Map createDefaultAliases() {
        LinkedHashMap aliases = new LinkedHashMap();
        // These entries run in insertion order after any file aliases; matching ignores case, so
        // "Counterplays" becomes "counter plays".
        aliases.put(Pattern.compile("\\bAphelios\\b", Pattern.CASE_INSENSITIVE), "a fee lee owes");
        aliases.put(Pattern.compile("\\bTristana\\b", Pattern.CASE_INSENSITIVE), "tryst on uh");
        aliases.put(Pattern.compile("\\bXayah\\b", Pattern.CASE_INSENSITIVE), "sigh ya");
        aliases.put(Pattern.compile("\\bVarus\\b", Pattern.CASE_INSENSITIVE), "various");
        aliases.put(Pattern.compile("\\bElise\\b", Pattern.CASE_INSENSITIVE), "a lease");
        aliases.put(Pattern.compile("\\bcounterplays\\b", Pattern.CASE_INSENSITIVE), "counter plays");
        aliases.put(Pattern.compile("\\bcounterplay\\b", Pattern.CASE_INSENSITIVE), "counter play");
        aliases.put(Pattern.compile("\\bplaystyle\\b", Pattern.CASE_INSENSITIVE), "play style");
        aliases.put(Pattern.compile("\\bfrontline\\b", Pattern.CASE_INSENSITIVE), "front line");
        aliases.put(Pattern.compile("\\bbackline\\b", Pattern.CASE_INSENSITIVE), "back line");
        aliases.put(Pattern.compile("\\bturnarounds\\b", Pattern.CASE_INSENSITIVE), "turn arounds");
        aliases.put(Pattern.compile("\\bturnaround\\b", Pattern.CASE_INSENSITIVE), "turn around");
        // The \s*-\s* part accepts "early-game" and "early - game" alike, but a hyphen must be
        // present for these three patterns to match.
        aliases.put(Pattern.compile("\\bearly\\s*-\\s*game\\b", Pattern.CASE_INSENSITIVE), "early game");
        aliases.put(Pattern.compile("\\bmid\\s*-\\s*game\\b", Pattern.CASE_INSENSITIVE), "mid game");
        aliases.put(Pattern.compile("\\blate\\s*-\\s*game\\b", Pattern.CASE_INSENSITIVE), "late game");
        return aliases;
    }

    /**
     * Builds the user message by appending the text after a newline to a fixed instruction in the
     * language chosen by the flag.
     */
    public static String buildUserPrompt(String text, boolean english) {
        if (english) {
            return "Rewrite this text so it can be sent directly to TTS:\n" + text;
        }
        return "\u8bf7\u6539\u5199\u4e0b\u9762\u8fd9\u6bb5\u6587\u672c\uff0c\u4f7f\u5176\u9002\u5408\u76f4\u63a5\u9001\u5165\u4e2d\u6587 TTS \u64ad\u62a5\uff1a\n"
                + text;
    }

    /**
     * Walks by code point so a surrogate pair counts as one character, which the range from
     * 0x20000 needs. The three ranges are CJK Extension A, the main unified ideograph block, and
     * Extensions B through E. Kana, Hangul and CJK punctuation do not count. Null gives false.
     */
    public static boolean containsCjk(String text) {
        int index = 0;
        if (text == null) {
            return false;
        }
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            boolean isInCjk = (codePoint >= 0x3400 && codePoint <= 0x4dbf) || (codePoint >= 0x4e00 && codePoint <= 0x9fff) || (codePoint >= 0x20000 && codePoint <= 0x2ceaf);
            if (isInCjk) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs are ordered: the opening form must come first, so a closing curly quote followed by an
     * opening one does not match. ASCII quotes pair with themselves.
     */
    public static boolean isMatchingQuotes(char first, char second) {
        boolean isMatched = (first == '"' && second == '"') ||
                            (first == '\'' && second == '\'') ||
                            (first == '\u201c' && second == '\u201d') ||
                            (first == '\u2018' && second == '\u2019') ||
                            (first == '\u300c' && second == '\u300d') ||
                            (first == '\u300e' && second == '\u300f');
        return isMatched;
    }

    /**
     * Parses the whole asset as one JSON object and copies each entry whose key is not blank and
     * whose trimmed value is not empty. Keys stay untrimmed; values are stored trimmed. A key
     * already in target is overwritten, so the second file loaded wins on an exact-key clash.
     * Malformed JSON or a missing asset throws to the caller.
     */
    public static void loadAliasFile(Context context, String assetPath, Map target) throws IOException, JSONException {
        JSONObject json = new JSONObject(readAsset(context, assetPath));
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            String value = json.optString(key, "").trim();
            boolean keyEmpty = key.trim().isEmpty();
            if (!keyEmpty) {
                boolean valueEmpty = value.isEmpty();
                if (!valueEmpty) {
                    target.put(key, value);
                }
            }
        }
    }

    /**
     * Null becomes "" and the text is trimmed. Only text containing CJK gets the replacement. (?i)
     * with \s* matches "game skill", "GameSkill" or "GAME  SKILL", with no word boundaries around
     * it.
     */
    public static String localizeGameSkill(String text) {
        if (text == null) {
            text = "";
        }
        String trimmedText = text.trim();
        if (trimmedText.isEmpty()) {
            return trimmedText;
        }
        // Chinese speech reads the English term through a phonetic transliteration.
        if (containsCjk(trimmedText)) {
            return trimmedText.replaceAll("(?i)Game\\s*Skill", "盖姆斯基尔");
        }
        return trimmedText;
    }

    /**
     * Inserts a space before an ASCII uppercase letter that follows two or more ASCII lowercase
     * letters. For example, "GameSkillTree" gives "Game Skill Tree", because the lowercase run is
     * 3 before S and 4 before T. "eSports" and "HTMLParser" stay as they are. CJK text is returned
     * trimmed and unchanged.
     */
    public static String splitCamelCase(String text) {
        if (text == null) {
            text = "";
        }
        String trimmedText = text.trim();
        if (trimmedText.isEmpty() || containsCjk(trimmedText)) {
            return trimmedText;
        }
        StringBuilder builder = new StringBuilder(trimmedText.length() + 8);
        int index = 0;
        int lowerRun = 0;
        while (index < trimmedText.length()) {
            int codePoint = trimmedText.codePointAt(index);
            index += Character.charCount(codePoint);
            // An uppercase letter after at least two lowercase ones starts a new word.
            if (codePoint >= 65 && codePoint <= 90 && lowerRun >= 2) {
                builder.append(' ');
            }
            builder.appendCodePoint(codePoint);
            // Any other code point, including uppercase letters, digits and spaces, resets the
            // run.
            if (codePoint >= 97 && codePoint <= 122) {
                lowerRun++;
            } else {
                lowerRun = 0;
            }
        }
        return builder.toString();
    }

    /**
     * Local only, with no network call; a null context means only the built-in patterns apply.
     */
    public static String rewriteForTts(Context context, String text) {
        return applyAliases(text, getAliases(context));
    }

    /**
     * Trims the text, returns it at once if it is empty or contains CJK, splits camel case, then
     * applies each pattern in map order so each sees the previous output. For example,
     * "frontlineDamage" becomes "frontline Damage" and then "front line Damage". aliases must be
     * non-null.
     */
    public static String applyAliases(String text, Map aliases) {
        if (text == null) {
            text = "";
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() || containsCjk(trimmed)) {
            return trimmed;
        }
        String rewritten = splitCamelCase(trimmed);
        for (Object item : aliases.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Pattern pattern = (Pattern) entry.getKey();
            // Values go to Matcher.replaceAll as replacement templates, so a $ or backslash in an
            // alias value is interpreted by Matcher rather than copied literally.
            rewritten = pattern.matcher(rewritten).replaceAll((String) entry.getValue());
        }
        // Replacements can leave double spaces; for example, "Varus  backline" ends as "various
        // back line".
        return rewritten.replaceAll("\\s+", " ").trim();
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8.
     * try-with-resources closes both streams even when reading throws, and IOException propagates.
     */
    public static String readAsset(Context context, String assetPath) throws IOException {
        try (InputStream stream = context.getAssets().open(assetPath);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Double-checked locking: the cached map is read once without the lock, then again inside it,
     * so concurrent first callers build the map only once.
     */
    public static Map getAliases(Context context) {
        Map built;
        if (context == null) {
            return defaultAliases;
        }
        Map cached = cachedAliases;
        if (cached != null) {
            return cached;
        }
        synchronized (cacheLock) {
            cached = cachedAliases;
            if (cached != null) {
                return cached;
            }
            Map target = new LinkedHashMap();
            try {
                // Assets are opened through the application context when one is available,
                // otherwise through the context passed in.
                Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    context = appContext;
                }
                Map rawAliases = new LinkedHashMap();
                loadAliasFile(context, "lineups_s18_en/tts_hero_pronunciation_aliases.json", rawAliases);
                loadAliasFile(context, "lineups_s18_en/tts_game_term_pronunciation_aliases.json", rawAliases);
                // compileAliases runs only after both files parse, so a failure in either file
                // discards both and leaves target empty. The catch covers IOException,
                // JSONException and any other Throwable, and the map is still cached, so later
                // calls never retry loading.
                target.putAll(compileAliases(rawAliases));
                AppLogger.info("TtsSpeechTextRewriter", "loaded English hero TTS aliases: count=" + target.size());
            } catch (Throwable th) {
                AppLogger.error("TtsSpeechTextRewriter", "failed to load English hero TTS aliases, using fallback: " + errorMessage(th));
            }
            // Pattern does not override equals, so every built-in entry is added and runs after
            // the file aliases.
            target.putAll(defaultAliases);
            // The cached map is wrapped as unmodifiable, so callers sharing it cannot add or
            // remove entries.
            built = Collections.unmodifiableMap(target);
            cachedAliases = built;
        }
        return built;
    }

    /**
     * Uses a 6000 ms timeout and a limit of 256 tokens.
     */
    public static Result rewriteNumbersWithDefaults(Context context, String text) {
        return rewriteNumbers(context, text, 6000L, 256);
    }

    /**
     * Empty or null text gives an empty Result. Text without digits is returned unchanged with
     * rewritten false, so isChanged is false and no request is made. Otherwise shouldUseEnglish
     * picks the prompt language.
     */
    public static Result rewriteNumbers(Context context, String text, long timeoutMillis, int maxTokens) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return new Result("", "", false);
        }
        if (!containsDigits(trimmed)) {
            return new Result(trimmed, trimmed, false);
        }
        return requestRewrite(trimmed, shouldUseEnglish(context, trimmed), timeoutMillis, maxTokens);
    }

    /**
     * Same gates as rewriteNumbers, but always uses the Chinese prompt regardless of device
     * language or text content.
     */
    public static Result rewriteNumbersInChinese(Context context, String text, long timeoutMillis, int maxTokens) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return new Result("", "", false);
        }
        if (!containsDigits(trimmed)) {
            return new Result(trimmed, trimmed, false);
        }
        return requestRewrite(trimmed, false, timeoutMillis, maxTokens);
    }

    /**
     * A negative timeout is clamped to 0 and a maxTokens of 0 or less to 1; for example, (-5, 0)
     * is sent as (0, 1). The reply is extracted, then any enclosing quote pairs are stripped, and
     * only a non-empty result becomes a Result with rewritten true.
     */
    public static Result requestRewrite(String text, boolean english, long timeoutMillis, int maxTokens) {
        String systemPrompt = english
                ? "You are an English TTS speech text preprocessor. Rewrite the input so it is easier for TTS to read aloud.\nOnly normalize numbers, years, decimals, percentages, money, game stages, and symbols. Do not change meaning or add facts.\nOutput only the final spoken text. No explanations, headings, Markdown, or quotes.\nRules:\n1. Read years naturally, for example 2022 -> twenty twenty-two when it is a year.\n2. Read decimals digit by digit after the point, for example 6.236 -> six point two three six.\n3. Read ordinary integers by value, for example 11234 gold -> eleven thousand two hundred thirty-four gold.\n4. Read game stages or scores naturally, for example 6-5 -> six five or stage six five depending on context.\n5. Preserve tone, order, and main punctuation."
                : "\u4f60\u662f\u4e2d\u6587 TTS \u64ad\u62a5\u6587\u672c\u9884\u5904\u7406\u5668\u3002\u4f60\u7684\u4efb\u52a1\u662f\u628a\u8f93\u5165\u6587\u672c\u6539\u5199\u6210\u9002\u5408\u4e2d\u6587\u8bed\u97f3\u64ad\u62a5\u7684\u6587\u672c\u3002\n\u4f60\u53ea\u5904\u7406\u6570\u5b57\u3001\u5e74\u4efd\u3001\u5c0f\u6570\u3001\u767e\u5206\u6bd4\u3001\u91d1\u989d\u3001\u6e38\u620f\u5355\u4f4d\u548c\u7b26\u53f7\u7684\u8bfb\u6cd5\uff0c\u4e0d\u6539\u53d8\u539f\u610f\uff0c\u4e0d\u8865\u5145\u4fe1\u606f\uff0c\u4e0d\u56de\u7b54\u95ee\u9898\u3002\n\u5fc5\u987b\u53ea\u8f93\u51fa\u6700\u7ec8\u64ad\u62a5\u6587\u672c\uff0c\u4e0d\u8981\u89e3\u91ca\uff0c\u4e0d\u8981\u6807\u9898\uff0c\u4e0d\u8981 Markdown\uff0c\u4e0d\u8981\u52a0\u5f15\u53f7\u3002\n\u89c4\u5219\uff1a\n1. \u56db\u4f4d\u6570\u5b57\u7d27\u6328\u201c\u5e74\u201d\u65f6\u6309\u5e74\u4efd\u9010\u4f4d\u8bfb\uff0c\u4f8b\u5982 2022\u5e74 -> \u4e8c\u96f6\u4e8c\u4e8c\u5e74\uff0c2008\u5e74 -> \u4e8c\u96f6\u96f6\u516b\u5e74\u3002\n2. \u5c0f\u6570\u6309\u201c\u6574\u6570\u90e8\u5206 + \u70b9 + \u5c0f\u6570\u90e8\u5206\u9010\u4f4d\u8bfb\u201d\uff0c\u4f8b\u5982 6.236 -> \u516d\u70b9\u4e8c\u4e09\u516d\uff0c12.30 -> \u5341\u4e8c\u70b9\u4e09\u96f6\u3002\n3. \u91d1\u989d\u3001\u6570\u91cf\u3001\u666e\u901a\u6574\u6570\u4fdd\u7559\u6570\u503c\u8bfb\u6cd5\uff0c\u4f8b\u5982 11234\u5143 -> \u4e00\u4e07\u4e00\u5343\u4e8c\u767e\u4e09\u5341\u56db\u5143\uff0c\u4e0d\u8981\u6539\u6210\u4e00\u4e00\u4e8c\u4e09\u56db\u5143\u3002\n4. \u6e38\u620f\u9636\u6bb5\u3001\u6bd4\u5206\u3001\u56de\u5408\u8fd9\u7c7b\u8fde\u5b57\u7b26\u6570\u5b57\u6309\u53e3\u8bed\u8bfb\uff0c\u4f8b\u5982 6-5 -> \u516d\u6760\u4e94\uff0c3-2 -> \u4e09\u6760\u4e8c\u3002\n5. \u6e38\u620f\u5355\u4f4d\u6309\u81ea\u7136\u4e2d\u6587\u8bfb\uff0c\u4f8b\u5982 1\u8d39 -> \u4e00\u8d39\uff0c2\u661f -> \u4e8c\u661f\uff0c80\u8840 -> \u516b\u5341\u8840\u3002\n6. \u5bb9\u6613\u88ab TTS \u8bef\u8bfb\u7684\u963f\u62c9\u4f2f\u6570\u5b57\u8981\u6539\u6210\u4e2d\u6587\u8bfb\u6cd5\uff1b\u5df2\u7ecf\u81ea\u7136\u53ef\u8bfb\u7684\u4e2d\u6587\u4e0d\u8981\u6539\u3002\n7. \u4fdd\u7559\u539f\u6587\u672c\u7684\u4e3b\u8981\u8bed\u6c14\u3001\u6807\u70b9\u548c\u987a\u5e8f\u3002";
        String reply = stripEnclosingQuotes(ReplyText.extract(CloudReplyClient.requestReply(
                new CloudReplyClient.ReplyRequest(systemPrompt, buildUserPrompt(text, english), true),
                Math.max(0L, timeoutMillis), Math.max(1, maxTokens))));
        if (!TextUtils.isEmpty(reply)) {
            return new Result(text, reply, true);
        }
        // The caller gets null if Diagnostics.fail returns.
        Diagnostics.fail("TTS rewrite reply is empty");
        return null;
    }

    /**
     * Gives the throwable's message when it is non-empty, otherwise "unknown error"; a null
     * throwable also gives "unknown error".
     */
    public static String errorMessage(Throwable throwable) {
        if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
            return throwable.getMessage();
        }
        return "unknown error";
    }

    /** Accepts ASCII and full-width digits. */
    public static boolean containsDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // 48 to 57 are '0' to '9'; 65296 to 65305 are U+FF10 to U+FF19, so "６" counts. Other
            // scripts' digits do not.
            if ((codePoint >= 48 && codePoint <= 57) || (codePoint >= 65296 && codePoint <= 65305)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three checks must hold, so text containing CJK always gets the Chinese prompt, even on
     * an English device.
     */
    public static boolean shouldUseEnglish(Context context, String text) {
        return context != null && DeviceCapabilities.isEnglish(context) && !containsCjk(text);
    }

    /**
     * Peels off nested matching pairs and trims between layers; for example, a curly-quoted 'hi'
     * inside straight single quotes ends as hi. A single quote character is left as it is.
     */
    public static String stripEnclosingQuotes(String text) {
        String trimmed = text == null ? "" : text.trim();
        while (trimmed.length() >= 2 && isMatchingQuotes(trimmed.charAt(0), trimmed.charAt(trimmed.length() - 1))) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Holds the text before and after a rewrite. Null inputs become "", and speechText is stored
     * trimmed.
     */
    public static final class Result {
        public final String originalText;
        public final String speechText;
        public final boolean rewritten;

        public Result(String originalText, String speechText, boolean rewritten) {
            this.originalText = originalText == null ? "" : originalText;
            this.speechText = speechText != null ? speechText.trim() : "";
            this.rewritten = rewritten;
        }

        public String getSpeechText() {
            return speechText;
        }

        /** True when the text was rewritten and differs from the original. */
        public boolean isChanged() {
            return rewritten && !originalText.equals(speechText);
        }
    }
}
