/*
 * Picks which hero lineup to show for a game level. selectPlan clamps the level and chooses a
 * stage from it. buildPlan resolves that stage to a hero list, taken from the detail or else from
 * the per-level map, and returns it in a Plan. Both methods rebuild the level map from the detail
 * on each call. Hero lists are filtered of null entries before comparison, because sameHeroSet
 * dereferences every element.
 */
package unnamed;

import com.cyrato.gameskill.data.model.vo.HeroBean;
import com.cyrato.gameskill.data.model.vo.LineupDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public abstract class LineupPlanner {

    /**
     * Planning result holding the stage (0 to 2), the matched level or null, whether this is the
     * final formation, and a read-only copy of the heroes.
     */
    public static final class Plan {
        public final boolean finalFormation;
        public final Integer level;
        public final List<HeroBean> heroes;
        public final int stage;

        public Plan(int stage, Integer level, boolean finalFormation, List<HeroBean> heroes) {
            this.stage = stage;
            this.level = level;
            this.finalFormation = finalFormation;
            this.heroes = Collections.unmodifiableList(new ArrayList(heroes));
        }

        /**
         * Stage indexes a three-entry array, so it must be 0 to 2, which buildPlan ensures by
         * clamping; checks run in this order: empty heroes, final formation, missing level, level.
         * Example: stage 1, level 6, English gives "Mid · Level 6".
         */
        public String describe(boolean isEn) {
            String[] shortNames = isEn ? new String[]{"Early", "Mid", "Late"} : new String[]{"", "", ""};
            String stageName = shortNames[this.stage];
            if (this.heroes.isEmpty()) {
                return stageName + (isEn ? " · No plan available" : " · 暂无站位方案");
            }
            if (this.finalFormation) {
                return stageName + (isEn ? " · Final formation" : "");
            }
            String suffix = this.level == null ?
                    (isEn ? " · Transition" : "") :
                    (isEn ? " · Level " + this.level : "" + this.level + "");
            return stageName + suffix;
        }
    }

    public static Plan selectPlan(LineupDetail detail, Integer gameLevel) {
        // A null level defaults to 4; other levels are clamped into 1..10, so 0 becomes 1 and 12
        // becomes 10.
        int clampedLevel = gameLevel == null ? 4 : Math.max(1, Math.min(10, gameLevel));
        TreeMap<Integer, List<HeroBean>> levelMap = parseLevelMap(detail);
        // Takes the highest mapped level not above the clamped one, or the lowest mapped level
        // when all are higher; the entry stays null only for an empty map.
        Map.Entry<Integer, List<HeroBean>> mappedEntry = levelMap.floorEntry(clampedLevel);
        if (mappedEntry == null && !levelMap.isEmpty()) {
            mappedEntry = levelMap.firstEntry();
        }
        // Default stage from the level alone: levels 1-5 are early, 6-7 mid, 8-10 late.
        int stage = clampedLevel <= 5 ? 0 : (clampedLevel <= 7 ? 1 : 2);
        // The null check on mappedEntry also keeps lastKey from throwing on an empty map. Example:
        // with keys 3, 6, 9 and level 8, the floor entry is 6 and the default stage is 2; if level
        // 6 holds exactly the mid heroes, the stage becomes 1. Level 10 is above 9, so it keeps
        // stage 2.
        if (detail != null && mappedEntry != null && clampedLevel <= levelMap.lastKey()) {
            if (sameHeroSet(mappedEntry.getValue(), nonNullHeroes(detail.getY21_early_heros()))) {
                stage = 0;
            } else if (sameHeroSet(mappedEntry.getValue(), nonNullHeroes(detail.getY21_metaphase_heros()))) {
                stage = 1;
            }
        }
        return buildPlan(detail, stage);
    }

    /**
     * Prefers the detail's own list for the stage (early, mid, or hero_location for late) and tags
     * it with the lowest level whose heroes match, or null; only this path can mark a final
     * formation.
     */
    public static Plan buildPlan(LineupDetail detail, int maxStage) {
        int stage = Math.max(0, Math.min(2, maxStage));
        TreeMap<Integer, List<HeroBean>> levelMap = parseLevelMap(detail);
        List<HeroBean> heroes = detail == null
                ? Collections.<HeroBean>emptyList()
                : nonNullHeroes(stage == 0 ?
                detail.getY21_early_heros() :
                (stage == 1 ? detail.getY21_metaphase_heros() : detail.getHero_location()));
        if (!heroes.isEmpty()) {
            return new Plan(stage, findLevelForHeroes(levelMap, heroes), stage == 2, heroes);
        }
        if (levelMap.isEmpty()) {
            return new Plan(stage, null, false, Collections.<HeroBean>emptyList());
        }
        Map.Entry<Integer, List<HeroBean>> entry;
        // Fallback: early takes the lowest level and late the highest. Mid takes the highest level
        // up to 7, but if that is below 6 it takes the lowest level from 6 up. Example: keys 4 and
        // 9 give floor 4, which is below 6, so ceiling 9 is used; keys 3 and 4 have no ceiling, so
        // 4 stays.
        if (stage == 0) {
            entry = levelMap.firstEntry();
        } else if (stage == 2) {
            entry = levelMap.lastEntry();
        } else {
            entry = levelMap.floorEntry(7);
            if (entry == null || entry.getKey() < 6) {
                Map.Entry<Integer, List<HeroBean>> ceiling = levelMap.ceilingEntry(6);
                if (ceiling != null) {
                    entry = ceiling;
                }
            }
            if (entry == null) {
                entry = levelMap.firstEntry();
            }
        }
        // Fallback plans are never marked final, even at stage 2.
        return new Plan(stage, entry.getKey(), false, entry.getValue());
    }

    /**
     * Keys that are not integers, lie outside 1..10, or hold no non-null heroes are dropped; a
     * null detail or null map gives an empty map.
     */
    public static TreeMap<Integer, List<HeroBean>> parseLevelMap(LineupDetail detail) {
        TreeMap<Integer, List<HeroBean>> map = new TreeMap<>();
        if (detail == null || detail.getLevelMap() == null) return map;
        for (Map.Entry<String, List<HeroBean>> entry : detail.getLevelMap().entrySet()) {
            try {
                int level = Integer.parseInt(entry.getKey());
                List<HeroBean> heroes = nonNullHeroes(entry.getValue());
                if (level >= 1 && level <= 10 && !heroes.isEmpty()) {
                    map.put(level, heroes);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    /**
     * Scans in ascending key order, so the lowest matching level wins.
     */
    public static Integer findLevelForHeroes(TreeMap<Integer, List<HeroBean>> levelMap, List<HeroBean> heroes) {
        for (Map.Entry<Integer, List<HeroBean>> entry : levelMap.entrySet()) {
            if (sameHeroSet(entry.getValue(), heroes)) return entry.getKey();
        }
        return null;
    }

    /**
     * Compares the lists as multisets of id@location strings, ignoring order: [A@1, B@2] matches
     * [B@2, A@1]. An empty first list never matches, and a null id counts as an empty id.
     */
    public static boolean sameHeroSet(List<HeroBean> a, List<HeroBean> b) {
        if (a.isEmpty() || a.size() != b.size()) return false;
        List<String> left = new ArrayList<String>();
        List<String> right = new ArrayList<String>();
        for (HeroBean hero : a) left.add(Objects.toString(hero.getHero_id(), "") + "@" + hero.getLocation());
        for (HeroBean hero : b) right.add(Objects.toString(hero.getHero_id(), "") + "@" + hero.getLocation());
        Collections.sort(left);
        Collections.sort(right);
        return left.equals(right);
    }

    /**
     * Always returns a new mutable list, empty for null input.
     */
    public static List<HeroBean> nonNullHeroes(List<HeroBean> heroes) {
        List<HeroBean> result = new ArrayList<HeroBean>();
        if (heroes == null) return result;
        for (HeroBean hero : heroes) {
            if (hero != null) result.add(hero);
        }
        return result;
    }
}
