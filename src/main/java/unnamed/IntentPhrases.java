/*
 * Sorts a chat message into intents such as personal facts, nickname and memory questions,
 * game-state statements, reviews, follow-ups and recommendation requests. It does this by
 * substring keyword matching. Each check passes its text through normalize, and containsAny
 * normalizes every keyword the same way, so "call me" matches as "callme". Some checks depend on
 * others: isPersonalFact combines three of them. isRememberFact rejects whatever
 * isCurrentGameStatus accepts, and that check in turn rejects preference and nickname statements.
 * Editing one keyword list can therefore change other results.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

public abstract class IntentPhrases {
    // 检查一个字符串是否包含指定的任何关键字。
    public static boolean containsAny(String text, String... keywords) {
        if (!TextUtils.isEmpty(text) && keywords != null) {
            int count = keywords.length;

            for(int index = 0; index < count; ++index) {
                String keyword = keywords[index];
                // Only the keyword is normalized here, so text must already be normalized, as
                // every caller in this class does. Empty keywords are skipped and never match, and
                // matches may fall anywhere inside the space-free text.
                if (!TextUtils.isEmpty(keyword) && text.contains(normalize(keyword))) {
                    return true;
                }
            }
        }

        return false;
    }

    // 判断一个陈述是否与用户的偏好、昵称或需要记住的事实相关。
    public static boolean isPersonalFact(String text) {
        return isPreferenceStatement(text) || isNicknameStatement(text) || isRememberFact(text);
    }
    // 判断用户是否在询问自己的旧昵称。
    public static boolean isAskingOldNickname(String text) {
        return containsAny(normalize(text), "", "", "", "", "", "", "", "", "", "", "what have you called me", "what did you call me", "called me before", "my previous nickname");
    }
    // 判断用户是否在询问当前的状态，如血量、金币、等级等。
    public static boolean isAskingCurrentState(String text) {
        text = normalize(text);
        // Both lists must match. For "What is my health", the normalized "whatismyhealth" contains
        // "myhealth" from the first list and "health" from the second, so the result is true.
        return containsAny(text, "", "", "", "", "", "", "", "", "current", "right now", "at the moment", "this match", "", "my health", "my gold", "my level", "my lineup", "my board", "my bench", "my shop") && containsAny(text, "", "", "", "", "", "", "", "", "", "", "", "", "", "level", "gold", "health", "", "lineup", "board", "bench", "shop", "streak", "team", "units", "gear");
    }
    // 判断用户是否在说明自己的昵称。
    public static boolean isNicknameStatement(String text) {
        text = normalize(text);
        // "what did you call me" becomes "whatdidyoucallme". It contains "callme", but it also
        // contains an excluded phrase, so it returns false.
        return containsAny(text, "", "", "", "", "", "", "call me", "refer to me as", "address me as") && !containsAny(text, "", "", "", "", "", "", "", "", "", "", "", "", "what do you call me", "what did you call me", "called me before", "previous", "earlier");
    }
    // 判断是否需要记住这个事实信息。
    // 这个方法首先检查输入是否是当前游戏状态相关的陈述，如果是，则直接返回false。然后，它检查输入是否包含特定的关键词或短语，这些关键词或短语表明这是一个需要记住的事实信息。
    public static boolean isRememberFact(String text) {
        text = normalize(text);
        // "remember my gold is 50 right now" contains "remembermy", but isCurrentGameStatus finds
        // "gold" and "rightnow", so this returns false.
        if (isCurrentGameStatus(text)) {
            return false;
        } else {
            return containsAny(text, "", "", "", "", "", "rememberthat", "remembermy", "mynameis", "rememberthis", "myrealnameis");
        }
    }
    // 判断这个陈述是否是关于用户的记忆的问题。
    // 这个方法检查输入字符串是否包含与用户的记忆相关的关键词或短语。如果输入字符串包含这些关键词或短语，那么就可以判断这个陈述是关于用户的记忆的问题。
    public static boolean isMemoryQuestion(String text) {
        text = normalize(text);
        return containsAny(text, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "do you remember", "remember me", "what is my name", "what do you call me", "what did i say", "what did i ask", "earlier", "previously", "last time", "we talked about", "i told you", "my preference") || containsAny(text, "", "", "", "?", "", "what", "", "") && containsAny(text, "", "", "", "", "", "", "", "preference", "like", "dislike", "hate", "callme", "name");
    }
    // 这个方法判断用户是否在询问自己之前的问题。
    public static boolean isPreviousQuestionQuery(String text) {
        text = normalize(text);
        boolean asksAboutEarlier = containsAny(text, "", "", "", "", "", "what did i ask", "what was my question", "what did i say", "i said earlier", "i asked earlier");
        boolean mentionsOrdinal = containsAny(text, "", "", "", "", "", "", "", "", "", "first question", "second question", "third question", "first thing", "second thing", "previous question", "last question");
        // The right-hand list is enough on its own. "what was my first question" returns true
        // through "firstquestion" even though no asks-about-earlier phrase matches.
        return asksAboutEarlier && mentionsOrdinal || containsAny(text, "", "", "", "", "first question", "second question", "third question", "previous question", "last question");
    }
    // 判断用户是否在说明自己的真实姓名。
    public static boolean isRealNameStatement(String text) {
        return containsAny(normalize(text), "mynameis", "myrealnameis");
    }
    // 判断一个陈述是否是关于用户的偏好或喜好的陈述。
    public static boolean isPreferenceStatement(String text) {
        text = normalize(text);
        if (!containsAny(text, "", "", "", "?", "", "what", "", "ismy", "canyou")) {
            return containsAny(text, "", "", "", "", "", "我现在不喜欢", "", "", "", "", "", "i like", "i love", "i prefer", "i dislike", "i hate", "my preference", "i usually");
        } else {
            return false;
        }
    }
    // 用于检查一个陈述是否描述了用户在游戏中的当前状态。
    public static boolean isCurrentGameStatus(String text) {
        text = normalize(text);
        if (TextUtils.isEmpty(text)) {
            return false;
        } else if (!isPreferenceStatement(text) && !isNicknameStatement(text)) {
            if (!containsAny(text, "", "", "", "", "", "", "", "", "", "", "", "", "", "level", "gold", "health", "", "lineup", "board", "bench", "shop", "streak", "team", "units", "gear")) {
                return false;
            } else {
                return containsAny(text, "", "", "", "", "", "", "", "", "", "current", "rightnow", "atthemoment", "thismatch", "", "ihave", "", "weare", "onboard");
            }
        } else {
            return false;
        }
    }

    // 回顾一局游戏的请求
    public static boolean isReviewRequest(String text) {
        return containsAny(normalize(text), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "review", "recap", "last match", "last game", "previous match", "yesterday", "what rank", "why did i lose", "why did i win");
    }

    public static boolean isFollowUpRequest(String text) {
        return containsAny(normalize(text), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "continue", "", "say that again", "tell me more", "what you just said", "the thing you mentioned", "and then", "why", "what do you mean");
    }

    public static boolean isRecommendationRequest(String text) {
        return containsAny(normalize(text), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "recommend", "what should i", "how should i", "how do i play", "which should i", "strategy", "build", "composition", "roll", "level up");
    }

    public static String normalize(String text) {
        // Null becomes "". Otherwise the text is trimmed, lower-cased with locale-neutral ROOT
        // rules, and stripped of every ASCII space, inner ones included.
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("", "");
    }
}
