/*
 * Collects memory evidence for a user query from several stores into one list of MemoryEvidence
 * entries. Each entry carries a source type, an id label, text, a weight and a timestamp. retrieve
 * opens a MemoryDatabase and runs the append steps in a fixed order: short snapshot, mid-match
 * summaries, dialogue, core/pref/diary rows, then semantic vector hits. The RecallPlan switches
 * each step on or off and sets its limits. The remaining static helpers turn snapshot fields into
 * text and render evidence and turn lists for the log lines written at the end of retrieve.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cyrato.gameskill.data.local.memory.vo.MemoryRetrievedItemVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformCoreMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDialogueMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformDiaryMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.PlatformPrefMemoryVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;
import com.cyrato.gameskill.service.MediaProjectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MemoryRetriever {
    /**
     * Tag for this class's warning logs; the flow and metrics info logs use the separate
     * "MemoryFlow" tag.
     */
    private static final String TAG = "PlatformMemoryRetriever";

    /**
     * Adds at most one entry, built from the newest snapshot that ShortMemoryStore returns for the
     * argument 6. It is weighted 0.9, above every other fixed weight in this class.
     */
    public static void appendShortSnapshot(Context context, RecallPlan plan, List<MemoryEvidence> evidence) {
        if (!plan.includeShortSnapshot()) {
            return;
        }
        try {
            ShortMemoryReadResultVO readResult = ShortMemoryStore.readRecentMemory(context, 6);
            // A null read result and a null payload list both lead to pickLatestSnapshot returning
            // null, which ends the step quietly.
            List<ShortMemorySnapshotPayloadVO> snapshots = readResult == null ? null : readResult.getSnapshotPayload();
            ShortMemorySnapshotPayloadVO latest = pickLatestSnapshot(snapshots);
            if (latest == null) {
                return;
            }
            // Freshness is judged against wall-clock time. Any status other than FRESH is logged
            // with the snapshot's lastSeenAt and the snapshot is dropped.
            SnapshotFreshness.FreshnessStatus status = SnapshotFreshness.evaluate(latest, System.currentTimeMillis());
            if (status != SnapshotFreshness.FreshnessStatus.FRESH) {
                AppLogger.info("MemoryFlow", "short.snapshot.skipped reason=" + status + ", lastSeenAt=" + latest.getLastSeenAt());
                return;
            }
            String text = buildSnapshotText(latest);
            if (TextUtils.isEmpty(text)) {
                return;
            }
            evidence.add(new MemoryEvidence("short_snapshot", "latest", text, 0.9D, latest.getLastSeenAt()));
        } catch (Throwable error) {
            AppLogger.warning(TAG, "short snapshot evidence failed: " + errorMessage(error));
        }
    }

    /**
     * The best summary is weighted 0.75 and the other scope summaries 0.55. If the plan enables
     * both, the best one can appear in the list only once.
     */
    public static void appendMidSummaries(Context context, MemoryDatabase store, RecallPlan plan, String userId, List<MemoryEvidence> evidence) {
        if (!plan.includeBestSummary() && !plan.includeMidSummaries()) {
            return;
        }
        try {
            String bestMatchId = null;
            if (plan.includeBestSummary()) {
                MidMatchSummaryVO best = MidMatchMemoryStore.loadBestSummary(context);
                if (best != null) {
                    bestMatchId = best.getMatchId();
                    appendMidSummaryEvidence(evidence, best, 0.75D);
                }
            }
            // Scoped summaries are fetched only when the current scope id passes ScopeMatcher. The
            // value passed as the hero argument comes from
            // MediaProjectionService.getCurrentSeason.
            if (plan.includeMidSummaries() && ScopeMatcher.isValidScope(GameState.currentScopeId())) {
                String heroId = MediaProjectionService.getCurrentSeason();
                List<MidMatchSummaryVO> summaries = store.findMidMatchSummaries(userId, GameState.currentScopeId(), heroId, 6);
                if (summaries != null) {
                    for (MidMatchSummaryVO summary : summaries) {
                        if (summary == null) {
                            continue;
                        }
                        // The best summary was already added above.
                        if (bestMatchId != null && bestMatchId.equals(summary.getMatchId())) {
                            continue;
                        }
                        appendMidSummaryEvidence(evidence, summary, 0.55D);
                    }
                }
            }
        } catch (Throwable error) {
            AppLogger.warning(TAG, "mid summary evidence failed: " + errorMessage(error));
        }
    }

    /**
     * When session turns are enabled, only the turn-based path runs and plain recent dialogue is
     * skipped. This method has no try block of its own, so a store exception propagates to
     * retrieve and stops the steps after it.
     */
    public static void appendDialogueEvidence(MemoryDatabase store, RecallPlan plan, String query, String userId, String platformSessionId, List<MemoryEvidence> evidence) {
        if (!plan.includeDialogue()) {
            return;
        }
        if (plan.includeSessionTurns()) {
            appendSessionTurnRecall(store, plan, query, userId, platformSessionId, evidence);
            return;
        }
        // Without a platform session id, recent dialogue is read across all of the user's sessions
        // instead of from one session.
        List<PlatformDialogueMemoryVO> messages = TextUtils.isEmpty(platformSessionId)
                ? store.findRecentDialogueByUser(userId, plan.dialogueLimit())
                : store.findRecentDialogue(userId, platformSessionId, plan.dialogueLimit());
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (PlatformDialogueMemoryVO message : messages) {
            if (message == null || TextUtils.isEmpty(message.getContent())) {
                continue;
            }
            // Each message becomes one entry weighted 0.45, labelled with its message id, with the
            // role label placed in front of the trimmed content.
            evidence.add(new MemoryEvidence(
                    "dialogue",
                    String.valueOf(message.getId()),
                    roleLabel(message.getRole()) + "" + message.getContent().trim(),
                    0.45D,
                    message.getCreatedAt()
            ));
        }
    }

    /**
     * Reads more raw messages than the turn limit because each turn spans several messages. For
     * example, a limit of 5 fetches 5*2+4 = 14 messages. Those are grouped into at most 5 recent
     * turns, and SessionTurns.selectRelevant narrows them against the query with the argument 4.
     */
    public static void appendSessionTurnRecall(MemoryDatabase store, RecallPlan plan, String query, String userId, String platformSessionId, List<MemoryEvidence> evidence) {
        if (TextUtils.isEmpty(platformSessionId) || plan.sessionTurnLimit() <= 0) {
            return;
        }
        int fetchSize = plan.sessionTurnLimit() * 2 + 4;
        List<PlatformDialogueMemoryVO> messages = store.findRecentDialogue(userId, platformSessionId, fetchSize);
        List<SessionTurns.SessionTurn> activeTurns = SessionTurns.buildRecentTurns(messages, plan.sessionTurnLimit());
        List<SessionTurns.SessionTurn> selected = SessionTurns.selectRelevant(activeTurns, query, 4);
        appendSessionTurns(selected, evidence);
        // The log reports how many turns were built and the seq ids of those that were chosen.
        AppLogger.info("MemoryFlow", "platform.session_turn.recall"
                + ", userId=" + userId
                + ", platformSessionId=" + platformSessionId
                + ", activeTurns=" + activeTurns.size()
                + ", selectedTurns=" + formatTurnIds(selected));
    }

    /**
     * Adds rows from up to three tables, each filtered by user and hero id, with fixed weights:
     * core 0.62, pref 0.6, diary 0.5. Rows that are null or have empty text are skipped, and each
     * row's id becomes the entry label.
     */
    public static void appendMemoryEvidence(MemoryDatabase store, RecallPlan plan, String userId, String heroId, List<MemoryEvidence> evidence) {
        if (plan.includeCore()) {
            List<PlatformCoreMemoryVO> rows = store.findCoreMemories(userId, heroId, 4);
            if (rows != null) {
                for (PlatformCoreMemoryVO row : rows) {
                    if (row == null || TextUtils.isEmpty(row.getText())) {
                        continue;
                    }
                    evidence.add(new MemoryEvidence("core", String.valueOf(row.getId()), row.getText().trim(), 0.62D, row.getUpdatedAt()));
                }
            }
        }
        if (plan.includePref()) {
            List<PlatformPrefMemoryVO> rows = store.findPrefs(userId, heroId, 4);
            if (rows != null) {
                for (PlatformPrefMemoryVO row : rows) {
                    if (row == null || TextUtils.isEmpty(row.getText())) {
                        continue;
                    }
                    evidence.add(new MemoryEvidence("pref", String.valueOf(row.getId()), row.getText().trim(), 0.6D, row.getUpdatedAt()));
                }
            }
        }
        if (plan.includeDiary()) {
            List<PlatformDiaryMemoryVO> rows = store.findDiarys(userId, heroId, 3);
            if (rows != null) {
                for (PlatformDiaryMemoryVO row : rows) {
                    if (row == null || TextUtils.isEmpty(row.getSummary())) {
                        continue;
                    }
                    // Non-empty diary day values are prefixed to the summary, followed by a space.
                    String label = TextUtils.isEmpty(row.getDay()) ? "" : row.getDay() + " ";
                    evidence.add(new MemoryEvidence("diary", String.valueOf(row.getId()), label + row.getSummary().trim(), 0.5D, row.getTimestamp()));
                }
            }
        }
    }

    /**
     * Embeds the query and adds the vector-search hits that clear a per-source score threshold.
     * Each hit keeps its own similarity score as its weight. Both timing values use
     * elapsedRealtime, so they are not affected by wall-clock changes.
     */
    public static void appendSemanticEvidence(Context context, MemoryDatabase store, RecallPlan plan, String query, String userId, String heroId, List<MemoryEvidence> evidence) {
        if (!plan.includeSemantic()) {
            return;
        }
        if (TextUtils.isEmpty(query) || plan.sourceTypes().isEmpty()) {
            return;
        }
        long embeddingStart = SystemClock.elapsedRealtime();
        PlatformMemoryEmbedding.Embedding embedding = PlatformMemoryEmbedding.embedCached(context, query);
        long embeddingMs = SystemClock.elapsedRealtime() - embeddingStart;
        // A null or zero-length embedding ends the step after logging metrics with the search
        // marked as skipped.
        if (embedding == null || embedding.values == null || embedding.values.length == 0) {
            AppLogger.info("MemoryFlow", "platform.semantic.metrics"
                    + ", embeddingMs=" + embeddingMs
                    + ", vectorSearch=skipped, candidates=0, topK=0");
            return;
        }
        long searchStart = SystemClock.elapsedRealtime();
        List<MemoryRetrievedItemVO> semanticItems;
        String searchMode;
        int candidates;
        // The cached vector index is tried first. A null result means it could not serve the
        // query, and the database search is used instead.
        PlatformMemoryVectorCache.SearchResult snapshotResult = PlatformMemoryVectorCache.search(
                store,
                userId,
                embedding.values,
                embedding.source,
                plan.sourceTypes(),
                heroId,
                plan.semanticTopK()
        );
        if (snapshotResult == null) {
            // No usable snapshot index; search the database directly.
            semanticItems = store.searchVectors(userId, embedding.values, embedding.source, plan.sourceTypes(), heroId, plan.semanticTopK());
            searchMode = "sqlite_fallback";
            // In the fallback branch, -1 in the log marks the candidate count as unknown.
            candidates = -1;
        } else {
            semanticItems = snapshotResult.getItems();
            searchMode = "snapshot_" + snapshotResult.getStatus();
            candidates = snapshotResult.getCount();
        }
        long searchMs = SystemClock.elapsedRealtime() - searchStart;
        AppLogger.info("MemoryFlow", "platform.semantic.metrics"
                + ", embeddingMs=" + embeddingMs
                + ", vectorSearchMs=" + searchMs
                + ", mode=" + searchMode
                + ", candidates=" + candidates
                + ", topK=" + (semanticItems == null ? 0 : semanticItems.size()));
        if (semanticItems == null || semanticItems.isEmpty()) {
            return;
        }
        for (MemoryRetrievedItemVO item : semanticItems) {
            if (item == null || TextUtils.isEmpty(item.getContent())) {
                continue;
            }
            // A missing score counts as 0.0, which is below every threshold from thresholdFor, so
            // such items are always logged and skipped.
            double score = item.getScore() == null ? 0.0D : item.getScore().doubleValue();
            if (!passesScoreThreshold(item.getSourceType(), score)) {
                AppLogger.info("MemoryFlow", "platform.semantic.skipped_low_score"
                        + ", source=" + item.getSourceType()
                        + ", score=" + score
                        + ", threshold=" + thresholdFor(item.getSourceType()));
                continue;
            }
            evidence.add(new MemoryEvidence(item.getSourceType(), item.getSourceId(), item.getContent().trim(), score, item.getCreatedAt()));
        }
    }

    /**
     * Returns an empty list when context or plan is null or userId is empty. Otherwise the steps
     * fill one list in a fixed order.
     */
    public List<MemoryEvidence> retrieve(Context context, RecallPlan plan, String query, String userId, String platformSessionId) {
        List<MemoryEvidence> evidence = new ArrayList<>();
        if (context == null || plan == null || TextUtils.isEmpty(userId)) {
            return evidence;
        }
        String heroId = GameState.currentScopeId();
        // try-with-resources closes the store even when a step throws. An exception that reaches
        // this catch stops the remaining steps, but the entries added before it stay in the
        // returned list.
        try (MemoryDatabase store = MemoryDatabase.open3(context.getApplicationContext())) {
            appendShortSnapshot(context, plan, evidence);
            appendMidSummaries(context, store, plan, userId, evidence);
            appendDialogueEvidence(store, plan, query, userId, platformSessionId, evidence);
            appendMemoryEvidence(store, plan, userId, heroId, evidence);
            appendSemanticEvidence(context, store, plan, query, userId, heroId, evidence);
        } catch (Throwable error) {
            AppLogger.warning(TAG, "retrieve failed: " + errorMessage(error));
            AppLogger.warning("MemoryFlow", "platform.retrieve.failed error=" + errorMessage(error));
        }
        // The result is logged whether or not retrieval failed, with the query and each evidence
        // key passed through LogTextSanitizer.
        AppLogger.info("MemoryFlow", "platform.retrieve.result"
                + ", userId=" + userId
                + ", platformSessionId=" + (platformSessionId == null ? "" : platformSessionId)
                + ", query=" + sanitizeText(query)
                + ", plan=" + plan.getPlanName()
                + ", evidenceCount=" + evidence.size()
                + ", evidence=" + formatEvidenceList(evidence));
        // A second log line records the same result in the numbered prompt format from
        // formatEvidenceForPrompt.
        AppLogger.info("", "" + LogTextSanitizer.sanitize(
                query) + "" + plan.getPlanName() + "" + evidence.size() + "" + formatEvidenceForPrompt(evidence));
        return evidence;
    }

    /**
     * The label prefers the match id and falls back to the numeric id when the match id is empty.
     * The timestamp uses updatedAt when it is positive, otherwise createdAt; for example,
     * updatedAt 0 and createdAt 1700 gives 1700. The final rank goes in front of the text only
     * when it is non-null.
     */
    public static void appendMidSummaryEvidence(List<MemoryEvidence> evidence, MidMatchSummaryVO summary, double weight) {
        if (summary == null || TextUtils.isEmpty(summary.getSummaryText())) {
            return;
        }
        String prefix = "";
        if (summary.getFinalRank() != null) {
            prefix = "" + summary.getFinalRank() + "";
        }
        long timestamp = summary.getUpdatedAt() > 0 ? summary.getUpdatedAt() : summary.getCreatedAt();
        evidence.add(new MemoryEvidence("mid_summary",
                TextUtils.isEmpty(summary.getMatchId()) ? String.valueOf(summary.getId()) : summary.getMatchId(),
                prefix + summary.getSummaryText().trim(),
                weight,
                timestamp));
    }

    /**
     * Each selected turn is weighted 0.8 and labelled with its seq. Turns that
     * SessionTurns.formatTurn renders as empty are dropped.
     */
    public static void appendSessionTurns(List<SessionTurns.SessionTurn> turns, List<MemoryEvidence> evidence) {
        if (turns == null || turns.isEmpty()) {
            return;
        }
        for (SessionTurns.SessionTurn turn : turns) {
            String content = SessionTurns.formatTurn(turn);
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            evidence.add(new MemoryEvidence("session_turn", String.valueOf(turn.getSeq()), content, 0.8D, turn.getCreatedAt()));
        }
    }

    /**
     * Renders turn seq values for logging, for example seqs 3, 4 and 7 become "[3,4,7]", and a
     * null or empty list becomes "[]".
     */
    public static String formatTurnIds(List<SessionTurns.SessionTurn> turns) {
        if (turns == null || turns.isEmpty()) {
            return "[]";
        }
        StringBuilder ids = new StringBuilder();
        ids.append('[');
        for (int i = 0; i < turns.size(); i++) {
            if (i > 0) {
                ids.append(',');
            }
            ids.append(turns.get(i).getSeq());
        }
        ids.append(']');
        return ids.toString();
    }

    /**
     * Each entry is written as type#label@weight:key, with entries separated by "; ". A null entry
     * is written as the word null, so positions still line up with the list.
     */
    public static String formatEvidenceList(List<MemoryEvidence> evidence) {
        if (evidence == null || evidence.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; i < evidence.size(); i++) {
            MemoryEvidence item = evidence.get(i);
            if (i > 0) {
                builder.append("; ");
            }
            if (item == null) {
                builder.append("null");
                continue;
            }
            builder.append(item.getType()).append('#').append(item.getLabel()).append('@').append(item.getWeight()).append(':').append(sanitizeText(item.getKey()));
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Numbering uses the list index plus one, so a skipped null entry leaves a gap in the numbers.
     * The final trim removes the trailing newline.
     */
    public static String formatEvidenceForPrompt(List<MemoryEvidence> evidence) {
        if (evidence == null || evidence.isEmpty()) {
            return "";
        }
        StringBuilder prompt = new StringBuilder();
        for (int i = 0; i < evidence.size(); i++) {
            MemoryEvidence item = evidence.get(i);
            if (item == null) {
                continue;
            }
            prompt.append(i + 1).append("");
            prompt.append(sourceLabel(item.getType())).append("");
            prompt.append(item.getLabel()).append("");
            prompt.append(String.format(Locale.US, "", item.getWeight())).append("");
            prompt.append(sanitizeText(item.getKey())).append('\n');
        }
        return prompt.toString().trim();
    }

    /**
     * Returns null for a null or empty list, and also when every element is null. Otherwise it
     * keeps the element that isNewerSnapshot ranks highest.
     */
    public static ShortMemorySnapshotPayloadVO pickLatestSnapshot(List<ShortMemorySnapshotPayloadVO> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) {
            return null;
        }
        ShortMemorySnapshotPayloadVO latest = null;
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
     * Stage order is compared first, and a null stage counts as the lowest possible, so any known
     * stage beats an unknown one. For example, stage 3 beats stage 2 whatever the times are. Only
     * on equal stages is lastSeenAt compared, again with null as the lowest. Equal times return
     * true, so the later element in the list wins the tie.
     */
    public static boolean isNewerSnapshot(ShortMemorySnapshotPayloadVO candidate, ShortMemorySnapshotPayloadVO current) {
        int candidateStageOrder = candidate.getStageOrder() == null ? Integer.MIN_VALUE : candidate.getStageOrder();
        int currentStageOrder = current.getStageOrder() == null ? Integer.MIN_VALUE : current.getStageOrder();
        if (candidateStageOrder != currentStageOrder) {
            return candidateStageOrder > currentStageOrder;
        }
        long candidateTime = candidate.getLastSeenAt() == null ? Long.MIN_VALUE : candidate.getLastSeenAt();
        long currentTime = current.getLastSeenAt() == null ? Long.MIN_VALUE : current.getLastSeenAt();
        return candidateTime >= currentTime;
    }

    /**
     * Fields are appended in a fixed order, and each is included only when it is non-null and not
     * blank after trimming. A unit or augment list that is empty therefore adds nothing.
     */
    public static String buildSnapshotText(ShortMemorySnapshotPayloadVO snapshot) {
        StringBuilder builder = new StringBuilder();
        appendLabeledField(builder, "", snapshot.getStage());
        appendLabeledField(builder, "", snapshot.getLevel());
        appendLabeledField(builder, "", snapshot.getGold());
        appendLabeledField(builder, "", snapshot.getGoldToLevel());
        appendLabeledField(builder, "", snapshot.getHp());
        appendLabeledField(builder, "", snapshot.getWinStreak());
        appendLabeledField(builder, "", snapshot.getLoseStreak());
        appendLabeledField(builder, "", joinBoardUnitNames(snapshot.getMyLineup()));
        appendLabeledField(builder, "", joinBenchUnitNames(snapshot.getBenchUnits()));
        appendLabeledField(builder, "", joinAugmentNames(snapshot.getAugments()));
        return builder.toString();
    }

    /**
     * String.valueOf converts numbers and other values to text. A full-width comma separates a
     * field from the one before it, so no separator appears before the first field written.
     */
    public static void appendLabeledField(StringBuilder builder, String label, Object value) {
        if (value == null) {
            return;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('，');
        }
        builder.append(label).append(text.startsWith("") ? "" : "").append(text);
    }

    /**
     * Names are trimmed and joined with '、'. When a unit has a star level, the number follows its
     * name, then the character 星. Units that are null or have no name are skipped.
     */
    public static String joinBoardUnitNames(java.util.List<ShortMemorySnapshotPayloadVO.BoardUnitVO> units) {
        if (units == null || units.isEmpty()) {
            return "";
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
                builder.append(unit.getStarLevel()).append('星');
            }
        }
        return builder.toString();
    }

    /**
     * Same joining as the board units but without star levels.
     */
    public static String joinBenchUnitNames(java.util.List<ShortMemorySnapshotPayloadVO.BenchUnitVO> units) {
        if (units == null || units.isEmpty()) {
            return "";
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
        }
        return builder.toString();
    }

    /**
     * Same joining rule, applied to augment names.
     */
    public static String joinAugmentNames(java.util.List<ShortMemorySnapshotPayloadVO.AugmentVO> augments) {
        if (augments == null || augments.isEmpty()) {
            return "";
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
        }
        return builder.toString();
    }

    /**
     * Known source types map to fixed labels. Any other non-empty type is returned unchanged.
     */
    public static String sourceLabel(String type) {
        if ("core".equals(type)) {
            return "";
        }
        if ("pref".equals(type)) {
            return "";
        }
        if ("diary".equals(type)) {
            return "";
        }
        if ("dialogue".equals(type)) {
            return "";
        }
        if ("short_snapshot".equals(type)) {
            return "";
        }
        if ("mid_summary".equals(type)) {
            return "";
        }
        if ("knowledge".equals(type)) {
            return "";
        }
        return TextUtils.isEmpty(type) ? "" : type;
    }

    /**
     * Known roles map to fixed labels, and any other non-empty role passes through as it is.
     */
    public static String roleLabel(String role) {
        if ("user".equals(role)) {
            return "";
        }
        if ("assistant".equals(role)) {
            return "";
        }
        return TextUtils.isEmpty(role) ? "" : role;
    }

    public static String sanitizeText(String text) {
        return LogTextSanitizer.sanitize(text);
    }

    /**
     * A null error gives "null". An error whose message is null gives its toString, so the log
     * line still names the exception class.
     */
    public static String errorMessage(Throwable error) {
        return error == null || error.getMessage() == null ? String.valueOf(error) : error.getMessage();
    }

    /**
     * The comparison is inclusive, so a pref score of exactly 0.62 passes.
     */
    public static boolean passesScoreThreshold(String sourceType, double score) {
        return score >= thresholdFor(sourceType);
    }

    /**
     * Diary hits need the highest score. For example, a score of 0.64 is rejected for a diary but
     * accepted for core or any other type, including a null type, which all use 0.58.
     */
    public static double thresholdFor(String sourceType) {
        if ("pref".equals(sourceType)) {
            return 0.62D;
        }
        if ("diary".equals(sourceType)) {
            return 0.66D;
        }
        return 0.58D;
    }
}
