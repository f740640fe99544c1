package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryDialogVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMemoryConverter2;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryPayloadVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadRequestVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;
import com.cyrato.gameskill.service.MediaProjectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * 对局中期记忆摘要存储：从短期记忆文件或数据库提炼本局摘要并落库。
 */
public abstract class MidMatchMemoryStore {

    // 按 matchId 记录最近一次保存摘要时的统计
    public static final Map<String, SummaryStats> sStatsByMatch = new HashMap<>();

    // 按 用户/范围/赛季/对局 键记录摘要任务锁
    public static final Map<String, SummaryLock> sLocksByKey = new HashMap<>();

    // 手动摘要调试入口的 source 标记
    private static final String SHORT_MEMORY_SOURCE_DEBUG_MANUAL = "debug_manual";
    private static final String SHORT_MEMORY_SOURCE_RANK_SETTLEMENT = "rank_settlement";

    /**
     * 最近一次摘要失败后 90 秒内视为刚尝试过。
     */
    public static boolean isRecentlyAttempted(ShortMatchMemoryFileVO file) {
        if (file == null) return false;
        SummaryLock lock;
        String key = buildLockKey(file.getUserId(), file.getScopeId(), file.getSeason(), file.getMatchId());
        synchronized (sLocksByKey) { lock = sLocksByKey.get(key); }
        if (lock == null) return false;
        synchronized (lock) {
            return lock.failedAt >= 0
                && SystemClock.elapsedRealtime() - lock.failedAt < 90_000L;
        }
    }

    /**
     * 会话结束、手动调试、排位结算这几类来源会触发最终摘要。
     */
    public static boolean isFinalizingSource(String source) {
        return "session_end".equals(source)
            || SHORT_MEMORY_SOURCE_DEBUG_MANUAL.equals(source)
            || SHORT_MEMORY_SOURCE_RANK_SETTLEMENT.equals(source);
    }

    public static final class SummaryPlan {
        public final boolean cloudAttempted;
        public final boolean cloudSucceeded;
        public final MidMatchSummaryVO summary;
        public final String reason;
        public final boolean rankKnown;
        public final SummaryLock lock;
        public final long sequence;
        public final ShortMatchMemoryFileVO file;
        public final ShortMemoryReadResultVO readResult;

        public SummaryPlan(boolean cloudAttempted, boolean cloudSucceeded, MidMatchSummaryVO summary, String reason,
                    boolean rankKnown, SummaryLock lock, long sequence, ShortMatchMemoryFileVO file,
                    ShortMemoryReadResultVO readResult) {
            this.cloudAttempted = cloudAttempted;
            this.cloudSucceeded = cloudSucceeded;
            this.summary = summary;
            this.reason = reason;
            this.rankKnown = rankKnown;
            this.lock = lock;
            this.sequence = sequence;
            this.file = file;
            this.readResult = readResult;
        }

        public static SummaryPlan legacyRead(ShortMemoryReadResultVO readResult) {
            return new SummaryPlan(false, false, null, "legacy_sqlite", false, null, 0L, null, readResult);
        }

        public static SummaryPlan notRequested(ShortMatchMemoryFileVO file) {
            return new SummaryPlan(false, false, null, "not_requested",
                MidMatchSummaries.isMatchFinished(file), null, 0L, file, null);
        }

        public static SummaryPlan ofRead(ShortMemoryReadResultVO readResult) {
            return legacyRead(readResult);
        }

        public static SummaryPlan ofFile(ShortMatchMemoryFileVO file) {
            return notRequested(file);
        }
    }

    public static final class SummaryLock {
        public long sequence;
        public long activeSequence;
        public long failedAt = -1L;

        public SummaryLock() {
        }
    }

    public static final class SummaryStats {
        public final long savedAt;
        public final int snapshotCount;
        public final int messageCount;
        public final int stageCount;

        public SummaryStats(long savedAt, int snapshotCount, int messageCount, int stageCount) {
            this.savedAt = savedAt;
            this.snapshotCount = snapshotCount;
            this.messageCount = messageCount;
            this.stageCount = stageCount;
        }
    }

    public static boolean shouldAutoSummarize(ShortMatchMemoryFileVO file, String source) {
        return isFinalizingSource(source)
            && hasContent(file)
            && !hasSummaryStatus(file, "summarized")
            && !hasSummaryStatus(file, "summarizing")
            && !isRecentlyAttempted(file);
    }

    public static boolean hasContent(ShortMatchMemoryFileVO file) {
        if (file == null) {
            return false;
        }
        List<ShortMatchMemorySnapshotVO> snapshots = file.getSnapshots();
        if (snapshots != null && !snapshots.isEmpty()) {
            return true;
        }
        List<ShortMatchMemoryDialogVO> dialog = file.getRecentDialog();
        return dialog != null && !dialog.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean hasSummaryStatus(ShortMatchMemoryFileVO file, String status) {
        if (file == null || isBlank(status)) {
            return false;
        }
        String current = file.getSummaryStatus();
        return current != null && status.equals(current.trim());
    }

    public static ShortMemoryReadResultVO readMemory(
        Context context,
        String userId,
        String sessionId,
        String matchId,
        String season,
        String scopeId) {
        ShortMemoryReadRequestVO request = new ShortMemoryReadRequestVO();
        request.setUserId(userId);
        request.setSessionId(sessionId);
        request.setMatchId(matchId);
        request.setSeason(season);
        request.setScopeId(scopeId);
        request.setRecentMessageLimit(6);
        request.setIncludeSnapshot(true);
        request.setIncludeDialog(true);
        request.setNowTimestamp(System.currentTimeMillis());
        try (MemoryDatabase database = MemoryDatabase.open3(context)) {
            ShortMemoryReadResultVO result = database.readShortMemory(request);
            // 快照不属于当前会话或赛季时丢弃
            if (result != null && result.getSnapshot() != null) {
                if (!Objects.equals(sessionId, result.getSnapshot().getSessionId())
                    || !Objects.equals(season, result.getSnapshot().getSeason())) {
                    result.setSnapshot(null);
                    result.setSnapshotPayload(Collections.<ShortMemorySnapshotPayloadVO>emptyList());
                }
            }
            return result;
        }
    }

    /**
     * 会话销毁时兜底提炼摘要。
     */
    public static void endSessionAsync(Context context) {
        String scopeId = currentMatchId();
        if (context == null || scopeId == null) {
            return;
        }
        SummaryRequest request = SummaryRequest.create(
            context.getApplicationContext(),
            ShortMemoryStore.getUserId(),
            ShortMemoryStore.resolveMatchId(),
            ShortMemoryStore.resolveSessionId(),
            MediaProjectionService.getCurrentSeason(),
            scopeId,
            "session_end",
            "session destroyed fallback");
        if (!request.isValid()) {
            TraceLog.logEvent("mid_memory", "summary.async.skipped_ids",
                "hasContext=" + (request.context != null)
                    + ", hasUser=" + !isBlank(request.userId)
                    + ", hasMatch=" + !isBlank(request.matchId)
                    + ", hasSeason=" + !isBlank(request.season));
            return;
        }
        // 先同步标记对局结束，再异步提炼摘要
        markFinished(request.context, request.userId, request.sessionId,
            request.matchId, request.season, request.scopeId);
        AppExecutors.background.execute(() -> runAsyncSummary(request));
    }

    // 优先当前对局的摘要，否则取最近一条
    public static MidMatchSummaryVO loadBestSummary(Context context) {
        if (context == null) {
            return null;
        }
        MidMatchSummaryVO summary = loadCurrentSummary(context);
        if (summary != null) {
            return summary;
        }
        return loadLatestSummary(context);
    }

    public static MidMatchSummaryVO loadCurrentSummary(Context context) {
        String scopeId = currentMatchId();
        if (context == null || scopeId == null) {
            return null;
        }
        String userId = ShortMemoryStore.getUserId();
        String matchId = ShortMemoryStore.resolveMatchId();
        if (isBlank(userId) || isBlank(matchId)) {
            return null;
        }
        try (MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext())) {
            return database.findMidMatchSummary(userId, scopeId, matchId);
        } catch (Throwable throwable) {
            AppLogger.error("MidMatchMemoryStore", "loadCurrentSummary failed", throwable);
            return null;
        }
    }

    public static MidMatchSummaryVO loadLatestSummary(Context context) {
        String scopeId = currentMatchId();
        if (context == null || scopeId == null) {
            return null;
        }
        String userId = ShortMemoryStore.getUserId();
        String season = MediaProjectionService.getCurrentSeason();
        if (isBlank(userId) || isBlank(season)) {
            return null;
        }
        try (MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext())) {
            List<MidMatchSummaryVO> summaries = database.findMidMatchSummaries(userId, scopeId, season, 1);
            return summaries == null || summaries.isEmpty() ? null : summaries.get(0);
        } catch (Throwable throwable) {
            AppLogger.error("MidMatchMemoryStore", "loadLatestSummary failed", throwable);
            return null;
        }
    }

    public static void recordSaveStats(
        String matchId,
        List<ShortMemorySnapshotPayloadVO> snapshots,
        List<DialogMessageVO> recentMessages,
        long savedAt) {
        synchronized (sStatsByMatch) {
            sStatsByMatch.put(matchId, new SummaryStats(
                savedAt,
                snapshots == null ? 0 : snapshots.size(),
                recentMessages == null ? 0 : recentMessages.size(),
                countDistinctStages(snapshots)));
        }
    }

    public static ShortMemoryReadResultVO readMemoryForSummary(
        Context context,
        String season,
        String matchId,
        String scopeId,
        int recentMessageLimit,
        ShortMatchMemoryFileVO knownFile,
        String userId,
        String sessionId) {
        ShortMatchMemoryFileVO file = knownFile != null ? knownFile
            : loadMemoryFile(context, season, matchId, scopeId);
        if (file != null) {
            return isSameIdentity(file, userId, sessionId, matchId, season, scopeId)
                ? ShortMemoryConverter2.convertMemoryFile(file, recentMessageLimit)
                : null;
        }
        return readMemory(context, userId, sessionId, matchId, season, scopeId);
    }

    public static String resolveSessionId(NaturalDateParser.TimeRange timeRange) {
        return timeRange == null || !timeRange.isExact()
            ? MediaProjectionService.getCurrentSeason()
            : null;
    }

    public static int effectiveLimit(NaturalDateParser.TimeRange timeRange, int queryLimit) {
        return timeRange != null && timeRange.hasMinuteLimit() ? 0 : queryLimit;
    }

    public static boolean isBlankText(String value) {
        return isBlank(value);
    }

    public static String normalizeText(String value) {
        return trimOrEmpty(value);
    }

    public static String buildLockKey(String userId, String scopeId, String season, String matchId) {
        return normalizeText(userId) + '\u0000'
            + normalizeText(scopeId) + '\u0000'
            + normalizeText(season) + '\u0000'
            + normalizeText(matchId);
    }

    public static void runAsyncSummary(SummaryRequest request) {
        if (request == null || !request.isValid()) {
            return;
        }
        saveSummary(request.context, request.userId, request.sessionId, request.matchId,
            request.season, request.scopeId,
            request.source, request.note);
    }

    public static SummaryLock getOrCreateLock(String userId, String scopeId, String season, String matchId) {
        String key = buildLockKey(userId, scopeId, season, matchId);
        synchronized (sLocksByKey) {
            SummaryLock lock = sLocksByKey.get(key);
            if (lock == null) {
                lock = new SummaryLock();
                sLocksByKey.put(key, lock);
            }
            return lock;
        }
    }

    /**
     * 按自然日期范围查询本地对局摘要。
     */
    public static List<MidMatchSummaryVO> loadSummariesInTimeRange(
        Context context, NaturalDateParser.TimeRange range, int maxCount) {
        if (range == null) {
            return Collections.emptyList();
        }
        return loadSummariesInTimeRange(context, range, maxCount, TimeZone.getDefault());
    }

    /**
     * 按自然日期范围查询本地对局摘要；范围带分钟精度时再按创建时间逐条过滤。
     */
    public static List<MidMatchSummaryVO> loadSummariesInTimeRange(
        Context context, NaturalDateParser.TimeRange range, int maxCount, TimeZone timeZone) {
        if (context == null || range == null || range.getStartMillis() <= 0L
            || range.getEndMillis() <= range.getStartMillis()) {
            return Collections.emptyList();
        }
        String userId = ShortMemoryStore.getUserId();
        String season = resolveSessionId(range);
        String scopeId = currentMatchId();
        if (isBlank(userId) || scopeId == null) {
            return Collections.emptyList();
        }
        try (MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext())) {
            int queryLimit = effectiveLimit(range, maxCount);
            List<MidMatchSummaryVO> summaries = database.findMidMatchSummariesInRange(userId, scopeId, season,
                range.getStartMillis(), range.getEndMillis(), queryLimit);
            if (summaries == null || summaries.isEmpty()) {
                return summaries == null ? Collections.<MidMatchSummaryVO>emptyList() : summaries;
            }
            if (!range.hasMinuteLimit()) {
                return summaries;
            }
            List<MidMatchSummaryVO> filtered = new ArrayList<>();
            for (MidMatchSummaryVO summary : summaries) {
                if (summary != null && range.containsTime(summary.getCreatedAt(), timeZone)) {
                    filtered.add(summary);
                    if (maxCount > 0 && filtered.size() >= maxCount) {
                        break;
                    }
                }
            }
            return filtered;
        } catch (Throwable throwable) {
            AppLogger.error("MidMatchMemoryStore", "loadSummariesInTimeRange failed", throwable);
            return Collections.emptyList();
        }
    }

    public static ShortMatchMemoryFileVO loadMemoryFile(
        Context context, String season, String matchId, String scopeId) {
        if (context == null || isBlank(season) || isBlank(matchId) || isBlank(scopeId)) {
            return null;
        }
        try {
            ShortMatchMemoryStore store = ShortMemoryFileStoreFactory.get(context.getApplicationContext());
            return store == null ? null : store.findMatch(scopeId, season, matchId);
        } catch (Throwable throwable) {
            AppLogger.warning("MidMatchMemoryStore", "load json file for summary failed: " + throwable.getMessage());
            return null;
        }
    }

    public static boolean isSameIdentity(
        ShortMatchMemoryFileVO file, String expectedUserId, String expectedSessionId,
        String expectedMatchId, String expectedSeason, String expectedScopeId) {
        return file != null
            && Objects.equals(expectedUserId, file.getUserId())
            && Objects.equals(expectedSessionId, file.getSessionId())
            && Objects.equals(expectedMatchId, file.getMatchId())
            && Objects.equals(expectedSeason, file.getSeason())
            && Objects.equals(expectedScopeId, file.getScopeId());
    }

    public static boolean isSummaryBusy(ShortMatchMemoryFileVO file) {
        return hasSummaryStatus(file, "summarized")
            || hasSummaryStatus(file, "summarizing");
    }

    public static boolean isSameFile(ShortMatchMemoryFileVO left, ShortMatchMemoryFileVO right) {
        return left != null && right != null
            && Objects.equals(left.getUserId(), right.getUserId())
            && Objects.equals(left.getScopeId(), right.getScopeId())
            && Objects.equals(left.getMatchId(), right.getMatchId())
            && Objects.equals(left.getSessionId(), right.getSessionId())
            && Objects.equals(left.getSeason(), right.getSeason());
    }

    // 仅当本轮仍是锁上的当前任务时，才把 summarizing 状态落为最终状态
    public static void finishSummaryState(
        Context context, String userId, String sessionId, String matchId,
        String season, String scopeId, SummaryPlan plan, boolean saveSucceeded) {
        if (plan == null || !plan.cloudAttempted) {
            return;
        }
        SummaryLock lock = plan.lock;
        synchronized (lock) {
            if (lock.activeSequence != plan.sequence) {
                return;
            }
            String status = saveSucceeded && plan.cloudSucceeded
                ? (plan.rankKnown ? "summarized" : "pending")
                : "failed";
            updateSummaryStatus(context, userId, sessionId, matchId, season, scopeId, status);
            lock.activeSequence = 0L;
            lock.failedAt = "failed".equals(status) ? SystemClock.elapsedRealtime() : -1L;
            AppLogger.info("MemoryFlow", "mid.summary.status, matchId=" + matchId
                + ", scopeId=" + scopeId
                + ", season=" + season
                + ", from=summarizing, to=" + status
                + ", cloudSucceeded=" + plan.cloudSucceeded
                + ", localSaved=" + saveSucceeded
                + ", reason=" + (saveSucceeded ? plan.reason : "local_save_failed"));
        }
    }

    public static void mergeIdentity(
        MidMatchSummaryVO target, MidMatchSummaryVO existing, ShortMatchMemoryFileVO file) {
        if (target == null) {
            return;
        }
        if (existing != null) {
            target.setId(existing.getId());
            target.setCreatedAt(existing.getCreatedAt());
            if (existing.getFinalRank() != null) {
                target.setFinalRank(existing.getFinalRank());
            }
        }
        if (target.getFinalRank() == null && file != null && file.getFinalRank() != null) {
            target.setFinalRank(file.getFinalRank());
        }
    }

    public static SummaryPlan beginSummary(
        Context context, ShortMatchMemoryFileVO initialFile, String userId, String sessionId,
        String matchId, String season, String scopeId, String source, String note) {
        SummaryLock lock = getOrCreateLock(userId, scopeId, season, matchId);
        ShortMatchMemoryFileVO file;
        long sequence;
        synchronized (lock) {
            file = loadMemoryFile(context, season, matchId, scopeId);
            if (file == null) {
                return SummaryPlan.ofRead(readMemory(context, userId, sessionId, matchId, season, scopeId));
            }
            if (!isSameIdentity(file, userId, sessionId, matchId, season, scopeId)) {
                return SummaryPlan.ofFile(null);
            }
            if (lock.activeSequence != 0L || !shouldAutoSummarize(file, source)) {
                return SummaryPlan.ofFile(file);
            }
            // 用递增序号标记本轮摘要，落库时据此校验是否仍是当前任务
            sequence = lock.sequence + 1L;
            lock.sequence = sequence;
            lock.activeSequence = sequence;
            updateSummaryStatus(context, userId, sessionId, matchId, season, scopeId, "summarizing");
        }
        AppLogger.info("MemoryFlow", "mid.summary.status, matchId=" + matchId
            + ", scopeId=" + scopeId
            + ", season=" + season
            + ", source=" + source
            + ", from=" + file.getSummaryStatus()
            + ", to=summarizing");
        // 云端提炼在锁外执行
        MidMatchSummaries.SummaryResult cloudResult = MidMatchSummaries.summarize(
            file, userId, matchId, season, source, note);
        return new SummaryPlan(true, cloudResult.summary != null, cloudResult.summary,
            cloudResult.reason, MidMatchSummaries.isMatchFinished(file), lock, sequence, file, null);
    }

    // 摘要期间对局状态变化时返回 true，调用方丢弃本次结果并重新提炼
    public static boolean handleStateChange(
        Context context, String userId, String sessionId, String matchId,
        String season, String scopeId, SummaryPlan plan) {
        if (plan == null) {
            return true;
        }
        ShortMatchMemoryFileVO currentFile = loadMemoryFile(context, season, matchId, scopeId);
        if (plan.file == null) {
            return plan.readResult == null || currentFile != null;
        }
        boolean sameIdentity = isSameFile(plan.file, currentFile);
        boolean unchanged = sameIdentity
            && plan.rankKnown == MidMatchSummaries.isMatchFinished(currentFile)
            && Objects.equals(plan.file.getFinalRank(), currentFile.getFinalRank());
        boolean cloudResultIsCurrent = plan.cloudAttempted
            && plan.lock.activeSequence == plan.sequence;
        if (unchanged
            && (cloudResultIsCurrent
            || (!plan.cloudAttempted && !hasSummaryStatus(currentFile, "summarized")))) {
            return false;
        }
        if (cloudResultIsCurrent) {
            if (sameIdentity) {
                updateSummaryStatus(context, userId, sessionId, matchId, season, scopeId, "pending");
            }
            plan.lock.activeSequence = 0L;
        }
        AppLogger.info("MemoryFlow", "mid.summary.discarded, matchId=" + matchId
            + ", scopeId=" + scopeId
            + ", reason=match_state_changed, sameIdentity=" + sameIdentity);
        return true;
    }

    public static String truncateForLog(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().replace('\n', ' ');
        return normalized.length() <= 600
            ? normalized
            : normalized.substring(0, 600) + "...";
    }

    public static MidMatchSummaryVO findFinalRankSummary(
        Context context,
        String userId,
        String scopeId,
        String season) {
        if (context == null || !ScopeMatcher.isValidScope(scopeId) ||
            isBlank(userId) || isBlank(season)) {
            return null;
        }
        try (MemoryDatabase database = MemoryDatabase.open3(context.getApplicationContext())) {
            List<MidMatchSummaryVO> summaries = database.findMidMatchSummaries(userId, scopeId, season, 30);
            if (summaries == null || summaries.isEmpty()) {
                return null;
            }
            for (MidMatchSummaryVO summary : summaries) {
                Integer rank = summary == null ? null : summary.getFinalRank();
                if (rank != null && rank >= 1 && rank <= 8) {
                    return summary;
                }
            }
            return null;
        }
    }

    public static void recordFinalRank(
        Context context,
        int finalRank,
        String userId,
        String sessionId,
        String matchId,
        String season,
        String scopeId) {
        if (context == null || scopeId == null || finalRank < 1 || finalRank > 8) {
            return;
        }
        if (isBlank(userId) || isBlank(matchId) || isBlank(season)) {
            TraceLog.logEvent("mid_memory", "summary.rank.skipped_ids",
                "rank=" + finalRank + ", hasUser=" + !isBlank(userId)
                    + ", hasMatch=" + !isBlank(matchId) + ", hasSeason=" + !isBlank(season));
            return;
        }
        Context appContext = context.getApplicationContext();
        SummaryLock lock = getOrCreateLock(userId, scopeId, season, matchId);
        ShortMatchMemoryFileVO file;
        int rank;
        synchronized (lock) {
            ShortMatchMemoryFileVO existingFile = loadMemoryFile(appContext, season, matchId, scopeId);
            if (existingFile != null && !isSameIdentity(existingFile, userId, sessionId, matchId, season, scopeId)) {
                return;
            }
            file = markFinalRank(appContext, userId, sessionId, matchId, season, scopeId, finalRank);
            rank = finalRank;
            if (file == null) {
                file = loadMemoryFile(appContext, season, matchId, scopeId);
            }
            // 已生成摘要时只补名次元数据
            if (hasSummaryStatus(file, "summarized")) {
                try (MemoryDatabase database = MemoryDatabase.open3(appContext)) {
                    MidMatchSummaryVO existing = database.findMidMatchSummary(userId, scopeId, matchId);
                    if (existing != null) {
                        long now = System.currentTimeMillis();
                        existing.setFinalRank(finalRank);
                        existing.setUpdatedAt(now);
                        fillFieldedComp(existing, file, now);
                        database.upsertMidMatchSummary(existing);
                        TftReviewBroadcaster.sendReviewUpdate(appContext, matchId, season, finalRank);
                        return;
                    }
                } catch (Throwable throwable) {
                    AppLogger.error("MidMatchMemoryStore", "recordCurrentFinalRank metadata update failed", throwable);
                    return;
                }
            }
        }

        SummaryPlan plan = beginSummary(appContext, file, userId, sessionId, matchId, season, scopeId,
            "rank_settlement", "final_rank=" + finalRank);
        ShortMatchMemoryFileVO planFile = plan.file;
        if (planFile == null) {
            return;
        }
        ShortMemoryReadResultVO readResult = readMemoryForSummary(appContext, season, matchId, scopeId, 6,
            planFile, userId, sessionId);
        List<ShortMemorySnapshotPayloadVO> snapshots = readResult == null ? null : readResult.getSnapshotPayload();
        List<DialogMessageVO> recentMessages = readResult == null ? null : readResult.getRecentMessages();
        if (planFile.getFinalRank() != null) {
            rank = planFile.getFinalRank();
        }
        long now = System.currentTimeMillis();
        boolean stateChanged;
        synchronized (lock) {
            stateChanged = handleStateChange(appContext, userId, sessionId, matchId, season, scopeId, plan);
            if (!stateChanged) {
                try (MemoryDatabase database = MemoryDatabase.open3(appContext)) {
                    MidMatchSummaryVO existing = database.findMidMatchSummary(userId, scopeId, matchId);
                    MidMatchSummaryVO summary;
                    if (plan.summary != null) {
                        summary = plan.summary;
                    } else if (existing != null && hasSummaryStatus(planFile, "summarized")) {
                        summary = existing;
                    } else {
                        summary = buildSummary(userId, matchId, season, scopeId, snapshots, recentMessages,
                            "rank_settlement", "final_rank=" + rank, true);
                    }
                    if (summary == null) {
                        finishSummaryState(appContext, userId, sessionId, matchId, season, scopeId, plan, false);
                        return;
                    }
                    mergeIdentity(summary, existing, planFile);
                    summary.setScopeId(scopeId);
                    if (summary.getCreatedAt() <= 0L) {
                        summary.setCreatedAt(now);
                    }
                    summary.setFinalRank(rank);
                    summary.setUpdatedAt(now);
                    fillFieldedComp(summary, planFile, now);
                    database.upsertMidMatchSummary(summary);
                    finishSummaryState(appContext, userId, sessionId, matchId, season, scopeId, plan, true);
                    recordSaveStats(matchId, snapshots, recentMessages, now);
                    AppLogger.info("MidMatchMemoryStore", "record final rank: matchId=" + matchId + ", rank=" + rank);
                    TraceLog.logEvent("mid_memory", "summary.rank.after",
                        "matchId=" + matchId + ", season=" + season
                            + ", rank=" + rank + ", updatedAt=" + now);
                    TftReviewBroadcaster.sendReviewUpdate(appContext, matchId, season, rank);
                } catch (Throwable throwable) {
                    TraceLog.logEvent("mid_memory", "summary.rank.failed",
                        "matchId=" + matchId + ", season=" + season
                            + ", rank=" + rank
                            + ", error=" + (throwable.getMessage() == null
                            ? throwable.getClass().getSimpleName() : throwable.getMessage()));
                    AppLogger.error("MidMatchMemoryStore", "recordCurrentFinalRank failed", throwable);
                    finishSummaryState(appContext, userId, sessionId, matchId, season, scopeId, plan, false);
                }
            }
        }
        if (stateChanged) {
            saveSummary(appContext, userId, sessionId, matchId, season, scopeId,
                "rank_settlement", "refresh after match state changed");
        }
    }

    public static boolean hasMeaningfulContent(List<ShortMemorySnapshotPayloadVO> snapshots,
                                                List<DialogMessageVO> dialogs) {
        return hasMeaningfulSnapshot(snapshots) || hasMeaningfulDialog(dialogs);
    }

    public static boolean hasMeaningfulSnapshot(List<ShortMemorySnapshotPayloadVO> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return false;
        for (ShortMemorySnapshotPayloadVO snapshot : snapshots) {
            if (snapshot == null) continue;
            if (!isBlank(snapshot.getStage())
                || snapshot.getLevel() != null
                || snapshot.getGold() != null
                || snapshot.getHp() != null
                || snapshot.getGoldToLevel() != null) {
                return true;
            }
            if (snapshot.getMyLineup() != null && !snapshot.getMyLineup().isEmpty()) return true;
            if (snapshot.getBenchUnits() != null && !snapshot.getBenchUnits().isEmpty()) return true;
            if (snapshot.getAugments() != null && !snapshot.getAugments().isEmpty()) return true;
        }
        return false;
    }

    public static boolean hasMeaningfulDialog(List<DialogMessageVO> dialogs) {
        if (dialogs == null || dialogs.isEmpty()) return false;
        for (DialogMessageVO message : dialogs) {
            if (message == null || isBlank(message.getContent())) continue;
            String intent = isBlank(message.getIntent()) ? "" : message.getIntent().trim();
            // 启动问候、演示和通用意图不算有效对话
            if ("startup_greeting".equalsIgnoreCase(intent)
                || "proactive_local_llm_demo".equalsIgnoreCase(intent)
                || "general".equalsIgnoreCase(intent)) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static String currentMatchId() {
        String scopeId = GameState.currentScopeId();
        return ScopeMatcher.isValidScope(scopeId) ? scopeId : null;
    }

    // 对局进行中数据积累到阈值后自动保存摘要
    public static void autoSaveSummary(Context context, ShortMemoryStore.ShortMemoryScope state) {
        if (state == null || !state.isValid()) {
            return;
        }
        String scopeId = ScopeMatcher.isValidScope(state.scopeId) ? state.scopeId : null;
        if (context == null || scopeId == null) {
            return;
        }
        String userId = state.userId;
        String matchId = state.matchId;
        String season = state.season;
        if (isBlank(userId) || isBlank(matchId) || isBlank(season)) {
            return;
        }
        ShortMemoryReadResultVO readResult = readMemoryForSummary(context.getApplicationContext(),
            season, matchId, scopeId, 6, null, userId, state.sessionId);
        List<ShortMemorySnapshotPayloadVO> snapshots = readResult == null ? null : readResult.getSnapshotPayload();
        List<DialogMessageVO> recentMessages = readResult == null ? null : readResult.getRecentMessages();
        if ((snapshots == null || snapshots.isEmpty()) && (recentMessages == null || recentMessages.isEmpty())) {
            return;
        }
        if (!hasMeaningfulContent(snapshots, recentMessages)) {
            AppLogger.info("MemoryFlow", "mid.summary.auto.skipped_not_meaningful, matchId=" + matchId
                + ", snapshots=" + (snapshots == null ? 0 : snapshots.size())
                + ", recentMessages=" + (recentMessages != null ? recentMessages.size() : 0));
            return;
        }
        int snapshotCount = snapshots == null ? 0 : snapshots.size();
        int messageCount = recentMessages == null ? 0 : recentMessages.size();
        int stageCount = countDistinctStages(snapshots);
        if (!shouldTriggerSummary(matchId, snapshotCount, messageCount, stageCount)) {
            AppLogger.info("MemoryFlow", "mid.summary.auto.skipped_threshold, matchId=" + matchId
                + ", snapshots=" + snapshotCount
                + ", recentMessages=" + messageCount
                + ", distinctStages=" + stageCount);
            return;
        }
        AppLogger.info("MemoryFlow", "mid.summary.auto.trigger, matchId=" + matchId
            + ", season=" + season
            + ", snapshots=" + snapshotCount
            + ", recentMessages=" + messageCount
            + ", distinctStages=" + stageCount);
        saveSummary(context.getApplicationContext(), userId, state.sessionId, matchId, season, scopeId,
            "auto_threshold",
            "snapshots=" + snapshotCount + ", messages=" + messageCount + ", stages=" + stageCount);
    }

    public static void onMatchFinished(
        Context context,
        String userId,
        String sessionId,
        String matchId,
        String season,
        String scopeId) {
        if (context == null
            || isBlank(userId) || isBlank(matchId)
            || isBlank(season) || isBlank(scopeId)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SummaryLock lock = getOrCreateLock(userId, scopeId, season, matchId);
        synchronized (lock) {
            ShortMatchMemoryFileVO headerOnly = loadMemoryFile(appContext, season, matchId, scopeId);
            if (!isSameIdentity(headerOnly, userId, sessionId, matchId, season, scopeId)) {
                return;
            }
            markFinished(appContext, userId, sessionId, matchId, season, scopeId);
        }
        saveSummary(appContext, userId, sessionId, matchId, season, scopeId,
            "session_end", "captured match finished");
    }

    public static ShortMatchMemoryFileVO markFinished(
        Context context, String userId, String sessionId, String matchId,
        String season, String scopeId) {
        if (context == null || isBlank(userId) || isBlank(matchId)
            || isBlank(season) || isBlank(scopeId)) {
            return null;
        }
        try {
            ShortMatchMemoryStore store = ShortMemoryFileStoreFactory
                .get(context.getApplicationContext());
            SummaryLock lock = getOrCreateLock(userId, scopeId, season, matchId);
            synchronized (lock) {
                return store == null ? null
                    : store.markMatchFinished(
                        scopeId, season, matchId, sessionId, userId);
            }
        } catch (Throwable throwable) {
            AppLogger.warning("MidMatchMemoryStore", "mark json finished failed: "
                + throwable.getMessage());
            return null;
        }
    }

    public static ShortMatchMemoryFileVO markFinalRank(
        Context context, String userId, String sessionId, String matchId,
        String season, String scopeId, int finalRank) {
        if (context == null || isBlank(userId) || isBlank(matchId)
            || isBlank(season) || isBlank(scopeId)) {
            return null;
        }
        try {
            ShortMatchMemoryStore store = ShortMemoryFileStoreFactory
                .get(context.getApplicationContext());
            return store == null ? null : store.finishMatch(
                scopeId, season, matchId, sessionId, userId, finalRank);
        } catch (Throwable throwable) {
            AppLogger.warning("MidMatchMemoryStore", "mark json final rank failed: "
                + throwable.getMessage());
            return null;
        }
    }

    public static void saveSummary(Context context, String userId, String sessionId, String matchId,
        String season, String scopeId, String source, String note) {
        if (isBlank(scopeId)) {
            return;
        }

        ShortMatchMemoryFileVO file = loadMemoryFile(context, season, matchId, scopeId);
        if (file != null &&
            !isSameIdentity(file, userId, sessionId, matchId, season, scopeId)
        ) return;

        if (isSummaryBusy(file)) {
            TraceLog.logEvent("mid_memory", "summary.save.skipped_status",
                "source=" + source + ", matchId=" + matchId
                    + ", season=" + season
                    + ", summaryStatus=" + file.getSummaryStatus());
            AppLogger.info("MemoryFlow", "mid.summary.save.skipped_status, source=" + source
                + ", matchId=" + matchId
                + ", season=" + season
                + ", status=" + file.getSummaryStatus());
            return;
        }

        SummaryPlan plan =
            beginSummary(context, file, userId, sessionId, matchId, season, scopeId, source, note);
        ShortMatchMemoryFileVO planFile = plan.file;
        if (planFile == null && plan.readResult == null) {
            return;
        }

        ShortMemoryReadResultVO readResult = plan.readResult != null
            ? plan.readResult : readMemoryForSummary(context, season, matchId, scopeId, 6,
            planFile, userId, sessionId);
        List<ShortMemorySnapshotPayloadVO> snapshots = readResult == null ? null : readResult.getSnapshotPayload();
        List<DialogMessageVO> recentMessages = readResult == null ? null : readResult.getRecentMessages();

        if ((snapshots == null || snapshots.isEmpty()) && (recentMessages == null || recentMessages.isEmpty())) {
            TraceLog.logEvent("mid_memory", "summary.save.skipped_empty",
                "source=" + source + ", matchId=" + matchId
                    + ", season=" + season);
            AppLogger.info("MemoryFlow", "mid.summary.save.skipped_empty, source=" + source
                + ", matchId=" + matchId
                + ", season=" + season);
            finishSummaryState(context, userId, sessionId, matchId, season,
                scopeId, plan, false);
            return;
        }

        int snapshotCount = snapshots == null ? 0 : snapshots.size();
        int messageCount = recentMessages == null ? 0 : recentMessages.size();
        int stageCount = countDistinctStages(snapshots);
        MidMatchSummaryVO summary = plan.summary != null
            ? plan.summary : buildSummary(userId, matchId, season,
            scopeId, snapshots, recentMessages, source, note,
            MidMatchSummaries.isMatchFinished(planFile));
        if (summary == null) {
            finishSummaryState(context, userId, sessionId, matchId, season,
                scopeId, plan, false);
            return;
        }
        long savedAt = System.currentTimeMillis();

        boolean stateChanged;
        synchronized (getOrCreateLock(userId, scopeId, season, matchId)) {
            stateChanged = handleStateChange(context, userId, sessionId, matchId, season, scopeId, plan);
            if (!stateChanged) {
                try (MemoryDatabase database = MemoryDatabase.open3(context)) {
                    MidMatchSummaryVO existing = database.findMidMatchSummary(userId, scopeId, matchId);
                    // 旧存储来源的摘要已定级时不再覆盖
                    if (plan.readResult != null && existing != null
                        && existing.getFinalRank() != null) {
                        return;
                    }
                    mergeIdentity(summary, existing, planFile);
                    summary.setScopeId(scopeId);
                    if (summary.getCreatedAt() <= 0L) {summary.setCreatedAt(savedAt);}

                    fillFieldedComp(summary, planFile, savedAt);
                    database.upsertMidMatchSummary(summary);
                    finishSummaryState(context, userId, sessionId, matchId, season,
                        scopeId, plan, true);
                    recordSaveStats(matchId, snapshots, recentMessages, savedAt);
                    AppLogger.info("MidMatchMemoryStore", "save mid summary: source="
                        + source + ", matchId=" + matchId + ", note=" + note);
                    AppLogger.info("MemoryFlow", "mid.summary.saved, source=" + source
                        + ", matchId=" + matchId
                        + ", season=" + season
                        + ", snapshots=" + snapshotCount
                        + ", recentMessages=" + messageCount
                        + ", distinctStages=" + stageCount
                        + ", finalRank=" + summary.getFinalRank()
                        + ", cloudAttempted=" + plan.cloudAttempted
                        + ", cloudSucceeded=" + plan.cloudSucceeded
                        + ", summaryText=" + truncateForLog(summary.getSummaryText())
                        + ", note=" + truncateForLog(note));
                    TraceLog.logEvent("mid_memory", "summary.save.after",
                        "source=" + source + ", matchId=" + matchId
                            + ", season=" + season
                            + ", snapshots=" + snapshotCount
                            + ", messages=" + messageCount
                            + ", stages=" + stageCount
                            + ", cloudAttempted=" + plan.cloudAttempted
                            + ", cloudSucceeded=" + plan.cloudSucceeded
                            + ", updatedAt=" + savedAt
                            + ", note=" + note);
                } catch (Throwable throwable) {
                    TraceLog.logEvent("mid_memory", "summary.save.failed",
                        "source=" + source + ", matchId=" + matchId
                            + ", season=" + season
                            + ", snapshots=" + snapshotCount
                            + ", messages=" + messageCount
                            + ", stages=" + stageCount
                            + ", error=" + (throwable.getMessage() == null
                            ? throwable.getClass().getSimpleName() : throwable.getMessage()));
                    AppLogger.error("MidMatchMemoryStore", "saveSummary failed", throwable);
                    AppLogger.warning("MemoryFlow", "mid.summary.save.failed, source=" + source
                        + ", matchId=" + matchId
                        + ", season=" + season
                        + ", error=" + (throwable.getMessage() == null
                        ? throwable.getClass().getSimpleName() : throwable.getMessage()));
                    finishSummaryState(context, userId, sessionId, matchId, season,
                        scopeId, plan, false);
                }
            }
        }
        if (stateChanged) {
            saveSummary(context, userId, sessionId, matchId, season, scopeId,
                "rank_settlement", "refresh after match state changed");
        }
    }

    // 补全摘要的结构化字段：对局标识、名次、模式、结束时间以及最新快照里的阵容
    public static void fillFieldedComp(MidMatchSummaryVO summary,
                                        ShortMatchMemoryFileVO file,
                                        long updatedAt) {
        if (summary == null) return;

        MidMatchSummaryPayloadVO summaryPayload = summary.getSummary();
        if (summaryPayload == null) {
            summaryPayload = new MidMatchSummaryPayloadVO();
            summary.setSummary(summaryPayload);
        }
        summaryPayload.setMatchId(summary.getMatchId());
        summaryPayload.setResult(summary.getFinalRank());
        summaryPayload.setMode(summary.getSeason());
        if (summaryPayload.getMatchEndTime() == null && summary.getFinalRank() != null) {
            summaryPayload.setMatchEndTime(updatedAt);
        }

        ShortMatchMemorySnapshotVO latest = findLatestSnapshot(file);
        if (latest == null) return;

        MidMatchSummaryPayloadVO.FieldedCompVO fc = summaryPayload.getFieldedComp();
        if (fc == null) {
            fc = new MidMatchSummaryPayloadVO.FieldedCompVO();
            summaryPayload.setFieldedComp(fc);
        }
        if (fc.getCoreUnits() == null || fc.getCoreUnits().isEmpty()) {
            fc.setCoreUnits(collectUnits(latest));
        }
        if (fc.getTraits() == null || fc.getTraits().isEmpty()) {
            fc.setTraits(collectTraits(latest));
        }
        if (fc.getAugments() == null || fc.getAugments().isEmpty()) {
            fc.setAugments(collectAugments(latest));
        }
    }

    public static ShortMatchMemorySnapshotVO findLatestSnapshot(
        ShortMatchMemoryFileVO file
    ) {
        if (file == null || file.getSnapshots() == null
            || file.getSnapshots().isEmpty()) {
            return null;
        }
        List<ShortMatchMemorySnapshotVO> snapshots = file.getSnapshots();
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            ShortMatchMemorySnapshotVO snapshot = snapshots.get(i);
            if (snapshot != null) return snapshot;
        }
        return null;
    }

    public static MidMatchSummaryVO buildSummary(
        String userId, String matchId, String season, String scopeId,
        List<ShortMemorySnapshotPayloadVO> snapshots, List<DialogMessageVO> recentMessages,
        String source, String note, boolean finished) {

        List<ShortMemorySnapshotPayloadVO> safeSnapshots = snapshots == null ? Collections.emptyList() : new ArrayList<>(snapshots);
        ShortMemorySnapshotPayloadVO latest = latestSnapshotPayload(safeSnapshots);
        List<String> stageHighlights = distinctStages(safeSnapshots);

        MidMatchSummaryPayloadVO summary = new MidMatchSummaryPayloadVO();
        summary.setSummaryTitle(buildTitle(latest, stageHighlights, finished));
        summary.setKeyDecisions(buildKeyDecisions(latest, stageHighlights, recentMessages, finished));
        summary.setMistakes(Collections.<String>emptyList());
        // 亮点取自最近快照的连胜记录
        summary.setHighlights(buildHighlights(latest));
        // 对局结束后才给出下一局建议
        summary.setNextGameSuggestions(finished ? buildNextGameSuggestions(latest) : Collections.<String>emptyList());

        summary.setRefreshSource(source);
        summary.setRefreshNote(note);

        MidMatchSummaryVO vo = new MidMatchSummaryVO();
        vo.setUserId(userId);
        vo.setMatchId(matchId);
        vo.setSeason(season);
        vo.setScopeId(scopeId);
        vo.setFinalRank(null);
        vo.setSummary(summary);
        vo.setSummaryText(buildSummaryText(summary, latest, finished));
        vo.setUpdatedAt(System.currentTimeMillis());
        return vo;
    }

    public static ShortMatchMemoryFileVO updateSummaryStatus(
        Context context, String userId, String sessionId, String matchId,
        String season, String scopeId, String status) {
        if (context == null || isBlank(userId) || isBlank(matchId)
            || isBlank(season) || isBlank(scopeId)) {
            return null;
        }
        try {
            ShortMatchMemoryStore store = ShortMemoryFileStoreFactory
                .get(context.getApplicationContext());
            if (store == null) {
                return null;
            }
            return store.updateSummaryStatus(scopeId, season, matchId, sessionId, userId, status);
        } catch (Throwable throwable) {
            AppLogger.warning("MidMatchMemoryStore", "mark json summary status failed: "
                + throwable.getMessage());
            return null;
        }
    }

    // 取 lastSeenAt 最大的快照，相同时取靠后的一条
    public static ShortMemorySnapshotPayloadVO latestSnapshotPayload(List<ShortMemorySnapshotPayloadVO> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return null;
        ShortMemorySnapshotPayloadVO latest = null;
        for (ShortMemorySnapshotPayloadVO snapshot : snapshots) {
            if (snapshot == null) continue;
            if (latest == null) { latest = snapshot; continue; }
            long cur = snapshot.getLastSeenAt() == null ? 0L : snapshot.getLastSeenAt();
            long best = latest.getLastSeenAt() == null ? 0L : latest.getLastSeenAt();
            if (cur >= best) { latest = snapshot; }
        }
        return latest;
    }

    public static List<String> collectUnits(ShortMatchMemorySnapshotVO snapshot) {
        List<String> units = new ArrayList<>();
        if (snapshot.getBoard() != null) {
            for (ShortMatchMemorySnapshotVO.UnitVO u : snapshot.getBoard()) {
                if (u == null || isBlank(u.getName())) continue;
                String name = u.getName().trim();
                if (u.getStarLevel() != null) name += u.getStarLevel() + "星";
                units.add(name);
            }
        }
        return units;
    }

    public static List<String> collectTraits(ShortMatchMemorySnapshotVO snapshot) {
        List<String> traits = new ArrayList<>();
        if (snapshot.getBoard() != null) {
            for (ShortMatchMemorySnapshotVO.UnitVO u : snapshot.getBoard()) {
                if (u == null || u.getTraits() == null) continue;
                for (String t : u.getTraits()) {
                    if (!isBlank(t) && !traits.contains(t.trim())) traits.add(t.trim());
                }
            }
        }
        return traits;
    }

    public static List<String> collectAugments(ShortMatchMemorySnapshotVO snapshot) {
        List<String> augments = new ArrayList<>();
        if (snapshot.getAugments() != null) {
            for (ShortMatchMemorySnapshotVO.AugmentVO a : snapshot.getAugments()) {
                if (a == null || isBlank(a.getName())) continue;
                augments.add(a.getName().trim());
            }
        }
        return augments;
    }

    public static String buildSummaryText(MidMatchSummaryPayloadVO summary,
                                           ShortMemorySnapshotPayloadVO latest,
                                           boolean finished) {
        StringBuilder styleText = new StringBuilder();
        if (summary != null && !isBlank(summary.getSummaryTitle())) {styleText.append(summary.getSummaryTitle());
        } else { styleText.append(finished ? "本局已生成复盘摘要" : "本局进展已记录"); }

        if (latest != null) {
            styleText.append("。最近采集阶段")
                .append(stringOrDash(latest.getStage()))
                .append("，等级").append(stringOrDash(latest.getLevel()))
                .append("，金币").append(stringOrDash(latest.getGold()))
                .append("，血量").append(stringOrDash(latest.getHp()));
        }
        if (summary != null && summary.getMistakes() != null && !summary.getMistakes().isEmpty()) {
            styleText.append("。").append(summary.getMistakes().get(0));
        }
        if (summary != null && summary.getNextGameSuggestions() != null && !summary.getNextGameSuggestions().isEmpty()) {
            styleText.append("。").append(summary.getNextGameSuggestions().get(0));
        }
        return styleText.toString();
    }

    public static String buildTitle(
        ShortMemorySnapshotPayloadVO latest, List<String> stages, boolean finished) {
        String stage = latest == null ? "" : latest.getStage();
        String opening = finished ? "本局复盘" : "本局进展";
        if (!isBlank(stage)) {return opening + "：最近采集到" + stage + "阶段";}
        if (stages != null && !stages.isEmpty()) {
            return opening + "：共记录 " + stages.size() + " 个阶段";
        }
        return opening;
    }

    public static List<String> buildKeyDecisions(
        ShortMemorySnapshotPayloadVO latest, List<String> stages, List<DialogMessageVO> recentMessages, boolean finished) {
        List<String> out = new ArrayList<>();
        if (stages != null && !stages.isEmpty()) {
            out.add("本局记录到的备战阶段：" + ListJoiner.join("、", stages));
        }
        if (latest != null) {
            if (latest.getLevel() != null || latest.getGold() != null) {
                out.add(String.format(Locale.ROOT, "最近采集快照的经济面板：等级%s，金币%s，血量%s",
                    stringOrDash(latest.getLevel()),
                    stringOrDash(latest.getGold()),
                    stringOrDash(latest.getHp())));
            }
            String lineup = buildLineupSummary(latest);
            if (!isBlank(lineup)) {out.add("最近采集快照中已识别的场上棋子：" + lineup);}
            String augments = buildAugmentSummary(latest);
            if (!isBlank(augments)) {out.add("最近采集快照中已识别的强化符文：" + augments);}
        }
        String latestAssistantText = lastAssistantText(recentMessages);
        if (!isBlank(latestAssistantText)) {
            out.add("本局最近记录的助手建议（未确认执行）：" + latestAssistantText);
        }
        if (out.isEmpty()) {
            out.add(finished
                ? "本局结束时已生成复盘摘要，但有效对局信息较少。"
                : "对局仍在进行，当前有效信息较少，继续记录后续进展。");
        }
        return out;
    }

    public static List<String> buildHighlights(ShortMemorySnapshotPayloadVO latest) {
        List<String> out = new ArrayList<>();
        if (latest != null && latest.getWinStreak() != null && latest.getWinStreak() >= 3) {
            out.add("最近采集快照"
                + (isBlank(latest.getStage()) ? "" : "（" + latest.getStage() + "）")
                + "记录到" + latest.getWinStreak() + "连胜。");
        }
        return out;
    }

    public static List<String> buildNextGameSuggestions(ShortMemorySnapshotPayloadVO latest) {
        List<String> out = new ArrayList<>();
        if (latest == null) {return out;}

        Integer hp = latest.getHp();
        Integer gold = latest.getGold();
        Integer goldToLevel = latest.getGoldToLevel();

        if (hp != null && hp <= 30) {
            out.add("下一局如遇低血量，可结合来牌、阵容质量和经济评估补强时机。");
        }
        if (gold != null && gold >= 50 && goldToLevel != null && goldToLevel > 0) {
            out.add("下一局金币较多且仍可升级时，可结合血量与阵容需求比较保留利息、升级和搜牌的收益。");
        }
        return out;
    }

    public static String buildLineupSummary(ShortMemorySnapshotPayloadVO latest) {
        if (latest == null || latest.getMyLineup() == null || latest.getMyLineup().isEmpty()) {return "";}
        List<String> units = new ArrayList<>();
        for (ShortMemorySnapshotPayloadVO.BoardUnitVO unit : latest.getMyLineup()) {
            if (unit == null || isBlank(unit.getName())) {continue;}
            units.add(unit.getName());
        }
        return ListJoiner.join("、", units);
    }

    public static String buildAugmentSummary(ShortMemorySnapshotPayloadVO latest) {
        if (latest == null || latest.getAugments() == null || latest.getAugments().isEmpty()) {return "";}
        List<String> augments = new ArrayList<>();
        for (ShortMemorySnapshotPayloadVO.AugmentVO augment : latest.getAugments()) {
            if (augment == null || isBlank(augment.getName())) {continue;}
            augments.add(augment.getName());
        }
        return ListJoiner.join("、", augments);
    }

    // 数据太少时不触发；已保存过时要求有新增数据且距上次保存满 90 秒
    public static boolean shouldTriggerSummary(String matchId, int snapshotCount, int messageCount, int stageCount) {
        if (snapshotCount < 3 && messageCount < 4 && stageCount < 2) {
            return false;
        }
        long now = System.currentTimeMillis();
        synchronized (sStatsByMatch) {
            SummaryStats last = sStatsByMatch.get(matchId);
            if (last == null) {
                return true;
            }
            boolean dataGrew =
                snapshotCount > last.snapshotCount
                    || messageCount > last.messageCount
                    || stageCount > last.stageCount;
            return dataGrew && (now - last.savedAt) >= 90_000L;
        }
    }

    public static int countDistinctStages(List<ShortMemorySnapshotPayloadVO> snapshots) {
        return distinctStages(snapshots).size();
    }

    // 最多取 6 个不重复的阶段
    public static List<String> distinctStages(List<ShortMemorySnapshotPayloadVO> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (ShortMemorySnapshotPayloadVO s : snapshots) {
            if (s == null || isBlank(s.getStage())) continue;
            if (!out.contains(s.getStage())) out.add(s.getStage());
            if (out.size() >= 6) break;
        }
        return out;
    }

    public static String lastAssistantText(List<DialogMessageVO> recentMessages) {
        if (recentMessages == null || recentMessages.isEmpty()) return "";
        for (int i = recentMessages.size() - 1; i >= 0; i--) {
            DialogMessageVO message = recentMessages.get(i);
            if (message == null || isBlank(message.getContent())) continue;
            if ("assistant".equalsIgnoreCase(message.getRole())) {
                return truncateText(message.getContent());
            }
        }
        return "";
    }

    public static String truncateText(String text) {
        if (isBlank(text)) return "";
        String trimmed = text.trim().replace('\n', ' ');
        if (trimmed.length() <= 48) return trimmed;
        return trimmed.substring(0, 48) + "...";
    }

    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    public static String stringOrDash(Object value) {
        return value == null ? "-" : String.valueOf(value);
    }

    public static final class SummaryRequest {
        public final Context context;
        public final String userId;
        public final String matchId;
        public final String sessionId;
        public final String season;
        public final String scopeId;
        public final String source;
        public final String note;

        public SummaryRequest(Context context, String userId, String matchId, String sessionId,
                       String season, String scopeId, String source, String note) {
            this.context = context; this.userId = userId; this.matchId = matchId; this.sessionId = sessionId;
            this.season = season; this.scopeId = scopeId; this.source = source; this.note = note;
        }

        public static SummaryRequest create(Context context, String userId, String matchId, String sessionId,
                                     String season, String scopeId, String source, String note) {
            return new SummaryRequest(context == null ? null : context.getApplicationContext(),
                normalizeText(userId), normalizeText(matchId), normalizeText(sessionId),
                normalizeText(season), normalizeText(scopeId), normalizeText(source), note == null ? "" : note);
        }

        public boolean isValid() {
            return context != null && !isBlankText(userId) && !isBlankText(matchId)
                && !isBlankText(season) && !isBlankText(scopeId) && !isBlankText(source);
        }
    }
}
