/*
 * Holds a mutable snapshot of one player's match state: running counters, the current map and
 * location strings, loot and coin counts, lists of detected items, timestamps, a match result, and
 * evacuation and route advice with their reasons. Every field is public, so callers can read and
 * write directly, but the setters add rules: each string setter turns null into "", the list
 * setters and list getters go through copyList, and the long setters for times clamp negatives to
 * 0. The copy constructor and copy() build a new snapshot whose lists are separate ArrayLists,
 * while strings and the ResultCode reference are shared.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class GameStats {
    public int kills;
    public int headshots;
    public int deaths;
    public int extracts;
    public int failedExtracts;
    public int totalValueExtracted;
    /**
     * playTime's setter clamps at 0, but setHuffCoinCount does not, so setHuffCoinCount(-3) stores
     * -3 while setPlayTime(-3) stores 0.
     */
    public long playTime;
    public boolean inMatch;
    /**
     * Starts at Integer.MAX_VALUE rather than 0, so a fresh object never reads as having zero
     * seconds left; setRemainingSeconds stores any int unchanged, negatives included.
     */
    public int remainingSeconds = Integer.MAX_VALUE;
    /**
     * String fields start as "" and the setters keep them non-null, but a direct write to one of
     * these public fields can still store null, and the copy constructor passes such a null on
     * unchanged.
     */
    public String currentMap = "";
    public String currentSod = "";
    public String currentLocation = "";
    /**
     * setCurrentLocation does not move the old value into lastLocation; each of the three location
     * fields is set on its own.
     */
    public String lastLocation = "";
    public String birthLocation = "";
    public int currentProfit;
    /**
     * Set independently of currentProfit; nothing in this class keeps the number and its display
     * text in step.
     */
    public String currentProfitDisplay = "";
    public int equipmentValue;
    public long huffCoinCount;
    public int triangleCoinCount;
    public int currentKillCount;
    public int dogfaceCount;
    public int knockdownCount;
    public int redItemsCount;
    /**
     * List fields start as empty ArrayLists, and setters replace the whole list with a copy, so
     * later edits to the caller's list are not seen here; code holding the public field itself can
     * still change the stored list in place.
     */
    public List<String> detectedGoods = new ArrayList();
    public List<String> meDetectedGoods = new ArrayList();
    public List<String> enemyDetectedGoods = new ArrayList();
    public List<String> detectedRedItems = new ArrayList();
    public String snapshotSignature = "";
    /**
     * The realtime millisecond fields, matchElapsedSeconds and the two recorded-at fields are
     * clamped at 0 by their setters, so an input of -5 is stored as 0; 0 is also what a field
     * reads before any setter call.
     */
    public long collectedAtRealtimeMs;
    public long gameStartRealtimeMs;
    public long matchElapsedSeconds;
    public long goodsLastDetectedAtMs;
    public long meLastDetectedAtMs;
    public long enemyLastDetectedAtMs;
    /**
     * Starts null, and setMatchResult stores null as given, so readers must handle a missing
     * result; copies share the same ResultCode reference.
     */
    public ResultCode matchResult;
    public String evacuationAction = "";
    /**
     * evacuationScore and routePriority are stored unclamped, so a negative score or priority is
     * kept as given.
     */
    public int evacuationScore;
    public String routeAction = "";
    public int routePriority;
    public String evacuationTitle = "";
    public String evacuationSummary = "";
    public List<String> evacuationReasons = new ArrayList();
    public long evacuationRecordedAtMs;
    public String routeTitle = "";
    public String routeSummary = "";
    public String routeCurrentNodeId = "";
    public String routeCurrentName = "";
    public String routeTargetNodeId = "";
    public String routeTargetName = "";
    public String routeNextHopNodeId = "";
    public String routeNextHopName = "";
    public String routeExtractNodeId = "";
    public String routeExtractName = "";
    /**
     * Their setters pass values through Math.max(0, value), so -2 becomes 0 and 3 stays 3; direct
     * writes to these fields skip that bound.
     */
    public int routeEstimatedTravelSeconds;
    public int routeRiskTier;
    public int routeExposureTier;
    public List<String> routeReasons = new ArrayList();
    public long routeRecordedAtMs;

    public GameStats() {
    }

    /**
     * Copies straight from the source's fields, not through setters, so no clamping or
     * null-to-empty step runs: a null currentMap stays null and a negative playTime stays
     * negative. Only the six lists are rebuilt, through copyList.
     */
    public GameStats(GameStats gameStats) {
        // A null source leaves every field at its declared default, such as remainingSeconds at
        // Integer.MAX_VALUE and strings at "", instead of throwing.
        if (gameStats == null) {
            return;
        }
        this.kills = gameStats.kills;
        this.headshots = gameStats.headshots;
        this.deaths = gameStats.deaths;
        this.extracts = gameStats.extracts;
        this.failedExtracts = gameStats.failedExtracts;
        this.totalValueExtracted = gameStats.totalValueExtracted;
        this.playTime = gameStats.playTime;
        this.inMatch = gameStats.inMatch;
        this.remainingSeconds = gameStats.remainingSeconds;
        this.currentMap = gameStats.currentMap;
        this.currentSod = gameStats.currentSod;
        this.currentLocation = gameStats.currentLocation;
        this.lastLocation = gameStats.lastLocation;
        this.birthLocation = gameStats.birthLocation;
        this.currentProfit = gameStats.currentProfit;
        this.currentProfitDisplay = gameStats.currentProfitDisplay;
        this.equipmentValue = gameStats.equipmentValue;
        this.huffCoinCount = gameStats.huffCoinCount;
        this.triangleCoinCount = gameStats.triangleCoinCount;
        this.currentKillCount = gameStats.currentKillCount;
        this.dogfaceCount = gameStats.dogfaceCount;
        this.knockdownCount = gameStats.knockdownCount;
        this.redItemsCount = gameStats.redItemsCount;
        // A null list in the source becomes an empty list here, so the copy's lists are not null
        // even when the source's were.
        this.detectedGoods = copyList(gameStats.detectedGoods);
        this.meDetectedGoods = copyList(gameStats.meDetectedGoods);
        this.enemyDetectedGoods = copyList(gameStats.enemyDetectedGoods);
        this.detectedRedItems = copyList(gameStats.detectedRedItems);
        this.snapshotSignature = gameStats.snapshotSignature;
        this.collectedAtRealtimeMs = gameStats.collectedAtRealtimeMs;
        this.gameStartRealtimeMs = gameStats.gameStartRealtimeMs;
        this.matchElapsedSeconds = gameStats.matchElapsedSeconds;
        this.goodsLastDetectedAtMs = gameStats.goodsLastDetectedAtMs;
        this.meLastDetectedAtMs = gameStats.meLastDetectedAtMs;
        this.enemyLastDetectedAtMs = gameStats.enemyLastDetectedAtMs;
        this.matchResult = gameStats.matchResult;
        this.evacuationAction = gameStats.evacuationAction;
        this.evacuationScore = gameStats.evacuationScore;
        this.routeAction = gameStats.routeAction;
        this.routePriority = gameStats.routePriority;
        this.evacuationTitle = gameStats.evacuationTitle;
        this.evacuationSummary = gameStats.evacuationSummary;
        this.evacuationReasons = copyList(gameStats.evacuationReasons);
        this.evacuationRecordedAtMs = gameStats.evacuationRecordedAtMs;
        this.routeTitle = gameStats.routeTitle;
        this.routeSummary = gameStats.routeSummary;
        this.routeCurrentNodeId = gameStats.routeCurrentNodeId;
        this.routeCurrentName = gameStats.routeCurrentName;
        this.routeTargetNodeId = gameStats.routeTargetNodeId;
        this.routeTargetName = gameStats.routeTargetName;
        this.routeNextHopNodeId = gameStats.routeNextHopNodeId;
        this.routeNextHopName = gameStats.routeNextHopName;
        this.routeExtractNodeId = gameStats.routeExtractNodeId;
        this.routeExtractName = gameStats.routeExtractName;
        this.routeEstimatedTravelSeconds = gameStats.routeEstimatedTravelSeconds;
        this.routeRiskTier = gameStats.routeRiskTier;
        this.routeExposureTier = gameStats.routeExposureTier;
        this.routeReasons = copyList(gameStats.routeReasons);
        this.routeRecordedAtMs = gameStats.routeRecordedAtMs;
    }

    /**
     * Maps only null to ""; any other string, blank or not, comes back unchanged, so
     * nullToEmpty(null) is "" and nullToEmpty(" ") is " ".
     */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns a new ArrayList on every call, so the result can be changed without touching the
     * argument. copyList(null) gives an empty list; copyList of [a, b] gives a new list holding
     * the same two element references.
     */
    public static List<String> copyList(List<String> list) {
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    /**
     * Scalar and string getters return the field as stored; only the list getters hand out copies.
     */
    public int getHeadshots() {
        return this.headshots;
    }

    public int getExtracts() {
        return this.extracts;
    }

    public int getFailedExtracts() {
        return this.failedExtracts;
    }

    public int getTotalValueExtracted() {
        return this.totalValueExtracted;
    }

    public boolean isInMatch() {
        return this.inMatch;
    }

    public int getRemainingSeconds() {
        return this.remainingSeconds;
    }

    public String getCurrentMap() {
        return this.currentMap;
    }

    public String getCurrentSod() {
        return this.currentSod;
    }

    public String getCurrentLocation() {
        return this.currentLocation;
    }

    public String getLastLocation() {
        return this.lastLocation;
    }

    public String getBirthLocation() {
        return this.birthLocation;
    }

    public int getCurrentProfit() {
        return this.currentProfit;
    }

    public String getCurrentProfitDisplay() {
        return this.currentProfitDisplay;
    }

    public int getEquipmentValue() {
        return this.equipmentValue;
    }

    public long getHuffCoinCount() {
        return this.huffCoinCount;
    }

    public int getTriangleCoinCount() {
        return this.triangleCoinCount;
    }

    public int getCurrentKillCount() {
        return this.currentKillCount;
    }

    public int getDogfaceCount() {
        return this.dogfaceCount;
    }

    public int getKnockdownCount() {
        return this.knockdownCount;
    }

    public int getRedItemsCount() {
        return this.redItemsCount;
    }

    /**
     * Plain integer setters like this one store negatives unchanged; only routeEstimatedTravelSeconds, routeRiskTier
     * and routeExposureTier clamp at zero.
     */
    public void setKills(int value) {
        this.kills = value;
    }

    public void setExtracts(int value) {
        this.extracts = value;
    }

    public void setFailedExtracts(int value) {
        this.failedExtracts = value;
    }

    public void setTotalValueExtracted(int value) {
        this.totalValueExtracted = value;
    }

    /**
     * A negative play time is stored as 0, so setPlayTime(-100) leaves 0.
     */
    public void setPlayTime(long value) {
        this.playTime = Math.max(0L, value);
    }

    public void setInMatch(boolean value) {
        this.inMatch = value;
    }

    public void setRemainingSeconds(int value) {
        this.remainingSeconds = value;
    }

    public void setCurrentMap(String value) {
        this.currentMap = nullToEmpty(value);
    }

    public void setCurrentSod(String value) {
        this.currentSod = nullToEmpty(value);
    }

    public void setCurrentLocation(String value) {
        this.currentLocation = nullToEmpty(value);
    }

    public void setLastLocation(String value) {
        this.lastLocation = nullToEmpty(value);
    }

    public void setBirthLocation(String value) {
        this.birthLocation = nullToEmpty(value);
    }

    public void setCurrentProfit(int value) {
        this.currentProfit = value;
    }

    public void setCurrentProfitDisplay(String value) {
        this.currentProfitDisplay = nullToEmpty(value);
    }

    public void setEquipmentValue(int value) {
        this.equipmentValue = value;
    }

    public void setHuffCoinCount(long value) {
        this.huffCoinCount = value;
    }

    public void setTriangleCoinCount(int value) {
        this.triangleCoinCount = value;
    }

    public void setCurrentKillCount(int value) {
        this.currentKillCount = value;
    }

    public void setRedItemsCount(int value) {
        this.redItemsCount = value;
    }

    /**
     * Stores a copy, so clearing or editing value afterwards leaves detectedGoods unchanged;
     * setDetectedGoods(null) stores an empty list.
     */
    public void setDetectedGoods(List<String> value) {
        this.detectedGoods = copyList(value);
    }

    /**
     * Returns a fresh copy on each call, so two calls give equal but distinct lists, and edits to
     * either do not reach the stored list.
     */
    public List<String> getMeDetectedGoods() {
        return copyList(this.meDetectedGoods);
    }

    public void setMeDetectedGoods(List<String> value) {
        this.meDetectedGoods = copyList(value);
    }

    public List<String> getEnemyDetectedGoods() {
        return copyList(this.enemyDetectedGoods);
    }

    public void setEnemyDetectedGoods(List<String> value) {
        this.enemyDetectedGoods = copyList(value);
    }

    public List<String> getDetectedRedItems() {
        return copyList(this.detectedRedItems);
    }

    public void setDetectedRedItems(List<String> value) {
        this.detectedRedItems = copyList(value);
    }

    public String getSnapshotSignature() {
        return this.snapshotSignature;
    }

    public void setSnapshotSignature(String value) {
        this.snapshotSignature = nullToEmpty(value);
    }

    public long getCollectedAtRealtimeMs() {
        return this.collectedAtRealtimeMs;
    }

    public void setCollectedAtRealtimeMs(long value) {
        this.collectedAtRealtimeMs = Math.max(0L, value);
    }

    public void setGameStartRealtimeMs(long value) {
        this.gameStartRealtimeMs = Math.max(0L, value);
    }

    public long getMatchElapsedSeconds() {
        return this.matchElapsedSeconds;
    }

    public void setMatchElapsedSeconds(long value) {
        this.matchElapsedSeconds = Math.max(0L, value);
    }

    public void setGoodsLastDetectedAtMs(long value) {
        this.goodsLastDetectedAtMs = Math.max(0L, value);
    }

    public void setMeLastDetectedAtMs(long value) {
        this.meLastDetectedAtMs = Math.max(0L, value);
    }

    public void setEnemyLastDetectedAtMs(long value) {
        this.enemyLastDetectedAtMs = Math.max(0L, value);
    }

    public ResultCode getMatchResult() {
        return this.matchResult;
    }

    public void setMatchResult(ResultCode value) {
        this.matchResult = value;
    }

    public String getEvacuationAction() {
        return this.evacuationAction;
    }

    public void setEvacuationAction(String value) {
        this.evacuationAction = nullToEmpty(value);
    }

    public int getEvacuationScore() {
        return this.evacuationScore;
    }

    public void setEvacuationScore(int value) {
        this.evacuationScore = value;
    }

    public String getRouteAction() {
        return this.routeAction;
    }

    public void setRouteAction(String value) {
        this.routeAction = nullToEmpty(value);
    }

    public int getRoutePriority() {
        return this.routePriority;
    }

    public void setRoutePriority(int value) {
        this.routePriority = value;
    }

    public String getEvacuationTitle() {
        return this.evacuationTitle;
    }

    public void setEvacuationTitle(String value) {
        this.evacuationTitle = nullToEmpty(value);
    }

    public String getEvacuationSummary() {
        return this.evacuationSummary;
    }

    public void setEvacuationSummary(String value) {
        this.evacuationSummary = nullToEmpty(value);
    }

    public List<String> getEvacuationReasons() {
        return copyList(this.evacuationReasons);
    }

    public void setEvacuationReasons(List<String> value) {
        this.evacuationReasons = copyList(value);
    }

    public long getEvacuationRecordedAtMs() {
        return this.evacuationRecordedAtMs;
    }

    public void setEvacuationRecordedAtMs(long value) {
        this.evacuationRecordedAtMs = Math.max(0L, value);
    }

    public String getRouteTitle() {
        return this.routeTitle;
    }

    public void setRouteTitle(String value) {
        this.routeTitle = nullToEmpty(value);
    }

    public String getRouteSummary() {
        return this.routeSummary;
    }

    public void setRouteSummary(String value) {
        this.routeSummary = nullToEmpty(value);
    }

    public String getRouteCurrentNodeId() {
        return this.routeCurrentNodeId;
    }

    public void setRouteCurrentNodeId(String value) {
        this.routeCurrentNodeId = nullToEmpty(value);
    }

    public String getRouteCurrentName() {
        return this.routeCurrentName;
    }

    public void setRouteCurrentName(String value) {
        this.routeCurrentName = nullToEmpty(value);
    }

    public String getRouteTargetNodeId() {
        return this.routeTargetNodeId;
    }

    public void setRouteTargetNodeId(String value) {
        this.routeTargetNodeId = nullToEmpty(value);
    }

    public String getRouteTargetName() {
        return this.routeTargetName;
    }

    public void setRouteTargetName(String value) {
        this.routeTargetName = nullToEmpty(value);
    }

    public String getRouteNextHopNodeId() {
        return this.routeNextHopNodeId;
    }

    public void setRouteNextHopNodeId(String value) {
        this.routeNextHopNodeId = nullToEmpty(value);
    }

    public String getRouteNextHopName() {
        return this.routeNextHopName;
    }

    public void setRouteNextHopName(String value) {
        this.routeNextHopName = nullToEmpty(value);
    }

    public String getRouteExtractNodeId() {
        return this.routeExtractNodeId;
    }

    public void setRouteExtractNodeId(String value) {
        this.routeExtractNodeId = nullToEmpty(value);
    }

    public String getRouteExtractName() {
        return this.routeExtractName;
    }

    public void setRouteExtractName(String value) {
        this.routeExtractName = nullToEmpty(value);
    }

    public int getRouteEstimatedTravelSeconds() {
        return this.routeEstimatedTravelSeconds;
    }

    public void setRouteEstimatedTravelSeconds(int value) {
        this.routeEstimatedTravelSeconds = Math.max(0, value);
    }

    public int getRouteRiskTier() {
        return this.routeRiskTier;
    }

    public void setRouteRiskTier(int value) {
        this.routeRiskTier = Math.max(0, value);
    }

    public int getRouteExposureTier() {
        return this.routeExposureTier;
    }

    public void setRouteExposureTier(int value) {
        this.routeExposureTier = Math.max(0, value);
    }

    public List<String> getRouteReasons() {
        return copyList(this.routeReasons);
    }

    public void setRouteReasons(List<String> value) {
        this.routeReasons = copyList(value);
    }

    public long getRouteRecordedAtMs() {
        return this.routeRecordedAtMs;
    }

    public void setRouteRecordedAtMs(long value) {
        this.routeRecordedAtMs = Math.max(0L, value);
    }

    /**
     * Alias for setCurrentSod, so both names write the same field under the same null-to-empty
     * rule.
     */
    public void setSod(String value) {
        setCurrentSod(value);
    }

    /**
     * Same as new GameStats(this): the lists are separate, while every other field is shared by
     * value or by reference.
     */
    public GameStats copy() {
        return new GameStats(this);
    }

    @Override
    public String toString() {
        // Output covers fields only up to routePriority; evacuationTitle and everything after it are
        // not printed, so two objects can print alike yet differ. huffCoinCount and
        // triangleCoinCount appear in quotes although they are numbers.
        return "GameStats{kills=" + this.kills + ", headshots=" + this.headshots + ", deaths=" + this.deaths +
                ", extracts=" + this.extracts + ", failedExtracts=" + this.failedExtracts + ", totalValueExtracted=" + this.totalValueExtracted +
                ", playTime=" + this.playTime + ", inMatch=" + this.inMatch + ", remainingSeconds=" + this.remainingSeconds +
                ", currentMap='" + this.currentMap + "', currentSod='" + this.currentSod + "', currentLocation='" + this.currentLocation +
                "', lastLocation='" + this.lastLocation + "', birthLocation='" + this.birthLocation + "', currentProfit=" + this.currentProfit +
                ", currentProfitDisplay='" + this.currentProfitDisplay + "', equipmentValue=" + this.equipmentValue +
                ", huffCoinCount='" + this.huffCoinCount + "', triangleCoinCount='" + this.triangleCoinCount +
                "', currentKillCount=" + this.currentKillCount + ", dogfaceCount=" + this.dogfaceCount + ", knockdownCount=" + this.knockdownCount +
                ", redItemsCount=" + this.redItemsCount + ", detectedGoods=" + this.detectedGoods +
                ", meDetectedGoods=" + this.meDetectedGoods + ", enemyDetectedGoods=" + this.enemyDetectedGoods +
                ", detectedRedItems=" + this.detectedRedItems + ", snapshotSignature='" + this.snapshotSignature +
                "', collectedAtRealtimeMs=" + this.collectedAtRealtimeMs + ", gameStartRealtimeMs=" + this.gameStartRealtimeMs +
                ", matchElapsedSeconds=" + this.matchElapsedSeconds + ", goodsLastDetectedAtMs=" + this.goodsLastDetectedAtMs +
                ", meLastDetectedAtMs=" + this.meLastDetectedAtMs + ", enemyLastDetectedAtMs=" + this.enemyLastDetectedAtMs +
                ", matchResult=" + this.matchResult + ", evacuationAction='" + this.evacuationAction +
                "', evacuationScore=" + this.evacuationScore + ", routeAction='" + this.routeAction +
                "', routePriority=" + this.routePriority + "}";
    }
}
