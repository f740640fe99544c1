/*
 * Holds the per-match incremental snapshot that SnapshotFingerprint.encodeDelta flattens, with
 * nested EvacuationVO and RouteVO objects for the evacuation advice and the route plan. Gson reads
 * each field from either its full JSON name or its one-letter alternate key, and writes the full
 * name. The letters are scoped to each class's own JSON object, so "a" means sourceSignature at
 * the top level but action inside both nested classes, while uppercase "A" and "B" name evacuation
 * and route. Every accessor reads or writes its field directly, without validation, defaults or
 * copying, so fields stay null until set or parsed.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * 单场增量短期记忆快照。
 */
public class DeltaShortMemorySnapshotVO {

    /** 是否处于对局内。 */
    @SerializedName(alternate = "c", value = "inMatch")
    private Boolean inMatch;

    /** 结算结果。 */
    @SerializedName(alternate = "d", value = "result")
    private String result;

    /** 本轮对局剩余时间，单位为秒。 */
    @SerializedName(alternate = "e", value = "remainingSeconds")
    private Integer remainingSeconds;

    /** 对局已进行时间，单位为秒。 */
    @SerializedName(alternate = "f", value = "matchElapsedSeconds")
    private Long matchElapsedSeconds;

    /** 本轮对局地图。 */
    @SerializedName(alternate = "g", value = "currentMap")
    private String currentMap;

    /** 本轮对局 SOD 值。 */
    @SerializedName(alternate = "h", value = "currentSod")
    private String currentSod;

    /** 当前地点。 */
    @SerializedName(alternate = "i", value = "currentLocation")
    private String currentLocation;

    /** 上一个地点。 */
    @SerializedName(alternate = "j", value = "lastLocation")
    private String lastLocation;

    /** 出生点。 */
    @SerializedName(alternate = "k", value = "birthLocation")
    private String birthLocation;

    /** 当前收益。 */
    @SerializedName(alternate = "l", value = "currentProfit")
    private Integer currentProfit;

    /** 当前收益的展示文本。 */
    @SerializedName(alternate = "m", value = "currentProfitDisplay")
    private String currentProfitDisplay;

    /** 当前装备价值。 */
    @SerializedName(alternate = "n", value = "equipmentValue")
    private Integer equipmentValue;

    /** 哈夫币数量。 */
    @SerializedName(alternate = "o", value = "huffCoinCount")
    private Long huffCoinCount;

    /** 三角币数量。 */
    @SerializedName(alternate = "p", value = "triangleCoinCount")
    private Integer triangleCoinCount;

    /** 当前击杀数。 */
    @SerializedName(alternate = "q", value = "currentKillCount")
    private Integer currentKillCount;

    /** 爆头数。 */
    @SerializedName(alternate = "r", value = "headshots")
    private Integer headshots;

    /** 狗脸数量。 */
    @SerializedName(alternate = "s", value = "dogfaceCount")
    private Integer dogfaceCount;

    /** 击倒数量。 */
    @SerializedName(alternate = "t", value = "knockdownCount")
    private Integer knockdownCount;

    /** 我方检测到的物品。 */
    @SerializedName(alternate = "u", value = "meDetectedGoods")
    private List<String> meDetectedGoods;

    /** 敌方检测到的物品。 */
    @SerializedName(alternate = "v", value = "enemyDetectedGoods")
    private List<String> enemyDetectedGoods;

    /** 检测到的红色物品。 */
    @SerializedName(alternate = "w", value = "detectedRedItems")
    private List<String> detectedRedItems;

    /** 成功撤离次数。 */
    @SerializedName(alternate = "x", value = "extracts")
    private Integer extracts;

    /** 撤离失败次数。 */
    @SerializedName(alternate = "y", value = "failedExtracts")
    private Integer failedExtracts;

    /** 累计撤离的物资总价值。 */
    @SerializedName(alternate = "z", value = "totalValueExtracted")
    private Integer totalValueExtracted;

    /** 来源签名；非空时直接作为增量快照的指纹。 */
    @SerializedName(alternate = "a", value = "sourceSignature")
    private String sourceSignature;

    /** 当前阶段。 */
    @SerializedName(alternate = "b", value = "phase")
    private String phase;

    /** 路线规划。 */
    @SerializedName(alternate = "B", value = "route")
    private RouteVO route;

    /** 撤离建议。 */
    @SerializedName(alternate = "A", value = "evacuation")
    private EvacuationVO evacuation;

    /**
     * encodeDelta puts this in slot 10 after trimming; a blank or null value leaves the slot empty
     * but still counted.
     */
    public String getBirthLocation() {
        return birthLocation;
    }

    /**
     * Slot 16; rendered by String.valueOf, so 0 encodes as "0" and stays distinct from null, which
     * leaves the slot empty.
     */
    public Integer getCurrentKillCount() {
        return currentKillCount;
    }

    /**
     * Slot 8, followed by lastLocation in 9 and birthLocation in 10; because the slots are
     * positional, swapping values among the three changes the encoded text.
     */
    public String getCurrentLocation() {
        return currentLocation;
    }

    public String getCurrentMap() {
        return currentMap;
    }

    /**
     * Both the number (slot 11) and its display text (slot 12) are encoded, so a change to the
     * display text alone still changes the fingerprint.
     */
    public Integer getCurrentProfit() {
        return currentProfit;
    }

    public String getCurrentProfitDisplay() {
        return currentProfitDisplay;
    }

    public String getCurrentSod() {
        return currentSod;
    }

    /**
     * Returns the stored list itself; encodeDelta trims, drops blank entries and sorts it, so ["
     * b", "a"] encodes as "a,b" in slot 22.
     */
    public List<String> getDetectedRedItems() {
        return detectedRedItems;
    }

    public Integer getDogfaceCount() {
        return dogfaceCount;
    }

    public List<String> getEnemyDetectedGoods() {
        return enemyDetectedGoods;
    }

    public Integer getEquipmentValue() {
        return equipmentValue;
    }

    /**
     * Encoded after the 25-slot block, and only when at least one of its encoded fields is
     * nonblank.
     */
    public EvacuationVO getEvacuation() {
        return evacuation;
    }

    public Integer getExtracts() {
        return extracts;
    }

    public Integer getFailedExtracts() {
        return failedExtracts;
    }

    public Integer getHeadshots() {
        return headshots;
    }

    /**
     * Long here while triangleCoinCount is Integer; both are rendered as decimal text, so the type
     * does not affect the encoding.
     */
    public Long getHuffCoinCount() {
        return huffCoinCount;
    }

    /**
     * Three states: true, false and null, encoded in slot 2 as "true", "false" or an empty slot.
     */
    public Boolean getInMatch() {
        return inMatch;
    }

    public Integer getKnockdownCount() {
        return knockdownCount;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    /**
     * Slot 5; if a JSON object carries both "matchElapsedSeconds" and "f", Gson keeps the value it
     * reads last.
     */
    public Long getMatchElapsedSeconds() {
        return matchElapsedSeconds;
    }

    public List<String> getMeDetectedGoods() {
        return meDetectedGoods;
    }

    /**
     * Slot 1 of encodeDelta, so a delta with only phase "P" set encodes as "P" followed by 24
     * pipes.
     */
    public String getPhase() {
        return phase;
    }

    public Integer getRemainingSeconds() {
        return remainingSeconds;
    }

    public String getResult() {
        return result;
    }

    /**
     * Encoded last, after the evacuation part, and skipped when every encoded route field is
     * blank.
     */
    public RouteVO getRoute() {
        return route;
    }

    /**
     * When this is nonblank after trimming, encodeDelta returns it alone and none of the other
     * fields reach the fingerprint.
     */
    public String getSourceSignature() {
        return sourceSignature;
    }

    public Integer getTotalValueExtracted() {
        return totalValueExtracted;
    }

    public Integer getTriangleCoinCount() {
        return triangleCoinCount;
    }

    public void setBirthLocation(String birthLocation) {
        this.birthLocation = birthLocation;
    }

    public void setCurrentKillCount(Integer currentKillCount) {
        this.currentKillCount = currentKillCount;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setCurrentMap(String currentMap) {
        this.currentMap = currentMap;
    }

    public void setCurrentProfit(Integer currentProfit) {
        this.currentProfit = currentProfit;
    }

    public void setCurrentProfitDisplay(String currentProfitDisplay) {
        this.currentProfitDisplay = currentProfitDisplay;
    }

    public void setCurrentSod(String currentSod) {
        this.currentSod = currentSod;
    }

    public void setDetectedRedItems(List<String> detectedRedItems) {
        this.detectedRedItems = detectedRedItems;
    }

    public void setDogfaceCount(Integer dogfaceCount) {
        this.dogfaceCount = dogfaceCount;
    }

    public void setEnemyDetectedGoods(List<String> enemyDetectedGoods) {
        this.enemyDetectedGoods = enemyDetectedGoods;
    }

    public void setEquipmentValue(Integer equipmentValue) {
        this.equipmentValue = equipmentValue;
    }

    public void setEvacuation(EvacuationVO evacuation) {
        this.evacuation = evacuation;
    }

    public void setExtracts(Integer extracts) {
        this.extracts = extracts;
    }

    public void setFailedExtracts(Integer failedExtracts) {
        this.failedExtracts = failedExtracts;
    }

    public void setHeadshots(Integer headshots) {
        this.headshots = headshots;
    }

    public void setHuffCoinCount(Long huffCoinCount) {
        this.huffCoinCount = huffCoinCount;
    }

    public void setInMatch(Boolean inMatch) {
        this.inMatch = inMatch;
    }

    public void setKnockdownCount(Integer knockdownCount) {
        this.knockdownCount = knockdownCount;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void setMatchElapsedSeconds(Long matchElapsedSeconds) {
        this.matchElapsedSeconds = matchElapsedSeconds;
    }

    /**
     * Stores the given reference, so later changes the caller makes to that list show through this
     * object and in any fingerprint taken afterwards.
     */
    public void setMeDetectedGoods(List<String> meDetectedGoods) {
        this.meDetectedGoods = meDetectedGoods;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setRemainingSeconds(Integer remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setRoute(RouteVO route) {
        this.route = route;
    }

    /**
     * Setting "  sig " makes the delta encode as "sig"; setting null or a blank value makes
     * encodeDelta fall back to the field-based encoding.
     */
    public void setSourceSignature(String sourceSignature) {
        this.sourceSignature = sourceSignature;
    }

    public void setTotalValueExtracted(Integer totalValueExtracted) {
        this.totalValueExtracted = totalValueExtracted;
    }

    public void setTriangleCoinCount(Integer triangleCoinCount) {
        this.triangleCoinCount = triangleCoinCount;
    }

    /**
     * encodeEvacuation reads this as action|score|title|summary|reasons; recordedAtMs is not part
     * of that text, so two advices differing only in it fingerprint the same.
     */
    public static class EvacuationVO {
        @SerializedName(alternate = "a", value = "action")
        private String action;
        @SerializedName(alternate = "b", value = "score")
        private Integer score;
        @SerializedName(alternate = "c", value = "title")
        private String title;
        @SerializedName(alternate = "d", value = "summary")
        private String summary;
        @SerializedName(alternate = "e", value = "reasons")
        private List<String> reasons;
        /**
         * The only field of this class that encodeEvacuation does not read.
         */
        @SerializedName(alternate = "f", value = "recordedAtMs")
        private Long recordedAtMs;

        public String getAction() {
            return action;
        }

        /**
         * Trimmed, stripped of blanks and sorted when encoded, so the order of reasons does not
         * affect the fingerprint.
         */
        public List<String> getReasons() {
            return reasons;
        }

        public Long getRecordedAtMs() {
            return recordedAtMs;
        }

        /**
         * A score of 0 encodes as "0" while null leaves the slot empty, so the two fingerprint
         * differently.
         */
        public Integer getScore() {
            return score;
        }

        public String getSummary() {
            return summary;
        }

        public String getTitle() {
            return title;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setReasons(List<String> reasons) {
            this.reasons = reasons;
        }

        public void setRecordedAtMs(Long recordedAtMs) {
            this.recordedAtMs = recordedAtMs;
        }

        public void setScore(Integer score) {
            this.score = score;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * encodeRoute reads sixteen slots in declaration order from action through reasons;
     * recordedAtMs is left out of that encoding.
     */
    public static class RouteVO {
        @SerializedName(alternate = "a", value = "action")
        private String action;
        @SerializedName(alternate = "b", value = "priority")
        private Integer priority;
        @SerializedName(alternate = "c", value = "title")
        private String title;
        @SerializedName(alternate = "d", value = "summary")
        private String summary;
        @SerializedName(alternate = "e", value = "currentNodeId")
        private String currentNodeId;
        @SerializedName(alternate = "f", value = "currentName")
        private String currentName;
        @SerializedName(alternate = "g", value = "targetNodeId")
        private String targetNodeId;
        @SerializedName(alternate = "h", value = "targetName")
        private String targetName;
        @SerializedName(alternate = "i", value = "nextHopNodeId")
        private String nextHopNodeId;
        @SerializedName(alternate = "j", value = "nextHopName")
        private String nextHopName;
        @SerializedName(alternate = "k", value = "extractNodeId")
        private String extractNodeId;
        @SerializedName(alternate = "l", value = "extractName")
        private String extractName;
        @SerializedName(alternate = "m", value = "estimatedTravelSeconds")
        private Integer estimatedTravelSeconds;
        @SerializedName(alternate = "n", value = "riskTier")
        private Integer riskTier;
        @SerializedName(alternate = "o", value = "exposureTier")
        private Integer exposureTier;
        @SerializedName(alternate = "p", value = "reasons")
        private List<String> reasons;
        @SerializedName(alternate = "q", value = "recordedAtMs")
        private Long recordedAtMs;

        public String getAction() {
            return action;
        }

        public String getCurrentName() {
            return currentName;
        }

        public String getCurrentNodeId() {
            return currentNodeId;
        }

        /**
         * Slot 13 of encodeRoute, rendered as decimal text; no range is enforced here.
         */
        public Integer getEstimatedTravelSeconds() {
            return estimatedTravelSeconds;
        }

        /**
         * Slot 15 of encodeRoute, right after riskTier in slot 14; both are plain Integers with no
         * range check here.
         */
        public Integer getExposureTier() {
            return exposureTier;
        }

        public String getExtractName() {
            return extractName;
        }

        public String getExtractNodeId() {
            return extractNodeId;
        }

        public String getNextHopName() {
            return nextHopName;
        }

        public String getNextHopNodeId() {
            return nextHopNodeId;
        }

        public Integer getPriority() {
            return priority;
        }

        /**
         * Slot 16, the last one of the route; encoded sorted and trimmed, so only the set of
         * nonblank reasons matters, duplicates included.
         */
        public List<String> getReasons() {
            return reasons;
        }

        /**
         * Not read by encodeRoute, so changing it alone leaves the route's encoded text unchanged.
         */
        public Long getRecordedAtMs() {
            return recordedAtMs;
        }

        public Integer getRiskTier() {
            return riskTier;
        }

        public String getSummary() {
            return summary;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getTargetNodeId() {
            return targetNodeId;
        }

        public String getTitle() {
            return title;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setCurrentName(String currentName) {
            this.currentName = currentName;
        }

        public void setCurrentNodeId(String currentNodeId) {
            this.currentNodeId = currentNodeId;
        }

        public void setEstimatedTravelSeconds(Integer estimatedTravelSeconds) {
            this.estimatedTravelSeconds = estimatedTravelSeconds;
        }

        public void setExposureTier(Integer exposureTier) {
            this.exposureTier = exposureTier;
        }

        public void setExtractName(String extractName) {
            this.extractName = extractName;
        }

        public void setExtractNodeId(String extractNodeId) {
            this.extractNodeId = extractNodeId;
        }

        public void setNextHopName(String nextHopName) {
            this.nextHopName = nextHopName;
        }

        public void setNextHopNodeId(String nextHopNodeId) {
            this.nextHopNodeId = nextHopNodeId;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        public void setReasons(List<String> reasons) {
            this.reasons = reasons;
        }

        public void setRecordedAtMs(Long recordedAtMs) {
            this.recordedAtMs = recordedAtMs;
        }

        public void setRiskTier(Integer riskTier) {
            this.riskTier = riskTier;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        public void setTargetNodeId(String targetNodeId) {
            this.targetNodeId = targetNodeId;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
