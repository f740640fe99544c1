package com.cyrato.gameskill.data.local.memory.shortfile;

import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * One captured game state within a match. When toSnapshotVO builds it, board, bench, augments,
 * itemComponents, craftedItems and combineRecommends are never null, only empty. Opponent and
 * delta can still be null. A snapshot built any other way starts with every field null.
 */
public class ShortMatchMemorySnapshotVO {

    @SerializedName(value = "augments", alternate = "q")
    private List<AugmentVO> augments;
    @SerializedName(value = "bench", alternate = "p")
    private List<BenchUnitVO> bench;
    /**
     * Comes from the payload's myLineup. Null source entries are dropped, so this list can be
     * shorter than the source, and positions need not line up.
     */
    @SerializedName(value = "board", alternate = "o")
    private List<UnitVO> board;
    /**
     * Set from resolveCapturedAt: the recognition timestamp first, then lastSeenAt, then
     * firstSeenAt. It is null when all three are null.
     */
    @SerializedName(value = "capturedAt", alternate = "b")
    private Long capturedAt;
    @SerializedName(value = "combineRecommends", alternate = "t")
    private List<CombineRecommendVO> combineRecommends;
    @SerializedName(value = "craftedItems", alternate = "s")
    private List<CraftedItemVO> craftedItems;
    /**
     * Holds the payload's delta object itself, not a copy. A change through either reference is
     * seen by both.
     */
    @SerializedName(value = "delta", alternate = "v")
    private DeltaShortMemorySnapshotVO delta;
    @SerializedName(value = "exp", alternate = "i")
    private Integer exp;
    @SerializedName(value = "gameId", alternate = "d")
    private String gameId;
    @SerializedName(value = "gold", alternate = "j")
    private Integer gold;
    @SerializedName(value = "goldToLevel", alternate = "k")
    private Integer goldToLevel;
    /**
     * The player's own hp. OpponentCorePowerVO keeps the opponent's hp separately.
     */
    @SerializedName(value = "hp", alternate = "l")
    private Integer hp;
    /**
     * Filled by the converter with a new list holding the same strings, so adding or removing
     * entries here does not touch the payload's list.
     */
    @SerializedName(value = "itemComponents", alternate = "r")
    private List<String> itemComponents;
    @SerializedName(value = "level", alternate = "h")
    private Integer level;
    @SerializedName(value = "loseStreak", alternate = "n")
    private Integer loseStreak;
    /**
     * Null when the payload had no current opponent.
     */
    @SerializedName(value = "opponent", alternate = "u")
    private OpponentVO opponent;
    /**
     * seq and signature are never set by the converter. They stay null until their setters are
     * called.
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
     * One augment in a snapshot. The converter copies all five string fields from the payload
     * augment.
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

        /**
         * Sets only the name. Effect, fitLevel, quality and type stay null.
         */
        public AugmentVO(String str) {
            this.name = str;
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

        public void setEffect(String str) {
            this.effect = str;
        }

        public void setFitLevel(String str) {
            this.fitLevel = str;
        }

        public void setName(String str) {
            this.name = str;
        }

        public void setQuality(String str) {
            this.quality = str;
        }

        public void setType(String str) {
            this.type = str;
        }

        /**
         * Leaves every field null. The converter builds augments this way and then fills them
         * through setters.
         */
        public AugmentVO() {
        }
    }

    /**
     * One unit on the bench. It is kept apart from UnitVO and has no traits list.
     */
    public static class BenchUnitVO {

        /**
         * Boxed, so null means the value was not given. Unboxing it to boolean while it is null
         * throws NullPointerException.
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
         * Sets name, starLevel and canUpgrade. Role stays null.
         */
        public BenchUnitVO(String str, Integer num, Boolean bool) {
            this.name = str;
            this.starLevel = num;
            this.canUpgrade = bool;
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

        public void setCanUpgrade(Boolean bool) {
            this.canUpgrade = bool;
        }

        public void setName(String str) {
            this.name = str;
        }

        public void setRole(String str) {
            this.role = str;
        }

        public void setStarLevel(Integer num) {
            this.starLevel = num;
        }

        /**
         * Leaves every field null. The converter builds bench units this way and fills all four
         * fields.
         */
        public BenchUnitVO() {
        }
    }

    /**
     * One combine suggestion. It only has the implicit no-argument constructor. Priority is held
     * as text, not a number.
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

        public void setAssignHero(String str) {
            this.assignHero = str;
        }

        public void setCombinePlan(String str) {
            this.combinePlan = str;
        }

        public void setPriority(String str) {
            this.priority = str;
        }
    }

    /**
     * One crafted item with the hero it is assigned to. Priority is held as text, not a number.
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

        public void setAssignHero(String str) {
            this.assignHero = str;
        }

        public void setName(String str) {
            this.name = str;
        }

        public void setPriority(String str) {
            this.priority = str;
        }
    }

    /**
     * Strength summary for the current opponent. hp here belongs to the opponent, not to the
     * snapshot owner.
     */
    public static class OpponentCorePowerVO {

        @SerializedName(value = "coreCarry", alternate = "b")
        private String coreCarry;
        /**
         * When the converter fills it, this is a new list and never null, only empty.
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

        public void setCoreCarry(String str) {
            this.coreCarry = str;
        }

        public void setCoreTraits(List<String> list) {
            this.coreTraits = list;
        }

        public void setHp(Integer num) {
            this.hp = num;
        }

        public void setStrengthNote(String str) {
            this.strengthNote = str;
        }
    }

    /**
     * The opponent seen in this snapshot. corePower is null when the source had no core power
     * data.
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

        public void setDetectStage(String str) {
            this.detectStage = str;
        }

        public void setName(String str) {
            this.name = str;
        }
    }

    /**
     * One unit on the board. It carries traits, which BenchUnitVO does not have.
     */
    public static class UnitVO {

        @SerializedName(value = "name", alternate = "a")
        private String name;
        @SerializedName(value = "role", alternate = "c")
        private String role;
        @SerializedName(value = "starLevel", alternate = "b")
        private Integer starLevel;
        /**
         * When the converter fills it, this is a new list and never null, only empty.
         */
        @SerializedName(value = "traits", alternate = "d")
        private List<String> traits;

        /**
         * Sets name and starLevel. Role and traits stay null.
         */
        public UnitVO(String str, Integer num) {
            this.name = str;
            this.starLevel = num;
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

        public void setName(String str) {
            this.name = str;
        }

        public void setRole(String str) {
            this.role = str;
        }

        public void setStarLevel(Integer num) {
            this.starLevel = num;
        }

        public void setTraits(List<String> list) {
            this.traits = list;
        }

        /**
         * Leaves every field null. The converter builds board units this way and always sets
         * traits to a list.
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

    public void setAugments(List<AugmentVO> list) {
        this.augments = list;
    }

    public void setBench(List<BenchUnitVO> list) {
        this.bench = list;
    }

    public void setBoard(List<UnitVO> list) {
        this.board = list;
    }

    public void setCapturedAt(Long l) {
        this.capturedAt = l;
    }

    public void setCombineRecommends(List<CombineRecommendVO> list) {
        this.combineRecommends = list;
    }

    public void setCraftedItems(List<CraftedItemVO> list) {
        this.craftedItems = list;
    }

    public void setDelta(DeltaShortMemorySnapshotVO deltaShortMemorySnapshotVO) {
        this.delta = deltaShortMemorySnapshotVO;
    }

    public void setExp(Integer num) {
        this.exp = num;
    }

    public void setGameId(String str) {
        this.gameId = str;
    }

    public void setGold(Integer num) {
        this.gold = num;
    }

    public void setGoldToLevel(Integer num) {
        this.goldToLevel = num;
    }

    public void setHp(Integer num) {
        this.hp = num;
    }

    public void setItemComponents(List<String> list) {
        this.itemComponents = list;
    }

    public void setLevel(Integer num) {
        this.level = num;
    }

    public void setLoseStreak(Integer num) {
        this.loseStreak = num;
    }

    public void setOpponent(OpponentVO opponentVO) {
        this.opponent = opponentVO;
    }

    public void setSeq(Integer num) {
        this.seq = num;
    }

    public void setSignature(String str) {
        this.signature = str;
    }

    public void setSnapshotType(String str) {
        this.snapshotType = str;
    }

    public void setStage(String str) {
        this.stage = str;
    }

    public void setStageType(String str) {
        this.stageType = str;
    }

    public void setWinStreak(Integer num) {
        this.winStreak = num;
    }
}
