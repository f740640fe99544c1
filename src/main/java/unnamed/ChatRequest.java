package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * A user question after intent routing (ReplyRepository / ReplyRouter): the question as asked,
 * the normalized text that was matched, the intent, the intent's extra system prompt, the matched
 * keywords, and whether a rule matched (matched) and the request can be answered in its intent
 * (satisfied; same as matched unless given).
 */
public final class ChatRequest {
    public final String query;
    public final String text;
    public final String intent;
    public final String systemPrompt;
    public final List keywords;
    public final boolean matched;
    public final boolean satisfied;

    public ChatRequest(String query, String text, String intent, String systemPrompt, List keywords, boolean matched) {
        this(query, text, intent, systemPrompt, keywords, matched, matched);
    }

    public ChatRequest(String query, String text, String intent, String systemPrompt, List keywords,
                       boolean matched, boolean satisfied) {
        this.query = query == null ? "" : query;
        this.text = text == null ? "" : text;
        this.intent = intent == null ? "" : intent;
        this.systemPrompt = systemPrompt == null ? "" : systemPrompt;
        this.keywords = keywords == null ? Collections.emptyList() : keywords;
        this.matched = matched;
        this.satisfied = satisfied;
    }

    public String getQuestion() {
        return query;
    }

    public String getText() {
        return text;
    }

    public String getIntent() {
        return intent;
    }

    public String getExtraSystemPrompt() {
        return systemPrompt;
    }

    public List getKeywords() {
        return keywords;
    }

    public boolean isMatched() {
        return matched;
    }

    public boolean isSatisfied() {
        return satisfied;
    }
}
