/*
 * Process-wide store of the current lineup, team info, name cache and recognition snapshots,
 * shared between threads through volatile fields and this object's monitor. Each lineup write goes
 * through storeLineup, which increments lineupVersion and publishes a LineupHolder. A caller that
 * captured a version can then use storeIfCurrent or runIfVersionMatches to act only if no newer
 * store, pending join or promoted lineup has come in since. switchLineup clears the lineup,
 * records a preference and raises joinPending, and takePendingJoin hands that preference out once.
 * The single listener is always called outside the lock.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class TftRuntimeContext {
    public static final TftRuntimeContext INSTANCE = new TftRuntimeContext();

    /**
     * Incremented by every storeLineup, including the null store made by switchLineup;
     * isVersionCurrent compares captured versions against it.
     */
    public final AtomicLong lineupVersion = new AtomicLong(0);

    /**
     * Returned by getFallbackOrCurrent only when neither pendingLineup nor latestLineup is set.
     */
    public volatile LineupContext fallbackLineup;

    public volatile CachedLineupName cachedLineupName;

    public volatile LineupContext latestLineup;

    public volatile Integer lastLineupId;

    /**
     * Snapshot of the most recent store together with its version, so readers see lineup, id, name
     * and version from the same call.
     */
    public volatile LineupHolder pendingLineupHolder;

    /**
     * Set by promotePendingLineup; while non-null it takes precedence in getCurrentLineup and
     * makes isVersionCurrent false for every version.
     */
    public volatile LineupContext pendingLineup;

    /**
     * Preference recorded by switchLineup, handed out once through takePendingJoin.
     */
    public volatile LineupSwitchPreference pendingJoinResult;

    public volatile PlayerState lastTeamInfo;

    /**
     * Keyed by the build mode it was cached under, so getCachedTeamInfo returns null after the
     * mode changes.
     */
    public volatile TeamInfoHolder cachedTeamInfo;

    public volatile NameEntry cachedNameEntry;

    public volatile RecognitionSnapshot latestRecognition;

    public volatile RecognitionSnapshot pendingRecognition;

    public volatile RecognitionSnapshot lastConfirmedRecognition;

    /**
     * Not volatile; it is only read and written under this object's monitor (updateRecognition,
     * getStableRecognition, reset).
     */
    public boolean hasConfirmedRecognition = false;

    public static final class TeamInfoHolder {
        public final String userKey;
        public final PlayerState teamInfo;

        public TeamInfoHolder(String userKey, PlayerState teamInfo) {
            this.userKey = userKey;
            this.teamInfo = teamInfo;
        }
    }

    /**
     * One listener at most; setting a new one replaces the old, and null turns notifications off.
     */
    public volatile LineupListener hitListener;

    public interface LineupListener {
        void onLineup(LineupContext lineup);
    }

    public void setLineupListener(LineupListener listener) {
        this.hitListener = listener;
    }

    /**
     * Stores even when the lineup is unchanged, so each call makes every earlier version stale.
     */
    public final synchronized void storeLineup(LineupContext lineup, Integer lineupId, String name) {
        latestLineup = lineup;
        lastLineupId = lineupId;                   // 保留 lineupId

        long v = lineupVersion.incrementAndGet();
        pendingLineupHolder = new LineupHolder(lineup, lineupId, name, v);
    }

    public static final class LineupHolder {
        public final LineupContext lineup;
        public final Integer lineupId;
        public final String name;
        public final long version;
        public LineupHolder(LineupContext lineup, Integer id, String name, long version) {
            this.lineup = lineup;
            this.lineupId = id;
            this.name = name;
            this.version = version;
        }
        public LineupContext getLineup() { return lineup; }
        public Integer getLineupId() { return lineupId; }
        public long getVersion() { return version; }
        public String getName() {
            return name;
        }
    }

    public static TftRuntimeContext getInstance() {
        return INSTANCE;
    }

    public final AtomicBoolean joinPending = new AtomicBoolean(false);

    /**
     * Incremented by reset and switchLineup and copied into JoinResult, so a caller holding an
     * earlier count can tell that one of them has happened since.
     */
    public final AtomicLong resetCounter = new AtomicLong(0);

    public static final class NameEntry {
        public final String name;
        public final long timestampMs;

        public NameEntry(String name, long timestampMs) {
            this.name = name;
            this.timestampMs = timestampMs;
        }
    }

    /**
     * Clears every cached value and the history writer in one locked step; lineupVersion is left
     * unchanged and the listener stays registered.
     */
    public synchronized void reset() {
        resetCounter.incrementAndGet();
        latestLineup = null;
        lastLineupId = null;
        pendingLineupHolder = null;

        fallbackLineup = null;
        pendingLineup = null;
        joinPending.set(false);
        pendingJoinResult = null;

        lastTeamInfo = null;
        cachedTeamInfo = null;
        cachedNameEntry = null;
        latestRecognition = null;
        lastConfirmedRecognition = null;
        hasConfirmedRecognition = false;

        // 清理旧的名称缓存
        cachedLineupName = null;
        pendingRecognition = null;
        HistoryWriter.getInstance().clear();
    }

    public static final class JoinResult {
        public final long resetCount;
        public final LineupSwitchPreference preference;
        public JoinResult(long resetCount, LineupSwitchPreference preference) {
            this.resetCount = resetCount;
            this.preference = preference;
        }
    }

    /**
     * getAndSet makes the hand-off one-shot: after a switchLineup only the first caller gets a
     * JoinResult and later callers get null until the next switch.
     */
    public synchronized JoinResult takePendingJoin() {
        if (!joinPending.getAndSet(false)) return null;
        JoinResult res = new JoinResult(resetCounter.get(), pendingJoinResult);
        pendingJoinResult = null;
        return res;
    }


    /**
     * Notification happens after storeLineup has returned and released the lock, so a listener may
     * call back into this object.
     */
    public void storeAndNotify(LineupContext lineup,
                               Integer lineupId,
                               String name) {
        storeLineup(lineup, lineupId, name);
        notifyListener(lineup);
    }

    /**
     * afterStored runs under the lock, atomically with the store, and only when the version is
     * still current; a stale version returns false without storing, running it or notifying.
     */
    public boolean storeIfCurrent(LineupContext lineup,
                                  Integer lineupId,
                                  String name,
                                  long version,
                                  Runnable afterStored) {
        synchronized (this) {
            if (!isVersionCurrent(version)) {
                return false;
            }
            storeLineup(lineup, lineupId, name);
            afterStored.run();
        }
        // 回调放在锁外面
        notifyListener(lineup);
        return true;
    }

    /**
     * Reads the field once so a concurrent setLineupListener(null) cannot cause a null call; a
     * RuntimeException is logged and swallowed, while Errors propagate.
     */
    public final void notifyListener(LineupContext lineup) {
        LineupListener l = hitListener;
        if (l == null) return;
        try {
            l.onLineup(lineup);
        } catch (RuntimeException e) {
            AppLogger.warning("TftRuntimeContext", "latest lineup hit listener failed", e);
        }
    }

    /** 检查版本是否有效 */
    public final boolean isVersionCurrent(long version) {
        // A version stays current only while no later store, pending join or promoted lineup
        // exists. Example: capture 5, another store makes it 6, so 5 is rejected; after
        // switchLineup stores 7, even 7 is rejected until takePendingJoin clears joinPending.
        return version == lineupVersion.get()
                && !joinPending.get()
                && pendingLineup == null;
    }



    /**
     * Blank names are ignored, so they never replace a good name; the stored name is trimmed, and
     * its timestamp is compared in getCurrentName.
     */
    public void setCachedName(String name, long timestampMs) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        cachedNameEntry = new NameEntry(name.trim(), timestampMs);
    }

    /**
     * lastTeamInfo is always replaced, but the cache only when the board has units, no cache
     * exists, or the build mode changed, so an empty-board update never hides a populated cache
     * for the same mode.
     */
    public void setTeamInfo(PlayerState teamInfo) {
        if (teamInfo == null) return;

        lastTeamInfo = teamInfo;
        String currentKey = AppConfig.currentBuildInfo().mode;

        TeamInfoHolder currentCache = cachedTeamInfo;
        boolean shouldUpdateCache = !teamInfo.getBoardUnits().isEmpty()
                || currentCache == null
                || !currentCache.userKey.equals(currentKey);

        if (shouldUpdateCache) {
            cachedTeamInfo = new TeamInfoHolder(currentKey, teamInfo);
        }
    }

    /**
     * A CONFIRMED snapshot with tags becomes the new confirmed one. A null, ABSENT or OCR_DISABLED
     * snapshot, or one whose known slots disagree with the confirmed one, drops the flag. Any
     * other snapshot leaves the flag as it was, while latestRecognition is always replaced.
     */
    public void updateRecognition(RecognitionSnapshot snapshot) {
        synchronized (this) {
            latestRecognition = snapshot;
            if (snapshot != null
                    && snapshot.getState() == RecognitionSnapshot.RecognitionState.CONFIRMED
                    && !snapshot.getTags().isEmpty()) {
                lastConfirmedRecognition = snapshot;
                hasConfirmedRecognition = true;
            } else if (snapshot == null
                    || snapshot.getState() == RecognitionSnapshot.RecognitionState.ABSENT
                    || snapshot.getState() == RecognitionSnapshot.RecognitionState.OCR_DISABLED
                    || differsFromConfirmed(snapshot)) {
                hasConfirmedRecognition = false;
            }
        }
    }

    public void setPendingRecognition(RecognitionSnapshot pending) {
        pendingRecognition = pending;
    }

    public RecognitionSnapshot getPendingRecognition() {
        return pendingRecognition;
    }

    public void setFallbackLineup(LineupContext lineup) {
        fallbackLineup = lineup;
    }

    /**
     * The fallback is replaced even with null, but only a non-null lineup is stored and announced.
     */
    public void setLineupAndNotify(LineupContext lc,
                                   Integer lineupId,
                                   String name) {
        fallbackLineup = lc;
        if (lc != null) {
            storeAndNotify(lc, lineupId, name);
        }
    }

    /**
     * Tagged with the current build mode so getCachedLineupName ignores it once the mode changes.
     */
    public void setCachedLineupName(String name) {
        cachedLineupName = new CachedLineupName(
                AppConfig.currentBuildInfo().mode,
                name
        );
    }

    /**
     * May notify with null when no lineup is known.
     */
    public void notifyCurrentLineup() {
        LineupContext current = getCurrentLineup();
        notifyListener(current);
    }

    /**
     * Under one lock it drops any promoted lineup, stores a null lineup named by the reason (blank
     * gives "lineup_switch"), saves the preference and raises joinPending, so every earlier
     * version turns stale. Listeners then see null. The return value says whether a promoted
     * lineup was dropped.
     */
    public boolean switchLineup(LineupSwitchPreference preference, String reason) {
        boolean hadPendingLocked;
        synchronized (this) {
            resetCounter.incrementAndGet();
            hadPendingLocked = pendingLineup != null;
            pendingLineup = null;
            storeLineup(
                    null,
                    null,
                    reason == null || reason.trim().isEmpty() ? "lineup_switch" : reason
            );
            pendingJoinResult = preference;
            joinPending.set(true);
        }
        notifyListener(null);
        return hadPendingLocked;
    }

    /** 获取当前活跃阵容 */
    public LineupContext getCurrentLineup() {
        // Two unlocked volatile reads; a promoted lineup wins over the latest stored one.
        return pendingLineup != null ? pendingLineup : latestLineup;
    }

    public Integer getLineupId() {
        return lastLineupId;
    }

    public boolean hasPendingLineup() {
        return pendingLineup != null;
    }

    public static final class CachedLineupName {
        public final String userKey;
        public final String lineupName;

        public CachedLineupName(String userKey, String lineupName) {
            this.userKey = userKey;
            this.lineupName = lineupName;
        }
    }

    public PlayerState getCachedTeamInfo() {
        TeamInfoHolder cache = cachedTeamInfo;
        // 验证缓存是属于当前用户的
        if (cache != null && cache.userKey.equals(AppConfig.currentBuildInfo().mode)) {
            return cache.teamInfo;
        }
        return null;
    }

    public PlayerState getTeamInfo() {
        return lastTeamInfo;
    }

    /**
     * 获取当前有效的名称
     * @param maxAgeMs 最大允许的时间差（毫秒）
     * @return 名称，如果都过期则为 null
     */
    public String getCurrentName(long maxAgeMs) {
        // Picks the fresher of the team-info stage name and the cached name, counting only those
        // within maxAgeMs; a tie goes to the cached name. Example with now 100000 and maxAge
        // 10000: a stage at 95000 and a cached name at 97000 give the cached name, while a cached
        // name at 90000 is too old, so the stage name is returned. With no valid stage the
        // timestamp stays Long.MIN_VALUE, so any fresh cached name wins.
        long now = System.currentTimeMillis();

        // 1. 检查最后团队信息中的阵容名称
        String lineupName = null;
        long lineupTimestamp = Long.MIN_VALUE;
        PlayerState teamInfo = lastTeamInfo;
        if (teamInfo != null && !isBlank(teamInfo.getStage())
                && isWithinWindow(teamInfo.getTimestampMs(), now, maxAgeMs)) {
            lineupName = teamInfo.getStage();
            lineupTimestamp = teamInfo.getTimestampMs();
        }

        // 2. 检查缓存的名称
        NameEntry cached = cachedNameEntry;
        if (cached != null
                && cached.timestampMs >= lineupTimestamp
                && isWithinWindow(cached.timestampMs, now, maxAgeMs)) {
            return cached.name;
        }

        // 3. 返回阵容名称（如果未过期）
        return lineupName;
    }

    public RecognitionSnapshot getRecognition() {
        return latestRecognition;
    }

    public RecognitionSnapshot getConfirmedRecognition() {
        return lastConfirmedRecognition;
    }

    public long getResetCount() {
        return resetCounter.get();
    }

    /**
     * Zero or negative timestamps and future ones are rejected and the age bound is inclusive;
     * with now 1000 and maxAge 500, 500 passes and 1001 fails.
     */
    public static boolean isWithinWindow(long timestampMs, long nowMs, long maxAgeMs) {
        return timestampMs > 0 && nowMs - timestampMs >= 0 && nowMs - timestampMs <= maxAgeMs;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Bridges short gaps: while the latest snapshot is RECOGNIZING, UNSTABLE or OCR_FAILED, the
     * confirmed snapshot is returned if it is 0 to 5000 ms old. Any other state, including
     * CONFIRMED itself, gives null.
     */
    public synchronized RecognitionSnapshot getStableRecognition() {
        RecognitionSnapshot recognition = latestRecognition;
        RecognitionSnapshot confirmed = lastConfirmedRecognition;
        if (!hasConfirmedRecognition || recognition == null || confirmed == null) {
            return null;
        }
        switch (recognition.getState()) {
            case RECOGNIZING:
            case UNSTABLE:
            case OCR_FAILED:
                long age = System.currentTimeMillis() - confirmed.getTimestampMs();
                if (age < 0 || age > 5000) {
                    return null;
                }
                return confirmed;
            default:
                return null;
        }
    }

    /**
     * For each known slot of the new snapshot it finds the confirmed name by matching slot index,
     * or, when the confirmed snapshot has no items, by 1-based position in its tags (index 2 reads
     * tags.get(1)). A known slot without a counterpart compares against "" and so counts as
     * different; unknown slots are skipped.
     */
    public final boolean differsFromConfirmed(RecognitionSnapshot recognition) {
        RecognitionSnapshot confirmed = lastConfirmedRecognition;
        if (confirmed == null) {
            return false;
        }
        for (AugmentSlot current : recognition.getItems()) {
            if (!current.isKnown()) {
                continue;
            }
            String confirmedText = "";
            if (!confirmed.getItems().isEmpty()) {
                for (AugmentSlot confirmedSlot : confirmed.getItems()) {
                    if (confirmedSlot.index == current.index) {
                        confirmedText = confirmedSlot.canonicalName;
                        break;
                    }
                }
            } else if (current.index > 0 && current.index <= confirmed.getTags().size()) {
                confirmedText = confirmed.getTags().get(current.index - 1);
            }
            if (!current.canonicalName.equals(confirmedText)) {
                return true;
            }
        }
        return false;
    }

    public LineupHolder getLineupHolder() { return pendingLineupHolder; }

    public LineupContext getFallbackOrCurrent() {
        LineupContext current = getCurrentLineup();
        return current != null ? current : fallbackLineup;
    }

    public String getCachedLineupName() {
        CachedLineupName cache = cachedLineupName;
        if (cache != null && cache.userKey.equals(AppConfig.currentBuildInfo().mode)) {
            return cache.lineupName;
        }
        return null;
    }


    /**
     * Unlike getCurrentName this ignores age, and the stage name is returned untrimmed.
     */
    public String getActiveName() {
        PlayerState info = lastTeamInfo;
        if (info != null && info.getStage() != null && !info.getStage().trim().isEmpty()) {
            return info.getStage();
        }
        NameEntry cached = cachedNameEntry;
        return cached == null ? null : cached.name;
    }

    /**
     * Runs the action under the lock only for a current version; no listener is notified.
     */
    public boolean runIfVersionMatches(long version, Runnable action) {
        synchronized (this) {
            if (isVersionCurrent(version)) {
                action.run();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isJoinPending() {
        return joinPending.get();
    }

    /**
     * Needs a lineup with a non-blank lineName. Pinning it as pendingLineup makes isVersionCurrent
     * false for every version until switchLineup or reset clears it.
     */
    public synchronized LineupContext promotePendingLineup() {
        LineupContext current = getCurrentLineup();
        if (current == null || isBlank(current.lineName)) {
            return null;
        }
        pendingLineup = current;
        latestLineup = current;
        return current;
    }

}
