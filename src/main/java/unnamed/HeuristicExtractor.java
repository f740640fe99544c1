/*
 * Turns one finished dialogue turn into stored memories. saveTurn masks phone, ID, bank card,
 * e-mail and password fragments, stores the user and assistant messages, then runs gateReason; a
 * gated turn stops there. Otherwise personal-fact turns go through saveExtractedMemories, and
 * every ungated turn is queued for MemoryExtractor. saveExtractedMemories may add a preference and
 * a core fact, each embedded and checked by MemoryDeduplicator before its insert. The static
 * helpers normalize, classify and format text for these steps; the only instance state is the
 * application context used for database and embedding calls.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.PlatformCoreMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDiaryMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformMemoryVectorVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformPrefMemoryVO;

import java.util.Locale;
import java.util.regex.Pattern;

public final class HeuristicExtractor {
    /**
     * The digit lookarounds stop each number pattern from matching inside a longer digit run, e.g.
     * the phone pattern finds nothing within a 16-digit number.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    public static final Pattern ID_CARD_PATTERN = Pattern.compile("(?<![0-9Xx])\\d{17}[0-9Xx](?![0-9Xx])");
    public static final Pattern BANK_CARD_PATTERN = Pattern.compile("(?<!\\d)\\d{16,19}(?!\\d)");
    public static final Pattern EMAIL_PATTERN = Pattern.compile("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");
    /**
     * Consumes the keyword, an optional ':', '：' or '=' and the next run of non-space characters,
     * so all of "密码：abc123" is replaced by the placeholder.
     */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("(?i)(密码|password)\\s*[:：=]?\\s*\\S+");
    public final Context appContext;
    /**
     * isSmalltalk matches these only against the whole normalized message, never as a substring.
     */
    public static final String[] SMALLTALK_WORDS = new String[]{"你好", "您好", "在吗", "在不在", "早上好", "中午好", "晚上好", "晚安", "谢谢", "多谢", "谢啦", "好的", "好嘞", "好吧", "行", "嗯", "嗯嗯", "哦", "哈哈", "呵呵", "嘿嘿", "收到", "知道了", "明白", "拜拜", "再见", "没事", "没什么", "ok", "okay"};
    /**
     * isNegativeReply checks NO_RESULT_PHRASES and UNSURE_PHRASES against the assistant reply;
     * isNonAnswer checks NEGATION_PHRASES against the user text.
     */
    public static final String[] NO_RESULT_PHRASES = new String[]{"没查到", "没有查到", "暂无记录", "没识别到", "没有识别到", "我这边暂时没有", "暂时没有这方面信息"};
    public static final String[] UNSURE_PHRASES = new String[]{"不知道", "记不清", "记不太清"};
    public static final String[] NEGATION_PHRASES = new String[]{"不对", "不是这个", "不是这样", "你说错", "你听错", "听错了", "说错了", "我不是这个意思", "没听清", "没听懂", "你说什么", "再说一遍", "再讲一遍"};

    public HeuristicExtractor(Context context) {
        // A null context leaves appContext null, and saveTurn then returns without writing
        // anything.
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Does nothing without a context, a turn and a non-empty user id. Session and scope fall back
     * to GameState values when the turn leaves them empty.
     */
    public void saveTurn(PlatformTurnRecord turn) {
        if (this.appContext == null || turn == null || TextUtils.isEmpty(turn.getUserId())) {
            return;
        }
        String sessionId = TextUtils.isEmpty(turn.getPlatformSessionId()) ? GameState.sessionForUser(turn.getUserId()) : turn.getPlatformSessionId();
        String scopeId = TextUtils.isEmpty(turn.getScopeId()) ? GameState.currentScopeId() : turn.getScopeId();
        long now = System.currentTimeMillis();
        // try-with-resources closes the database on every path, including the early return after
        // the gate; any Throwable is logged and not rethrown.
        try (MemoryDatabase database = MemoryDatabase.open3(this.appContext)) {
            // Stays 0 when there is no user text; only ids above 0 stand for stored messages.
            long userMessageId = 0L;
            if (!TextUtils.isEmpty(turn.getUserText())) {
                userMessageId = database.insertDialogue(buildDialogueMemory(turn, sessionId, scopeId, "user", maskSensitive(turn.getUserText()), now));
            }
            // Without an assistant reply the range ends at the user message
            long assistantMessageId = userMessageId;
            if (!TextUtils.isEmpty(turn.getAssistantText())) {
                // now + 1 gives the reply a later timestamp than the user message stored in the
                // same turn.
                assistantMessageId = database.insertDialogue(buildDialogueMemory(turn, sessionId, scopeId, "assistant", maskSensitive(turn.getAssistantText()), now + 1L));
                // With only a reply, both ends of the range point at it, e.g. 42 to 42; with
                // neither text both stay 0.
                if (userMessageId <= 0L) {
                    userMessageId = assistantMessageId;
                }
            }
            AppLogger.info("MemoryFlow", "platform.dialog.saved, userId=" + turn.getUserId() + ", platformSessionId=" + sessionId + ", intent=" + sanitizeForLog(turn.getIntent()) + ", dialogueIdFrom=" + userMessageId + ", dialogueIdTo=" + assistantMessageId + ", userText=" + sanitizeForLog(maskSensitive(turn.getUserText())) + ", assistantText=" + sanitizeForLog(maskSensitive(turn.getAssistantText())));
            String safeUserText = maskSensitive(turn.getUserText());
            String safeAssistantText = maskSensitive(turn.getAssistantText());
            // The messages are already stored at this point, so a gated turn keeps its dialogue
            // rows; the gate skips only extraction and the queue.
            String skipReason = gateReason(turn, safeUserText, safeAssistantText);
            if (skipReason != null) {
                AppLogger.info("MemoryFlow", "platform.extract.skipped_by_gate reason=" + skipReason + ", intent=" + sanitizeForLog(turn.getIntent()) + ", userText=" + sanitizeForLog(safeUserText) + ", assistantText=" + sanitizeForLog(safeAssistantText));
                return;
            }
            // Heuristic extraction runs only for personal-fact statements, while the queued
            // extractor receives every turn that passes the gate.
            if (IntentPhrases.isPersonalFact(safeUserText)) {
                saveExtractedMemories(database, turn, sessionId, safeUserText, safeAssistantText, now);
            }
            MemoryExtractor.enqueueTurn(this.appContext, turn, sessionId, userMessageId, assistantMessageId, now);
        } catch (Throwable t) {
            AppLogger.warning("PlatformMemoryWriteGate", "platform write failed: " + errorMessage(t));
        }
    }

    /**
     * Day is the timestamp formatted with %tF, an ISO yyyy-MM-dd date in the default time zone.
     * Message ids are set only when positive, so the 0 that saveTurn uses for a missing message
     * stays unset. A null embedding skips the insert the same way a similar stored diary does.
     */
    public void saveDiary(MemoryDatabase database, PlatformTurnRecord turn, String platformSessionId, String summary, String textTag, long messageFrom, long messageTo, long timestamp) {
        PlatformDiaryMemoryVO diary = new PlatformDiaryMemoryVO();
        diary.setUserId(turn.getUserId());
        diary.setDay(String.format(Locale.US, "%tF", Long.valueOf(timestamp)));
        diary.setTimestamp(timestamp);
        diary.setTextTag(textTag);
        diary.setSummary(summary);
        if (messageFrom > 0L) {
            diary.setDialogueIdFrom(messageFrom);
        }
        if (messageTo > 0L) {
            diary.setDialogueIdTo(messageTo);
        }
        diary.setPlatformSessionId(platformSessionId);
        diary.setScopeId(resolveScopeId(turn));
        diary.setCreatedAt(timestamp);
        PlatformMemoryEmbedding.Embedding embedding = PlatformMemoryEmbedding.embedInBackground(this.appContext, diary.getSummary());
        if (embedding == null || MemoryDeduplicator.hasSimilarMemory(database, turn.getUserId(), "diary", diary.getSummary(), embedding.values, diary.getScopeId(), embedding.source)) {
            AppLogger.info("MemoryFlow", "platform.diary.skipped_duplicate source=heuristic, summary=" + sanitizeForLog(diary.getSummary()));
            return;
        }
        database.insertDiaryWithVector(diary, buildVectorRecord(turn.getUserId(), "diary", diary.getSummary(), embedding, diary.getScopeId(), timestamp));
        AppLogger.info("MemoryFlow", "platform.diary.saved source=heuristic, day=" + diary.getDay() + ", tag=" + sanitizeForLog(diary.getTextTag()) + ", summary=" + sanitizeForLog(diary.getSummary()));
    }

    /**
     * Both branches need a non-proactive turn whose texts carry no current game status; importance
     * is first clamped to 0–10.
     */
    public void saveExtractedMemories(MemoryDatabase database, PlatformTurnRecord turn, String platformSessionId, String userText, String assistantText, long timestamp) {
        int importance = Math.max(0, Math.min(10, turn.getImportance()));
        boolean proactive = turn.isProactive();
        if (!proactive && !isSensitiveText(userText, assistantText) && (IntentPhrases.isPreferenceStatement(userText) || IntentPhrases.isNicknameStatement(userText))) {
            String parsedSignalType = classifyPreferenceSignal(userText);
            boolean callNameSignal = containsCallName(parsedSignalType);
            String signalType = callNameSignal ? "称呼" : parsedSignalType;
            PlatformPrefMemoryVO preference = new PlatformPrefMemoryVO();
            preference.setUserId(turn.getUserId());
            preference.setText(truncateText(buildPreferenceText(userText, assistantText)));
            preference.setSignalType(signalType);
            // Confidence rises 0.04 per importance point from 0.55, e.g. importance 5 gives 0.75
            // and 10 gives 0.95, so the clamp keeps it below the 1.0 cap.
            preference.setConfidence(Math.min(1.0D, 0.55D + importance * 0.04D));
            preference.setSourceSessionId(platformSessionId);
            preference.setScopeId(resolveScopeId(turn));
            preference.setCreatedAt(timestamp);
            preference.setUpdatedAt(timestamp);
            PlatformMemoryEmbedding.Embedding preferenceEmbedding = PlatformMemoryEmbedding.embedInBackground(this.appContext, preference.getText());
            // Without an embedding no preference is stored and nothing is logged.
            if (preferenceEmbedding != null) {
                // Forms of address skip the similarity check that other preferences go through.
                if (callNameSignal) {
                    // A new form of address replaces the previous ones
                    database.markUserPrefsDeleted(turn.getUserId(), "称呼");
                    database.insertPrefWithVector(preference, buildVectorRecord(turn.getUserId(), "pref", preference.getText(), preferenceEmbedding, preference.getScopeId(), timestamp));
                    AppLogger.info("MemoryFlow", "platform.pref.saved source=heuristic, signalType=" + sanitizeForLog(preference.getSignalType()) + ", confidence=" + preference.getConfidence() + ", text=" + sanitizeForLog(preference.getText()));
                } else if (MemoryDeduplicator.hasSimilarMemory(database, turn.getUserId(), "pref", preference.getText(), preferenceEmbedding.values, preference.getScopeId(), preferenceEmbedding.source)) {
                    AppLogger.info("MemoryFlow", "platform.pref.skipped_duplicate source=heuristic, text=" + sanitizeForLog(preference.getText()));
                } else {
                    database.insertPrefWithVector(preference, buildVectorRecord(turn.getUserId(), "pref", preference.getText(), preferenceEmbedding, preference.getScopeId(), timestamp));
                    AppLogger.info("MemoryFlow", "platform.pref.saved source=heuristic, signalType=" + sanitizeForLog(preference.getSignalType()) + ", confidence=" + preference.getConfidence() + ", text=" + sanitizeForLog(preference.getText()));
                }
            }
        }
        // A core fact needs importance of 6 or more, or an explicit remember request. The
        // transient check returns from the whole method, after any preference above has already
        // been stored.
        if (!proactive && !isSensitiveText(userText, assistantText) && (importance >= 6 || IntentPhrases.isRememberFact(userText))) {
            if (isTransientTurn(turn, userText, assistantText)) {
                AppLogger.info("MemoryFlow", "platform.core.skipped_transient source=heuristic, intent=" + sanitizeForLog(turn.getIntent()) + ", userText=" + sanitizeForLog(userText));
                return;
            }
            PlatformCoreMemoryVO fact = new PlatformCoreMemoryVO();
            fact.setUserId(turn.getUserId());
            fact.setText(truncateText(buildCoreMemoryText(userText, assistantText)));
            fact.setSourceSessionId(platformSessionId);
            fact.setScopeId(resolveScopeId(turn));
            // Weight is importance / 3 with a floor of 1, e.g. 9 gives 3.0, 6 gives 2.0 and 2
            // gives 1.0.
            fact.setWeight(Math.max(1.0f, (float) importance / 3.0f));
            fact.setCreatedAt(timestamp);
            fact.setUpdatedAt(timestamp);
            PlatformMemoryEmbedding.Embedding coreEmbedding = PlatformMemoryEmbedding.embedInBackground(this.appContext, fact.getText());
            // A null embedding also falls through to the duplicate log line below.
            if (coreEmbedding != null && !MemoryDeduplicator.hasSimilarMemory(database, turn.getUserId(), "core", fact.getText(), coreEmbedding.values, fact.getScopeId(), coreEmbedding.source)) {
                database.insertCoreMemory(fact, buildVectorRecord(turn.getUserId(), "core", fact.getText(), coreEmbedding, fact.getScopeId(), timestamp));
                AppLogger.info("MemoryFlow", "platform.core.saved source=heuristic, weight=" + fact.getWeight() + ", text=" + sanitizeForLog(fact.getText()));
                return;
            }
            AppLogger.info("MemoryFlow", "platform.core.skipped_duplicate source=heuristic, text=" + sanitizeForLog(fact.getText()));
        }
    }

    /**
     * content must be non-null because it is trimmed; saveTurn passes only masked, non-empty text.
     */
    public static PlatformDialogueMemoryVO buildDialogueMemory(PlatformTurnRecord turn, String platformSessionId, String scopeId, String role, String content, long timestamp) {
        PlatformDialogueMemoryVO dialogue = new PlatformDialogueMemoryVO();
        dialogue.setUserId(turn.getUserId());
        dialogue.setPlatformSessionId(platformSessionId);
        dialogue.setScopeId(scopeId);
        dialogue.setRole(role);
        dialogue.setContent(content.trim());
        dialogue.setIntent(turn.getIntent());
        dialogue.setCreatedAt(timestamp);
        return dialogue;
    }

    public static String stripMemoryPrefix(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Strips a leading "记住" or "请记住" first, then a leading "以后", so "请记住以后叫我小王" becomes
        // "叫我小王", while "以后请记住…" keeps its "请记住".
        return text.trim().replaceFirst("^请?记住", "").replaceFirst("^以后", "").trim();
    }

    public static String buildCoreMemoryText(String userText, String assistantText) {
        if (!TextUtils.isEmpty(userText)) {
            // Any of these words anywhere in the text, not only at its start, selects the
            // explicit-request wording.
            if (containsAny(userText, "记住", "以后", "长期")) {
                return "用户明确要求长期记住：" + stripMemoryPrefix(userText);
            }
        }
        return "长期事实：" + buildQaText(userText, assistantText);
    }

    public static String buildPreferenceText(String userText, String assistantText) {
        // Falls back to the reply when the user text is empty; assistantText must then be
        // non-null.
        String text = TextUtils.isEmpty(userText) ? assistantText : userText;
        return "偏好：" + text.trim();
    }

    public static String buildQaText(String userText, String assistantText) {
        // Two non-empty texts form a question/answer pair; otherwise the non-empty one is used,
        // and null becomes an empty string.
        if (!TextUtils.isEmpty(userText) && !TextUtils.isEmpty(assistantText)) {
            return "问：" + userText.trim() + "；答：" + assistantText.trim();
        }
        return (TextUtils.isEmpty(assistantText) ? userText == null ? "" : userText : assistantText).trim();
    }

    public static String truncateText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only '\n' becomes a space before the cut to the first 240 chars; null or empty input
        // comes back unchanged.
        String compact = text.trim().replace('\n', ' ');
        return compact.length() <= 240 ? compact : compact.substring(0, 240);
    }

    public static boolean isTransientTurn(PlatformTurnRecord turn, String userText, String assistantText) {
        // The intent is compared after normalizeText, so spaces or question marks in it are
        // ignored.
        if (turn != null && "game_state".equals(normalizeText(turn.getIntent()))) {
            return true;
        }
        String normalizedUser = normalizeText(userText);
        // Any one of these marks the turn as transient, including the game-status check that
        // saveExtractedMemories also applies.
        return isCallNameComplaint(normalizedUser) || isNoRecallResult(normalizedUser) || IntentPhrases.isMemoryQuestion(normalizedUser) || isSensitiveText(userText, assistantText);
    }

    public static boolean isCallNameComplaint(String normalizedUser) {
        return containsAny(normalizedUser, "以为喊我", "以为叫我", "误喊我", "叫错", "喊错");
    }

    public static boolean isNoRecallResult(String normalizedUser) {
        // True for a nickname statement that carries no remember request.
        return IntentPhrases.isNicknameStatement(normalizedUser) && !IntentPhrases.isRememberFact(normalizedUser);
    }

    public static boolean containsCallName(String signalType) {
        return signalType != null && signalType.contains("称呼");
    }

    public static String classifyPreferenceSignal(String userText) {
        if (IntentPhrases.isNicknameStatement(userText)) {
            return "称呼";
        }
        String normalized = normalizeText(userText).toLowerCase(Locale.ROOT);
        // Negative words are checked first, and the English ones on lowercased text, so "不喜欢"
        // yields 禁忌 even though it contains "喜欢"; every other non-nickname text ends as 偏好.
        if (containsAny(normalized, "不喜欢", "讨厌", "避免", "不要", "dislike", "hate", "avoid", "don't")) {
            return "禁忌";
        }
        if (containsAny(userText, "喜欢", "偏好", "习惯", "风格")) {
            return "偏好";
        }
        return "偏好";
    }

    public static boolean isSensitiveText(String userText, String assistantText) {
        return IntentPhrases.isCurrentGameStatus(userText) || IntentPhrases.isCurrentGameStatus(assistantText);
    }

    /**
     * Null or empty text is always false, and empty needles are skipped, so they never count as
     * contained.
     */
    public static boolean containsAny(String text, String... needles) {
        if (TextUtils.isEmpty(text) || needles == null) {
            return false;
        }
        for (String needle : needles) {
            if (!TextUtils.isEmpty(needle) && text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    // Returns why the turn must not be mined for memories, or null if it may be
    public static String gateReason(PlatformTurnRecord turn, String userText, String assistantText) {
        // Checks run in this order, and the first hit gives the reason.
        if (turn != null && turn.isProactive()) {
            return "proactive_dialogue_only";
        }
        if (isSmalltalk(userText)) {
            return "smalltalk";
        }
        if (isNegativeReply(assistantText)) {
            return "negative_reply";
        }
        return isNonAnswer(userText) ? "non_answer_turn" : null;
    }

    public static boolean isNegativeReply(String assistantText) {
        String normalized = normalizeText(assistantText);
        if (TextUtils.isEmpty(normalized)) {
            return false;
        }
        if (containsAny(normalized, NO_RESULT_PHRASES)) {
            return true;
        }
        // Unsure phrases count only in replies of at most 20 chars after normalization, so a
        // longer answer that mentions 不知道 still passes the gate.
        return normalized.length() <= 20 && containsAny(normalized, UNSURE_PHRASES);
    }

    public static boolean isNonAnswer(String userText) {
        String normalized = normalizeText(userText);
        return !TextUtils.isEmpty(normalized) && containsAny(normalized, NEGATION_PHRASES);
    }

    public static boolean isSmalltalk(String userText) {
        // After normalizeText, full- and half-width '!' and ',', '。' and both tildes are removed,
        // so "好的！" matches "好的" while "好的，明天见" becomes "好的明天见" and matches nothing.
        String normalized = normalizeText(userText).replace("！", "").replace("!", "").replace("。", "").replace("，", "").replace(",", "").replace("~", "").replace("～", "");
        // Texts longer than 8 chars after stripping never count as smalltalk.
        if (!TextUtils.isEmpty(normalized) && normalized.length() <= 8) {
            for (String word : SMALLTALK_WORDS) {
                if (normalized.equals(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        // Removes ASCII and ideographic spaces and both question marks everywhere, not only at the
        // ends; null becomes an empty string.
        return text.trim().replace(" ", "").replace("\u3000", "").replace("？", "").replace("?", "");
    }

    public static String resolveScopeId(PlatformTurnRecord turn) {
        // Uses the turn's own scope when present, else the current GameState scope.
        return turn != null && !TextUtils.isEmpty(turn.getScopeId()) ? turn.getScopeId() : GameState.currentScopeId();
    }

    public static String sanitizeForLog(String text) {
        return LogTextSanitizer.sanitize(text);
    }

    public static String errorMessage(Throwable throwable) {
        // Falls back to the throwable's string form when it has no message, and to "null" for a
        // null throwable.
        return throwable != null && throwable.getMessage() != null ? throwable.getMessage() : String.valueOf(throwable);
    }

    /**
     * embedding must be non-null. dim is the vector length, the embedding source is stored as the
     * vector version, and weight is fixed at 1.0.
     */
    public final PlatformMemoryVectorVO buildVectorRecord(String userId, String sourceType, String content, PlatformMemoryEmbedding.Embedding embedding, String scopeId, long timestamp) {
        PlatformMemoryVectorVO vector = new PlatformMemoryVectorVO();
        vector.setUserId(userId);
        vector.setScopeId(scopeId);
        vector.setSourceType(sourceType);
        vector.setContent(content);
        vector.setVector(PlatformMemoryEmbedding.toBytes(embedding.values));
        vector.setDim(embedding.values.length);
        vector.setVectorVersion(embedding.source);
        vector.setWeight(1.0f);
        vector.setCreatedAt(timestamp);
        return vector;
    }

    // Replaces phone, ID card, bank card, e-mail and password fragments with placeholders
    public static String maskSensitive(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Phones go first, and IDs before bank cards: an all-digit 18-digit ID also fits the 16–19
        // digit bank pattern, so the earlier pass labels it as an ID. The placeholders hold no
        // digits, so later passes cannot match them again.
        String masked = PHONE_PATTERN.matcher(text).replaceAll("[手机号]");
        return PASSWORD_PATTERN.matcher(EMAIL_PATTERN.matcher(BANK_CARD_PATTERN.matcher(ID_CARD_PATTERN.matcher(masked).replaceAll("[身份证号]")).replaceAll("[银行卡号]")).replaceAll("[邮箱]")).replaceAll("[密码]");
    }
}
