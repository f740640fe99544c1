/*
 * Maps a chat request to a RecallPlan that says which memory sources to query, how many results to
 * keep and how long to wait. Text and intent are normalized first. Branches are then tried in a
 * fixed order and the first match wins: game_state intent, previous-question queries, follow-ups,
 * old-nickname questions, reviews, recommendations, preference or memory text, the startup
 * greeting, and finally a light general plan. Every plan starts from newRequestBuilder defaults
 * and replaces the request key with one ending in its plan name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

public final class RecallPlanner {
    /**
     * A null request gives empty text and intent, so keyword checks done through containsAny all
     * fail for it.
     */
    public RecallPlan buildPlan(ChatRequest request, String userId, String sessionId) {
        String text = normalize(request == null ? "" : request.getText());
        String intent = normalize(request == null ? "" : request.getIntent());
        // An exact game_state intent wins before any text is looked at, so its short 260 ms,
        // two-result plan is used whatever the user typed.
        if ("game_state".equals(intent)) {
            return newRequestBuilder(userId, intent)
                    .planName("current_state_pref_only")
                    .usePreferences(true)
                    .useMemory(true)
                    .recentLimit(0)
                    .resultLimit(2)
                    .timeoutMs(260)
                    .currentFocus(true)
                    .requestKey(buildRequestKey(userId, intent, "current_state_pref_only"))
                    .build();
        }
        // Computed up front but only used after the more specific branches below have had their
        // chance; a text matching both review and "我的" still gets the review plan.
        boolean explicitPreference = IntentPhrases.isPreferenceStatement(text)
                || containsAny(text, "偏好", "习惯", "适合我", "我的风格", "称呼", "my style");
        boolean preferenceRelated = explicitPreference
                || IntentPhrases.isMemoryQuestion(text)
                || IntentPhrases.isPreviousQuestionQuery(text)
                || IntentPhrases.isAskingOldNickname(text)
                || containsAny(text, "我的", "记住")
                || containsAny(intent, "profile", "preference", "memory");
        boolean sessionOrderQuery = IntentPhrases.isPreviousQuestionQuery(text);
        // Checked before the follow-up branch, so asking what was said earlier always gets the
        // ordered dialogue plan even when it also reads as a follow-up.
        if (sessionOrderQuery) {
            return newRequestBuilder(userId, intent)
                    .planName("ordered_dialogue_recall")
                    .includeDialogue(true)
                    .includeOrdered(true)
                    .includeSession(true)
                    .includeHistory(true)
                    .hasRawText(!TextUtils.isEmpty(text))
                    .useMemory(true)
                    .includeReview(true)
                    .candidateLimit(20)
                    .resultLimit(6)
                    .timeoutMs(1_800)
                    .requestKey(buildRequestKey(userId, intent, "ordered_dialogue_recall"))
                    .build();
        }
        // A session_followup intent, or text judged a follow-up or memory query, gets the widest
        // recent window (24) and a long 2400 ms timeout.
        if ("session_followup".equals(intent)
                || IntentPhrases.isFollowUpRequest(text)
                || MemoryQueryResolver.isMemoryQuery(text)) {
            return newRequestBuilder(userId, intent)
                    .planName("session_followup")
                    .includeDialogue(true)
                    .includeSession(true)
                    .recentLimit(24)
                    .resultLimit(24)
                    .timeoutMs(2_400)
                    .requestKey(buildRequestKey(userId, intent, "session_followup"))
                    .build();
        }
        // Reached only when the text is not a previous-question query or follow-up, so those plans
        // win over a nickname question.
        if (IntentPhrases.isAskingOldNickname(text)) {
            return newRequestBuilder(userId, intent)
                    .planName("appellation_history_recall")
                    .includeDialogue(true)
                    .includeHistory(true)
                    .hasRawText(!TextUtils.isEmpty(text))
                    .useMemory(true)
                    .includeText(!TextUtils.isEmpty(text))
                    .includeReview(true)
                    .requireText(!TextUtils.isEmpty(text))
                    .recentLimit(24)
                    .resultLimit(16)
                    .timeoutMs(2_600)
                    .requestKey(buildRequestKey(userId, intent, "appellation_history_recall"))
                    .build();
        }
        // Review requests also pull match and recent data, with a tighter window of 6 recent
        // items.
        if (IntentPhrases.isReviewRequest(text)) {
            return newRequestBuilder(userId, intent)
                    .planName("match_review_memory")
                    .includeDialogue(true)
                    .includeHistory(true)
                    .useMemory(true)
                    .includeReview(true)
                    .requireText(!TextUtils.isEmpty(text))
                    .includeMatch(true)
                    .includeRecent(true)
                    .recentLimit(6)
                    .resultLimit(8)
                    .timeoutMs(1_400)
                    .requestKey(buildRequestKey(userId, intent, "match_review_memory"))
                    .build();
        }
        if (IntentPhrases.isRecommendationRequest(text)) {
            // Current focus is set either by the state-question check or by a time word;
            // containsAny is a substring test, so "this match" also matches "this matchup".
            boolean currentFocus = IntentPhrases.isAskingCurrentState(text)
                    || containsAny(text, "现在", "当前", "目前", "这局", "本局", "current", "right now", "at the moment", "this match");
            return newRequestBuilder(userId, intent)
                    .planName("strategy_advice")
                    .usePreferences(true)
                    .includeHistory(true)
                    .hasRawText(!TextUtils.isEmpty(text))
                    .useMemory(true)
                    .includeText(!TextUtils.isEmpty(text))
                    .includeStrategy(true)
                    .resultLimit(4)
                    .timeoutMs(900)
                    .currentFocus(currentFocus)
                    .requestKey(buildRequestKey(userId, intent, "strategy_advice"))
                    .build();
        }
        if (preferenceRelated) {
            // A nickname or preference statement becomes profile_update; a text that only hit
            // keywords such as "偏好" or "我的" becomes memory_recall.
            String planName = IntentPhrases.isNicknameStatement(text) || IntentPhrases.isPreferenceStatement(text)
                    ? "profile_update"
                    : "memory_recall";
            return newRequestBuilder(userId, intent)
                    .planName(planName)
                    .includeDialogue(true)
                    .includeHistory(true)
                    .hasRawText(!TextUtils.isEmpty(text))
                    .useMemory(true)
                    .includeText(!TextUtils.isEmpty(text))
                    .includeReview(true)
                    .requireText(!TextUtils.isEmpty(text))
                    .recentLimit(6)
                    .resultLimit(8)
                    .timeoutMs(1_500)
                    .requestKey(buildRequestKey(userId, intent, planName))
                    .build();
        }
        // Reached only when no text-based branch above matched.
        if ("startup_greeting".equals(intent)) {
            return newRequestBuilder(userId, intent)
                    .planName("startup_recent_profile")
                    .includeHistory(true)
                    .useMemory(true)
                    .includeReview(true)
                    .resultLimit(4)
                    .timeoutMs(700)
                    .requestKey(buildRequestKey(userId, intent, "startup_recent_profile"))
                    .build();
        }
        return newRequestBuilder(userId, intent)
                .planName("general_light_memory")
                .includeHistory(true)
                .useMemory(true)
                .includeText(!TextUtils.isEmpty(text))
                .resultLimit(4)
                .timeoutMs(700)
                .requestKey(buildRequestKey(userId, intent, "general_light_memory"))
                .build();
    }

    /**
     * Defaults every plan inherits unless it overrides them: history off, 6 recent items, 8
     * results, and a key without a plan name. For example game_state keeps withHistory false but
     * overrides recentLimit to 0 and resultLimit to 2.
     */
    public static RecallPlan.Builder newRequestBuilder(String userId, String intent) {
        return RecallPlan.builder()
                .intent(intent)
                .withHistory(false)
                .recentLimit(6)
                .resultLimit(8)
                .requestKey(buildRequestKey(userId, intent, ""));
    }

    /**
     * Builds "user=K,intent=I" and appends ",P" only for a non-empty plan name, where K is
     * GameState.userKey(userId); for intent game_state and plan current_state_pref_only this gives
     * "user=K,intent=game_state,current_state_pref_only".
     */
    public static String buildRequestKey(String userId, String intent, String planName) {
        String requestKey = "user=" + GameState.userKey(userId) + ",intent=" + intent;
        return TextUtils.isEmpty(planName) ? requestKey : requestKey + "," + planName;
    }

    /**
     * Null becomes ""; trimming and Locale.ROOT lowercasing make English keywords match whatever
     * the case or locale, for example "  Right Now " becomes "right now". Chinese text is
     * unchanged.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true on the first value found as a substring. Empty text or a null array gives
     * false, and null or empty entries are skipped rather than matching everything.
     */
    public static boolean containsAny(String text, String... values) {
        if (TextUtils.isEmpty(text) || values == null) return false;
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && text.contains(value)) return true;
        }
        return false;
    }

}
