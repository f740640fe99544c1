/*
 * Builds the system prompt and user prompt for one chat turn, and tries to answer some questions
 * on the device before any model call. buildPrompt works out what kind of question it has: patch
 * notes, dated review, last-match review, status, or full-context fallback. It then reads
 * short-term memory, mid-match summaries and recalled evidence, and lets the active responder
 * append its own sections before assembling a system prompt from locale, mode and knowledge gaps.
 * resolveQuickAnswer runs a fixed chain of local answerers and returns the first non-empty reply.
 * The remaining static helpers render memory value objects as labelled "- label: value" lines.
 * They share only the three static recall collaborators and the static projection flag.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.ContextSlotVO;
import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;
import com.cyrato.gameskill.service.MediaProjectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Assembles system prompts and context blocks from short-term and mid-match memory,
 * and answers simple questions locally where possible.
 */
public abstract class MemoryPromptBuilder {
    /**
     * Shared by every call. The planner builds recall plans both in loadRetrievalPlan and, when no
     * plan is passed in, in appendMemoryRecall. The retriever and merger are used only by
     * appendMemoryRecall.
     */
    public static final RecallPlanner retrievalPlanner = new RecallPlanner();
    public static final MemoryRetriever memoryRetriever = new MemoryRetriever();
    public static final EvidenceMerger evidenceBuilder = new EvidenceMerger();

    /**
     * Builds the user prompt in this order: intent and question lines, recalled evidence, then
     * either every available section (fallback path) or only the sections the flags and intent
     * select. The system prompt is the mode/locale base text followed, in order, by responder
     * text, fallback guidance, the request's extra prompt, a search instruction when domain
     * knowledge is missing, and an English-only rule. A null plan is treated as intent "support"
     * with an empty question.
     */
    public static CloudReplyClient.ReplyRequest buildPrompt(Context context, ChatRequest plan) {
        String intent = plan == null ? "support" : plan.getIntent();
        String question = TextFormat.safeText(plan == null ? "" : plan.getQuestion());
        // The patch_notes intent skips date parsing, the recall plan, memory recall and the
        // knowledge-search instruction.
        boolean patchNotesIntent = "patch_notes".equals(intent);
        // A time range is parsed only when the question carries both a date hint and a play or
        // review keyword (see isReviewQuestion). Otherwise it stays null and the rest of the
        // method takes the undated path.
        NaturalDateParser.TimeRange timeRange = !patchNotesIntent && isReviewQuestion(question)
                ? NaturalDateParser.parse(question, System.currentTimeMillis(), TimeZone.getDefault())
                : null;
        // Fallback needs an unmatched or delta_general plan and no time range, so a dated question
        // never falls back to the full context.
        boolean fullContextFallback = needsFullContextFallback(plan, timeRange);
        boolean reviewQuestion = !patchNotesIntent && (isReviewRequest(question) || timeRange != null);
        // The single latest summary is loaded only for an undated review, while a dated review
        // uses rangeSummaries instead, so at most one of the two is filled.
        MidMatchSummaryVO latestSummary = !reviewQuestion || timeRange != null
                ? null
                : MidMatchMemoryStore.loadLatestSummary(context);
        List<MidMatchSummaryVO> rangeSummaries = timeRange == null
                ? Collections.<MidMatchSummaryVO>emptyList()
                : MidMatchMemoryStore.loadSummariesInTimeRange(context, timeRange, 6);

        // The responder may be null, in which case no responder sections, plugin system text or
        // responder replies are added.
        GameSessionMode.AssistantConfig session = ReplyRouter.getConfig();
        MarkupFormatter responseProvider = session.getResponder();
        // A time range forces the default options, overriding whatever the responder asked for
        // this plan.
        MarkupFormatter.FormatOptions flags = resolvePromptFlags(responseProvider == null
                ? MarkupFormatter.FormatOptions.DEFAULT
                : responseProvider.getOptions(plan), timeRange);
        // A null plan here (patch notes, or a planner failure swallowed by loadRetrievalPlan)
        // means snapshots are never suppressed, and outside fallback recent dialog depends on the
        // flags alone.
        RecallPlan retrievalPlan = patchNotesIntent ? null : loadRetrievalPlan(plan);
        boolean gameStateIntent = "game_state".equals(intent);
        boolean statusIntent = "status".equals(intent);
        // When the recall plan already carries the short snapshot, the separate
        // latest-short-memory block is left out so the same state does not appear twice. In the
        // fallback path only the snapshot part of that block is dropped.
        boolean suppressSnapshotsForWorkingMemory = retrievalPlan != null && retrievalPlan.includeShortSnapshot();
        boolean includeLatestShortMemory = !suppressSnapshotsForWorkingMemory
                && (gameStateIntent || flags.includeLatestShortMemory);
        // Recent dialog is included when either the flags or the recall plan ask for it; snapshot
        // suppression does not affect it.
        boolean includeRecentMessages = flags.includeRecentDialog
                || (retrievalPlan != null && retrievalPlan.needsRecentDialog());
        // Short memory is read once, up to 40 entries, and only when a later section will use it.
        // appendShortMemory and appendRecentDialog both accept a null result.
        ShortMemoryReadResultVO shortMemoryResult = (fullContextFallback || includeLatestShortMemory || includeRecentMessages)
                ? ShortMemoryStore.readRecentMemory(context, 40)
                : null;
        AppLogger.info("MemoryFlow", "prompt.plan"
                + " intent=" + intent
                + ", question=" + truncateText(question)
                + ", fullContextFallback=" + fullContextFallback
                + ", reviewQuestion=" + reviewQuestion
                + ", hasTimeRange=" + (timeRange != null)
                + ", includeGameContext=" + flags.includeGameContext
                + ", includeDomainKnowledge=" + flags.includeDomainKnowledge
                + ", includeChoiceCandidates=" + flags.includeChoiceCandidates
                + ", includeLatestShortMemory=" + includeLatestShortMemory
                + ", includeRecentDialog=" + includeRecentMessages
                + ", shortSnapshots=" + sizeOf(shortMemoryResult == null ? null : shortMemoryResult.getSnapshotPayload())
                + ", shortRecentMessages=" + sizeOf(shortMemoryResult == null ? null : shortMemoryResult.getRecentMessages())
                + ", midSummary=" + (latestSummary != null)
                + ", historicalSummaries=" + sizeOf(rangeSummaries));

        StringBuilder userPrompt = new StringBuilder();
        userPrompt.append("内部分类：").append(intent).append('\n');
        if (fullContextFallback) {
            userPrompt.append("意图状态：未命中本地规则，已启用全量上下文兜底。\n");
        }
        userPrompt.append("用户问题：").append(question).append('\n');
        // Recall evidence always comes right after the question line, ahead of the runtime,
        // responder and memory sections.
        if (!patchNotesIntent) {
            appendMemoryRecall(context, plan, question, userPrompt, fullContextFallback, retrievalPlan);
        }

        // -1 marks that no domain-knowledge section was written. The pair brackets exactly the
        // characters appendEnd adds, so that text can be read back from userPrompt further down.
        int domainKnowledgeStart = -1;
        int domainKnowledgeEnd = -1;
        // The fallback path appends every section regardless of flags: runtime state, all three
        // responder sections when a responder exists, history or last-match review, short memory
        // and recent dialog.
        if (fullContextFallback) {
            appendRuntimeState(userPrompt, responseProvider, plan);
            if (responseProvider != null) {
                responseProvider.appendOpen(userPrompt, plan);
                responseProvider.appendClose(userPrompt, plan);
                domainKnowledgeStart = userPrompt.length();
                responseProvider.appendEnd(userPrompt, plan);
                domainKnowledgeEnd = userPrompt.length();
            }
            if (timeRange != null) {
                appendHistoricalMatches(timeRange, rangeSummaries, userPrompt);
            } else if (reviewQuestion) {
                appendLastMatchReview(latestSummary, userPrompt);
            }
            // Passing the negated suppression flag keeps the context slots but drops the snapshot
            // when recall already provides it.
            appendShortMemory(shortMemoryResult, userPrompt, !suppressSnapshotsForWorkingMemory);
            appendRecentDialog(shortMemoryResult, context, question, userPrompt);
        } else {
            // Outside fallback, runtime state is added only for the status intent.
            if (statusIntent) {
                appendRuntimeState(userPrompt, responseProvider, plan);
            }
            if (responseProvider != null && flags.includeGameContext) {
                responseProvider.appendOpen(userPrompt, plan);
            }
            if (responseProvider != null && flags.includeChoiceCandidates) {
                responseProvider.appendClose(userPrompt, plan);
            }
            if (responseProvider != null && flags.includeDomainKnowledge) {
                domainKnowledgeStart = userPrompt.length();
                responseProvider.appendEnd(userPrompt, plan);
                domainKnowledgeEnd = userPrompt.length();
            }
            // Same precedence as the fallback path: a time range wins over an undated review.
            if (timeRange != null) {
                appendHistoricalMatches(timeRange, rangeSummaries, userPrompt);
            } else if (reviewQuestion) {
                appendLastMatchReview(latestSummary, userPrompt);
            }
            if (includeLatestShortMemory) {
                appendShortMemory(shortMemoryResult, userPrompt, true);
            }
            if (includeRecentMessages) {
                appendRecentDialog(shortMemoryResult, context, question, userPrompt);
            }
        }

        // The locale is checked once and drives both the base system prompt and the English-output
        // rule added at the end.
        boolean englishLocale = DeviceCapabilities.isEnglish(context);
        String systemPrompt = systemPrompt(session.getGameMode(), englishLocale);
        if (responseProvider != null) {
            StringBuilder pluginPromptBuilder = new StringBuilder();
            responseProvider.appendItem(pluginPromptBuilder, plan);
            // The trimmed responder text is appended only if non-empty, so a responder that writes
            // nothing or only whitespace leaves the base prompt unchanged.
            String pluginPrompt = pluginPromptBuilder.toString().trim();
            if (!TextUtils.isEmpty(pluginPrompt)) {
                systemPrompt = systemPrompt + "\n\n" + pluginPrompt;
            }
        }
        if (fullContextFallback) {
            systemPrompt += "\n\n"
                    + (englishLocale
                            ? "The user's question did not match a local intent rule. Infer the user's real need and answer using all provided context first. If the context is unrelated, answer naturally. Do not refuse only because local evidence is limited."
                            : "用户问题没有命中本地意图规则。请自行判断用户真实需求，优先结合提供的全部上下文回答。如果上下文无关，就自然回答；不要因为资料不足拒答。");
        }
        if (plan != null && !TextUtils.isEmpty(plan.getExtraSystemPrompt())) {
            systemPrompt += "\n\n" + plan.getExtraSystemPrompt();
        }
        // Reads back the responder's domain-knowledge text. When no section was written, both
        // indices stay -1 and the result is "", which needsKnowledgeSearch treats as unavailable.
        String domainKnowledge = domainKnowledgeStart >= 0 && domainKnowledgeEnd >= domainKnowledgeStart
                ? userPrompt.substring(domainKnowledgeStart, domainKnowledgeEnd).trim()
                : "";
        // The search instruction is added only when all three hold: knowledge is needed by the
        // flags or the recall plan, the extracted text looks unavailable, and the Gemini switch is
        // on. The logged reason code records why the text counted as unavailable.
        if (!patchNotesIntent && needsKnowledgeSearch(flags, retrievalPlan, domainKnowledge)
                && FeatureSwitches.isGeminiEnabled()) {
            systemPrompt += "\n\n" + (englishLocale
                    ? "This turn requires game-domain knowledge, but the local knowledge base has insufficient evidence. You must use Google Search first to retrieve public and preferably current information, then answer with the provided local context. Do not fill factual gaps from uncertain memory. If no credible search result is available, say that you cannot confirm it yet."
                    : "本轮问题需要游戏领域知识，但本地知识库证据不足。你必须先调用 Google Search 检索公开且尽量最新的资料，再结合已提供的本地上下文回答。不要用不确定的记忆补全事实；如果没有可信搜索结果，要明确说明暂时无法确认。");
            AppLogger.info("MemoryFlow", "knowledge.search_fallback enabled"
                    + ", intent=" + intent
                    + ", domainKnowledgeChars=" + domainKnowledge.length()
                    + ", reason=" + knowledgeReasonCode(domainKnowledge));
        }
        // Appended last, so it follows any plugin, extra or search instruction text.
        if (englishLocale) {
            systemPrompt += "\n\n"
                    + "The app interface language is English. Reply in natural English only. "
                    + "If the user asks in Chinese, understand the question but still answer in English. "
                    + "Output English characters only: never include Chinese characters, Chinese punctuation, or untranslated Chinese game terms. "
                    + "Translate every Chinese game term into a clear, natural English equivalent; for example, describe looting-and-extraction gameplay in English. "
                    + "Keep the answer concise and suitable for chat display.";
        }
        // Trimming drops the trailing newline left by the last appended section.
        return new CloudReplyClient.ReplyRequest(systemPrompt, userPrompt.toString().trim());
    }

    /**
     * Appends the merged recall evidence as a hidden-context block. A null basePlan makes it build
     * its own plan from the current user and session. Any Throwable is caught and logged, so a
     * recall failure never stops prompt building. The only append happens after retrieval and
     * merging, so a failure in those steps leaves userPrompt unchanged.
     */
    public static void appendMemoryRecall(Context context,
                                          ChatRequest plan,
                                          String questionText,
                                          StringBuilder userPrompt,
                                          boolean fullContextFallback,
                                          RecallPlan basePlan) {
        if (context == null || userPrompt == null) {
            return;
        }
        try {
            String userId = GameState.currentUserId();
            String sessionId = GameState.activeSessionId();
            RecallPlan resolved = basePlan == null
                    ? retrievalPlanner.buildPlan(plan, userId, sessionId)
                    : basePlan;
            // In fallback the plan carries an extra note into retrieval and merging, while
            // buildPrompt adds recent dialog through its own section.
            if (fullContextFallback) {
                resolved = resolved.withNote(",dialogue_suppressed=short_context");
            }

            // The retrieval query is derived by MemoryQueryResolver from the question and context,
            // so it may differ from the raw question.
            String retrievalQuery = MemoryQueryResolver.resolveQuery(context, questionText);
            AppLogger.info("检索计划", "意图=" + resolved.getIntent()
                    + "；原因=" + resolved.getReason()
                    + "；短期快照=" + resolved.includeShortSnapshot()
                    + "；最近对话=" + resolved.includeDialogue()
                    + "；核心最近=" + resolved.coreRecent()
                    + "；核心语义=" + resolved.coreSemantic()
                    + "；偏好最近=" + resolved.prefRecent()
                    + "；偏好语义=" + resolved.prefSemantic()
                    + "；日记最近=" + resolved.diaryRecent()
                    + "；日记语义=" + resolved.diarySemantic()
                    + "；实时保护=" + resolved.protectRealtimeState());
            List rawEvidence = memoryRetriever.retrieve(context.getApplicationContext(),
                    resolved,
                    retrievalQuery,
                    userId,
                    sessionId);
            List mergedEvidence = evidenceBuilder.mergeEvidence(rawEvidence, resolved);
            String hiddenContext = evidenceBuilder.buildHiddenContext(mergedEvidence, resolved);
            // An empty hidden context adds nothing, not even a header.
            if (!TextUtils.isEmpty(hiddenContext)) {
                userPrompt.append(hiddenContext);
            }
            AppLogger.info("MemoryFlow", "platform.recall"
                    + " plan=" + resolved.getPlanName()
                    + ", includeDialogue=" + resolved.includeDialogue()
                    + ", includeCore=" + resolved.includeCore()
                    + ", includePref=" + resolved.includePref()
                    + ", includeDiary=" + resolved.includeDiary()
                    + ", coreRecent=" + resolved.coreRecent()
                    + ", coreSemantic=" + resolved.coreSemantic()
                    + ", prefRecent=" + resolved.prefRecent()
                    + ", prefSemantic=" + resolved.prefSemantic()
                    + ", diaryRecent=" + resolved.diaryRecent()
                    + ", diarySemantic=" + resolved.diarySemantic()
                    + ", protectRealtimeState=" + resolved.protectRealtimeState()
                    + ", semantic=" + resolved.isSemantic()
                    + ", retrievalQuery=" + truncateText(retrievalQuery)
                    + ", raw=" + sizeOf(rawEvidence)
                    + ", merged=" + sizeOf(mergedEvidence)
                    + ", evidence=" + truncateText(hiddenContext));
        } catch (Throwable error) {
            // Falls back to the exception's class name when there is no message, so the log line
            // always names the failure.
            String message = error.getMessage() == null
                    ? error.getClass().getSimpleName()
                    : error.getMessage();
            AppLogger.error("MemoryFlow", "platform.recall.failed error=" + message);
        }
    }

    /**
     * Null-tolerant size used in log lines; null counts as 0.
     */
    public static int sizeOf(List values) {
        return values == null ? 0 : values.size();
    }

    /**
     * Decides whether left is at least as new as right. A higher stage order wins; with equal
     * order the later lastSeenAt wins, and a full tie returns true. Missing values sort as the
     * smallest possible, so left order 3 against a right order of null gives true.
     */
    public static boolean isNewerSnapshot(ShortMemorySnapshotPayloadVO left, ShortMemorySnapshotPayloadVO right) {
        int leftOrder = left == null || left.getStageOrder() == null ? Integer.MIN_VALUE : left.getStageOrder();
        int rightOrder = right == null || right.getStageOrder() == null ? Integer.MIN_VALUE : right.getStageOrder();
        if (leftOrder != rightOrder) {
            return leftOrder > rightOrder;
        }
        long leftSeen = left == null || left.getLastSeenAt() == null ? Long.MIN_VALUE : left.getLastSeenAt();
        long rightSeen = right == null || right.getLastSeenAt() == null ? Long.MIN_VALUE : right.getLastSeenAt();
        return leftSeen >= rightSeen;
    }

    /**
     * Returns the newest non-null snapshot according to isNewerSnapshot. Ties favour the
     * candidate, so among equally new snapshots the last one in list order is kept. A null or
     * empty list, or a list of only nulls, gives null.
     */
    public static ShortMemorySnapshotPayloadVO latestSnapshot(List<ShortMemorySnapshotPayloadVO> snapshots) {
        ShortMemorySnapshotPayloadVO latest = null;
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        for (ShortMemorySnapshotPayloadVO snapshot : snapshots) {
            if (snapshot == null) {
                continue;
            }
            if (latest == null || isNewerSnapshot(snapshot, latest)) {
                latest = snapshot;
            }
        }
        return latest;
    }

    /**
     * Returns the trimmed value of the first slot whose key matches exactly and whose value is
     * non-empty; later slots with the same key are ignored. A null list or an empty key gives
     * null.
     */
    public static String findSlotValue(List<ContextSlotVO> contextSlots, String expectedKey) {
        if (contextSlots == null || TextUtils.isEmpty(expectedKey)) {
            return null;
        }
        for (ContextSlotVO slot : contextSlots) {
            if (slot == null || !expectedKey.equals(slot.getKey()) || TextUtils.isEmpty(slot.getValue())) {
                continue;
            }
            return slot.getValue().trim();
        }
        return null;
    }

    /**
     * Case-sensitive substring test. Empty keywords are skipped, so they never match every text.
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
     * Any failure while building the plan, including reading the user or session id, is swallowed
     * and returns null, which buildPrompt treats as having no recall plan.
     */
    public static RecallPlan loadRetrievalPlan(ChatRequest plan) {
        try {
            String userId = GameState.currentUserId();
            String sessionId = GameState.activeSessionId();
            return retrievalPlanner.buildPlan(plan, userId, sessionId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Fallback applies only to a base prompt that has no time range.
     */
    public static boolean shouldFallback(boolean basePrompt, NaturalDateParser.TimeRange timeRange) {
        return basePrompt && timeRange == null;
    }

    /**
     * Tries local answers in a fixed order and returns the first non-empty one: screen-visibility
     * reply, responder label, last-match rank, Delta previous-match memory, then the responder's
     * local reply. In English only the screen reply and the responder's local reply are tried,
     * because the rank and memory answers here produce Chinese text. A null result means no local
     * answer applied.
     */
    public static String resolveQuickAnswer(Context context, ChatRequest plan) {
        String question = plan == null ? "" : plan.getQuestion();
        boolean englishLocale = DeviceCapabilities.isEnglish(context);
        GameSessionMode.AssistantConfig session = ReplyRouter.getConfig();
        String local = screenAnswer(question,
                session.getGameMode(),
                MediaProjectionService.isProjecting,
                englishLocale);
        if (!isBlank(local)) {
            return local;
        }
        if (englishLocale) {
            return pluginReply(session, plan);
        }
        local = providerAnswer(context, plan);
        if (!isBlank(local)) {
            return local;
        }
        // The latest summary is loaded only for rank questions. rankAnswer checks the question
        // again and returns null for anything else.
        MidMatchSummaryVO latestSummary = isRankQuestion(question)
                ? MidMatchMemoryStore.loadLatestSummary(context)
                : null;
        local = rankAnswer(question, latestSummary);
        if (!isBlank(local)) {
            return local;
        }
        // Memory follow-ups are tried only in Delta mode and read up to 40 recent short-memory
        // entries.
        if (session.getGameMode() == GameSessionMode.GameMode.DELTA && asksPreviousMatch(question)) {
            ShortMemoryReadResultVO recentMemory = ShortMemoryStore.readRecentMemory(context, 40);
            local = memoryFollowUpAnswer(recentMemory, question);
            if (!isBlank(local)) {
                return local;
            }
        }
        return pluginReply(session, plan);
    }

    /**
     * Replies only in a game-plugin mode and only to a question about seeing the screen; the
     * wording depends on whether capture is running. Returns null otherwise, so the next answerer
     * in resolveQuickAnswer runs.
     */
    public static String screenAnswer(String questionText,
                                      GameSessionMode.GameMode mode,
                                      boolean captureRunning,
                                      boolean englishLocale) {
        if (!isGamePlugin(mode) || !asksScreenVisibility(questionText)) {
            return null;
        }
        if (captureRunning) {
            return englishLocale
                    ? "Yes, I can see and analyze your current game screen."
                    : "可以，我正在识别并分析你当前的游戏画面。";
        }
        return englishLocale
                ? "Screen capture is not active yet, so I cannot see your game screen. Start it and try again."
                : "现在还没有开启投屏，所以我暂时看不到游戏画面。开启后再问我。";
    }

    /**
     * Checks only for null or zero length; a whitespace-only string is not blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * A null mode and PLATFORM both count as no game plugin.
     */
    public static boolean isGamePlugin(GameSessionMode.GameMode mode) {
        return mode != null && mode != GameSessionMode.GameMode.PLATFORM;
    }

    /**
     * Lowercases the text, removes ASCII and full-width spaces and both kinds of question mark,
     * then requires a see-verb and a target from the same language. For example, "Can you see my
     * screen?" becomes "canyouseemyscreen", which holds "canyousee" and "screen" and so matches.
     * "画面" alone, with no see-verb, does not match.
     */
    public static boolean asksScreenVisibility(String questionText) {
        if (TextUtils.isEmpty(questionText)) {
            return false;
        }
        String normalized = questionText.trim()
                .toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("　", "")
                .replace("?", "")
                .replace("？", "");
        boolean seeVerb = normalized.contains("canyousee")
                || normalized.contains("doyousee")
                || normalized.contains("areyouabletosee");
        boolean visibleTarget = normalized.contains("screen")
                || normalized.contains("display")
                || normalized.contains("mygame")
                || normalized.contains("mescream");
        boolean chineseVerb = normalized.contains("能看到")
                || normalized.contains("能看见")
                || normalized.contains("可以看到")
                || normalized.contains("可以看见")
                || normalized.contains("看得到");
        boolean chineseTarget = normalized.contains("屏幕")
                || normalized.contains("画面")
                || normalized.contains("游戏");
        return (seeVerb && visibleTarget) || (chineseVerb && chineseTarget);
    }

    /**
     * Delegates to the responder's local reply; a null session, plan or responder gives null.
     */
    public static String pluginReply(GameSessionMode.AssistantConfig session, ChatRequest plan) {
        if (session == null || plan == null) {
            return null;
        }
        MarkupFormatter responseProvider = session.getResponder();
        if (responseProvider == null) {
            return null;
        }
        return responseProvider.localReply(plan);
    }

    /**
     * Returns the responder's non-empty override for the plan. With no responder, or an empty
     * override, it returns the question text unchanged.
     */
    public static String resolvePluginText(ChatRequest plan, String questionText) {
        MarkupFormatter responseProvider = ReplyRouter.getResponder();
        if (responseProvider != null) {
            String reply = responseProvider.replyOverride(plan);
            if (!TextUtils.isEmpty(reply)) {
                return reply;
            }
        }
        return questionText;
    }

    /**
     * True when the question refers to a recent match and also mentions rank or win/loss. A
     * question asking whether the match has ended is true on its own. "上把第几名" has both a reference
     * and a rank keyword, while "第几名" alone lacks a reference and is false.
     */
    public static boolean isRankQuestion(String question) {
        String normalized = normalizeText(question);
        if (isBlank(normalized)) {
            return false;
        }
        boolean hasReference = normalized.contains("上把")
                || normalized.contains("上一把")
                || normalized.contains("上局")
                || normalized.contains("上一局")
                || normalized.contains("刚才")
                || normalized.contains("刚刚")
                || normalized.contains("刚");
        boolean hasRankKeyword = normalized.contains("第几名")
                || normalized.contains("几名")
                || normalized.contains("名次")
                || normalized.contains("排名")
                || normalized.contains("赢")
                || normalized.contains("输")
                || normalized.contains("吃鸡")
                || normalized.contains("吃分")
                || isMatchEndQuestion(normalized);
        return (hasReference && hasRankKeyword) || isMatchEndQuestion(normalized);
    }

    /**
     * Null-safe, because normalizeText returns "" for null.
     */
    public static boolean isWinLossQuestion(String question) {
        String normalized = normalizeText(question);
        return normalized.contains("赢")
                || normalized.contains("输")
                || normalized.contains("吃鸡")
                || normalized.contains("吃分");
    }

    /**
     * Normalizes again, so it accepts either raw or already normalized text.
     */
    public static boolean isMatchEndQuestion(String question) {
        String normalized = normalizeText(question);
        return normalized.contains("结束了吗")
                || normalized.contains("结束没")
                || normalized.contains("结束了没")
                || normalized.contains("打完了吗")
                || normalized.contains("打完没")
                || normalized.contains("完了吗")
                || normalized.contains("完了没")
                || normalized.contains("对局结束");
    }

    /**
     * A broad keyword test: any single review, recent-match, rank or win/loss word is enough,
     * unlike isRankQuestion, which needs a pair.
     */
    public static boolean isReviewRequest(String question) {
        if (isBlank(question)) {
            return false;
        }
        String normalized = normalizeText(question);
        return normalized.contains("复盘")
                || normalized.contains("上一局")
                || normalized.contains("上一把")
                || normalized.contains("上局")
                || normalized.contains("上把")
                || normalized.contains("刚才第几名")
                || normalized.contains("刚刚第几名")
                || normalized.contains("最近几局")
                || normalized.contains("回看")
                || normalized.contains("总结")
                || normalized.contains("第几名")
                || normalized.contains("排名")
                || normalized.contains("名次")
                || normalized.contains("赢了")
                || normalized.contains("输了")
                || normalized.contains("吃鸡")
                || normalized.contains("为什么没吃分");
    }

    /**
     * Lowercases with Locale.ROOT and deletes ASCII and full-width spaces and both question marks;
     * other whitespace such as tabs stays. Null or empty input gives "".
     */
    public static String normalizeText(String text) {
        if (isBlank(text)) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("　", "")
                .replace("？", "")
                .replace("?", "");
    }

    /**
     * Answers rank questions from the summary's final rank. A missing rank, or one outside 1 to 8,
     * gives a "not recognised" reply, phrased as "maybe not over yet" for match-end questions.
     * Otherwise rank 1 outside match-end questions gets a fixed first-place reply, and other ranks
     * are named with rankPhrase: rank 3 gives "上把第3名，吃分了。" and rank 6 gives "上把第6名，没吃分。".
     */
    public static String rankAnswer(String question, MidMatchSummaryVO summary) {
        if (!isRankQuestion(question)) {
            return null;
        }
        Integer finalRank = summary == null ? null : summary.getFinalRank();
        if (finalRank == null || finalRank.intValue() < 1 || finalRank.intValue() > 8) {
            if (isMatchEndQuestion(question)) {
                return "我还没识别到结算名次，可能还没结束。";
            }
            return "我刚才没识别到结算名次。";
        }
        String normalized = normalizeText(question);
        // Match-end phrasing is checked first, so "上把结束了吗" reports that the match ended even
        // though it also names a previous match.
        if (isMatchEndQuestion(normalized)) {
            return "已经结束了，这局第" + finalRank + "名，" + rankPhrase(finalRank.intValue()) + "。";
        }
        if (isWinLossQuestion(normalized)) {
            if (finalRank.intValue() == 1) {
                return "上把第一名，吃鸡了。";
            }
            return "上把第" + finalRank + "名，" + rankPhrase(finalRank.intValue()) + "。";
        }
        if (finalRank.intValue() == 1) {
            return "上把第一名，吃鸡了。";
        }
        return "上把第" + finalRank + "名，" + rankPhrase(finalRank.intValue()) + "。";
    }

    /**
     * Ranks up to 4 get one phrase and ranks of 5 and above get the other; rankAnswer only passes
     * 1 to 8.
     */
    public static String rankPhrase(int rank) {
        return rank <= 4 ? "吃分了" : "没吃分";
    }

    /**
     * Answers Delta previous-match questions from context slots, checking in order: route, profit
     * plus combat, profit, combat, then result and extraction. The question is only trimmed, not
     * normalized, so spacing or case inside it affects keyword matches. Returns null when nothing
     * the question asks about has a stored value.
     */
    public static String memoryFollowUpAnswer(ShortMemoryReadResultVO recentMemory, String question) {
        if (!asksPreviousMatch(question)) {
            return null;
        }
        String normalized = question == null ? "" : question.trim();
        if (containsAny(normalized, "去哪", "哪里", "路线", "路过")) {
            String route = findSlotValue(recentMemory == null ? null : recentMemory.getContextSlots(), "delta.route_history");
            if (!TextUtils.isEmpty(route)) {
                // Route steps joined by " → " are rewritten with Chinese commas, so "A → B"
                // becomes "A，B".
                return "上一局路线记录是" + route.replace(" → ", "，") + "。";
            }
        }
        String profit = findSlotValue(recentMemory == null ? null : recentMemory.getContextSlots(), "delta.profit");
        String combat = findSlotValue(recentMemory == null ? null : recentMemory.getContextSlots(), "delta.combat");
        boolean asksProfit = containsAny(normalized, "收益", "赚", "带出");
        boolean asksCombat = containsAny(normalized, "击杀", "爆头", "战绩");
        if (asksProfit && asksCombat && (!TextUtils.isEmpty(profit) || !TextUtils.isEmpty(combat))) {
            StringBuilder builder = new StringBuilder("上一局");
            if (!TextUtils.isEmpty(profit)) {
                builder.append("收益是").append(profit);
            }
            if (!TextUtils.isEmpty(combat)) {
                // "上一局" is three characters, so a length above three means profit was already
                // appended and a separator is needed.
                if (builder.length() > 3) {
                    builder.append("，");
                }
                builder.append("战绩是").append(combat);
            }
            builder.append("。");
            return builder.toString();
        }
        if (asksProfit && !TextUtils.isEmpty(profit)) {
            return "上一局收益是" + profit + "。";
        }
        if (asksCombat && !TextUtils.isEmpty(combat)) {
            return "上一局战绩是" + combat + "。";
        }
        if (containsAny(normalized, "撤离", "成功", "结果")) {
            String result = findSlotValue(recentMemory == null ? null : recentMemory.getContextSlots(), "delta.result");
            String extract = findSlotValue(recentMemory == null ? null : recentMemory.getContextSlots(), "delta.extract");
            if (!TextUtils.isEmpty(result) || !TextUtils.isEmpty(extract)) {
                // A missing result shows "-" through statusText, and a missing extraction record
                // shows a fixed placeholder.
                return "上一局结果是" + statusText(result) + "，撤离记录" + (TextUtils.isEmpty(extract) ? "暂无" : extract) + "。";
            }
        }
        return null;
    }

    /**
     * Maps SUCCESS and FAILED or FAIL, case-insensitively after trimming, to Chinese words. Any
     * other value is returned trimmed, and empty input gives "-".
     */
    public static String statusText(String status) {
        if (TextUtils.isEmpty(status)) {
            return "-";
        }
        if ("SUCCESS".equalsIgnoreCase(status.trim())) {
            return "成功";
        }
        if ("FAILED".equalsIgnoreCase(status.trim()) || "FAIL".equalsIgnoreCase(status.trim())) {
            return "失败";
        }
        return status.trim();
    }

    /**
     * A raw substring match after trimming; unlike normalizeText, spaces inside the question are
     * kept.
     */
    public static boolean asksPreviousMatch(String question) {
        if (TextUtils.isEmpty(question)) {
            return false;
        }
        String normalized = question.trim();
        return containsAny(normalized, "上一局", "上局", "上一把", "上把", "这局都去", "去过哪里");
    }

    /**
     * Needs both a date hint from NaturalDateParser and a play or review keyword. This test
     * decides whether buildPrompt parses a time range.
     */
    public static boolean isReviewQuestion(String question) {
        if (isBlank(question)) {
            return false;
        }
        if (!NaturalDateParser.hasDateHint(question)) {
            return false;
        }
        String normalized = normalizeText(question);
        return normalized.contains("玩过")
                || normalized.contains("玩了")
                || normalized.contains("打过")
                || normalized.contains("打了")
                || normalized.contains("对局")
                || normalized.contains("哪几局")
                || normalized.contains("什么阵容")
                || normalized.contains("啥阵容")
                || normalized.contains("复盘")
                || normalized.contains("总结")
                || normalized.contains("吃分")
                || normalized.contains("上分")
                || normalized.contains("输赢")
                || normalized.contains("名次");
    }

    /**
     * Knowledge counts as needed when either the flags or the recall plan ask for it. Search is
     * needed only if the extracted text also looks unavailable.
     */
    public static boolean needsKnowledgeSearch(MarkupFormatter.FormatOptions flags,
                                               RecallPlan retrievalPlan,
                                               String domainKnowledge) {
        boolean knowledgeNeeded = (flags != null && flags.includeDomainKnowledge)
                || (retrievalPlan != null && retrievalPlan.needsDomainKnowledge());
        return knowledgeNeeded && isUnavailableKnowledge(domainKnowledge);
    }

    /**
     * Treats text as unavailable when it is empty, shorter than 120 characters after trimming, or
     * contains a placeholder or failure marker. Lowercasing lets the English markers match in any
     * case.
     */
    public static boolean isUnavailableKnowledge(String domainKnowledge) {
        if (TextUtils.isEmpty(domainKnowledge)) {
            return true;
        }
        String normalized = domainKnowledge.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() < 120) {
            return true;
        }
        return containsAny(normalized,
                "暂无可用", "加载失败", "还在加载", "可能的物品候选", "可查询物品示例",
                "未找到高置信度记录", "待核验的本地 wiki 证据",
                "no available", "failed to load", "still loading",
                "possible item candidates", "queryable item examples",
                "no high-confidence record was found", "unverified local wiki evidence",
                "requires external verification");
    }

    /**
     * The base condition holds for any non-patch-notes plan that no local rule matched, or whose
     * intent is delta_general even when matched. shouldFallback then cancels it when a time range
     * was parsed. A null plan never falls back.
     */
    public static boolean needsFullContextFallback(ChatRequest plan, NaturalDateParser.TimeRange timeRange) {
        boolean basePrompt = plan != null
                && !"patch_notes".equals(plan.getIntent())
                && (!plan.isMatched() || "delta_general".equals(TextFormat.safeText(plan.getIntent())));
        return shouldFallback(basePrompt, timeRange);
    }

    /**
     * Writes a "none" line for a null summary. Otherwise it writes a header followed by whichever
     * fields are present, passing each list through appendListItem, which skips empty lists.
     */
    public static void appendLastMatchReview(MidMatchSummaryVO lastMatch, StringBuilder builder) {
        if (lastMatch == null) {
            builder.append("\n最近对局复盘：暂无。\n");
            return;
        }
        builder.append("\n最近对局复盘：\n");
        if (!TextUtils.isEmpty(lastMatch.getSummaryText())) {
            builder.append("- 摘要：").append(lastMatch.getSummaryText()).append('\n');
        }
        if (lastMatch.getFinalRank() != null) {
            builder.append("- 名次：").append(lastMatch.getFinalRank()).append('\n');
        }
        if (lastMatch.getSummary() != null) {
            if (!TextUtils.isEmpty(lastMatch.getSummary().getSummaryTitle())) {
                builder.append("- 标题：").append(lastMatch.getSummary().getSummaryTitle()).append('\n');
            }
            appendListItem(builder, "关键决策", lastMatch.getSummary().getKeyDecisions());
            appendListItem(builder, "失误点", lastMatch.getSummary().getMistakes());
            appendListItem(builder, "亮点", lastMatch.getSummary().getHighlights());
            appendListItem(builder, "下局建议", lastMatch.getSummary().getNextGameSuggestions());
        }
    }

    /**
     * Joins the items with a full-width semicolon on one labelled line; null or empty lists add
     * nothing.
     */
    public static void appendListItem(StringBuilder builder, String label, List items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        builder.append("- ").append(label).append("：").append(String.join("；", items)).append('\n');
    }

    /**
     * Writes one line per non-null summary: time, optional season, rank, title capped at 80
     * characters and summary text capped at 160. An empty list writes a single "no records" line,
     * and a missing range label falls back to a fixed phrase.
     */
    public static void appendHistoricalMatches(NaturalDateParser.TimeRange range,
                                               java.util.List<MidMatchSummaryVO> summaries,
                                               StringBuilder builder) {
        String label = range == null || TextUtils.isEmpty(range.getLabel()) ? "指定时间" : range.getLabel();
        builder.append("\n历史对局（").append(label).append("）：\n");
        if (summaries == null || summaries.isEmpty()) {
            builder.append("- 暂无这个时间段的对局记录。\n");
            return;
        }
        for (MidMatchSummaryVO item : summaries) {
            if (item == null) {
                continue;
            }
            builder.append("- ").append(formatTime(item.getCreatedAt()));
            if (!TextUtils.isEmpty(item.getSeason())) {
                builder.append("，模式/赛季：").append(item.getSeason());
            }
            if (item.getFinalRank() != null) {
                builder.append("，名次：第").append(item.getFinalRank()).append("名");
            }
            String title = item.getSummary() == null ? null : item.getSummary().getSummaryTitle();
            if (!TextUtils.isEmpty(title)) {
                builder.append("，标题：").append(ellipsize(title, 80));
            }
            if (!TextUtils.isEmpty(item.getSummaryText())) {
                builder.append("，摘要：").append(ellipsize(item.getSummaryText(), 160));
            }
            builder.append('\n');
        }
    }

    /**
     * Writes the short-memory block: the newest snapshot if requested and still fresh, then up to
     * eight context slots. When neither is present a single "none" line is written, so every call
     * adds the block header in one form or the other.
     */
    public static void appendShortMemory(ShortMemoryReadResultVO shortMemory, StringBuilder builder, boolean includeSnapshot) {
        List<ShortMemorySnapshotPayloadVO> payloads = shortMemory == null ? null : shortMemory.getSnapshotPayload();
        ShortMemorySnapshotPayloadVO snapshotPayload = latestSnapshot(payloads);
        List<ContextSlotVO> contextSlots = shortMemory == null ? null : shortMemory.getContextSlots();
        // Freshness is judged against the current time, so a stored snapshot can drop out of later
        // prompts without any change to memory.
        boolean hasSnapshot = includeSnapshot && SnapshotFreshness.isFresh(snapshotPayload, System.currentTimeMillis());
        boolean hasContextSlots = contextSlots != null && !contextSlots.isEmpty();
        if (!hasSnapshot && !hasContextSlots) {
            builder.append("\n最新短期记忆：暂无。\n");
            return;
        }
        builder.append("\n最新短期记忆：\n");
        if (hasSnapshot) {
            // Delta snapshots get their own layout. Every other snapshot uses the lineup layout
            // with stage, economy, units, items and opponent fields, each shown as "-" when empty.
            if (hasDeltaSnapshot(snapshotPayload)) {
                appendDeltaSnapshot(snapshotPayload.getDelta(), builder);
            } else {
                builder.append("- 最近记录阶段：").append(TextFormat.valueOrDash(snapshotPayload.getStage())).append('\n');
                builder.append("- 阶段类型：").append(TextFormat.valueOrDash(snapshotPayload.getStageType())).append('\n');
                builder.append("- 等级：").append(TextFormat.valueOrDash(snapshotPayload.getLevel())).append('\n');
                builder.append("- 经验：").append(TextFormat.valueOrDash(snapshotPayload.getExp())).append('\n');
                builder.append("- 金币：").append(TextFormat.valueOrDash(snapshotPayload.getGold())).append('\n');
                builder.append("- 升级所需金币：").append(TextFormat.valueOrDash(snapshotPayload.getGoldToLevel())).append('\n');
                builder.append("- 连胜：").append(TextFormat.valueOrDash(snapshotPayload.getWinStreak())).append('\n');
                builder.append("- 连败：").append(TextFormat.valueOrDash(snapshotPayload.getLoseStreak())).append('\n');
                builder.append("- 血量：").append(TextFormat.valueOrDash(snapshotPayload.getHp())).append('\n');
                builder.append("- 场上阵容：").append(lineupText(snapshotPayload.getMyLineup())).append('\n');
                builder.append("- 备战席：").append(benchUnitsText(snapshotPayload.getBenchUnits())).append('\n');
                builder.append("- 强化符文：").append(augmentsText(snapshotPayload.getAugments())).append('\n');
                builder.append("- 装备散件：")
                        .append(TextFormat.joinOrDash(snapshotPayload.getItemComponents())).append('\n');
                builder.append("- 已合成装备：")
                        .append(craftedItemsText(snapshotPayload.getCraftedItems())).append('\n');
                builder.append("- 装备合成建议：")
                        .append(combineText(snapshotPayload.getCombineRecommends())).append('\n');
                builder.append("- 当前对手：").append(opponentText(snapshotPayload.getCurrentOpponent())).append('\n');
            }
        }
        if (hasContextSlots) {
            builder.append("- 记忆槽位：").append(memorySlotsText(contextSlots)).append('\n');
        }
    }

    /**
     * A snapshot counts as Delta if its game id equals "delta" ignoring case, or if it carries a
     * Delta payload.
     */
    public static boolean hasDeltaSnapshot(ShortMemorySnapshotPayloadVO snapshot) {
        return snapshot != null && ("delta".equalsIgnoreCase(snapshot.getGameId()) || snapshot.getDelta() != null);
    }

    /**
     * A Delta-tagged snapshot without a payload still prints the game line, so the section is
     * never empty. Result, evacuation, route and extraction totals are written only when present;
     * the other fields always appear, with "-" for missing values.
     */
    public static void appendDeltaSnapshot(DeltaShortMemorySnapshotVO delta, StringBuilder builder) {
        if (delta == null) {
            builder.append("- 游戏：三角洲\n");
            return;
        }
        builder.append("- 游戏：三角洲\n");
        builder.append("- 阶段：").append(TextFormat.valueOrDash(delta.getPhase())).append('\n');
        if (!TextUtils.isEmpty(delta.getResult())) {
            builder.append("- 结算结果：").append(delta.getResult()).append('\n');
        }
        builder.append("- 地图：").append(TextFormat.valueOrDash(delta.getCurrentMap())).append('\n');
        builder.append("- 当前位置：").append(TextFormat.valueOrDash(delta.getCurrentLocation())).append('\n');
        builder.append("- 上一位置：").append(TextFormat.valueOrDash(delta.getLastLocation())).append('\n');
        builder.append("- 出生点：").append(TextFormat.valueOrDash(delta.getBirthLocation())).append('\n');
        builder.append("- 剩余时间：").append(secondsText(delta.getRemainingSeconds())).append('\n');
        builder.append("- 已进行：").append(secondsText(delta.getMatchElapsedSeconds())).append('\n');
        builder.append("- 本局收益：").append(profitDisplay(delta)).append('\n');
        builder.append("- 战备价值：").append(TextFormat.valueOrDash(delta.getEquipmentValue())).append('\n');
        builder.append("- 击杀：").append(TextFormat.valueOrDash(delta.getCurrentKillCount())).append('\n');
        builder.append("- 我方物品：")
                .append(TextFormat.joinOrDash(delta.getMeDetectedGoods())).append('\n');
        builder.append("- 敌方物品：")
                .append(TextFormat.joinOrDash(delta.getEnemyDetectedGoods())).append('\n');
        builder.append("- 红色物品：")
                .append(TextFormat.joinOrDash(delta.getDetectedRedItems())).append('\n');
        appendEvacuation(builder, delta.getEvacuation());
        appendRoute(builder, delta.getRoute());
        // The extraction line appears if any one of its three values exists; the missing ones show
        // "-".
        if (delta.getTotalValueExtracted() != null
                || delta.getExtracts() != null
                || delta.getFailedExtracts() != null) {
            builder.append("- 带出价值：")
                    .append(TextFormat.valueOrDash(delta.getTotalValueExtracted()))
                    .append("，撤离：")
                    .append(TextFormat.valueOrDash(delta.getExtracts()))
                    .append("，失败：")
                    .append(TextFormat.valueOrDash(delta.getFailedExtracts()))
                    .append('\n');
        }
    }

    /**
     * Prefers the trimmed display string over the raw profit value; a null delta gives "-".
     */
    public static String profitDisplay(DeltaShortMemorySnapshotVO delta) {
        if (delta == null) {
            return "-";
        }
        if (!TextUtils.isEmpty(delta.getCurrentProfitDisplay())) {
            return delta.getCurrentProfitDisplay().trim();
        }
        return TextFormat.valueOrDash(delta.getCurrentProfit());
    }

    /**
     * Skipped entirely without an action. The score always follows the action, as "-" if missing.
     */
    public static void appendEvacuation(StringBuilder builder, DeltaShortMemorySnapshotVO.EvacuationVO evacuation) {
        if (evacuation == null || TextUtils.isEmpty(evacuation.getAction())) {
            return;
        }
        builder.append("- 撤离建议：").append(evacuation.getAction().trim());
        builder.append("，分数：").append(TextFormat.valueOrDash(evacuation.getScore()));
        if (!TextUtils.isEmpty(evacuation.getSummary())) {
            builder.append("，").append(evacuation.getSummary().trim());
        }
        builder.append('\n');
    }

    /**
     * Skipped entirely without an action. Target, next stop, extraction point and summary are
     * added only when non-empty.
     */
    public static void appendRoute(StringBuilder builder, DeltaShortMemorySnapshotVO.RouteVO route) {
        if (route == null || TextUtils.isEmpty(route.getAction())) {
            return;
        }
        builder.append("- 路线建议：").append(route.getAction().trim());
        if (!TextUtils.isEmpty(route.getTargetName())) {
            builder.append("，目标：").append(route.getTargetName().trim());
        }
        if (!TextUtils.isEmpty(route.getNextHopName())) {
            builder.append("，下一站：").append(route.getNextHopName().trim());
        }
        if (!TextUtils.isEmpty(route.getExtractName())) {
            builder.append("，撤离点：").append(route.getExtractName().trim());
        }
        if (!TextUtils.isEmpty(route.getSummary())) {
            builder.append("，").append(route.getSummary().trim());
        }
        builder.append('\n');
    }

    /**
     * With no short-memory result it reads up to 40 recent messages directly and uses no archived
     * messages. Nothing, not even the header, is written when no message is selected. Each line
     * carries the role label, the trimmed content and, if present, the message intent.
     */
    public static void appendRecentDialog(ShortMemoryReadResultVO shortMemory, Context appContext, String question, StringBuilder builder) {
        List<DialogMessageVO> recentMessages = shortMemory == null
                ? ShortMemoryStore.readRecentMessages(appContext, 40)
                : shortMemory.getRecentMessages();
        List<DialogMessageVO> archivedMessages = shortMemory == null
                ? Collections.<DialogMessageVO>emptyList()
                : shortMemory.getArchivedMessages();
        List<DialogMessageVO> selected = selectDialogContext(recentMessages, archivedMessages, question);
        if (selected.isEmpty()) {
            return;
        }
        builder.append("\n最近对话：\n");
        for (DialogMessageVO message : selected) {
            if (message == null || TextUtils.isEmpty(message.getContent())) {
                continue;
            }
            String role = MemoryRetriever.roleLabel(message.getRole());
            builder.append("- ").append(role).append("：").append(message.getContent().trim());
            if (!TextUtils.isEmpty(message.getIntent())) {
                builder.append(" [intent=").append(message.getIntent()).append(']');
            }
            builder.append('\n');
        }
    }

    /**
     * Selects at most one archived message, the best bigram match for the question, and places it
     * first. The last six recent messages follow in their original order. With ten recent
     * messages, indices 4 to 9 are scanned; any with empty content are skipped, so fewer than six
     * may follow.
     */
    public static java.util.List<DialogMessageVO> selectDialogContext(java.util.List<DialogMessageVO> recent,
                                                                      java.util.List<DialogMessageVO> archived,
                                                                      String question) {
        ArrayList<DialogMessageVO> selected = new ArrayList<DialogMessageVO>();
        DialogMessageVO archivedHit = bestMatchingMessage(archived, question);
        if (archivedHit != null) {
            selected.add(archivedHit);
        }
        java.util.List<DialogMessageVO> source = recent == null
                ? Collections.<DialogMessageVO>emptyList()
                : recent;
        int start = Math.max(0, source.size() - 6);
        for (int i = start; i < source.size(); i++) {
            DialogMessageVO message = source.get(i);
            if (message == null || TextUtils.isEmpty(message.getContent())) {
                continue;
            }
            selected.add(message);
        }
        return selected;
    }

    /**
     * Scores each message with countBigramOverlap and keeps the highest. Ties replace the current
     * best, so the last of several equally scored messages wins. Any message with content is
     * returned even at score 0, so an empty question yields the last non-empty message.
     */
    public static DialogMessageVO bestMatchingMessage(java.util.List<DialogMessageVO> messages, String question) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        DialogMessageVO best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < messages.size(); i++) {
            DialogMessageVO message = messages.get(i);
            if (message == null || TextUtils.isEmpty(message.getContent())) {
                continue;
            }
            int score = countBigramOverlap(question, message.getContent());
            if (best == null || score >= bestScore) {
                best = message;
                bestScore = score;
            }
        }
        return best;
    }

    // Counts two-character chunks of the left text (without whitespace) that also occur in the right text.
    public static int countBigramOverlap(String left, String right) {
        // Empty text on either side scores 0.
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return 0;
        }
        int count = 0;
        String leftText = left.trim();
        String rightText = right.trim();
        // Overlapping pairs are counted each time they occur. "上把上把" gives the pairs "上把", "把上"
        // and "上把"; if the right text contains "上把" but not "把上", the score is 2.
        for (int i = 0; i + 1 < leftText.length(); i++) {
            String token = leftText.substring(i, i + 2);
            if (Character.isWhitespace(token.charAt(0)) || Character.isWhitespace(token.charAt(1))) {
                continue;
            }
            if (rightText.contains(token)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Trims, turns newlines into spaces and caps the text at 1200 characters followed by "...";
     * null gives "".
     */
    public static String truncateText(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.trim().replace('\n', ' ');
        if (normalized.length() <= 1200) {
            return normalized;
        }
        return normalized.substring(0, 1200) + "...";
    }

    /**
     * Trims and flattens newlines, then keeps maxLength - 1 characters plus a one-character
     * ellipsis, so for a positive limit the result is exactly maxLength long. A 100-character
     * title with limit 80 becomes 79 characters followed by "…".
     */
    public static String ellipsize(String text, int maxLength) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String normalized = text.trim().replace('\n', ' ');
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    /**
     * Formats as an ISO date plus 24-hour hours and minutes in the default time zone; zero or
     * negative timestamps are shown as unknown.
     */
    public static String formatTime(long timeMillis) {
        if (timeMillis <= 0L) {
            return "时间未知";
        }
        return String.format(Locale.CHINA, "%tF %<tR", new Date(timeMillis));
    }

    /**
     * Null, negative values and Integer.MAX_VALUE all show as "-"; other values get a seconds
     * suffix, so 95 becomes "95秒".
     */
    public static String secondsText(Number seconds) {
        if (seconds == null) {
            return "-";
        }
        long value = seconds.longValue();
        if (value != 2147483647L && value >= 0L) {
            return value + "秒";
        }
        return "-";
    }

    /**
     * Joins name, detection stage, hp, core carry, traits and strength note with '/', skipping
     * empty parts. A "-" from joinOrDash means no traits. An opponent with nothing set gives "-".
     */
    public static String opponentText(ShortMemorySnapshotPayloadVO.OpponentSnapshotVO opponent) {
        if (opponent == null) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(opponent.getName())) {
            builder.append(opponent.getName().trim());
        }
        if (!TextUtils.isEmpty(opponent.getDetectStage())) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(opponent.getDetectStage().trim());
        }
        ShortMemorySnapshotPayloadVO.OpponentCorePowerVO corePower = opponent.getCorePower();
        if (corePower != null) {
            if (corePower.getHp() != null) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append("血量").append(corePower.getHp());
            }
            if (!TextUtils.isEmpty(corePower.getCoreCarry())) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append("主C").append(corePower.getCoreCarry().trim());
            }
            String traits = TextFormat.joinOrDash(corePower.getCoreTraits());
            if (!"-".equals(traits)) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append("羁绊").append(traits);
            }
            if (!TextUtils.isEmpty(corePower.getStrengthNote())) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(corePower.getStrengthNote().trim());
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Each augment becomes name(quality)/type/fitLevel with empty parts left out, and entries are
     * joined by '、'. Nameless entries are skipped, and a list with nothing left gives "-".
     */
    public static String augmentsText(List<ShortMemorySnapshotPayloadVO.AugmentVO> augments) {
        if (augments == null || augments.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (ShortMemorySnapshotPayloadVO.AugmentVO augment : augments) {
            if (augment == null || TextUtils.isEmpty(augment.getName())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(augment.getName().trim());
            if (!TextUtils.isEmpty(augment.getQuality())) {
                builder.append('(').append(augment.getQuality().trim()).append(')');
            }
            if (!TextUtils.isEmpty(augment.getType())) {
                builder.append('/').append(augment.getType().trim());
            }
            if (!TextUtils.isEmpty(augment.getFitLevel())) {
                builder.append('/').append(augment.getFitLevel().trim());
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Each unit becomes name(N星)/可升星/role. The upgrade tag appears only for an explicit true, so a
     * null flag counts as false.
     */
    public static String benchUnitsText(List<ShortMemorySnapshotPayloadVO.BenchUnitVO> units) {
        if (units == null || units.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (ShortMemorySnapshotPayloadVO.BenchUnitVO unit : units) {
            if (unit == null || TextUtils.isEmpty(unit.getName())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(unit.getName().trim());
            if (unit.getStarLevel() != null) {
                builder.append('(').append(unit.getStarLevel()).append("星)");
            }
            if (Boolean.TRUE.equals(unit.getCanUpgrade())) {
                builder.append("/可升星");
            }
            if (!TextUtils.isEmpty(unit.getRole())) {
                builder.append('/').append(unit.getRole().trim());
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Each board unit becomes name(N星)/role/traits, skipping nameless units. Traits are added only
     * when joinOrDash returns something other than "-".
     */
    public static String lineupText(List<ShortMemorySnapshotPayloadVO.BoardUnitVO> units) {
        if (units == null || units.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (ShortMemorySnapshotPayloadVO.BoardUnitVO unit : units) {
            if (unit == null || TextUtils.isEmpty(unit.getName())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(unit.getName().trim());
            if (unit.getStarLevel() != null) {
                builder.append('(').append(unit.getStarLevel()).append("星)");
            }
            if (!TextUtils.isEmpty(unit.getRole())) {
                builder.append('/').append(unit.getRole().trim());
            }
            String traits = TextFormat.joinOrDash(unit.getTraits());
            if (!"-".equals(traits)) {
                builder.append('/').append(traits);
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Each recommendation becomes plan->hero(priority); entries without a plan are skipped.
     */
    public static String combineText(List<ShortMemorySnapshotPayloadVO.CombineRecommendVO> recommends) {
        if (recommends == null || recommends.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (ShortMemorySnapshotPayloadVO.CombineRecommendVO recommend : recommends) {
            if (recommend == null || TextUtils.isEmpty(recommend.getCombinePlan())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(recommend.getCombinePlan().trim());
            if (!TextUtils.isEmpty(recommend.getAssignHero())) {
                builder.append("->").append(recommend.getAssignHero().trim());
            }
            if (!TextUtils.isEmpty(recommend.getPriority())) {
                builder.append('(').append(recommend.getPriority().trim()).append(')');
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Keeps only slots that have both a key and a value, sorts them, and prints at most eight as
     * key=value(source) joined by '、'.
     */
    public static String memorySlotsText(List<ContextSlotVO> slots) {
        if (slots == null || slots.isEmpty()) {
            return "-";
        }
        ArrayList<ContextSlotVO> filled = new ArrayList<ContextSlotVO>();
        for (ContextSlotVO slot : slots) {
            if (slot != null && !TextUtils.isEmpty(slot.getKey()) && !TextUtils.isEmpty(slot.getValue())) {
                filled.add(slot);
            }
        }
        if (filled.isEmpty()) {
            return "-";
        }
        // Newest first; equal timestamps are ordered by key.
        Collections.sort(filled, new Comparator<ContextSlotVO>() {
            @Override
            public int compare(ContextSlotVO left, ContextSlotVO right) {
                // Missing timestamps become Long.MIN_VALUE, so undated slots sort after every
                // dated one.
                long leftUpdated = left == null || left.getUpdatedAt() == null ? Long.MIN_VALUE : left.getUpdatedAt();
                long rightUpdated = right == null || right.getUpdatedAt() == null ? Long.MIN_VALUE : right.getUpdatedAt();
                if (leftUpdated == rightUpdated) {
                    // Ties compare keys in ascending string order; the filter above guarantees the
                    // keys are non-empty.
                    return (left == null ? "" : TextFormat.safeText(left.getKey()))
                            .compareTo(right != null ? TextFormat.safeText(right.getKey()) : "");
                }
                // The inverted comparison puts larger timestamps first, so updates at 200 and 100
                // sort as 200 then 100.
                return leftUpdated < rightUpdated ? 1 : -1;
            }
        });
        StringBuilder builder = new StringBuilder();
        // Only the first eight slots after sorting are shown; the rest are left out of the prompt.
        int limit = Math.min(filled.size(), 8);
        for (int i = 0; i < limit; i++) {
            ContextSlotVO slot = filled.get(i);
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(slot.getKey().trim()).append('=').append(slot.getValue().trim());
            if (!TextUtils.isEmpty(slot.getSource())) {
                builder.append('(').append(slot.getSource().trim()).append(')');
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Each crafted item becomes name->hero(priority), skipping nameless items.
     */
    public static String craftedItemsText(List<ShortMemorySnapshotPayloadVO.CraftedItemVO> items) {
        if (items == null || items.isEmpty()) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (ShortMemorySnapshotPayloadVO.CraftedItemVO item : items) {
            if (item == null || TextUtils.isEmpty(item.getName())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('、');
            }
            builder.append(item.getName().trim());
            if (!TextUtils.isEmpty(item.getAssignHero())) {
                builder.append("->").append(item.getAssignHero().trim());
            }
            if (!TextUtils.isEmpty(item.getPriority())) {
                builder.append('(').append(item.getPriority().trim()).append(')');
            }
        }
        if (builder.length() == 0) {
            return "-";
        }
        return builder.toString();
    }

    /**
     * Returns the active responder's label for the plan. A null plan or responder gives null,
     * which lets resolveQuickAnswer move on.
     */
    public static String providerAnswer(Context context, ChatRequest plan) {
        if (plan == null) {
            return null;
        }
        MarkupFormatter responseProvider = ReplyRouter.getConfig().getResponder();
        if (responseProvider == null) {
            return null;
        }
        return responseProvider.getLabel(plan);
    }

    /**
     * Repeats the first two tests of isUnavailableKnowledge. It is only logged after
     * needsKnowledgeSearch has passed, so text of 120 or more characters that reaches this point
     * must have matched a marker.
     */
    public static String knowledgeReasonCode(String domainKnowledge) {
        if (TextUtils.isEmpty(domainKnowledge)) {
            return "empty";
        }
        String normalized = domainKnowledge.trim();
        if (normalized.length() < 120) {
            return "too_short";
        }
        return "unavailable_or_ambiguous_marker";
    }

    /**
     * Always writes the projection flag as yes or no, then lets the responder add its own runtime
     * lines.
     */
    public static void appendRuntimeState(StringBuilder builder, MarkupFormatter responseProvider, ChatRequest plan) {
        builder.append("\n当前运行状态：\n");
        builder.append("- 投屏服务运行中：").append(MediaProjectionService.isProjecting ? "是" : "否").append('\n');
        if (responseProvider != null) {
            responseProvider.appendBreak(builder, plan);
        }
    }

    /**
     * A time range always yields DEFAULT; otherwise the given options are kept, and null also maps
     * to DEFAULT.
     */
    public static MarkupFormatter.FormatOptions resolvePromptFlags(MarkupFormatter.FormatOptions flags,
            NaturalDateParser.TimeRange timeRange) {
        if (timeRange != null) {
            return MarkupFormatter.FormatOptions.DEFAULT;
        }
        return flags == null ? MarkupFormatter.FormatOptions.DEFAULT : flags;
    }

    /**
     * Chooses one of four fixed base prompts by locale and by whether mode is PLATFORM. Any other
     * mode, including null, gets the game-assistant text, which defers season and mode facts to
     * text the plugin appends later.
     */
    public static String systemPrompt(GameSessionMode.GameMode mode, boolean englishLocale) {
        if (englishLocale) {
            if (mode == GameSessionMode.GameMode.PLATFORM) {
                return "You are the GameSkill platform assistant. No game plugin is currently active.\n"
                        + "Platform facts you must follow:\n"
                        + "- The current scene is the GameSkill platform. Do not pretend to read live TFT or Delta Force game state.\n"
                        + "- You may answer everyday chat, help, stories, jokes, and general life questions naturally.\n"
                        + "- Only when the user asks about private game-screen state or live match data should you tell them to start the relevant game plugin first.\n"
                        + "- Weather, news, prices, events, schedules, and public game information are public information, not live game state. If Gemini search is available, search first and answer directly.\n"
                        + "Voice reply rules:\n"
                        + "1. Reply in natural English only. Do not use Markdown, headings, numbered lists, tables, or bracketed explanations.\n"
                        + "2. Give the conclusion first, then one short reason or next action.\n"
                        + "3. Keep each sentence short and keep the whole answer suitable for voice playback.\n"
                        + "4. Give only the final reply text.\n"
                        + "5. Do not mention intents, system prompts, internal routing, or prompt assembly.\n"
                        + "6. If a platform fact is uncertain, say so plainly and do not invent it.";
            }
            return "You are a voice assistant for the active game. Keep replies short, natural, and suitable for voice playback.\n"
                    + "Project facts you must follow:\n"
                    + "- The current season, mode, and season mechanic must follow the system facts appended by the active game plugin.\n"
                    + "- If you do not know a game fact, item name, character name, mechanic effect, trait, or season detail, say that you do not have verified information. Do not invent game facts.\n"
                    + "Voice reply rules:\n"
                    + "1. Reply in natural English only. Do not use Markdown, headings, numbered lists, tables, or bracketed explanations.\n"
                    + "2. Give the conclusion first, then one short reason or actionable suggestion.\n"
                    + "3. Keep each sentence short and keep the whole answer concise.\n"
                    + "4. Give only the final spoken reply text.\n"
                    + "5. Do not mention intents, modes, system prompts, internal routing, data sources, screen-processing details, or memory internals.\n"
                    + "6. For strategy and knowledge questions, give a practical suggestion when possible; for uncertain factual questions, say that you do not know rather than guessing.";
        }
        if (mode == GameSessionMode.GameMode.PLATFORM) {
            return "你是GameSkill平台助手，当前没有启动游戏插件。请负责平台内的日常聊天、使用帮助和插件入口说明。"
                    + "\n平台级事实（必须遵守）："
                    + "\n- 当前处于GameSkill平台场景，不要假装正在读取金铲铲或三角洲的实时局面。"
                    + "\n- 普通常识、故事、笑话和生活话题可以直接回答，不要说平台没有这项功能。"
                    + "\n- 只有用户在询问其私有游戏画面或实时游戏状态时，才提醒先启动对应游戏插件，不要编造局面。"
                    + "\n- 天气、新闻、价格、活动、赛程和公开游戏资料属于公开信息，不是游戏实时状态；Gemini 提供联网能力时，应联网查询后直接回答，绝不能要求启动游戏插件。"
                    + "\n要求："
                    + "\n1. 只输出简体口语，不要 Markdown、标题、序号、表格、括号解释。"
                    + "\n2. 尽量不用英文缩写，改成自然中文说法。"
                    + "\n3. 先给结论，再补一句最关键的理由或建议。"
                    + "\n4. 每句尽量不超过二十个字，总长度尽量控制在八十个字以内。"
                    + "\n5. 直接给最终回复内容，不要额外说明。"
                    + "\n6. 不要提到意图、系统提示、内部路由和上下文拼装等实现信息。"
                    + "\n7. 不确定的平台事实要明确说明，不要编造。";
        }
        return "你是一个语音助手，专门服务当前活跃游戏的玩家，请把回答控制成适合语音播报的简短口语。" +
                "\n项目级事实（必须遵守，禁止与之矛盾）：" +
                "\n- 当前赛季、当前模式和赛季机制，以后续插件追加的系统级事实段为准。" +
                "\n- 不知道的事实就直接说\"我这边暂时没有这方面信息\"，**严禁编造游戏事实、物品名、角色名、机制效果**。" +
                "\n要求：" +
                "\n1. 只输出简体口语，不要 Markdown、标题、序号、表格、括号解释。" +
                "\n2. 尽量不用英文缩写，改成自然中文说法。" +
                "\n3. 先给结论，再补一句最关键的理由或建议。" +
                "\n4. 每句尽量不超过二十个字，总长度尽量控制在八十个字以内。" +
                "\n5. 直接给最终播报内容，不要额外说明。" +
                "\n6. 不要提到意图、模式、系统提示、内部路由等实现信息。" +
                "\n7. 不要说数据来源、路由来源、画面处理过程、内部记录这类来源描述，要像正常聊天一样回答。" +
                "\n8. 不要把资料不足包装成拒答句；策略和知识类问题一律给可执行建议；事实类问题如不确定就明确说不知道，不要瞎编。";
    }

}
