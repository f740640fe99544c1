/*
 * Turns a user query into a ChatRequest by combining repository intent matching, an optional
 * responder that rewrites the query into intent names, and keyword checks for memory and
 * game-state questions. Each entry point falls back to the current GameSessionMode config when
 * none is passed. buildResponseWithConfig tries its sources in a fixed order and returns the first
 * usable result. The keyword helpers (normalize, containsAny, findMatched*) are shared by that
 * routing and by callers that build prompts from the matched words.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ReplyRouter {
    /**
     * Uses whatever config GameSessionMode reports at the moment of the call.
     */
    public static ChatRequest buildResponse(Context context, String query) {
        return buildResponseWithConfig(context, query, getConfig());
    }

    public static ChatRequest buildResponseWithConfig(Context context, String query, GameSessionMode.AssistantConfig config) {
        GameSessionMode.AssistantConfig loadConfig = config != null ? config : getConfig();
        // Aliases are resolved first, so every later lookup sees the rewritten text; only the
        // fallback question at 70 and later falls back to the original query.
        String resolvedQuery = MemoryQueryResolver.resolveAliases(query);
        ChatRequest domestic = ReplyRepository.resolve(context, resolvedQuery, loadConfig.getIntentConfig());

        MarkupFormatter responder = loadConfig.getResponder();
        // A missing responder leaves both rewrites null, which skips both responder lookups.
        String unescaped = responder == null ? null : responder.unescapeText(resolvedQuery);
        // A non-blank unescaped form is tried as an intent name before the repository match, so a
        // hit here wins even over a matched domestic result.
        if (unescaped != null && !unescaped.trim().isEmpty()) {
            ChatRequest unescapedResult = loadAnswer(context, loadConfig, resolvedQuery, unescaped);
            if (unescapedResult != null) {
                return unescapedResult;
            }
        }

        if (domestic != null && domestic.isMatched()) {
            return domestic;
        }

        // The escaped form is only tried once the repository has failed to match, making it a
        // lower-priority route than the unescaped one.
        String escaped = responder == null ? null : responder.escapeText(resolvedQuery);
        if (escaped != null && !escaped.trim().isEmpty()) {
            ChatRequest escapedResult = loadAnswer(context, loadConfig, resolvedQuery, escaped);
            if (escapedResult != null) {
                return escapedResult;
            }
        }

        // At this point domestic is either null or unmatched. Its text is preferred when present;
        // otherwise the trimmed resolved query is used, and null becomes "".
        String matchedText = domestic == null ? trimOrEmpty(resolvedQuery) : domestic.getText();
        boolean genericMatch = domestic == null || !domestic.isMatched() || "general".equals(trimOrEmpty(domestic.getIntent()));

        // The checks below run in order and the first that fires wins. For example, text that both
        // asks about current state and about a previous question is routed as game_state, because
        // that check comes first.
        if (genericMatch && MemoryQueryResolver.isMemoryQuery(matchedText)) {
            ChatRequest immediate = new ChatRequest(domestic == null ? query : domestic.getQuestion(), matchedText, "session_followup",
                    "你是对话追问助手。用户在追问刚才聊过的内容，优先依据最近对话上下文回答；上下文里没有就直说记不清，不要编造。",
                    findMatchedPhrases(matchedText), true);
            return immediate;
        }

        if (genericMatch && IntentPhrases.isAskingCurrentState(matchedText)) {
            ChatRequest currentState = new ChatRequest(domestic == null ? query : domestic.getQuestion(), matchedText, "game_state",
                    "你是当前游戏状态查询助手。只根据当前游戏上下文和最新短期记忆回答；没有实时数据时直接说我这边暂时没有这方面信息，不要用历史记忆冒充当前状态。",
                    findMatchedTerms(matchedText), true);
            return currentState;
        }

        if (genericMatch && IntentPhrases.isPreviousQuestionQuery(matchedText)) {
            ChatRequest recall = new ChatRequest(domestic == null ? query : domestic.getQuestion(), matchedText, "memory_recall",
                    "你是对话记忆查询助手。优先按时间顺序依据最近对话回答，尤其要认真处理第一个、第二个、上一个这类顺序问题；不知道就说明记不清。",
                    findMatchedPhrases(matchedText), true);
            return recall;
        }

        if (genericMatch && (IntentPhrases.isMemoryQuestion(matchedText) || IntentPhrases.isNicknameStatement(matchedText) || IntentPhrases.isPreferenceStatement(matchedText))) {
            // A memory-style query becomes profile_update when it states identity or dislike, and
            // memory_recall otherwise.
            String memoryIntent = isIdentityStatement(matchedText) || isDislikeStatement(matchedText) ? "profile_update" : "memory_recall";
            ChatRequest memory = new ChatRequest(domestic == null ? query : domestic.getQuestion(), matchedText, memoryIntent,
                    "你是用户记忆助手。称呼、偏好、过往对话只根据已提供的记忆证据回答；不要把称呼误当成真实姓名。",
                    findMatchedPhrases(matchedText), true);
            return memory;
        }

        // Reached when no keyword route fired; this can be null or an unmatched request, and
        // callers must handle both.
        return domestic;
    }

    /**
     * True only when the normalized text hits at least one phrase in the first set and none in the
     * exclusion set.
     */
    public static boolean isIdentityStatement(String text) {
        String normalized = normalize(text);
        return containsAny(normalized, "", "", "", "", "", "")
                && !containsAny(normalized, "", "", "", "", "", "", "",
                "", "", "", "", "", "", "");
    }

    /**
     * Any hit in the exclusion set rules the text out before the dislike phrases are checked.
     */
    public static boolean isDislikeStatement(String text) {
        String normalized = normalize(text);
        if (containsAny(normalized, "", "", "", "?", "")) {
            return false;
        }
        return containsAny(normalized, "", "", "", "", "", "我现在不喜欢",
                "", "", "", "", "", "", "记住我不喜欢");
    }

    /**
     * Null or empty text, or a null keyword array, gives false. Empty keywords are skipped.
     * Matching is plain substring containment, so it returns true on the first hit.
     */
    public static boolean containsAny(String text, String... keywords) {
        if (TextUtils.isEmpty(text) || keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (!TextUtils.isEmpty(keyword) && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device locale, and strips
     * spaces and question marks so keyword matching ignores them. Null input becomes "".
     */
    public static String normalize(String text) {
        return trimOrEmpty(text).toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("", "")
                .replace("", "")
                .replace("?", "");
    }

    public static GameSessionMode.AssistantConfig getConfig() {
        return GameSessionMode.current();
    }

    public static MarkupFormatter getResponder() {
        return getConfig().getResponder();
    }

    public static String describeCurrentScene() {
        return describeConfig(getConfig());
    }

    /**
     * Builds a diagnostic line listing the scene name, session package and display name, responder
     * class and intent config. A missing session or responder is printed as "null". getGameMode()
     * is dereferenced without a check.
     */
    public static String describeConfig(GameSessionMode.AssistantConfig config) {
        GameSessionMode.AssistantConfig loadConfig = config != null ? config : getConfig();
        ModelSession session = loadConfig.getSession();
        MarkupFormatter responder = loadConfig.getResponder();
        return "scene=" + loadConfig.getGameMode().getName()
                + ", activePackage=" + (session == null ? "null" : session.getPackageName())
                + ", activeDisplay=" + (session == null ? "null" : session.getDisplayName())
                + ", responder=" + (responder == null ? "null" : responder.getClass().getName())
                + ", intentConfig=" + loadConfig.getIntentConfig();
    }

    /**
     * Collects each keyword found in the normalized reply, once each and in array order.
     */
    public static List findMatchedTerms(String replyText) {
        String normalized = normalize(replyText);
        List matches = new ArrayList<>();
        String[] keywords = {
                "", "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", ""
        };
        for (String keyword : keywords) {
            if (!TextUtils.isEmpty(keyword) && normalized.contains(keyword) && !matches.contains(keyword)) {
                matches.add(keyword);
            }
        }
        // When nothing matched, one fixed entry is added so the returned list is never empty.
        if (matches.isEmpty()) {
            matches.add("");
        }
        return matches;
    }

    /**
     * Works the same way as findMatchedTerms but uses a separate phrase table; it also never
     * returns an empty list.
     */
    public static List findMatchedPhrases(String replyText) {
        String normalized = normalize(replyText);
        List matches = new ArrayList<>();
        String[] phrases = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "", ""
        };
        for (String phrase : phrases) {
            if (!TextUtils.isEmpty(phrase) && normalized.contains(phrase) && !matches.contains(phrase)) {
                matches.add(phrase);
            }
        }
        if (matches.isEmpty()) {
            matches.add("");
        }
        return matches;
    }

    public static List loadRecords(Context context, GameSessionMode.AssistantConfig config) {
        GameSessionMode.AssistantConfig loadConfig = config != null ? config : getConfig();
        return ReplyRepository.listIntentNames(context, loadConfig.getIntentConfig());
    }

    public static ChatRequest loadAnswer(Context context, GameSessionMode.AssistantConfig config, String query, String intentName) {
        GameSessionMode.AssistantConfig loadConfig = config != null ? config : getConfig();
        // The query is passed through together with the intent name to look up; the trailing false
        // is passed to resolveByName unchanged.
        return ReplyRepository.resolveByName(context, query, loadConfig.getIntentConfig(), intentName, false);
    }

    public static ChatRequest loadFallbackAnswer(Context context, GameSessionMode.AssistantConfig config, String query, String intentName) {
        GameSessionMode.AssistantConfig loadConfig = config != null ? config : getConfig();
        // Unlike loadAnswer, this uses the repository's name-and-game lookup.
        return ReplyRepository.resolveByNameAndGame(context, query, loadConfig.getIntentConfig(), intentName);
    }

    /**
     * Null becomes "", so callers can chain string calls without null checks.
     */
    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }
}
