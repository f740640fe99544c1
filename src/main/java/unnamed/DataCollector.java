/*
 * Builds game-state snapshots from the match coordinator, location state and goods detector, and
 * tracks which of them were kept or saved. collect fills a fresh GameStats, and emitSnapshot then
 * works on a copy under lock: it adds the latest evacuation advice, route advice and match result
 * and stores the copy when shouldEmit allows. updateEvacuation, updateRoute and updateResult put
 * changed advice into a copy of the stored snapshot and store it without that check. saveIfChanged
 * and recordEvent keep a separate save fingerprint with a 5-second throttle. initialize must run
 * before getInstance returns anything but null.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 数据采集器
 */
public class DataCollector {
    /**
     * Volatile so the double-checked test in initialize sees a fully built instance.
     */
    public static volatile DataCollector instance;

    /**
     * Guards the advice, result, fingerprint and snapshot fields; store, fillCommon and
     * shouldWrite rely on their callers already holding it.
     */
    public final Object lock = new Object();

    // 最近一次的数据快照
    public GameStats snapshot;

    // 最近一次的快照变化时间（用于快照变化判断）
    public String lastDeltaHash = "";
    /**
     * Collect time of the last stored snapshot; 0 means nothing has been stored, so shouldEmit
     * accepts the next one.
     */
    public long lastDeltaTime = 0;

    // 最近一次涉及改动的快照
    public ActivitySnapshot lastEvacuation;
    /**
     * Merged into every later emitSnapshot and updateResult by fillCommon until reset clears it.
     */
    public RouteAdvice lastRoute;
    /**
     * Once set, every later emitSnapshot applies this result until reset.
     */
    public ResultCode lastResult;

    // 最近一次快照变化时间（用于增量合并）
    public long evacuationTimestamp;
    /**
     * Stamped into the route fields as their recorded time whenever lastRoute is merged.
     */
    public long routeTimestamp;

    // 最近改动快照的更改指纹
    public String lastEvacuationKey = "";
    /**
     * Fingerprint from routeKey; an equal fingerprint makes updateRoute return without storing.
     */
    public String lastRouteKey = "";

    // 最近一次事件去重指纹和时间
    public String lastSavedKey = "";
    /**
     * Set only by recordEvent and reset, so saveIfChanged gives the same verdict until recordEvent
     * runs.
     */
    public long lastSavedTime = 0;




    /**
     * The context is not used; starting with an empty GameStats keeps snapshot non-null, because
     * store ignores null and reset puts in a new one.
     */
    public DataCollector(Context ignored) {
        this.snapshot = new GameStats();
    }

    /**
     * 获取实例
     */
    public static DataCollector getInstance() {
        // Returns null after reporting when initialize has not run, so callers must check the
        // result.
        if (instance != null) {
            return instance;
        }

        Diagnostics.report("DataCollector has not been initialized. Call initialize() first.");
        return null;
    }

    /**
     * 安全获取物品列表
     */
    public static List<String> knownItemIds() {
        // If PromptManager throws IllegalStateException, the known list is empty and
        // filterKnownItems keeps nothing.
        try {
            return PromptManager.getInstance().getRedItems();
        } catch (IllegalStateException ignored) {
            return new ArrayList<>();
        }
    }


    /**
     * Returns null when GoodsDetector throws IllegalStateException; collect then leaves both goods
     * lists empty.
     */
    public static GoodsDetector currentSession() {
        try {
            return GoodsDetector.getInstance();
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * A snapshot collected at 12000 ms gives 12000; a null snapshot or a collect time of 0 falls
     * back to the current elapsed realtime.
     */
    public static long timestampOf(GameStats fe) {
        return fe != null && fe.getCollectedAtRealtimeMs() > 0
                ? fe.getCollectedAtRealtimeMs()
                : SystemClock.elapsedRealtime();
    }


    /**
     * Keeps first-seen order and drops duplicates, for example [a,b] and [b,c] give [a,b,c]; a
     * null list counts as empty.
     */
    public static List<String> mergeLists(List<String> primary, List<String> secondary) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (primary != null) {
            values.addAll(primary);
        }
        if (secondary != null) {
            values.addAll(secondary);
        }
        return new ArrayList<>(values);
    }

    /**
     * A detection counts only in a match and when it has a time; with startAt 5000 a detection at
     * 4000 is from before the match and is rejected, while startAt 0 accepts any positive time.
     */
    public static boolean isThresholdMet(long detectedAt, long startAt, boolean inMatch) {
        return inMatch && detectedAt > 0 && (startAt <= 0 || detectedAt >= startAt);
    }


    /**
     * Trims entries, drops null and blank ones and removes duplicates in order, so ["
     * a","a","",null,"b"] gives [a,b].
     */
    public static List<String> normalizeList(List<String> values) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    normalized.add(value.trim());
                }
            }
        }
        return new ArrayList<>(normalized);
    }

    /**
     * 过滤物品列表
     * @param items 物品列表
     * @return 过滤后的物品列表
     */
    public static List<String> filterKnownItems(List<String> items) {
        // Each item is checked with List.contains against the known list; the result keeps input
        // order without duplicates.
        List<String> knownItems = knownItemIds();
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        if (items != null) {
            for (String item : items) {
                if (knownItems.contains(item)) {
                    filtered.add(item);
                }
            }
        }
        return new ArrayList<>(filtered);
    }

    /**
     * 装配撤离行动指引
     * @param fe 数据快照
     * @param view 最近的撤离行动快照
     * @param ts 时间戳
     */
    public static void fillEvacuation(GameStats fe, ActivitySnapshot view, long ts) {
        // A null snapshot or view makes this a no-op; the level is stored by its enum name.
        if (fe == null || view == null) return;
        fe.setEvacuationAction(view.getEvacuationLevel().name());
        fe.setEvacuationScore(view.getScore());
        fe.setEvacuationTitle(view.getTitle());
        fe.setEvacuationSummary(view.getSummary());
        fe.setEvacuationReasons(view.getReasons());
        fe.setEvacuationRecordedAtMs(ts);
    }

    /**
     * 装配结算结果
     * @param fe 数据快照
     * @param result 结算结果
     */
    public static void fillResult(GameStats fe, ResultCode result) {
        // Any code other than SUCCESS counts as one failed extract with zero value.
        if (fe == null || result == null) return;

        fe.setMatchResult(result);

        // 统计成功与失败撤离情况
        if (result == ResultCode.SUCCESS) {
            fe.setExtracts(1);
            fe.setFailedExtracts(0);
            // A negative profit is clamped, so -300 records 0 extracted value.
            int profit = Math.max(0, fe.getCurrentProfit());
            fe.setTotalValueExtracted(profit);
        } else {
            fe.setExtracts(0);
            fe.setFailedExtracts(1);
            fe.setTotalValueExtracted(0);
        }
    }

    /**
     * 装配路径指引
     * @param fe 数据快照
     * @param route 最近更新的路径指引
     * @param ts 时间戳
     */
    public static void fillRoute(GameStats fe, RouteAdvice route, long ts) {
        // Speech goes into the summary, the next stop name into the target name, and the waypoint
        // name into the next-hop name.
        if (fe == null || route == null) return;
        fe.setRouteAction(route.getLevel().name());
        fe.setRoutePriority(route.getPriority());
        fe.setRouteTitle(route.getTitle());
        fe.setRouteSummary(route.getSpeech());
        fe.setRouteCurrentNodeId(route.getCurrentNodeId());
        fe.setRouteCurrentName(route.getCurrentName());
        fe.setRouteTargetNodeId(route.getTargetNodeId());
        fe.setRouteTargetName(route.getNextStopName());
        fe.setRouteNextHopNodeId(route.getNextHopNodeId());
        fe.setRouteNextHopName(route.getWaypointName());
        fe.setRouteExtractNodeId(route.getExtractNodeId());
        fe.setRouteExtractName(route.getExtractName());
        fe.setRouteEstimatedTravelSeconds(route.getEstimatedSeconds());
        fe.setRouteRiskTier(route.getRiskTier());
        fe.setRouteExposureTier(route.getExposureTier());
        fe.setRouteReasons(route.getReasons());
        fe.setRouteRecordedAtMs(ts);
    }

    /**
     * 构建撤离行动指引指纹
     * @param view 最近的撤离点快照
     * @return 指纹
     */
    public static String evacuationKey(ActivitySnapshot view) {
        // Reasons are trimmed, deduplicated and sorted, so the same reasons in another order give
        // the same fingerprint.
        if (view == null) {
            return "";
        }
        return "evacuation|"
                + view.getEvacuationLevel() + "|"
                + view.getScore() + "|"
                + trimToEmpty(view.getTitle()) + "|"
                + trimToEmpty(view.getSummary()) + "|"
                + joinSorted(view.getReasons());
    }

    /**
     * 构建路径指引指纹
     * @param route 最近的路径指引
     * @return 指纹
     */
    public static String routeKey(RouteAdvice route) {
        // Only the target, priority, travel seconds, risk tier, speech and reasons take part, so a
        // change in exposure tier or current node alone leaves the fingerprint unchanged and
        // updateRoute skips it.
        if (route == null) {
            return "";
        }
        return "route|"
                + route.getTargetNodeId() + "|"
                + route.getPriority() + "|"
                + route.getEstimatedSeconds() + "|"
                + route.getRiskTier() + "|"
                + route.getSpeech() + "|"
                + joinSorted(route.getReasons());
    }

    /**
     * 构建快照指纹（用于完整快照去重）
     */
    public static String fullSnapshotKey(GameStats fe) {
        // A time step of 1 keeps remaining and elapsed seconds exact, and the advice fields are
        // included.
        return buildSignature(fe, 1, true);
    }



    /**
     * Integer.MAX_VALUE passes through unchanged, which collect uses as the remaining time when
     * there is no coordinator; negative values become 0 and divisors below 1 count as 1, so 95
     * with step 30 gives 3.
     */
    public static int safeDivide(int value, int divisor) {
        if (value == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, value) / Math.max(1, divisor);
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Trims, drops blanks, removes duplicates, sorts in natural order and joins with commas, so ["
     * b","a","b"] gives "a,b".
     */
    public static String joinSorted(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        LinkedHashSet<String> sorted = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = trimToEmpty(value);
            if (!normalized.isEmpty()) {
                sorted.add(normalized);
            }
        }
        List<String> sortedList = new ArrayList<>(sorted);
        Collections.sort(sortedList);
        return String.join(",", sortedList);
    }


    /**
     * A 30-second step buckets the times, so remaining 61 and 89 both give 2 and share a key; only
     * a null snapshot gives an empty key.
     */
    public static String hashedDeltaKey(GameStats fe) {
        String signature = buildSignature(fe, 30, true);
        if (signature.isEmpty()) {
            return "";
        }
        return "delta:v1:sha256:" + sha256Hex(signature);
    }

    /**
     * Appends key=value; pairs in a fixed order, with remaining and elapsed time divided by
     * timeStep; includeAdvice adds the evacuation and route fields.
     */
    public static String buildSignature(GameStats fe, int timeStep, boolean includeAdvice) {
        if (fe == null) return "";

        StringBuilder builder = new StringBuilder();

        // 基础信息
        appendField(builder, "", fe.isInMatch());
        appendField(builder, "result", fe.getMatchResult());
        appendField(builder, "map", fe.getCurrentMap());
        appendField(builder, "", fe.getCurrentSod());
        appendField(builder, "", fe.getCurrentLocation());
        appendField(builder, "", fe.getLastLocation());
        appendField(builder, "birth", fe.getBirthLocation());
        appendField(builder, "remain", safeDivide(fe.getRemainingSeconds(), timeStep));

        // The long elapsed time is clamped into int range before safeDivide.
        int elapsed = (int) Math.min(Integer.MAX_VALUE, fe.getMatchElapsedSeconds());
        appendField(builder, "elapsed", safeDivide(elapsed, timeStep));

        // 关键数值
        appendField(builder, "profit", fe.getCurrentProfit());
        appendField(builder, "equip", fe.getEquipmentValue());
        appendField(builder, "huff", fe.getHuffCoinCount());
        appendField(builder, "triangle", fe.getTriangleCoinCount());
        appendField(builder, "kill", fe.getCurrentKillCount());

        // 物品变化
        appendField(builder, "meGoods", joinSorted(fe.getMeDetectedGoods()));
        appendField(builder, "enemyGoods", joinSorted(fe.getEnemyDetectedGoods()));
        appendField(builder, "redItems", joinSorted(fe.getDetectedRedItems()));

        if (includeAdvice) {
            appendField(builder, "evacuation", fe.getEvacuationAction());
            appendField(builder, "evacuationScore", fe.getEvacuationScore());
            appendField(builder, "route", fe.getRouteAction());
            appendField(builder, "routeTarget", fe.getRouteTargetName());
            appendField(builder, "routeNext", fe.getRouteNextHopName());
            appendField(builder, "routeExtract", fe.getRouteExtractName());
        }

        return builder.toString();
    }

    /**
     * A null value is written as an empty value, so null and "" produce the same text.
     */
    public static void appendField(StringBuilder builder, String key, Object value) {
        builder.append(key)
                .append('=')
                .append(value == null ? "" : value)
                .append(';');
    }

    public static String sha256Hex(String raw) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(String.format("", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must exist on every Java platform, so this is rethrown unchecked and callers
            // handle no checked exception.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Only reports whether a save is due and records nothing; a null snapshot or empty key gives
     * false.
     */
    public boolean saveIfChanged(GameStats fe) {
        if (fe == null) return false;

        String key = computeAndStoreKey(fe);
        if (key.isEmpty()) {
            return false;
        }

        long ts = timestampOf(fe);
        synchronized (lock) {
            // A snapshot with a match result is final and skips the throttle.
            boolean finalSave = fe.getMatchResult() != null;
            return shouldWrite(key, ts, finalSave);
        }
    }



    /**
     * With the last save at 10000 ms, a new key at 13000 is refused and one at 15000 is accepted;
     * a key equal to the last saved one is refused even when final.
     */
    public final boolean shouldWrite(String key, long ts, boolean finalSave) {
        // 与上次指纹一致直接跳过
        if (key.equals(lastSavedKey)) {
            return false;
        }

        // 终局必然落盘
        if (finalSave) {
            return true;
        }

        // 5秒限流
        long minInterval = 5000;
        return lastSavedTime <= 0 || ts - lastSavedTime >= minInterval;
    }

    /**
     * Double-checked creation: the second null test inside the class lock stops two threads from
     * both creating an instance.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (DataCollector.class) {
                if (instance == null) {
                    instance = new DataCollector(context);
                }
            }
        }
    }

    /**
     * Each call builds a new snapshot stamped with the current elapsed realtime, computes its
     * signature, passes it to emitSnapshot and returns it.
     */
    public GameStats collect(DeltaOrchestrator coordinator) {
        // 创建GameStats对象
        long collectedAt = SystemClock.elapsedRealtime();
        GameStats fe = new GameStats();
        fe.setCollectedAtRealtimeMs(collectedAt);

        // With no coordinator the snapshot is out of match, and its remaining time is set to
        // Integer.MAX_VALUE, which safeDivide leaves as is.
        if (coordinator == null) {
            fe.setInMatch(false);
            fe.setRemainingSeconds(Integer.MAX_VALUE);
            computeAndStoreKey(fe);
            emitSnapshot(fe);
            return fe;
        }

        // The match start time lets isThresholdMet drop goods seen before this match.
        boolean inMatch = coordinator.isInMatch();
        long matchStartAt = coordinator.getMatchStartMillis();
        LocationState locationManager = LocationState.getInstance();
        GoodsDetector session = currentSession();

        // 物品识别阈值控制
        List<String> primaryGoods = new ArrayList<>();
        List<String> secondaryGoods = new ArrayList<>();
        long goodsLastDetectedAt = 0;
        long meGoodsLastDetectedAt = 0;
        long enemyGoodsLastDetectedAt = 0;
        if (session != null) {
            goodsLastDetectedAt = session.getLatestResultTime();
            meGoodsLastDetectedAt = session.getPrimaryResultTime();
            enemyGoodsLastDetectedAt = session.getSecondaryResultTime();
            if (isThresholdMet(meGoodsLastDetectedAt, matchStartAt, inMatch)) {
                primaryGoods = normalizeList(session.getPrimaryGoods());
            }
            if (isThresholdMet(enemyGoodsLastDetectedAt, matchStartAt, inMatch)) {
                secondaryGoods = normalizeList(session.getSecondaryGoods());
            }
        }

        // The two sides are merged first so known items are found on both.
        List<String> mergedGoods = mergeLists(primaryGoods, secondaryGoods);
        List<String> redItems = filterKnownItems(mergedGoods);
        long elapsedSeconds = coordinator.getElapsedSeconds();

        fe.setInMatch(inMatch);
        fe.setRemainingSeconds(coordinator.getRemainingSeconds());
        fe.setCurrentMap(coordinator.getCurrentMap());
        fe.setSod(coordinator.getSupplyLocation());

        // 设置位置信息
        fe.setCurrentLocation(locationManager.getCurrentLocation());
        fe.setLastLocation(locationManager.getPreviousLocation());
        fe.setBirthLocation(locationManager.getRouteLocation());

        // 设置游戏数据
        fe.setCurrentProfit(coordinator.getLootValue());
        fe.setCurrentProfitDisplay(coordinator.getLootSummary());
        fe.setEquipmentValue(coordinator.getEquipmentValue());
        fe.setHuffCoinCount(coordinator.getCashBalance());
        fe.setTriangleCoinCount(coordinator.getSquadCount());
        // The kill count is stored both as total kills and as the current kill count.
        fe.setKills(coordinator.getKillCount());
        fe.setCurrentKillCount(coordinator.getKillCount());
        fe.setRedItemsCount(redItems.size());

        fe.setDetectedGoods(mergedGoods);
        fe.setMeDetectedGoods(primaryGoods);
        fe.setEnemyDetectedGoods(secondaryGoods);
        fe.setDetectedRedItems(redItems);
        fe.setGameStartRealtimeMs(matchStartAt);
        fe.setMatchElapsedSeconds(elapsedSeconds);
        fe.setPlayTime(elapsedSeconds);
        fe.setGoodsLastDetectedAtMs(goodsLastDetectedAt);
        fe.setMeLastDetectedAtMs(meGoodsLastDetectedAt);
        fe.setEnemyLastDetectedAtMs(enemyGoodsLastDetectedAt);

        // The signature is set on the returned snapshot; store computes it again on the merged
        // copy.
        computeAndStoreKey(fe);
        emitSnapshot(fe);
        return fe;
    }

    /**
     * The merge works on a copy, so the caller's snapshot never receives advice or result fields.
     */
    public final void emitSnapshot(GameStats fe) {
        String key;

        synchronized (lock) {
            GameStats merged = fe.copy();
            fillCommon(merged);
            if (lastResult != null) {
                fillResult(merged, lastResult);
            }

            // 终局补全与指纹生成在锁内完成
            key = fullSnapshotKey(merged);
            // Stored only when it is the first snapshot, its key changed, or 1000 ms passed since
            // the last stored one.
            if (shouldEmit(merged, key)) {

                store(merged, key);
            }
        }
    }

    /**
     * An equal fingerprint returns early; otherwise the view is kept for later merges and a copy
     * of the stored snapshot with the new advice is stored without the shouldEmit check.
     */
    public void updateEvacuation(ActivitySnapshot view) {
        if (view == null) return;
        long now = SystemClock.elapsedRealtime();
        String signature = evacuationKey(view);
        synchronized (lock) {
            if (signature.equals(lastEvacuationKey)) return;
            lastEvacuationKey = signature;
            lastEvacuation = view;
            evacuationTimestamp = now;
            // The stored snapshot is copied so the stored object is not changed in place.
            GameStats merged = snapshot.copy();
            fillEvacuation(merged, view, now);
            emit(merged);
        }
    }

    public void updateRoute(RouteAdvice route) {
        if (route == null) return;
        long now = SystemClock.elapsedRealtime();
        String signature = routeKey(route);
        synchronized (lock) {
            if (signature.equals(lastRouteKey)) return;
            lastRouteKey = signature;
            lastRoute = route;
            routeTimestamp = now;
            GameStats merged = snapshot.copy();
            fillRoute(merged, route, now);
            emit(merged);
        }
    }

    /**
     * The given snapshot, or the stored one when it is null, is copied and completed with advice
     * and result; lastResult makes later emitSnapshot calls carry the result too.
     */
    public void updateResult(ResultCode result, GameStats data) {
        if (result == null) return;

        synchronized (lock) {
            lastResult = result;
            GameStats merged = data != null ? data : snapshot;
            GameStats finalSnapshot = merged.copy();
            fillCommon(finalSnapshot);
            fillResult(finalSnapshot, result);
            emit(finalSnapshot);
        }
    }


    /**
     * Outside a match and without a result, advice is not merged; a null lastEvacuation or
     * lastRoute is skipped by the fill methods.
     */
    public final void fillCommon(GameStats fe) {
        if (!fe.isInMatch() && fe.getMatchResult() == null) return;
        fillEvacuation(fe, lastEvacuation, evacuationTimestamp);
        fillRoute(fe, lastRoute, routeTimestamp);
    }

    /**
     * Clears all advice, result and fingerprint state together, so after this the next
     * emitSnapshot is always stored.
     */
    public void reset() {
        synchronized (lock) {
            lastEvacuation = null;
            lastRoute = null;
            lastResult = null;
            evacuationTimestamp = 0;
            routeTimestamp = 0;
            lastDeltaHash = "";
            lastDeltaTime = 0;
            lastEvacuationKey = "";
            lastRouteKey = "";
            lastSavedKey = "";
            lastSavedTime = 0;
            snapshot = new GameStats();
        }
    }

    /**
     * Stores without asking shouldEmit.
     */
    public final void emit(GameStats fe) {
        String key = fullSnapshotKey(fe);
        store(fe, key);
    }

    /**
     * lastDeltaHash holds the full-snapshot key from the caller, while the snapshot gets the
     * 30-second hashed key as its signature; a snapshot with no collect time leaves lastDeltaTime
     * unchanged.
     */
    public final void store(GameStats fe, String key) {
        if (fe == null) return;
        computeAndStoreKey(fe);
        this.snapshot = fe;
        lastDeltaHash = key;
        if (fe.getCollectedAtRealtimeMs() > 0) {
            lastDeltaTime = fe.getCollectedAtRealtimeMs();
        }
    }

    /**
     * With lastDeltaTime 20000 and the same key, a snapshot collected at 20600 is refused and one
     * at 21000 is accepted.
     */
    public final boolean shouldEmit(GameStats merged, String key) {
        if (lastDeltaTime <= 0) return true;
        if (!key.equals(lastDeltaHash)) return true;
        long ts = merged == null ? 0 : merged.getCollectedAtRealtimeMs();
        return ts > 0 && ts - lastDeltaTime >= 1000;
    }

    /**
     * 获取最近一次快照（线程安全拷贝）
     */
    public GameStats snapshotCopy() {
        // The copy keeps callers from changing the stored snapshot outside the lock.
        synchronized (lock) {
            return snapshot.copy();
        }
    }

    /**
     * Writes the key into the snapshot as its signature as well as returning it.
     */
    public static String computeAndStoreKey(GameStats fe) {
        if (fe == null) return "";
        String key = hashedDeltaKey(fe);
        fe.setSnapshotSignature(key);
        return key;
    }


    /**
     * Marks this snapshot's key and time as saved, which is what later saveIfChanged calls compare
     * against.
     */
    public void recordEvent(GameStats fe) {
        if (fe == null) return;
        String key = computeAndStoreKey(fe);
        if (key.isEmpty()) return;

        long ts = timestampOf(fe);
        synchronized (lock) {
            setLastSaved(key, ts);
        }
    }

    /**
     * Callers must hold lock; recordEvent does.
     */
    public final void setLastSaved(String key, long ts) {
        lastSavedKey = key;
        lastSavedTime = ts;
    }
}
