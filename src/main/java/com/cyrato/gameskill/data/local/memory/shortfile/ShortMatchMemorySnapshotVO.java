/*
 * Models one captured game-state snapshot inside a short match memory file: progress and economy
 * numbers, board and bench units, augments, item components, crafted items, combine
 * recommendations, the current opponent and a delta object. Nested static classes describe each
 * list element and the opponent, and ShortMemoryConverter.toSnapshotVO fills all of them from a
 * ShortMemorySnapshotPayloadVO. Every field carries a Gson name plus a one-letter alternate;
 * alternates are scoped per class, so the same letter maps to different fields in different nested
 * types. Fields are boxed, so absent keys read as null.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ShortMatchMemorySnapshotVO {

    /**
     * toSnapshotVO always sets this to a list, empty when the payload has none, but a snapshot
     * read from JSON without the key leaves it null.
     */
    @SerializedName(value = "augments", alternate = "q")
    private List<AugmentVO> augments;
    /**
     * Filled from the payload's benchUnits; null entries are skipped, so its size can be smaller
     * than the source list.
     */
    @SerializedName(value = "bench", alternate = "p")
    private List<BenchUnitVO> bench;
    /**
     * Filled from the payload's myLineup, not from a field named board; null payload entries are
     * dropped during conversion.
     */
    @SerializedName(value = "board", alternate = "o")
    private List<UnitVO> board;
    /**
     * Set by resolveCapturedAt from the payload, so it can be null when the payload carries none
     * of the three candidate times.
     */
    @SerializedName(value = "capturedAt", alternate = "b")
    private Long capturedAt;
    @SerializedName(value = "combineRecommends", alternate = "t")
    private List<CombineRecommendVO> combineRecommends;
    @SerializedName(value = "craftedItems", alternate = "s")
    private List<CraftedItemVO> craftedItems;
    /**
     * Unlike the other nested values, toSnapshotVO stores whatever the payload's getDelta returns
     * without building a new object of this file's types.
     */
    @SerializedName(value = "delta", alternate = "v")
    private DeltaShortMemorySnapshotVO delta;
    /**
     * Level, exp, gold, goldToLevel and hp are copied one-to-one from the payload in toSnapshotVO
     * with no range checks, so negatives or nulls pass through unchanged.
     */
    @SerializedName(value = "exp", alternate = "i")
    private Integer exp;
    @SerializedName(value = "gameId", alternate = "d")
    private String gameId;
    @SerializedName(value = "gold", alternate = "j")
    private Integer gold;
    @SerializedName(value = "goldToLevel", alternate = "k")
    private Integer goldToLevel;
    @SerializedName(value = "hp", alternate = "l")
    private Integer hp;
    /**
     * Plain strings; toSnapshotVO fills it with a new list through copyList, so it is never null
     * after conversion.
     */
    @SerializedName(value = "itemComponents", alternate = "r")
    private List<String> itemComponents;
    @SerializedName(value = "level", alternate = "h")
    private Integer level;
    /**
     * The two streak counts are stored independently; nothing here stops both from being non-zero
     * at once.
     */
    @SerializedName(value = "loseStreak", alternate = "n")
    private Integer loseStreak;
    /**
     * Built from the payload's currentOpponent; null when the payload has no current opponent,
     * unlike the list fields, which become empty.
     */
    @SerializedName(value = "opponent", alternate = "u")
    private OpponentVO opponent;
    /**
     * toSnapshotVO never sets seq or signature, so both remain null until a caller assigns them
     * with their setters.
     */
    @SerializedName(value = "seq", alternate = "a")
    private Integer seq;
    @SerializedName(value = "signature", alternate = "c")
    private String signature;
    @SerializedName(value = "snapshotType", alternate = "e")
    private String snapshotType;
    @SerializedName(value = "stage", alternate = "f")
    private String stage;
    @SerializedName(value = "stageType", alternate = "g")
    private String stageType;
    @SerializedName(value = "winStreak", alternate = "m")
    private Integer winStreak;

    /**
     * One augment entry; the converter copies all five strings from the payload's augment type,
     * while the name-only constructor leaves the other four null.
     */
    public static class AugmentVO {

        @SerializedName(value = "effect", alternate = "d")
        private String effect;
        @SerializedName(value = "fitLevel", alternate = "e")
        private String fitLevel;
        @SerializedName(value = "name", alternate = "a")
        private String name;
        @SerializedName(value = "quality", alternate = "b")
        private String quality;
        @SerializedName(value = "type", alternate = "c")
        private String type;

        public AugmentVO(String name) {
            this.name = name;
        }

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

        public void setEffect(String effect) {
            this.effect = effect;
        }

        public void setFitLevel(String fitLevel) {
            this.fitLevel = fitLevel;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * An explicit no-argument constructor is needed because declaring AugmentVO(String)
         * removes the implicit one, and toAugmentVOs calls new AugmentVO().
         */
        public AugmentVO() {
        }
    }

    /**
     * One bench unit with a star level, an upgrade flag and a role; toBenchUnitVOs copies all four
     * from the payload bench unit.
     */
    public static class BenchUnitVO {

        /**
         * Boxed Boolean, so it can be null as well as true or false; unboxing a null value throws.
         */
        @SerializedName(value = "canUpgrade", alternate = "c")
        private Boolean canUpgrade;
        @SerializedName(value = "name", alternate = "a")
        private String name;
        @SerializedName(value = "role", alternate = "d")
        private String role;
        @SerializedName(value = "starLevel", alternate = "b")
        private Integer starLevel;

        /**
         * Leaves role null; set it with setRole when needed.
         */
        public BenchUnitVO(String name, Integer starLevel, Boolean canUpgrade) {
            this.name = name;
            this.starLevel = starLevel;
            this.canUpgrade = canUpgrade;
        }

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

        public void setCanUpgrade(Boolean canUpgrade) {
            this.canUpgrade = canUpgrade;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setStarLevel(Integer starLevel) {
            this.starLevel = starLevel;
        }

        /**
         * Required by toBenchUnitVOs, which builds instances with new BenchUnitVO() and then calls
         * each setter; the three-argument constructor would otherwise hide the default one.
         */
        public BenchUnitVO() {
        }
    }

    /**
     * Declares no constructor, so the implicit no-argument one is what toCombineRecommendVOs uses;
     * all three fields are copied as strings.
     */
    public static class CombineRecommendVO {

        @SerializedName(value = "assignHero", alternate = "b")
        private String assignHero;
        @SerializedName(value = "combinePlan", alternate = "a")
        private String combinePlan;
        @SerializedName(value = "priority", alternate = "c")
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

        public void setAssignHero(String assignHero) {
            this.assignHero = assignHero;
        }

        public void setCombinePlan(String combinePlan) {
            this.combinePlan = combinePlan;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }
    }

    /**
     * Same shape as CombineRecommendVO but keyed by item name instead of combine plan; built by
     * toCraftedItemVOs.
     */
    public static class CraftedItemVO {

        @SerializedName(value = "assignHero", alternate = "b")
        private String assignHero;
        @SerializedName(value = "name", alternate = "a")
        private String name;
        @SerializedName(value = "priority", alternate = "c")
        private String priority;

        public String getAssignHero() {
            return this.assignHero;
        }

        public String getName() {
            return this.name;
        }

        public String getPriority() {
            return this.priority;
        }

        public void setAssignHero(String assignHero) {
            this.assignHero = assignHero;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }
    }

    /**
     * Opponent strength summary; toCorePowerVO copies hp, carry and note directly and replaces
     * coreTraits with a new list that is empty instead of null.
     */
    public static class OpponentCorePowerVO {

        @SerializedName(value = "coreCarry", alternate = "b")
        private String coreCarry;
        /**
         * toCorePowerVO fills this with a fresh list, empty rather than null when the payload has
         * no traits.
         */
        @SerializedName(value = "coreTraits", alternate = "c")
        private List<String> coreTraits;
        @SerializedName(value = "hp", alternate = "a")
        private Integer hp;
        @SerializedName(value = "strengthNote", alternate = "d")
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

        public void setCoreCarry(String coreCarry) {
            this.coreCarry = coreCarry;
        }

        public void setCoreTraits(List<String> coreTraits) {
            this.coreTraits = coreTraits;
        }

        public void setHp(Integer hp) {
            this.hp = hp;
        }

        public void setStrengthNote(String strengthNote) {
            this.strengthNote = strengthNote;
        }
    }

    /**
     * Holds the opponent's name, the detect stage string and an optional core power object, which
     * is null when the payload opponent has none.
     */
    public static class OpponentVO {

        @SerializedName(value = "corePower", alternate = "c")
        private OpponentCorePowerVO corePower;
        @SerializedName(value = "detectStage", alternate = "b")
        private String detectStage;
        @SerializedName(value = "name", alternate = "a")
        private String name;

        public OpponentCorePowerVO getCorePower() {
            return this.corePower;
        }

        public String getDetectStage() {
            return this.detectStage;
        }

        public String getName() {
            return this.name;
        }

        public void setCorePower(OpponentCorePowerVO opponentCorePowerVO) {
            this.corePower = opponentCorePowerVO;
        }

        public void setDetectStage(String detectStage) {
            this.detectStage = detectStage;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A board unit; unlike BenchUnitVO it carries a traits list and no upgrade flag.
     */
    public static class UnitVO {

        @SerializedName(value = "name", alternate = "a")
        private String name;
        @SerializedName(value = "role", alternate = "c")
        private String role;
        @SerializedName(value = "starLevel", alternate = "b")
        private Integer starLevel;
        /**
         * Per-unit trait names; toBoardUnitVOs gives each unit its own list, so changing one
         * unit's traits does not touch the list the payload returned.
         */
        @SerializedName(value = "traits", alternate = "d")
        private List<String> traits;

        /**
         * Leaves role and traits null, whereas toBoardUnitVOs always gives traits a list, empty if
         * the payload had none.
         */
        public UnitVO(String name, Integer starLevel) {
            this.name = name;
            this.starLevel = starLevel;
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

        public List<String> getTraits() {
            return this.traits;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setStarLevel(Integer starLevel) {
            this.starLevel = starLevel;
        }

        public void setTraits(List<String> traits) {
            this.traits = traits;
        }

        /**
         * Kept alongside the two-argument constructor so toBoardUnitVOs can call new UnitVO().
         */
        public UnitVO() {
        }
    }

    public List<AugmentVO> getAugments() {
        return this.augments;
    }

    public List<BenchUnitVO> getBench() {
        return this.bench;
    }

    /**
     * Returns the stored list itself; callers that modify it change this snapshot.
     */
    public List<UnitVO> getBoard() {
        return this.board;
    }

    public Long getCapturedAt() {
        return this.capturedAt;
    }

    public List<CombineRecommendVO> getCombineRecommends() {
        return this.combineRecommends;
    }

    public List<CraftedItemVO> getCraftedItems() {
        return this.craftedItems;
    }

    public DeltaShortMemorySnapshotVO getDelta() {
        return this.delta;
    }

    public Integer getExp() {
        return this.exp;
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

    public Integer getLevel() {
        return this.level;
    }

    public Integer getLoseStreak() {
        return this.loseStreak;
    }

    /**
     * May return null, both for converted snapshots whose payload had no opponent and for JSON
     * without the key.
     */
    public OpponentVO getOpponent() {
        return this.opponent;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getSnapshotType() {
        return this.snapshotType;
    }

    public String getStage() {
        return this.stage;
    }

    public String getStageType() {
        return this.stageType;
    }

    public Integer getWinStreak() {
        return this.winStreak;
    }

    public void setAugments(List<AugmentVO> augments) {
        this.augments = augments;
    }

    public void setBench(List<BenchUnitVO> bench) {
        this.bench = bench;
    }

    public void setBoard(List<UnitVO> board) {
        this.board = board;
    }

    public void setCapturedAt(Long capturedAt) {
        this.capturedAt = capturedAt;
    }

    public void setCombineRecommends(List<CombineRecommendVO> combineRecommends) {
        this.combineRecommends = combineRecommends;
    }

    public void setCraftedItems(List<CraftedItemVO> craftedItems) {
        this.craftedItems = craftedItems;
    }

    /**
     * Stores the reference as given, with no copy and no null check.
     */
    public void setDelta(DeltaShortMemorySnapshotVO deltaShortMemorySnapshotVO) {
        this.delta = deltaShortMemorySnapshotVO;
    }

    public void setExp(Integer exp) {
        this.exp = exp;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGold(Integer gold) {
        this.gold = gold;
    }

    public void setGoldToLevel(Integer goldToLevel) {
        this.goldToLevel = goldToLevel;
    }

    public void setHp(Integer hp) {
        this.hp = hp;
    }

    public void setItemComponents(List<String> itemComponents) {
        this.itemComponents = itemComponents;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setLoseStreak(Integer loseStreak) {
        this.loseStreak = loseStreak;
    }

    public void setOpponent(OpponentVO opponentVO) {
        this.opponent = opponentVO;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSnapshotType(String snapshotType) {
        this.snapshotType = snapshotType;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setStageType(String stageType) {
        this.stageType = stageType;
    }

    public void setWinStreak(Integer winStreak) {
        this.winStreak = winStreak;
    }
}
