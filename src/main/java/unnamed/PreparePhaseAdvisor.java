/*
 * Picks at most one piece of advice per stage of a round-based game with a shop, hero star levels
 * and gold interest, using a PlayerState snapshot and an optional lineup. decide turns its inputs
 * into a StageContext, which holds the parsed stage, gold, health, streaks, per-hero star counts
 * and a cached lineup profile. It then tries the rule builders in a fixed priority order and
 * always writes the stage back into the caller's RoundState. The rule flags in RoundState are set
 * only through recordAdvice, and the builders read them to suppress repeats within a round. Hero
 * names and costs come from a JSON asset that the constructor reads once, so every cost lookup
 * depends on that catalog having loaded.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.Gson;

public final class PreparePhaseAdvisor {
    /**
     * Stage ids where the level-up rule runs; they match the keys of the two maps below. The
     * lookup uses the raw, untrimmed stage id, so a padded id such as " 3-2" still parses as a
     * stage but is not treated as special.
     */
    public static final Set SPECIAL_STAGES = new HashSet<>(Arrays.asList(new String[] { "2-1", "2-5", "3-2", "3-5", "4-2", "5-2" }));
    /**
     * Target player level for each special stage, read by buildLevelUpAdvice together with
     * RoundState.upgradedLevels so that each target is advised at most once per round.
     */
    public static final Map STAGE_TARGET_LEVELS = createStageTargetLevels();
    /**
     * Gold threshold for each special stage's level-up. buildLevelUpAdvice takes the larger of
     * this value and the player's goldGoal, so for "2-5" with goldGoal 22 the requirement is 22.
     * The 0 for "5-2" leaves the requirement entirely to goldGoal.
     */
    public static final Map STAGE_GOLD_TARGETS = createStageGoldTargets();
    public final BuildInfo buildInfo;
    public final String catalogPath;
    public final Context context;
    /**
     * Filled only by loadHeroCatalog, and only for entries with a positive price; a missing name
     * makes every cost lookup fall back to -1.
     */
    public final Map heroCostsByName = new HashMap();
    /**
     * Catalog id to display name, kept even for heroes without a usable price; collectCarryHeroes
     * drops carry entries whose id is absent here.
     */
    public final Map heroNamesById = new HashMap();
    public final Map heroCostsById = new HashMap();
    /**
     * Lineup profiles keyed by lineupId. Entries are added but never removed, so a later rawJson
     * for the same id is not re-read.
     */
    public final Map profileCache = new HashMap();

    public static final class StageNumber {
        public final int major;
        public final int minor;

        public StageNumber(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }

    /**
     * One carry entry from lineup JSON. The level field holds the catalog cost, or -1 when neither
     * the id nor the name has a price.
     */
    public static final class CarryHero {
        public final String heroName;
        public final int level;

        public CarryHero(String heroName, int level) {
            this.heroName = heroName;
            this.level = level;
        }
    }

    /**
     * The lineup's chosen carry. carryLevel is that carry's cost (null when unknown), and
     * isCarryThree is true for costs 1 to 3, which turns on the slow-roll rules and turns off the
     * medium roll.
     */
    public static final class LineupProfile {
        public String heroName;
        public Integer carryLevel;
        public boolean isCarryThree;
        public String strategyLabel;
    }

    /**
     * Per-call snapshot built by buildStageContext. The collections default to immutable empties
     * so the builders can iterate them without null checks.
     */
    public static final class StageContext {
        public String stageId;
        public String stageKey;
        public int stageMajor;
        public int stageMinor;
        public int stageOrdinal;
        public int stageTier;
        public boolean isSpecialStage;
        public boolean isPrepareStage;
        public boolean isStageChanged;
        public Integer level;
        public Integer gold;
        public Integer goldGoal;
        public Integer hp;
        public Integer winStreak;
        public Integer loseStreak;
        public List boardHeroes;
        public List benchHeroes;
        public LineupContext lineup;
        public String lineupName;
        public LineupProfile profile;
        public List recommendedHeroes;
        /**
         * Hero name to the number of one-star copies owned across board and bench, where a
         * two-star unit counts as 3 and a three-star unit as 9.
         */
        public Map starPoints;
        /**
         * Hero name to the highest star level owned across board and bench.
         */
        public Map starLevels;

        public StageContext() {
            this.lineupName = "";
            this.boardHeroes = Collections.EMPTY_LIST;
            this.benchHeroes = Collections.EMPTY_LIST;
            this.recommendedHeroes = Collections.EMPTY_LIST;
            this.starPoints = Collections.EMPTY_MAP;
            this.starLevels = Collections.EMPTY_MAP;
        }
    }

    /**
     * One recommendation. rule names the builder branch that produced it, and recordAdvice
     * switches on it. The optional fields are filled only by the rules that need them later.
     */
    public static final class Advice {
        public final String rule;
        public final String stageKey;
        public final String message;
        public Integer gold;
        public String heroName;
        public Integer targetLevel;

        /**
         * The setters return this so a builder can create and tag the advice in one expression.
         */
        public Advice setGold(int gold) { this.gold = gold; return this; }
        public Advice setHeroName(String heroName) { this.heroName = heroName; return this; }
        public Advice setTargetLevel(int level) { this.targetLevel = level; return this; }

        public Advice(String rule, String stageKey, String message) {
            this.rule = rule;
            this.stageKey = stageKey;
            this.message = message;
        }
    }

    /**
     * A candidate for a small roll. order is the hero's index in the stage hero list, and a lower
     * order is preferred.
     */
    public static final class RollTarget {
        public String heroName;
        public int cost;
        public int order;
    }

    /**
     * Memory for one round, owned by the caller and passed into every decide call. The rule flags
     * change only in recordAdvice, and reset returns everything to the constructed state.
     */
    public static final class RoundState {
        public boolean allInUsed;
        public boolean healthWarned;
        public boolean loseStreakWarned;
        public String lastAdviceStage;
        public String lastStageKey;
        public Integer lastWinStreak;
        public Integer lastLoseStreak;
        public final Set upgradedLevels;
        public final Map slowRollTargets;
        public final Map smallRollTargets;
        public final Set interestBreakpoints;
        /**
         * Wall-clock time in milliseconds of the last interest advice. It starts at 0, so the
         * 45-second cooldown in buildInterestAdvice never blocks the first interest advice of a
         * round.
         */
        public long lastInterestTime;

        /**
         * Clears the final collections in place instead of replacing them, so any reference to
         * them that is held elsewhere stays valid.
         */
        public void reset() {
            this.allInUsed = false;
            this.healthWarned = false;
            this.loseStreakWarned = false;
            this.lastAdviceStage = "";
            this.lastStageKey = "";
            this.lastWinStreak = null;
            this.lastLoseStreak = null;
            this.upgradedLevels.clear();
            this.slowRollTargets.clear();
            this.smallRollTargets.clear();
            this.interestBreakpoints.clear();
            this.lastInterestTime = 0L;
        }

        /**
         * Called from the finally block in decide on every parsed stage. The next call compares
         * lastStageKey to detect a stage change, and buildMediumRollAdvice reads lastWinStreak as
         * the previous snapshot's streak.
         */
        public void recordStage(String stageKey, int stageOrdinal, Integer winStreak, Integer loseStreak) {
            this.lastStageKey = stageKey;
            this.lastWinStreak = winStreak;
            this.lastLoseStreak = loseStreak;
        }

        /**
         * Storing lastAdviceStage makes buildAdvice return null for the rest of this stage. The
         * switch then sets the per-rule memory that the builders check.
         */
        public void recordAdvice(Advice advice, int stageOrdinal) {
            if (advice == null) return;
            this.lastAdviceStage = advice.stageKey;
            String rule = advice.rule;
            // A rule without a case, such as T2_MEDIUM_ROLL, leaves only lastAdviceStage behind.
            switch (rule) {
                case "T0_ALL_IN":
                    // Once set, buildAdvice returns null for every later call until reset.
                    this.allInUsed = true;
                    break;
                case "T0_HEALTH_WARNING":
                    this.healthWarned = true;
                    break;
                case "T0_LOSE_STREAK_LEVEL_UP":
                case "T0_LOSE_STREAK_BIG_ROLL":
                    // Either lose-streak branch is set here, and buildHealthAdvice then skips the
                    // lose-streak check for the rest of the round.
                    this.loseStreakWarned = true;
                    break;
                case "T2_STANDARD_LEVEL_UP_NOW":
                case "T2_STANDARD_LEVEL_UP_SLOW_DOWN":
                case "T2_STANDARD_LEVEL_UP_NEXT":
                    if (advice.targetLevel != null) {
                        // Each target level is remembered, so buildLevelUpAdvice does not advise
                        // the same level again this round.
                        this.upgradedLevels.add(advice.targetLevel);
                    }
                    break;
                case "T3_SLOW_ROLL":
                    if (!TextUtils.isEmpty(advice.heroName)) {
                        // Stores the stage ordinal per hero. With a value of 32, slow-roll advice
                        // for that key is blocked at 33 and 34 and allowed again at 35.
                        this.slowRollTargets.put(advice.heroName, stageOrdinal);
                    }
                    break;
                case "T4_SMALL_ROLL":
                    if (!TextUtils.isEmpty(advice.heroName)) {
                        // Small-roll cooldown per hero: a value of 32 blocks 33 and allows 34.
                        this.smallRollTargets.put(advice.heroName, stageOrdinal);
                    }
                    break;
                case "T6_INTEREST_BREAKPOINT":
                    if (advice.gold != null) {
                        this.interestBreakpoints.add(advice.gold);
                    }
                    // The cooldown clock is stamped even when gold was not set on the advice.
                    this.lastInterestTime = System.currentTimeMillis();
                    break;
            }
        }

        public RoundState() {
            this.lastAdviceStage = "";
            this.lastStageKey = "";
            this.upgradedLevels = new HashSet();
            this.slowRollTargets = new HashMap();
            this.smallRollTargets = new HashMap();
            this.interestBreakpoints = new HashSet();
        }
    }

    /**
     * Builds the map behind STAGE_GOLD_TARGETS; keep its keys in step with SPECIAL_STAGES.
     */
    public static Map createStageGoldTargets() {
        Map targets = new HashMap();
        targets.put("2-1", 10);
        targets.put("2-5", 18);
        targets.put("3-2", 30);
        targets.put("3-5", 40);
        targets.put("4-2", 50);
        targets.put("5-2", 0);
        return targets;
    }

    /**
     * Builds the map behind STAGE_TARGET_LEVELS; keep its keys in step with SPECIAL_STAGES.
     */
    public static Map createStageTargetLevels() {
        Map levels = new HashMap();
        levels.put("2-1", 4);
        levels.put("2-5", 5);
        levels.put("3-2", 6);
        levels.put("3-5", 7);
        levels.put("4-2", 8);
        levels.put("5-2", 9);
        return levels;
    }

    public PreparePhaseAdvisor(Context context) {
        this(context, AppConfig.currentBuildInfo());
    }

    /**
     * Keeps the application context so the advisor does not hold an Activity. The catalog is read
     * synchronously here; if it fails, the maps stay empty and every cost-based rule sees -1 or 0
     * odds.
     */
    public PreparePhaseAdvisor(Context context, BuildInfo buildInfo) {
        this.context = context.getApplicationContext();
        this.buildInfo = buildInfo != null ? buildInfo : AppConfig.currentBuildInfo();
        // The catalog path is the lineups directory and the heroes file joined with "/".
        this.catalogPath = this.buildInfo.lineupsDir + "/" + this.buildInfo.heroesFile;
        loadHeroCatalog(this.context.getAssets());
    }

    /**
     * Returns null without touching roundState when either required input is null or the stage id
     * does not parse. On every other path the stage is recorded, even when no advice is produced
     * or a builder throws.
     */
    public Advice decide(PlayerState playerState, LineupContext lineupContext, RoundState roundState) {
        if (playerState == null || roundState == null) return null;
        StageContext stageContext = buildStageContext(playerState, lineupContext, roundState);
        if (stageContext == null) return null;
        Advice advice = null;
        try {
            advice = buildAdvice(stageContext, roundState);
            if (advice != null) {
                AppLogger.info("PreparePhaseDecision", "decision hit: rule=" + advice.rule
                        + ", stage=" + stageContext.stageId + ", level=" + formatCount(stageContext.level)
                        + ", gold=" + formatCount(stageContext.gold)
                        + ", hp=" + formatCount(stageContext.hp)
                        + ", winStreak=" + formatCount(stageContext.winStreak)
                        + ", loseStreak=" + formatCount(stageContext.loseStreak)
                        + ", message=" + advice.message);
            }
            return advice;
        } finally {
            // Recording happens only after the builders run. buildMediumRollAdvice needs
            // lastWinStreak from the previous call, and isStageChanged was already computed
            // against the old lastStageKey.
            roundState.recordStage(stageContext.stageKey, stageContext.stageOrdinal, stageContext.winStreak, stageContext.loseStreak);
        }
    }

    /**
     * Gathers everything the builders read into one object. The lineup can be null; in that case
     * profile is null and the lineup name is empty.
     */
    public final StageContext buildStageContext(PlayerState playerState, LineupContext lineupContext, RoundState roundState) {
        StageNumber stageNumber = parseStage(playerState.getStage());
        if (stageNumber == null) return null;
        StageContext context = new StageContext();
        context.stageId = playerState.getStage();
        context.stageKey = toStageKey(context.stageId);
        context.stageMajor = stageNumber.major;
        context.stageMinor = stageNumber.minor;
        // Ordinal used for cooldown distances, for example "3-2" gives 32 and "4-1" gives 41. The
        // gap across a major stage depends on the minor count.
        context.stageOrdinal = context.stageMajor * 10 + context.stageMinor;
        // Standard level for the stage, for example "3-3" gives 6; the slow-roll and lose-streak
        // checks compare the player level to it.
        context.stageTier = getStageThreshold(context.stageMajor, context.stageMinor);
        context.isSpecialStage = SPECIAL_STAGES.contains(context.stageId);
        // Always true here; buildAdvice still checks it.
        context.isPrepareStage = true;
        context.level = playerState.getLevel();
        context.gold = playerState.getGold();
        context.goldGoal = playerState.getGoldToLevel();
        context.hp = playerState.getHealth();
        context.winStreak = playerState.getWinStreak();
        context.loseStreak = playerState.getLoseStreak();
        // Missing unit lists become empty lists so the star maps and bench checks work unchanged.
        context.boardHeroes = playerState.getBoardUnits() != null ? playerState.getBoardUnits() : Collections.EMPTY_LIST;
        context.benchHeroes = playerState.getBenchUnits() != null ? playerState.getBenchUnits() : Collections.EMPTY_LIST;
        context.lineup = lineupContext;
        context.lineupName = lineupContext != null ? lineupContext.lineName : "";
        context.profile = getLineupProfile(lineupContext);
        context.recommendedHeroes = HeroNameLists.create(lineupContext, playerState).allHeroes;
        context.starPoints = buildStarPoints(context.boardHeroes, context.benchHeroes);
        context.starLevels = buildStarLevels(context.boardHeroes, context.benchHeroes);
        // True on the first call of a round, because lastStageKey starts as "".
        context.isStageChanged = !TextUtils.equals(context.stageKey, roundState.lastStageKey);
        return context;
    }

    /**
     * Gates apply first: stage 1, level 10 and above, a stage that has already been advised, and
     * any round after an all-in all return null. The builders then run in priority order: health,
     * level-up, medium roll, slow roll, small roll, interest. The first non-null result wins.
     */
    public final Advice buildAdvice(StageContext stageContext, RoundState roundState) {
        Advice advice;
        if (!stageContext.isPrepareStage || stageContext.stageMajor <= 1) return null;
        if (stageContext.level != null && stageContext.level.intValue() >= 10) return null;
        if (TextUtils.equals(roundState.lastAdviceStage, stageContext.stageKey)) return null;
        if (roundState.allInUsed) return null;

        // With less than 10 gold only the interest breakpoint check applies
        if (orDefault(stageContext.gold, -1) >= 10) {
            Advice healthAdvice = buildHealthAdvice(stageContext, roundState);
            if (healthAdvice != null) return healthAdvice;
            advice = buildLevelUpAdvice(stageContext, roundState);
            if (advice != null) return advice;
            advice = buildMediumRollAdvice(stageContext, roundState);
            if (advice != null) return advice;
            advice = buildSlowRollAdvice(stageContext, roundState);
            if (advice != null) return advice;
            advice = buildSmallRollAdvice(stageContext, roundState);
            if (advice != null) return advice;
        }
        return buildInterestAdvice(stageContext, roundState);
    }

    /**
     * Null hp maps to Integer.MAX_VALUE, so only the lose-streak part can fire. At hp 20 or less
     * from stage 4 on, T0_ALL_IN is returned regardless of healthWarned, because recording it
     * stops all later advice anyway.
     */
    public final Advice buildHealthAdvice(StageContext stageContext, RoundState roundState) {
        int hp = orDefault(stageContext.hp, Integer.MAX_VALUE);
        if (hp <= 20) {
            if (isLateStage(stageContext)) {
                String message = "\u4e8b\u5b9e\uff1a\u9636\u6bb5" + stageContext.stageId + "\u5df2\u5230\u68ad\u54c8\u533a\u95f4\uff0c\u5f53\u524d\u8840\u91cf" + hp
                        + "\u6491\u4e0d\u4f4f\uff0c\u5efa\u8bae\u76f4\u63a5\u68ad\u54c8D\u5230\u89c1\u5e95\uff0c\u4e0d\u62d8\u6ce5\u9635\u5bb9\uff0c\u80fd\u4e0a\u7684\u90fd\u4e0a\uff0c\u6709\u661f\u7ea7\u7684\u4f18\u5148\u3002";
                return new Advice("T0_ALL_IN", stageContext.stageKey, message);
            }
            // Below major 4, the low-hp warning is given once per round.
            if (roundState.healthWarned) return null;
            String message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u8840\u91cf" + hp + "\u5df2\u7ecf\u89e6\u5e95\u4f46\u8fd8\u6ca1\u5230\u68ad\u54c8\u8282\u70b9\uff0c\u5efa\u8bae\u672c\u56de\u5408\u5c0f\u641c\u63d0\u8d28\u91cf\u7a33\u8840\uff0c\u4e0d\u8981\u628a\u91d1\u5e01\u4e00\u6b21\u6027D\u5149\u3002";
            return new Advice("T0_HEALTH_WARNING", stageContext.stageKey, message);
        }
        // hp 21 to 40 shares the same once-per-round flag, so a warning given at 35 also mutes a
        // later warning at 15 before stage 4.
        if (!roundState.healthWarned && hp > 20 && hp <= 40) {
            String message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u8840\u91cf" + hp + "\u5df2\u8fdb\u5165\u5371\u9669\u533a\uff0c\u5efa\u8bae\u672c\u56de\u5408\u4f18\u5148\u63d0\u8d28\u91cf\u7a33\u8840\u3002";
            return new Advice("T0_HEALTH_WARNING", stageContext.stageKey, message);
        }
        int loseStreak = orDefault(stageContext.loseStreak, 0);
        // Needs at least 4 losses in a row and no earlier lose-streak advice this round.
        if (roundState.loseStreakWarned || loseStreak < 4) return null;
        int standardLevel = stageContext.stageTier;
        int level = orDefault(stageContext.level, 0);
        // For example, at stage 3-3 (standard 6) with 4 losses, level 5 gives LEVEL_UP and level 6
        // gives BIG_ROLL; a null level counts as 0.
        if (level < standardLevel) {
            String message = "\u4e8b\u5b9e\uff1a\u5df2\u8fde\u8d25" + loseStreak + "\u6ce2\uff0c\u5f53\u524d\u7b49\u7ea7" + level + "\u4f4e\u4e8e\u672c\u9636\u6bb5\u6807\u51c6\u4eba\u53e3" + standardLevel
                    + "\uff0c\u5efa\u8bae\u672c\u56de\u5408\u76f4\u63a5\u5347\u5230" + standardLevel + "\u4eba\u53e3\u6b62\u8840\u3002";
            return new Advice("T0_LOSE_STREAK_LEVEL_UP", stageContext.stageKey, message);
        }
        String message = "\u4e8b\u5b9e\uff1a\u5df2\u8fde\u8d25" + loseStreak + "\u6ce2\uff0c\u5f53\u524d\u7b49\u7ea7" + level + "\u5df2\u8fbe\u6807\u51c6\uff0c\u95ee\u9898\u5728\u8d28\u91cf\u4e0d\u591f\uff0c\u5efa\u8bae\u672c\u56de\u5408\u5927D\u4e00\u8f6e\u63d0\u5347\u8d28\u91cf\u7a33\u4f4f\u573a\u9762\u3002";
        return new Advice("T0_LOSE_STREAK_BIG_ROLL", stageContext.stageKey, message);
    }

    /**
     * Fires only when gold is one short of 10, 20, 30, 40 or 50; for example, 29 points toward 30.
     * It also needs a non-empty bench, hp above 8, a breakpoint not yet advised this round, and at
     * least 45 seconds since the last interest advice.
     */
    public final Advice buildInterestAdvice(StageContext stageContext, RoundState roundState) {
        int gold = orDefault(stageContext.gold, -1);
        if (gold != 9 && gold != 19 && gold != 29 && gold != 39 && gold != 49) return null;
        if (stageContext.benchHeroes.isEmpty()) return null;
        if (orDefault(stageContext.hp, Integer.MAX_VALUE) <= 8) return null;
        if (roundState.interestBreakpoints.contains(gold)) return null;
        if (System.currentTimeMillis() - roundState.lastInterestTime < 45000L) return null;

        // Because the bench was just checked to be non-empty, this returns "" only when no bench
        // unit has a name.
        String sellCandidate = pickBestBench(stageContext);
        String message;
        // The generic messages are used when there is no lineup name, no candidate, or the
        // candidate is one of the lineup's carry heroes. Among them, hp 25 or less is checked
        // first, then whether a candidate exists, then the special case of 49 gold.
        if (TextUtils.isEmpty(stageContext.lineupName) || TextUtils.isEmpty(sellCandidate)
                || containsName(stageContext.lineup != null ? stageContext.lineup.carryHeroes : null, sellCandidate)) {
            if (orDefault(stageContext.hp, Integer.MAX_VALUE) <= 25) {
                message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u91d1\u5e01" + gold + "\u5dee1\u91d1\u5230" + (gold + 1) + "\u5229\u606f\u8282\u70b9\uff0c\u4f46\u8840\u91cf" + orDefault(stageContext.hp, 0)
                        + "\u504f\u4f4e\u3002\u5efa\u8bae\u5148\u6743\u8861\u573a\u9762\u518d\u51b3\u5b9a\u8981\u4e0d\u8981\u5356\u4eba\u51d1\u5229\u606f\u3002";
            } else if (!TextUtils.isEmpty(sellCandidate)) {
                message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u91d1\u5e01" + gold + "\u5dee1\u91d1\u5230" + (gold + 1) + "\u5229\u606f\u8282\u70b9\uff0c\u5907\u6218\u5e2d\u7684" + sellCandidate
                        + "\u53ef\u5356\u3002\u5efa\u8bae\u5356\u6389" + sellCandidate + "\u51d1" + (gold + 1) + "\u5229\u606f\u3002";
            } else if (gold + 1 >= 50) {
                message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u91d1\u5e01" + gold + "\u5dee1\u91d1\u5230\u6ee150\u5229\u606f\u8282\u70b9\u3002\u5efa\u8bae\u68c0\u67e5\u5907\u6218\u5e2d\u8fb9\u7f18\u5361\u5356\u51fa\u51d150\u5229\u606f\u3002";
            } else {
                message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u91d1\u5e01" + gold + "\u5dee1\u91d1\u5230" + (gold + 1) + "\u5229\u606f\u8282\u70b9\u3002\u5efa\u8bae\u68c0\u67e5\u5907\u6218\u5e2d\u8fb9\u7f18\u5361\u5356\u51fa\u51d1\u5229\u606f\uff0c\u4f18\u5148\u4fdd\u7ecf\u6d4e\u3002";
            }
        } else {
            message = "\u4e8b\u5b9e\uff1a\u5f53\u524d\u91d1\u5e01" + gold + "\uff0c\u5dee1\u91d1\u5230" + (gold + 1) + "\u5229\u606f\u8282\u70b9\uff0c\u4e3b\u9635\u5bb9\u504f" + stageContext.lineupName
                    + "\uff0c\u5907\u6218\u5e2d\u7684" + sellCandidate + "\u4e0d\u8fdb\u6838\u5fc3\u3002\u5efa\u8bae\u5356" + sellCandidate + "\u51d1" + (gold + 1) + "\u5229\u606f\u3002";
        }
        // Carries gold so recordAdvice can mark this breakpoint as used for the round.
        return new Advice("T6_INTEREST_BREAKPOINT", stageContext.stageKey, message).setGold(gold);
    }

    /**
     * Only runs on special stages whose target is above the current level (null level counts as 0)
     * and has not been advised this round. The three outcomes are SLOW_DOWN, NEXT and NOW, and a
     * null return falls through to the later builders.
     */
    public final Advice buildLevelUpAdvice(StageContext stageContext, RoundState roundState) {
        if (!stageContext.isSpecialStage) return null;
        Integer targetLevel = (Integer) STAGE_TARGET_LEVELS.get(stageContext.stageId);
        if (targetLevel == null) return null;
        if (orDefault(stageContext.level, 0) >= targetLevel.intValue()) return null;
        if (roundState.upgradedLevels.contains(targetLevel)) return null;

        LineupProfile profile = stageContext.profile;
        // isSlowRollWindow is false when profile is null, so profile is non-null inside this
        // branch. The branch holds the level while gold is 50 or more, the win streak is below 2,
        // and no pricier stage hero would gain shop odds at the target level.
        if (isSlowRollWindow(stageContext) && orDefault(stageContext.gold, 0) >= 50
                && orDefault(stageContext.winStreak, 0) < 2 && !hasStrongerCandidate(stageContext, targetLevel.intValue())) {
            String hero = !TextUtils.isEmpty(profile.heroName) ? profile.heroName : "\u4f4e\u8d39\u6838\u5fc3";
            String message = "\u4e8b\u5b9e\uff1a\u9636\u6bb5" + stageContext.stageId + "\u5df2\u8fbe\u6807\u51c6\u5347" + targetLevel
                    + "\u4eba\u53e3\u8282\u70b9\uff0c\u4f46\u5f53\u524d\u8d70\u4f4e\u8d39\u8ffd\u4e09\u8def\u7ebf\uff0c\u4e3bC\u662f" + hero
                    + "\uff0c\u5df2\u6709\u4e8c\u661f\u57fa\u7840\u4e14\u5f53\u524d\u7b49\u7ea7\u9002\u5408\u8be5\u8d39\u7528\u3002\u5efa\u8bae\u6682\u7f13\u5347\u7ea7\uff0c\u4fdd50\u7ecf\u6d4e\uff0c\u9884\u7559\u4e70\u724c\u91d1\u5e01\u540e\u7528\u5229\u606f\u641c\u5361\uff0c\u540c\u65f6\u8865\u5176\u4ed6\u6838\u5fc3\u8d28\u91cf\uff0c\u4e0d\u4e3a\u8ffd\u4e09\u82b1\u5149\u91d1\u5e01\u3002";
            return new Advice("T2_STANDARD_LEVEL_UP_SLOW_DOWN", stageContext.stageKey, message).setTargetLevel(targetLevel);
        }

        // For example, at "3-2" with goldGoal 36 and a stage target of 30, requiredGold is 36.
        int requiredGold = Math.max(orDefault(stageContext.goldGoal, 0), orDefault((Integer) STAGE_GOLD_TARGETS.get(stageContext.stageId), 0));
        int currentGold = orDefault(stageContext.gold, 0);
        String sellCandidate = pickSellCandidate(stageContext);
        // A requiredGold of 0 skips the shortfall check entirely and goes straight to NOW.
        if (requiredGold > 0 && currentGold < requiredGold) {
            // Close enough to wait one more stage: with required 36, gold 32 to 35 gives NEXT.
            // Gold below 32, or below 10 for small requirements, returns null.
            if (currentGold >= Math.max(10, requiredGold - 4)) {
                String message = "\u4e8b\u5b9e\uff1a\u9636\u6bb5" + stageContext.stageId + "\u5df2\u5230\u5347" + targetLevel
                        + "\u4eba\u53e3\u8282\u70b9\uff0c\u4f46\u91d1\u5e01\u53ea\u6709" + currentGold + "\uff0c\u5dee" + (requiredGold - currentGold)
                        + "\u91d1\u5230" + requiredGold + "\u76ee\u6807\u3002\u5efa\u8bae\u672c\u56de\u5408\u7ee7\u7eed\u6512\u7ecf\u6d4e\uff0c\u4e0b\u56de\u5408\u518d\u5347"
                        + targetLevel + "\u66f4\u7a33\uff0c\u4e0d\u6253\u65ad\u5229\u606f\u3002";
                return new Advice("T2_STANDARD_LEVEL_UP_NEXT", stageContext.stageKey, message).setTargetLevel(targetLevel);
            }
            return null;
        }
        // The reason text depends on whether the win streak is at least 2.
        String reason = (orDefault(stageContext.winStreak, 0) >= 2) ? "\u8fde\u80dc\u9700\u4fdd\u8282\u594f" : "\u672c\u9636\u6bb5\u662f\u7248\u672c\u6807\u51c6\u53d1\u529b\u70b9";
        String message = "\u4e8b\u5b9e\uff1a\u9636\u6bb5" + stageContext.stageId + "\u5df2\u5230\u6807\u51c6\u5347" + targetLevel + "\u4eba\u53e3\u8282\u70b9\uff0c" + reason
                + "\uff0c\u91d1\u5e01" + currentGold + "\u8db3\u591f\u5347\u7ea7\u3002\u5efa\u8bae\u672c\u56de\u5408\u76f4\u63a5\u4e0a" + targetLevel + "\u4eba\u53e3"
                + (!TextUtils.isEmpty(sellCandidate) ? "\uff0c\u5347\u5b8c\u628a\u5907\u6218\u5e2d\u7684" + sellCandidate + "\u62cd\u4e0a\u573a" : "")
                + "\uff0c\u770b\u8d28\u91cf\u5c0fD\u641c\u6838\u5fc3\u3002";
        return new Advice("T2_STANDARD_LEVEL_UP_NOW", stageContext.stageKey, message).setTargetLevel(targetLevel);
    }

    /**
     * Only for carry-three profiles with at least 52 gold, inside the slow-roll window. It also
     * waits when the player is below the stage standard and a pricier hero would gain odds at that
     * level.
     */
    public final Advice buildSlowRollAdvice(StageContext stageContext, RoundState roundState) {
        if (stageContext.profile == null || !stageContext.profile.isCarryThree) return null;
        int gold = orDefault(stageContext.gold, 0);
        if (gold < 50 || gold - 50 < 2) return null;

        String mainHero = getMainHero(stageContext);
        int mainCost = getHeroPriceOrLevel(mainHero, stageContext.profile);
        if (!isSlowRollWindow(stageContext)) return null;

        int level = orDefault(stageContext.level, 0);
        if (level < stageContext.stageTier && hasStrongerCandidate(stageContext, stageContext.stageTier)) return null;

        // The reserve starts at the main carry's cost. It is then raised to the highest cost among
        // other stage heroes that are below two stars and can appear in the shop at this level;
        // the first three of them are named as support.
        int reservedGold = mainCost;
        List supportingHeroes = new ArrayList();
        for (String hero : (List<String>) getStageHeroNames(stageContext)) {
            if (hero.equals(mainHero)) continue;
            if (orDefault((Integer) stageContext.starLevels.get(hero), 0) >= 2) continue;
            int cost = getHeroCost(hero);
            if (getShopOdds(stageContext.level, cost) <= 0) continue;
            reservedGold = Math.max(reservedGold, cost);
            if (supportingHeroes.size() < 3) supportingHeroes.add(hero);
        }

        // Gold above the 50 interest cap, minus the reserve for buying cards
        int buyableGold = gold - 50 - reservedGold;
        if (buyableGold < 2) return null;
        // Falls back to the lineup name as the cooldown key when no main hero is known;
        // recordAdvice stores this key through heroName.
        String rollTargetKey = !TextUtils.isEmpty(mainHero) ? mainHero : stageContext.lineupName;
        Integer lastSlowOrdinal = (Integer) roundState.slowRollTargets.get(rollTargetKey);
        if (lastSlowOrdinal != null && stageContext.stageOrdinal - lastSlowOrdinal.intValue() < 3) return null;

        // Half of buyableGold, rounded down.
        int budget = buyableGold / 2;
        String mainLabel = !TextUtils.isEmpty(mainHero) ? mainHero : "\u76ee\u6807\u68cb\u5b50";
        String supportText = supportingHeroes.isEmpty() ? "\u540c\u65f6\u8865\u524d\u6392\u548c\u5176\u4ed6\u6838\u5fc3\u8d28\u91cf" : "\u540c\u65f6\u8865" + ListJoiner.join("\u3001", supportingHeroes) + "\u7684\u8d28\u91cf";
        String message = "\u4e8b\u5b9e\uff1a\u4e3bC" + mainLabel + "\u5df2\u6709\u4e8c\u661f\uff0c\u6298\u5408" + stageContext.starPoints.get(mainHero)
                + "\u5f20\uff1b\u5f53\u524d" + stageContext.level + "\u7ea7\uff0c" + mainCost + "\u8d39\u5361\u5546\u5e97\u6982\u7387" + getShopOdds(stageContext.level, mainCost)
                + "%\uff08\u975e\u6307\u5b9a\u82f1\u96c4\u6982\u7387\uff09\u3002\u91d1\u5e01" + gold + "\uff0c\u4fdd50\u5e76\u9884\u7559\u81f3\u5c11" + reservedGold
                + "\u91d1\u5e01\u4e70\u724c\uff0c\u672c\u56de\u5408\u6700\u591aD" + budget + "\u6b21\u3002\u53ef\u4ee5\u6162\u8ffd" + mainLabel + "\u4e09\u661f\uff0c"
                + supportText + "\uff1b\u8840\u91cf\u627f\u538b\u6216\u5176\u4ed6\u6838\u5fc3\u66f4\u6025\u9700\u8865\u5f3a\u65f6\u4f18\u5148\u7a33\u8840\uff0c\u4e0d\u5f3a\u8ffd\u4e09\u661f\u3002";
        return new Advice("T3_SLOW_ROLL", stageContext.stageKey, message).setHeroName(rollTargetKey);
    }

    /**
     * Skipped on special stages and below 30 gold. It needs an owned hero exactly one copy short
     * of its next star whose cost has odds above 15% at the current level.
     */
    public final Advice buildSmallRollAdvice(StageContext stageContext, RoundState roundState) {
        if (stageContext.isSpecialStage) return null;
        int gold = orDefault(stageContext.gold, 0);
        if (gold < 30) return null;
        RollTarget target = findRollTarget(stageContext);
        if (target == null) return null;

        Integer lastSmallOrdinal = (Integer) roundState.smallRollTargets.get(target.heroName);
        // Per-hero cooldown of two ordinals: advice given at 32 blocks 33 and allows 34.
        if (lastSmallOrdinal != null && stageContext.stageOrdinal - lastSmallOrdinal.intValue() < 2) return null;

        // The roll count is capped at 3 during a win streak and 6 otherwise, and never exceeds
        // half of the gold above 20 (with a floor of 2). For example, 34 gold with no streak gives
        // min(6, 7) = 6.
        int maxRolls = Math.min(orDefault(stageContext.winStreak, 0) > 0 ? 3 : 6, Math.max(2, (gold - 20) / 2));
        // The reserve is rounded down to a multiple of 10. For 34 gold and 6 rolls, 34 - 12 = 22
        // becomes 20; for 45 gold with a streak, 45 - 6 = 39 becomes 30.
        int reserve = Math.max(20, gold - maxRolls * 2);
        reserve = reserve / 10 * 10;
        String streakNote = orDefault(stageContext.winStreak, 0) > 0 ? "\u4e14\u8fde\u80dc\u8282\u594f\u5373\u5c06\u4e2d\u65ad" : "\u4e14\u5f53\u524d\u672a\u8fde\u80dc";
        String message = "\u4e8b\u5b9e\uff1a\u5907\u6218\u5e2d\u7684" + target.heroName + "\u5dee\u4e00\u5f20\u5c31\u80fd\u4e8c\u661f\uff0c\u91d1\u5e01" + gold + "\u5145\u8db3"
                + streakNote + "\u3002\u5efa\u8bae\u672c\u56de\u5408\u5c0fD\u4e00\u4e0b\u8865\u8fd9\u5f20\u5173\u952e\u8d28\u91cf\u5c31\u505c\uff0cD\u5b8c\u4fdd" + reserve + "\u5229\u606f\u3002";
        return new Advice("T4_SMALL_ROLL", stageContext.stageKey, message).setHeroName(target.heroName);
    }

    /**
     * For profiles that are not carry-three. It fires on the first call of a new stage when the
     * previously recorded win streak was 3 or more and the current streak is 0 (the streak has
     * just broken) and gold is at least 30.
     */
    public final Advice buildMediumRollAdvice(StageContext stageContext, RoundState roundState) {
        if (stageContext.profile == null || stageContext.profile.isCarryThree) return null;
        if (!stageContext.isStageChanged) return null;
        if (orDefault(roundState.lastWinStreak, 0) < 3) return null;
        if (orDefault(stageContext.winStreak, 0) > 0) return null;
        int gold = orDefault(stageContext.gold, 0);
        if (gold < 30) return null;

        String mainHero = getMainHero(stageContext);
        int mainCost = getHeroPriceOrLevel(mainHero, stageContext.profile);
        // The main carry counts only when its cost has odds above 15% at the current level;
        // otherwise a one-star stage hero with such odds is needed.
        boolean hasCarryHit = mainCost > 0 && hasDecentOdds(stageContext.level, mainCost);
        String coreHero = findStrongCarryHero(stageContext);
        if (!hasCarryHit && TextUtils.isEmpty(coreHero)) return null;
        // The budget is gold minus 20, clamped to 10 to 20: 30 gold gives 10, 36 gives 16, and 45
        // or more gives 20.
        int budget = Math.max(10, Math.min(20, gold - 20));
        String message;
        // Names both heroes only when they differ; otherwise it names just the main hero, or
        // neither when the main hero is unknown.
        if (!TextUtils.isEmpty(mainHero) && !TextUtils.isEmpty(coreHero) && !TextUtils.equals(mainHero, coreHero)) {
            message = "\u4e8b\u5b9e\uff1a\u8fde\u80dc\u8282\u594f\u65ad\u4e86\uff0c\u91d1\u5e01" + gold + "\u5145\u8db3\uff0c\u4e3bC" + mainHero + "\u548c\u6838\u5fc3\u4e00\u661f" + coreHero
                    + "\u90fd\u5728\u9ad8\u6982\u7387\u533a\u3002\u5efa\u8bae\u672c\u56de\u5408\u4e2dD\u4e00\u8f6e\uff0c\u9884\u7b97" + budget + "\u91d1\uff0c\u5148\u628a\u8fd9\u4e24\u5f20\u62c9\u8d77\u6765\uff0c\u6846\u67b6\u9f50\u5c31\u505c\u3002";
        } else if (!TextUtils.isEmpty(mainHero)) {
            message = "\u4e8b\u5b9e\uff1a\u8fde\u80dc\u8282\u594f\u65ad\u4e86\uff0c\u91d1\u5e01" + gold + "\u5145\u8db3\uff0c\u4e3bC" + mainHero
                    + "\u5728\u9ad8\u6982\u7387\u533a\u3002\u5efa\u8bae\u672c\u56de\u5408\u4e2dD\u4e00\u8f6e\uff0c\u9884\u7b97" + budget + "\u91d1\uff0c\u5148\u628a" + mainHero
                    + "\u4e8c\u661f\uff0c\u518d\u8865\u5176\u4ed6\u6838\u5fc3\u3002";
        } else {
            message = "\u4e8b\u5b9e\uff1a\u8fde\u80dc\u8282\u594f\u65ad\u4e86\uff0c\u91d1\u5e01" + gold + "\u5145\u8db3\u3002\u5efa\u8bae\u672c\u56de\u5408\u4e2dD\u4e00\u8f6e\uff0c\u9884\u7b97" + budget + "\u91d1\uff0c\u628a\u4e3b\u6846\u67b6\u8865\u9f50\u80fd\u6253\u5c31\u505c\u3002";
        }
        return new Advice("T2_MEDIUM_ROLL", stageContext.stageKey, message);
    }

    /**
     * True when the main carry of a three-star lineup is already two-star, not yet three-star,
     * and the current level gives its cost decent and best shop odds.
     */
    public final boolean isSlowRollWindow(StageContext stageContext) {
        // A main hero of unknown cost gets a minimum level of Integer.MAX_VALUE and so never opens
        // the window.
        LineupProfile profile = stageContext.profile;
        if (profile == null || !profile.isCarryThree) return false;
        String mainHero = getMainHero(stageContext);
        int mainCost = getHeroPriceOrLevel(mainHero, profile);
        // Minimum player level for slow-rolling a carry of this cost
        int minLevel = mainCost == 1 ? 4 : (mainCost == 2 ? 6 : (mainCost == 3 ? 7 : Integer.MAX_VALUE));
        int starLevel = orDefault((Integer) stageContext.starLevels.get(mainHero), 0);
        int points = orDefault((Integer) stageContext.starPoints.get(mainHero), 0);
        // Points from 3 to 8 mean a two-star base that is still short of the 9 needed for three
        // stars. For example, a cost-3 carry at level 7 has 40% odds, the highest of that row, so
        // the window is open; at level 9 its 25% is below cost 4's 35%, so it is closed.
        return orDefault(stageContext.level, 0) >= minLevel && starLevel == 2 && points >= 3 && points < 9
                && hasDecentOdds(stageContext.level, mainCost) && isBestOddsLevel(stageContext.level, mainCost);
    }

    /**
     * Standard level for a stage: 2-1 to 2-4 give 4, 2-5 to 3-1 give 5, 3-2 to 3-4 give 6, 3-5 to
     * 4-1 give 7, 4-2 to 5-1 give 8. Every other stage falls to 9, including stage 1 and
     * everything after 5-1.
     */
    public final int getStageThreshold(int major, int minor) {
        if (major == 2 && minor <= 4) return 4;
        if ((major == 2 && minor >= 5) || (major == 3 && minor <= 1)) return 5;
        if (major == 3 && minor <= 4) return 6;
        if ((major == 3 && minor >= 5) || (major == 4 && minor <= 1)) return 7;
        if ((major == 4 && minor >= 2) || (major == 5 && minor <= 1)) return 8;
        return 9;
    }

    public final boolean isLateStage(StageContext stageContext) {
        return stageContext != null && stageContext.stageMajor >= 4;
    }

    /**
     * Only successful parses are cached, so a lineup whose JSON fails to parse is parsed again on
     * every call.
     */
    public final LineupProfile getLineupProfile(LineupContext lineupContext) {
        if (lineupContext == null || TextUtils.isEmpty(lineupContext.lineupId)) return null;
        LineupProfile cached = (LineupProfile) this.profileCache.get(lineupContext.lineupId);
        if (cached != null) return cached;
        LineupProfile parsed = parseLineupProfile(lineupContext);
        if (parsed != null) this.profileCache.put(lineupContext.lineupId, parsed);
        return parsed;
    }

    /**
     * Carry entries are read from detail.hero_location first; each array in detail.levelMap is
     * used only when that yields none. Any exception from malformed or mistyped JSON is logged and
     * turned into null.
     */
    public final LineupProfile parseLineupProfile(LineupContext lineupContext) {
        if (lineupContext == null || TextUtils.isEmpty(lineupContext.rawJson)) return null;
        try {
            JsonObject detail = JsonParser.parseString(lineupContext.rawJson).getAsJsonObject().getAsJsonObject("detail");
            if (detail == null) return null;
            List candidates = new ArrayList();
            collectCarryHeroes(detail.getAsJsonArray("hero_location"), candidates);
            JsonObject levelMap = detail.getAsJsonObject("levelMap");
            if (candidates.isEmpty() && levelMap != null) {
                for (Map.Entry<String, JsonElement> entry : levelMap.entrySet()) {
                    if (entry.getValue() == null) continue;
                    if (entry.getValue().isJsonArray()) {
                        collectCarryHeroes(entry.getValue().getAsJsonArray(), candidates);
                    }
                }
            }
            if (candidates.isEmpty()) return null;

            // The first collected carry is the default when no recommended carry hero appears
            // among the candidates.
            CarryHero carry = (CarryHero) candidates.get(0);
            List recommended = lineupContext.carryHeroes != null ? lineupContext.carryHeroes : Collections.EMPTY_LIST;
            // The first recommended hero that has a carry entry wins; among equal names the last entry is used
            for (String hero : (List<String>) recommended) {
                CarryHero match = null;
                for (CarryHero candidate : (List<CarryHero>) candidates) {
                    if (candidate.heroName.equals(hero)) {
                        match = candidate;
                    }
                }
                if (match != null) {
                    carry = match;
                    break;
                }
            }

            LineupProfile profile = new LineupProfile();
            profile.heroName = carry.heroName;
            // A cost of 0 or less, including the -1 for unknown, leaves carryLevel null and
            // isCarryThree false.
            profile.carryLevel = carry.level > 0 ? Integer.valueOf(carry.level) : null;
            profile.isCarryThree = carry.level > 0 && carry.level <= 3;
            profile.strategyLabel = profile.isCarryThree ? "\u8ffd\u4e09" : "\u8fd0\u8425";
            return profile;
        } catch (Throwable t) {
            AppLogger.warning("PreparePhaseDecision", "parseLineupProfile failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Adds one CarryHero for each object element with a true is_carry_hero flag. Elements whose
     * hero_id is not in the catalog are dropped because their name resolves empty.
     */
    public final void collectCarryHeroes(JsonArray array, List output) {
        if (array == null || output == null) return;
        Iterator iterator = array.iterator();
        while (iterator.hasNext()) {
            JsonElement element = (JsonElement) iterator.next();
            if (element == null || !element.isJsonObject()) continue;
            JsonObject hero = element.getAsJsonObject();
            if (!hero.has("is_carry_hero") || !hero.get("is_carry_hero").getAsBoolean()) continue;
            String heroId = getJsonString(hero, "hero_id");
            String heroName = (String) heroNamesById.get(heroId);
            // The cost is looked up by id first, then by name, and defaults to -1.
            int level = orDefault((Integer) heroCostsById.get(heroId), orDefault((Integer) heroCostsByName.get(heroName), -1));
            if (!TextUtils.isEmpty(heroName)) output.add(new CarryHero(heroName, level));
        }
    }

    /**
     * Answers whether moving to currentLevel would raise the shop odds for a stage hero that costs
     * more than the main carry and is not yet two-star. For example, with a main cost of 2 and a
     * cost-4 hero, level 6 gives 5% and level 8 gives 18%, so the answer is true.
     */
    public final boolean hasStrongerCandidate(StageContext stageContext, int currentLevel) {
        String mainHero = getMainHero(stageContext);
        int currentCost = getHeroPriceOrLevel(mainHero, stageContext.profile);
        for (String hero : (List<String>) getStageHeroNames(stageContext)) {
            int cost = getHeroCost(hero);
            // Unknown costs (-1) never exceed a known main cost, so such heroes are skipped.
            if (cost <= currentCost) continue;
            if (orDefault((Integer) stageContext.starLevels.get(hero), 0) >= 2) continue;
            if (getShopOdds(currentLevel, cost) > getShopOdds(stageContext.level, cost)) return true;
        }
        return false;
    }

    /**
     * Deduplicated list with the profile's carry first and then the recommended heroes in their
     * given order. Several rules use this order as priority.
     */
    public final List getStageHeroNames(StageContext stageContext) {
        Set ordered = new LinkedHashSet();
        if (stageContext == null) return new ArrayList();
        if (stageContext.profile != null && !TextUtils.isEmpty(stageContext.profile.heroName)) {
            ordered.add(stageContext.profile.heroName);
        }
        ordered.addAll(stageContext.recommendedHeroes);
        return new ArrayList(ordered);
    }

    /**
     * Returns "" whenever profile is null, even if the lineup lists carry or core heroes; the
     * lineup lists are consulted only when a profile exists without a hero name.
     */
    public final String getMainHero(StageContext stageContext) {
        if (stageContext == null || stageContext.profile == null) return "";
        if (!TextUtils.isEmpty(stageContext.profile.heroName)) return stageContext.profile.heroName;
        if (stageContext.lineup != null && stageContext.lineup.carryHeroes != null && !stageContext.lineup.carryHeroes.isEmpty()) {
            return (String) stageContext.lineup.carryHeroes.get(0);
        }
        if (stageContext.lineup != null && stageContext.lineup.coreHeroes != null && !stageContext.lineup.coreHeroes.isEmpty()) {
            return (String) stageContext.lineup.coreHeroes.get(0);
        }
        return "";
    }

    /**
     * Returns the first stage hero owned at exactly one star whose cost has odds above 15% at the
     * current level. Heroes that are not owned count as 0 stars and are skipped.
     */
    public final String findStrongCarryHero(StageContext stageContext) {
        if (stageContext == null || stageContext.lineup == null) return "";
        for (String hero : (List<String>) getStageHeroNames(stageContext)) {
            if (TextUtils.isEmpty(hero)) continue;
            int stars = orDefault((Integer) stageContext.starLevels.get(hero), 0);
            int cost = orDefault((Integer) heroCostsByName.get(hero), -1);
            if (stars != 1) continue;
            if (hasDecentOdds(stageContext.level, cost)) return hero;
        }
        return "";
    }

    /**
     * Scans every owned hero, not only stage heroes. An unlisted hero gets an order past every
     * listed one, and the strict comparison keeps the first of equal orders in the map's iteration
     * order.
     */
    public final RollTarget findRollTarget(StageContext stageContext) {
        if (stageContext == null) return null;
        RollTarget best = null;
        List recommended = getStageHeroNames(stageContext);
        for (Map.Entry entry : (Set<Map.Entry>) stageContext.starPoints.entrySet()) {
            String hero = (String) entry.getKey();
            int points = entry.getValue() == null ? 0 : ((Integer) entry.getValue()).intValue();
            int starLevel = orDefault((Integer) stageContext.starLevels.get(hero), 1);
            // Two one-star copies give 3 - 2 = 1, which makes the hero a target. A two-star unit
            // plus five one-stars gives 9 - 8 = 1, which also qualifies.
            int required = starLevel == 1 ? 3 : (starLevel == 2 ? 9 : Integer.MAX_VALUE);
            if (required == Integer.MAX_VALUE || required - points != 1) continue;
            int cost = orDefault((Integer) heroCostsByName.get(hero), -1);
            if (!hasDecentOdds(stageContext.level, cost)) continue;

            RollTarget candidate = new RollTarget();
            candidate.heroName = hero;
            candidate.cost = cost;
            candidate.order = indexInList(hero, recommended);
            if (best == null || candidate.order < best.order) best = candidate;
        }
        return best;
    }

    /**
     * With a lineup, returns the first stage hero that is on the bench but not on the board;
     * otherwise it returns the first named bench unit, trimmed. containsHeroEntry compares
     * untrimmed bench names, while the board names here are trimmed.
     */
    public final String pickSellCandidate(StageContext stageContext) {
        if (stageContext == null || stageContext.benchHeroes.isEmpty()) return "";
        Set boardNames = new LinkedHashSet();
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) stageContext.boardHeroes) {
            if (unit != null && !TextUtils.isEmpty(unit.name)) boardNames.add(unit.name.trim());
        }
        if (stageContext.lineup != null) {
            for (String hero : (List<String>) getStageHeroNames(stageContext)) {
                if (!TextUtils.isEmpty(hero) && !boardNames.contains(hero) && containsHeroEntry(stageContext.benchHeroes, hero)) return hero;
            }
        }
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) stageContext.benchHeroes) {
            if (unit != null && !TextUtils.isEmpty(unit.name)) return unit.name.trim();
        }
        return "";
    }

    public final String pickBestBench(StageContext stageContext) {
        if (stageContext == null || stageContext.benchHeroes.isEmpty()) return "";
        // Despite its variable name, this set holds the stage hero names, not the units on the
        // board.
        Set boardNames = new LinkedHashSet(getStageHeroNames(stageContext));
        String best = "";
        int bestScore = Integer.MAX_VALUE;
        // Lowest score is the bench unit least worth keeping
        for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) stageContext.benchHeroes) {
            if (unit == null || TextUtils.isEmpty(unit.name)) continue;
            String name = unit.name.trim();
            // Stage heroes add 100, the profile carry adds 120 more, a two-star or better adds 50,
            // and being one copy short adds 30. A plain unlisted one-star scores 0 and is picked
            // before a listed two-star at 150; ties keep the earlier bench unit.
            int score = boardNames.contains(name) ? 100 : 0;
            if (stageContext.profile != null && TextUtils.equals(name, stageContext.profile.heroName)) score += 120;
            if (orDefault((Integer) stageContext.starLevels.get(name), 0) >= 2) score += 50;
            if (isOneCopyAway(stageContext, name)) score += 30;
            if (score < bestScore) {
                bestScore = score;
                best = name;
            }
        }
        return best;
    }

    /**
     * Uses the same next-star rule as findRollTarget; a hero with no recorded star level is
     * treated as one-star.
     */
    public final boolean isOneCopyAway(StageContext stageContext, String heroName) {
        if (stageContext == null || TextUtils.isEmpty(heroName)) return false;
        int points = orDefault((Integer) stageContext.starPoints.get(heroName), 0);
        int starLevel = orDefault((Integer) stageContext.starLevels.get(heroName), 1);
        int required = starLevel == 1 ? 3 : (starLevel == 2 ? 9 : Integer.MAX_VALUE);
        return required != Integer.MAX_VALUE && required - points == 1;
    }

    /**
     * Highest star level per trimmed name, with board and bench merged.
     */
    public final Map buildStarLevels(List boardHeroes, List benchHeroes) {
        Map result = new HashMap();
        putMaxLevels(result, boardHeroes);
        putMaxLevels(result, benchHeroes);
        return result;
    }

    /**
     * Sums copy-equivalents per trimmed name: a two-star on the board plus a one-star on the bench
     * gives 4.
     */
    public final Map buildStarPoints(List boardHeroes, List benchHeroes) {
        Map result = new HashMap();
        accumulateStarPoints(result, boardHeroes);
        accumulateStarPoints(result, benchHeroes);
        return result;
    }

    public final void accumulateStarPoints(Map result, List entries) {
        if (result == null || entries == null) return;
        for (PlayerState.BoardUnit entry : (List<PlayerState.BoardUnit>) entries) {
            if (entry == null || TextUtils.isEmpty(entry.name)) continue;
            String name = entry.name.trim();
            int total = orDefault((Integer) result.get(name), 0);
            total += starPointsForLevel(entry.stars);
            result.put(name, total);
        }
    }

    public final void putMaxLevels(Map result, List entries) {
        if (result == null || entries == null) return;
        for (PlayerState.BoardUnit entry : (List<PlayerState.BoardUnit>) entries) {
            if (entry == null || TextUtils.isEmpty(entry.name)) continue;
            String name = entry.name.trim();
            Integer currentLevel = (Integer) result.get(name);
            // An equal or lower star level keeps the stored value.
            if (currentLevel != null && entry.stars <= currentLevel.intValue()) continue;
            result.put(name, entry.stars);
        }
    }

    // Number of one-star copies a unit of the given star level stands for
    public final int starPointsForLevel(int level) {
        switch (level) {
            case 2:
                return 3;
            case 3:
                return 9;
        }
        // Star levels other than 2 and 3, including 0 or negative values, count as one copy.
        return 1;
    }

    /**
     * Trims the name before lookup; an empty name or one missing from the catalog gives -1.
     */
    public int getHeroCost(String heroName) {
        if (TextUtils.isEmpty(heroName)) return -1;
        Integer cost = (Integer) heroCostsByName.get(heroName.trim());
        if (cost == null) return -1;
        return cost.intValue();
    }

    // Shop odds in percent for a hero cost (1-5) at the given player level
    public final int getShopOdds(Integer playerLevel, int cost) {
        // A null level or a cost outside 1 to 5 gives 0, as does any level outside 3 to 10 through
        // the default. At levels 1 and 2, therefore, every odds-based rule sees 0.
        if (playerLevel == null || cost < 1 || cost > 5) return 0;
        switch (playerLevel.intValue()) {
            case 3:
                return new int[] { 75, 25, 0, 0, 0 }[cost - 1];
            case 4:
                return new int[] { 55, 30, 15, 0, 0 }[cost - 1];
            case 5:
                return new int[] { 45, 33, 20, 2, 0 }[cost - 1];
            case 6:
                return new int[] { 25, 40, 30, 5, 0 }[cost - 1];
            case 7:
                return new int[] { 19, 30, 40, 10, 1 }[cost - 1];
            case 8:
                return new int[] { 18, 25, 36, 18, 3 }[cost - 1];
            case 9:
                return new int[] { 10, 15, 25, 35, 15 }[cost - 1];
            case 10:
                return new int[] { 5, 10, 20, 40, 25 }[cost - 1];
            default:
                return 0;
        }
    }

    /**
     * The comparison is strictly greater, so exactly 15% fails; for example, cost 3 at level 4 is
     * not decent.
     */
    public final boolean hasDecentOdds(Integer playerLevel, int cost) {
        return getShopOdds(playerLevel, cost) > 15;
    }

    /**
     * True when no cost has higher odds at this level, and ties count as best. At level 8 the row
     * is 18, 25, 36, 18, 3, so only cost 3 qualifies.
     */
    public final boolean isBestOddsLevel(Integer playerLevel, int cost) {
        int odds = getShopOdds(playerLevel, cost);
        if (odds <= 0) return false;
        for (int i = 1; i <= 5; ++i) {
            if (getShopOdds(playerLevel, i) > odds) return false;
        }
        return true;
    }

    /**
     * The catalog price by trimmed name comes first, then the profile's carryLevel, then -1.
     */
    public final int getHeroPriceOrLevel(String heroName, LineupProfile profile) {
        if (!TextUtils.isEmpty(heroName)) {
            Integer price = (Integer) heroCostsByName.get(heroName.trim());
            if (price != null) return price.intValue();
        }
        if (profile == null) return -1;
        return orDefault(profile.carryLevel, -1);
    }

    /**
     * Expects a top-level object whose "data" object maps hero ids to objects with "name" and
     * "price". Price is read as a string and parsed, a later duplicate name overwrites the earlier
     * cost, and any failure is logged and leaves the maps partly filled.
     */
    public final void loadHeroCatalog(AssetManager assetManager) {
        if (assetManager == null) return;
        try {
            String rawJson = readAssetText(assetManager, this.catalogPath);
            if (TextUtils.isEmpty(rawJson)) return;
            JsonObject data = JsonParser.parseString(rawJson).getAsJsonObject().getAsJsonObject("data");
            if (data == null) return;
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) continue;
                String heroId = (String) entry.getKey();
                JsonObject hero = entry.getValue().getAsJsonObject();
                String name = getJsonString(hero, "name");
                int price = parseIntOr(getJsonString(hero, "price"), -1);
                if (TextUtils.isEmpty(name)) continue;
                this.heroNamesById.put(heroId, name);
                if (price <= 0) continue;
                this.heroCostsById.put(heroId, Integer.valueOf(price));
                this.heroCostsByName.put(name, Integer.valueOf(price));
            }
        } catch (Throwable t) {
            AppLogger.error("PreparePhaseDecision", "loadHeroCatalog failed", t);
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8. The streams are closed by
     * try-with-resources, and open failures propagate to loadHeroCatalog.
     */
    public final String readAssetText(AssetManager assetManager, String path) throws IOException {
        try (InputStream is = assetManager.open(path);
             ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int size;
            while ((size = is.read(buffer)) > 0) os.write(buffer, 0, size);
            return new String(os.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public final int orDefault(Integer value, int fallback) {
        return value == null ? fallback : value.intValue();
    }

    /**
     * For example, " 3-2" becomes "3_2". This key, not the raw id, is what RoundState compares
     * between calls.
     */
    public final String toStageKey(String stageId) {
        if (TextUtils.isEmpty(stageId)) return "";
        return stageId.trim().replace('-', '_');
    }

    /**
     * Accepts exactly two dash-separated integers after trimming, so "3-2" gives (3, 2). Inputs
     * such as "3", "3-2-1", "a-2" or "-1-2" (which splits into three parts) give null.
     */
    public final StageNumber parseStage(String stageId) {
        if (TextUtils.isEmpty(stageId)) return null;
        String[] parts = stageId.trim().split("-");
        if (parts.length != 2) return null;
        try {
            return new StageNumber(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An unlisted hero gets size + 10, so it sorts after every listed index.
     */
    public final int indexInList(String hero, List list) {
        int index = list.indexOf(hero);
        return index >= 0 ? index : list.size() + 10;
    }

    /**
     * Matches names exactly, with no trimming.
     */
    public final boolean containsName(List names, String target) {
        if (names == null || TextUtils.isEmpty(target)) return false;
        for (Object name : names) {
            if (target.equals((String) name)) return true;
        }
        return false;
    }

    /**
     * Casts each element to PlayerState.BoardUnit and matches the untrimmed name exactly.
     */
    public final boolean containsHeroEntry(List list, String heroName) {
        if (list == null || TextUtils.isEmpty(heroName)) return false;
        for (Object entry : list) {
            PlayerState.BoardUnit unit = (PlayerState.BoardUnit) entry;
            if (unit != null && heroName.equals(unit.name)) return true;
        }
        return false;
    }

    public final int parseIntOr(String value, int fallback) {
        if (TextUtils.isEmpty(value)) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns "" for a null object, an empty field name, or a missing or JSON-null field, and also
     * when Gson cannot read the value as a string.
     */
    public final String getJsonString(JsonObject json, String field) {
        if (json == null || TextUtils.isEmpty(field) || !json.has(field) || json.get(field).isJsonNull()) return "";
        try {
            return json.get(field).getAsString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Used only in the decision log, where "-" marks an unknown value.
     */
    public final String formatCount(Integer value) {
        return value == null ? "-" : String.valueOf(value);
    }
}
