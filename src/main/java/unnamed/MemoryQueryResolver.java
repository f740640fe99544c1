/*
 * Rewrites a user query before memory lookup. resolveQuery first runs resolveAliases, which
 * applies two ordered replacement tables in turn. If a context is given and the result passes
 * isShortMemoryQuery, it reads recent messages from ShortMemoryStore and appends the latest
 * assistant reply as context. Query classification chains downward: isShortMemoryQuery checks
 * length and short keywords, then isMemoryQuery checks question keywords, then isCompleteQuestion
 * strips particles and punctuation and compares against whole words. All tables are static, filled
 * once at class load and only read afterwards; every change is logged through AppLogger with texts
 * shortened by truncateForLog.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MemoryQueryResolver {
    /**
     * Insertion order matters: resolveAliases applies entries in the order they were put, so a
     * later key can match text produced by an earlier replacement.
     */
    public static final Map coreferenceReplacements = new LinkedHashMap();
    /**
     * Applied after every coreference entry, so its keys are matched against the already rewritten
     * text.
     */
    public static final Map fixedReplacements = new LinkedHashMap();
    /**
     * isMemoryQuery accepts a query as soon as it contains any one of these.
     */
    public static final String[] questionKeywords = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * isShortMemoryQuery checks these before falling back to isMemoryQuery.
     */
    public static final String[] shortKeywords = {"", "", "", "", "", ""};
    /**
     * isCompleteQuestion compares the stripped text for exact equality with each of these.
     */
    public static final String[] completeWords = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * isCompleteQuestion strips these from the front of the text, repeating until none applies.
     */
    public static final String[] particles = {"", "", "", "", "", "", "", ""};

    static {
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        coreferenceReplacements.put("", "");
        fixedReplacements.put("", "");
        fixedReplacements.put("", "");
        fixedReplacements.put("", "");
        fixedReplacements.put("", "");
        fixedReplacements.put("", "");
    }

    /**
     * Null or empty input comes back unchanged from resolveAliases and skips the context step. Any
     * Throwable while reading messages or building the context is swallowed, leaving the
     * alias-resolved query as the result.
     */
    public static String resolveQuery(Context context, String query) {
        String resolved = resolveAliases(query);
        if (!TextUtils.isEmpty(resolved) && context != null) {
            // resolved is known to be non-null here, which isShortMemoryQuery needs because it
            // trims without a null check.
            if (isShortMemoryQuery(resolved)) {
                try {
                    // Asks the store for recent messages with a count of 6; lastAssistantReply
                    // then scans them from the end.
                    List recentMessages = ShortMemoryStore.readRecentMessages(context, 6);
                    String lastReply = lastAssistantReply(recentMessages);
                    if (!TextUtils.isEmpty(lastReply)) {
                        StringBuilder withContext = new StringBuilder();
                        withContext.append(resolved);
                        // The reply follows a fixed marker string, so the query keeps its original
                        // text at the front and the context trails it.
                        withContext.append("\uff08\u4e0a\u6587\u8bed\u5883\uff1a");
                        withContext.append(lastReply);
                        withContext.append("");
                        String combined = withContext.toString();
                        StringBuilder logMessage = new StringBuilder();
                        logMessage.append("query.coreference question=");
                        logMessage.append(truncateForLog(resolved));
                        logMessage.append(", context=");
                        logMessage.append(truncateForLog(lastReply));
                        AppLogger.info("MemoryFlow", logMessage.toString());
                        // The query is replaced only when a non-empty reply was found; otherwise
                        // the alias-resolved text is returned.
                        resolved = combined;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return resolved;
    }

    /**
     * Returns null or empty input as is. Otherwise each coreference entry, then each fixed entry,
     * replaces all occurrences of its key in the running result.
     */
    public static String resolveAliases(String query) {
        if (TextUtils.isEmpty(query)) {
            return query;
        } else {
            String result = query;
            Iterator iterator = coreferenceReplacements.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String replaced = result;
                // The contains test only skips a replace call that would leave the text unchanged.
                if (result.contains((CharSequence)entry.getKey())) {
                    replaced = result.replace((CharSequence)entry.getKey(), (CharSequence)entry.getValue());
                }

                result = replaced;
            }

            iterator = fixedReplacements.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String replaced = result;
                if (result.contains((CharSequence)entry.getKey())) {
                    replaced = result.replace((CharSequence)entry.getKey(), (CharSequence)entry.getValue());
                }

                result = replaced;
            }

            // Logs only when some replacement changed the text, showing both versions cut to 300
            // characters.
            if (!result.equals(query)) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("query.resolved raw=");
                logMessage.append(truncateForLog(query));
                logMessage.append(", resolved=");
                logMessage.append(truncateForLog(result));
                AppLogger.info("MemoryFlow", logMessage.toString());
            }

            return result;
        }
    }

    /**
     * text must not be null. Example: "ok!!" loses its trailing '!' characters one at a time,
     * becoming "ok". The next pass changes nothing, so the loop stops and "ok" is compared against
     * completeWords.
     */
    public static boolean isCompleteQuestion(String text) {
        boolean changed = true;

        // Strip leading particles and trailing particles/punctuation until nothing changes.
        while(changed && !text.isEmpty()) {
            changed = false;
            String[] prefixes = particles;
            int prefixCount = prefixes.length;

            // Each particle is tried once per pass, in array order; a particle that repeats is
            // removed again on the next outer pass.
            for(int index = 0; index < prefixCount; ++index) {
                String prefix = prefixes[index];
                // Requiring a longer text keeps at least one character, so a text equal to a
                // particle is left as it is.
                if (text.length() > prefix.length() && text.startsWith(prefix)) {
                    text = text.substring(prefix.length());
                    changed = true;
                }
            }

            // length > 1 keeps the last character even if it is in the set, so "!!" becomes "!"
            // and not an empty string.
            while (text.length() > 1 && isSentenceEndPunctuation(text.charAt(text.length() - 1))) {
                text = text.substring(0, text.length() - 1);
                changed = true;
            }
        }

        String[] words = completeWords;
        int wordCount = words.length;

        // Only an exact, case-sensitive match counts; a text that merely contains a complete word
        // returns false.
        for(int index = 0; index < wordCount; ++index) {
            if (text.equals(words[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for thirteen fixed characters, ASCII '!' among them. isCompleteQuestion uses it to trim
     * characters from the end of the text.
     */
    public static boolean isSentenceEndPunctuation(char c) {
        return c == '\u5462' || c == '\u554a' || c == '\u5440' || c == '\u54e6' || c == '\u54c8' || c == '\u561b' || c == '\u5417' || c == '\u5457' || c == '\u7684' || c == '\u3002' || c == '\uff0c' || c == '\uff01' || c == '!';
    }

    /**
     * Walks the list from the last element backward and takes the first non-null message whose
     * role is "assistant" (any case) and whose content is non-empty. Null or empty lists, or lists
     * with no match, give "".
     */
    public static String lastAssistantReply(List messages) {
        if (messages != null && !messages.isEmpty()) {
            for(int index = messages.size() - 1; index >= 0; --index) {
                DialogMessageVO message = (DialogMessageVO)messages.get(index);
                if (message != null && !TextUtils.isEmpty(message.getContent()) && "assistant".equalsIgnoreCase(message.getRole())) {
                    String content = message.getContent().trim().replace('\n', ' ');
                    // A reply of up to 40 characters is returned whole. A 100-character reply
                    // keeps its first 40 characters followed by a fixed suffix.
                    if (content.length() <= 40) {
                        return content;
                    }

                    StringBuilder shortened = new StringBuilder();
                    shortened.append(content.substring(0, 40));
                    shortened.append("");
                    return shortened.toString();
                }
            }
        }

        return "";
    }

    /**
     * Returns false for null or empty input. Otherwise it trims the query and removes spaces,
     * ASCII '?' and two further fixed strings, then tests keywords and finally isCompleteQuestion
     * on that normalized text.
     */
    public static boolean isMemoryQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            return false;
        } else {
            query = query.trim().replace(" ", "").replace("", "").replace("", "").replace("?", "");
            String[] keywords = questionKeywords;
            int keywordCount = keywords.length;

            for(int index = 0; index < keywordCount; ++index) {
                if (query.contains(keywords[index])) {
                    return true;
                }
            }

            return isCompleteQuestion(query);
        }
    }

    /**
     * query must not be null. A trimmed length over 20 returns false before any keyword test, so a
     * 21-character query is never short even if it holds a short keyword.
     */
    public static boolean isShortMemoryQuery(String query) {
        String trimmed = query.trim();
        if (trimmed.length() > 20) {
            return false;
        } else {
            String[] keywords = shortKeywords;
            int keywordCount = keywords.length;

            for(int index = 0; index < keywordCount; ++index) {
                if (trimmed.contains(keywords[index])) {
                    return true;
                }
            }

            return isMemoryQuery(trimmed);
        }
    }

    /**
     * Null becomes "". Text is trimmed and newlines become spaces; beyond 300 characters it is cut
     * and "..." is appended, so 350 characters log as 303.
     */
    public static String truncateForLog(String text) {
        if (text == null) {
            return "";
        } else {
            String singleLine = text.trim().replace('\n', ' ');
            if (singleLine.length() <= 300) {
                return singleLine;
            } else {
                StringBuilder shortened = new StringBuilder();
                shortened.append(singleLine.substring(0, 300));
                shortened.append("...");
                return shortened.toString();
            }
        }
    }
}
