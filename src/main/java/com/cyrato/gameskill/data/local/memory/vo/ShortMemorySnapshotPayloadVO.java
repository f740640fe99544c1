/*
 * Describes one game-state snapshot as a tree of plain values. It covers stage identity and
 * timing, the player's board lineup and bench, economy numbers, win and lose streaks, a delta, the
 * current opponent, crafted items, combine suggestions, augments, item components and recognition
 * metadata. The nested classes are static, so each sub-record can be built on its own without an
 * outer instance. Every field is a reference or boxed type, so any value may be null when not set.
 * No setter checks ranges or links between fields.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class ShortMemorySnapshotPayloadVO {
    private String gameId;
    private String stage;
    private String stageType;
    /**
     * Stage is held as text with separate type and order fields. The class never derives one from
     * another, so a caller that sets stage must also set stageType and stageOrder itself.
     */
    private Integer stageOrder;
    private String snapshotType;
    /**
     * firstSeenAt and lastSeenAt are independent Longs, and nothing enforces that firstSeenAt is
     * no later than lastSeenAt.
     */
    private Long firstSeenAt;
    private Long lastSeenAt;
    /**
     * Stored exactly as given; this class never computes it from stage or any other field.
     */
    private String stageSignature;
    private List<BoardUnitVO> myLineup;
    /**
     * winStreak and loseStreak are separate Integers. Nothing checks that at most one of them is
     * non-zero.
     */
    private Integer winStreak;
    private Integer loseStreak;
    /**
     * Only a reference is kept here, so the delta shares state with whatever object the caller
     * passed in.
     */
    private DeltaShortMemorySnapshotVO delta;
    private OpponentSnapshotVO currentOpponent;
    private List<CraftedItemVO> craftedItems;
    private List<CombineRecommendVO> combineRecommends;
    private RecognitionMetaVO recognitionMeta;
    private List<AugmentVO> augments;
    /**
     * gold, exp, level, goldToLevel and hp have no enforced ranges. goldToLevel is stored as
     * given, not computed from gold, exp or level.
     */
    private Integer gold;
    private Integer exp;
    private Integer level;
    private Integer goldToLevel;
    private Integer hp;
    private List<BenchUnitVO> benchUnits;
    /**
     * Bare strings, unlike craftedItems, which also carry a priority and an assigned hero.
     */
    private List<String> itemComponents;

    public List<AugmentVO> getAugments() {
        return this.augments;
    }

    public List<BenchUnitVO> getBenchUnits() {
        return this.benchUnits;
    }

    public List<CombineRecommendVO> getCombineRecommends() {
        return this.combineRecommends;
    }

    public List<CraftedItemVO> getCraftedItems() {
        return this.craftedItems;
    }

    public OpponentSnapshotVO getCurrentOpponent() {
        return this.currentOpponent;
    }

    public DeltaShortMemorySnapshotVO getDelta() {
        return this.delta;
    }

    public Integer getExp() {
        return this.exp;
    }

    public Long getFirstSeenAt() {
        return this.firstSeenAt;
    }

    public String getGameId() {
        return this.gameId;
    }

    public Integer getGold() {
        return this.gold;
    }

    public Integer getGoldToLevel() {
        return this.goldToLevel;
    }

    public Integer getHp() {
        return this.hp;
    }

    public List<String> getItemComponents() {
        return this.itemComponents;
    }

    public Long getLastSeenAt() {
        return this.lastSeenAt;
    }

    public Integer getLevel() {
        return this.level;
    }

    public Integer getLoseStreak() {
        return this.loseStreak;
    }

    public List<BoardUnitVO> getMyLineup() {
        return this.myLineup;
    }

    public RecognitionMetaVO getRecognitionMeta() {
        return this.recognitionMeta;
    }

    public String getSnapshotType() {
        return this.snapshotType;
    }

    public String getStage() {
        return this.stage;
    }

    public Integer getStageOrder() {
        return this.stageOrder;
    }

    public String getStageSignature() {
        return this.stageSignature;
    }

    public String getStageType() {
        return this.stageType;
    }

    public Integer getWinStreak() {
        return this.winStreak;
    }

    public void setAugments(List<AugmentVO> value) {
        this.augments = value;
    }

    public void setBenchUnits(List<BenchUnitVO> value) {
        this.benchUnits = value;
    }

    public void setCombineRecommends(List<CombineRecommendVO> value) {
        this.combineRecommends = value;
    }

    public void setCraftedItems(List<CraftedItemVO> value) {
        this.craftedItems = value;
    }

    public void setCurrentOpponent(OpponentSnapshotVO value) {
        this.currentOpponent = value;
    }

    public void setDelta(DeltaShortMemorySnapshotVO value) {
        this.delta = value;
    }

    public void setExp(Integer value) {
        this.exp = value;
    }

    public void setFirstSeenAt(Long value) {
        this.firstSeenAt = value;
    }

    public void setGameId(String value) {
        this.gameId = value;
    }

    public void setGold(Integer value) {
        this.gold = value;
    }

    public void setGoldToLevel(Integer value) {
        this.goldToLevel = value;
    }

    public void setHp(Integer value) {
        this.hp = value;
    }

    public void setItemComponents(List<String> value) {
        this.itemComponents = value;
    }

    public void setLastSeenAt(Long value) {
        this.lastSeenAt = value;
    }

    public void setLevel(Integer value) {
        this.level = value;
    }

    public void setLoseStreak(Integer value) {
        this.loseStreak = value;
    }

    public void setMyLineup(List<BoardUnitVO> value) {
        this.myLineup = value;
    }

    public void setRecognitionMeta(RecognitionMetaVO value) {
        this.recognitionMeta = value;
    }

    public void setSnapshotType(String value) {
        this.snapshotType = value;
    }

    public void setStage(String value) {
        this.stage = value;
    }

    public void setStageOrder(Integer value) {
        this.stageOrder = value;
    }

    public void setStageSignature(String value) {
        this.stageSignature = value;
    }

    public void setStageType(String value) {
        this.stageType = value;
    }

    public void setWinStreak(Integer value) {
        this.winStreak = value;
    }

    /**
     * One augment held as five free-text fields. quality, type and fitLevel are Strings, so no
     * fixed set of values is enforced.
     */
    public static class AugmentVO {
        private String name;
        private String quality;
        private String type;
        private String effect;
        private String fitLevel;

        public String getEffect() {
            return this.effect;
        }

        public String getFitLevel() {
            return this.fitLevel;
        }

        public String getName() {
            return this.name;
        }

        public String getQuality() {
            return this.quality;
        }

        public String getType() {
            return this.type;
        }

        public void setEffect(String value) {
            this.effect = value;
        }

        public void setFitLevel(String value) {
            this.fitLevel = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setQuality(String value) {
            this.quality = value;
        }

        public void setType(String value) {
            this.type = value;
        }
    }

    /**
     * One bench unit. canUpgrade is stored as given and is never derived from starLevel or from
     * other units.
     */
    public static class BenchUnitVO {
        private String name;
        private String role;
        private Integer starLevel;
        private Boolean canUpgrade;

        public Boolean getCanUpgrade() {
            return this.canUpgrade;
        }

        public String getName() {
            return this.name;
        }

        public String getRole() {
            return this.role;
        }

        public Integer getStarLevel() {
            return this.starLevel;
        }

        public void setCanUpgrade(Boolean value) {
            this.canUpgrade = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setRole(String value) {
            this.role = value;
        }

        public void setStarLevel(Integer value) {
            this.starLevel = value;
        }
    }

    /**
     * One unit on the player's board. It has the same name, role and starLevel fields as
     * BenchUnitVO, but a traits list in place of canUpgrade, and that list is kept by reference.
     */
    public static class BoardUnitVO {
        private String name;
        private String role;
        private Integer starLevel;
        private List<String> traits;

        public String getName() {
            return this.name;
        }

        public String getRole() {
            return this.role;
        }

        public Integer getStarLevel() {
            return this.starLevel;
        }

        public List<String> getTraits() {
            return this.traits;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setRole(String value) {
            this.role = value;
        }

        public void setStarLevel(Integer value) {
            this.starLevel = value;
        }

        public void setTraits(List<String> value) {
            this.traits = value;
        }
    }

    /**
     * A combine suggestion. assignHero names a unit by string, not by a reference to a
     * BoardUnitVO, so nothing keeps the two matched when the lineup changes.
     */
    public static class CombineRecommendVO {
        private String assignHero;
        private String combinePlan;
        private String priority;

        public String getAssignHero() {
            return this.assignHero;
        }

        public String getCombinePlan() {
            return this.combinePlan;
        }

        public String getPriority() {
            return this.priority;
        }

        public void setAssignHero(String value) {
            this.assignHero = value;
        }

        public void setCombinePlan(String value) {
            this.combinePlan = value;
        }

        public void setPriority(String value) {
            this.priority = value;
        }
    }

    /**
     * A crafted item with a free-text priority and a unit named by string, like
     * CombineRecommendVO.
     */
    public static class CraftedItemVO {
        private String name;
        private String priority;
        private String assignHero;

        public String getAssignHero() {
            return this.assignHero;
        }

        public String getName() {
            return this.name;
        }

        public String getPriority() {
            return this.priority;
        }

        public void setAssignHero(String value) {
            this.assignHero = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setPriority(String value) {
            this.priority = value;
        }
    }

    /**
     * The opponent's main strength, reached through OpponentSnapshotVO.corePower. Its hp field is
     * separate from the payload's own hp and is never synced with it.
     */
    public static class OpponentCorePowerVO {
        private String coreCarry;
        private List<String> coreTraits;
        private Integer hp;
        private String strengthNote;

        public String getCoreCarry() {
            return this.coreCarry;
        }

        public List<String> getCoreTraits() {
            return this.coreTraits;
        }

        public Integer getHp() {
            return this.hp;
        }

        public String getStrengthNote() {
            return this.strengthNote;
        }

        public void setCoreCarry(String value) {
            this.coreCarry = value;
        }

        public void setCoreTraits(List<String> value) {
            this.coreTraits = value;
        }

        public void setHp(Integer value) {
            this.hp = value;
        }

        public void setStrengthNote(String value) {
            this.strengthNote = value;
        }
    }

    /**
     * The current opponent. detectStage is a free-text stage value that is not checked against the
     * payload's stage, and corePower may be null.
     */
    public static class OpponentSnapshotVO {
        private String name;
        private String detectStage;
        private OpponentCorePowerVO corePower;

        public OpponentCorePowerVO getCorePower() {
            return this.corePower;
        }

        public String getDetectStage() {
            return this.detectStage;
        }

        public String getName() {
            return this.name;
        }

        public void setCorePower(OpponentCorePowerVO value) {
            this.corePower = value;
        }

        public void setDetectStage(String value) {
            this.detectStage = value;
        }

        public void setName(String value) {
            this.name = value;
        }
    }

    /**
     * Metadata for one recognition result. confidence is a nullable Double here, unlike the
     * primitive field in PlatformPrefMemoryVO that defaults to 0.5. Nothing orders timestamp
     * against cacheExpireAt.
     */
    public static class RecognitionMetaVO {
        private Long timestamp;
        private Double confidence;
        private Long cacheExpireAt;

        public Long getCacheExpireAt() {
            return this.cacheExpireAt;
        }

        public Double getConfidence() {
            return this.confidence;
        }

        public Long getTimestamp() {
            return this.timestamp;
        }

        public void setCacheExpireAt(Long value) {
            this.cacheExpireAt = value;
        }

        public void setConfidence(Double value) {
            this.confidence = value;
        }

        public void setTimestamp(Long value) {
            this.timestamp = value;
        }
    }
}
