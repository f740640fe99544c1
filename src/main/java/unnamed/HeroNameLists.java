/*
 * Builds three read-only hero-name lists for a lineup: a primary list, a secondary list and a
 * combined list. create first parses the context's raw JSON. It takes the primary list from the
 * highest level-map entry the player has reached, or else from the early, mid or late list that
 * matches the player's stage. When the JSON parses but holds no non-empty hero list, or fails to
 * parse, it falls back to the context's plain hero fields. Names pass through
 * LineupKnowledgeStore.canonicalName and keep first-seen order, with duplicates dropped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class HeroNameLists {
    public final List primaryHeroes;
    public final List secondaryHeroes;
    /**
     * Holds the primary names, then the secondary names, then the canonicalized extras, each kept
     * once at its first position.
     */
    public final List allHeroes;

    public HeroNameLists(List primary, List secondary, List extra) {
        // The inputs are copied, so later changes to the caller's lists do not show through; a
        // null primary or secondary list makes the ArrayList constructor throw.
        this.primaryHeroes = Collections.unmodifiableList(new ArrayList(primary));
        this.secondaryHeroes = Collections.unmodifiableList(new ArrayList(secondary));
        LinkedHashSet all = new LinkedHashSet(primary);
        all.addAll(secondary);
        // Only the extras are canonicalized here; primary and secondary names are added as given,
        // and addAll skips a null extra list.
        HeroNameLists.addAll(all, extra);
        this.allHeroes = Collections.unmodifiableList(new ArrayList(all));
    }

    /**
     * Adds the canonical form of the name, and drops it when canonicalization gives an empty
     * string.
     */
    public static void addTrimmed(Set set, String name) {
        String canonical = LineupKnowledgeStore.canonicalName(name);
        if (!canonical.isEmpty()) {
            set.add(canonical);
        }
    }

    public static void addAll(Set set, List names) {
        if (names == null) {
            return;
        }
        Iterator iterator = names.iterator();
        while (iterator.hasNext()) {
            HeroNameLists.addTrimmed(set, (String)iterator.next());
        }
    }

    /**
     * Returns a new list of the hero_name values from a JSON array of objects. A null or non-array
     * element gives an empty list. Items that are not objects, or whose hero_name is missing or
     * not a primitive, are skipped. A name whose canonical form was already seen is kept only at
     * its first position.
     */
    public static List extractHeroNames(JsonElement jsonElement) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        if (jsonElement == null || !jsonElement.isJsonArray()) {
            return new ArrayList<String>(names);
        }
        for (JsonElement item : jsonElement.getAsJsonArray()) {
            JsonElement heroName;
            if (!item.isJsonObject() || (heroName = item.getAsJsonObject().get("hero_name")) == null || !heroName.isJsonPrimitive()) continue;
            HeroNameLists.addTrimmed(names, heroName.getAsString());
        }
        return new ArrayList<String>(names);
    }

    public static HeroNameLists create(LineupContext lineupContext, PlayerState playerState) {
        boolean usable;
        if (lineupContext == null) {
            // Without a context there is nothing to read, so all three lists are empty.
            return new HeroNameLists(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }
        // The phase is EARLY, MID, LATE or an empty string, and it drives both the JSON fallback
        // and the plain-field stage check below.
        String phase = HeroNameLists.phaseOf(playerState == null ? null : playerState.getStage());
        try {
            String json = lineupContext.rawJson != null ? lineupContext.rawJson : "";
            // If the text is not a JSON object, getAsJsonObject throws, and the catch below moves
            // on to the plain fields.
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            // the lists may be wrapped in a "detail" object
            JsonElement detail = jsonObject.get("detail");
            if (detail != null && detail.isJsonObject()) {
                jsonObject = detail.getAsJsonObject();
            }
            List locationHeroes = HeroNameLists.extractHeroNames(jsonObject.get("hero_location"));
            List primary = Collections.emptyList();
            // usable records whether the JSON gave any non-empty list at all, not whether the chosen
            // primary list is non-empty.
            usable = !locationHeroes.isEmpty();
            JsonElement levelMap = jsonObject.get("levelMap");
            Integer playerLevel = playerState == null ? null : playerState.getLevel();
            if (levelMap != null && levelMap.isJsonObject()) {
                int bestLevel = -1;
                // Keys that are not numeric or fall outside 1 to 10 are skipped. Entries can come
                // in any order, so bestLevel keeps the highest one not above the player's level:
                // with keys 3, 5 and 7 and player level 6, primary becomes the level-5 list. With
                // no known player level, no entry is chosen.
                for (Map.Entry<String, JsonElement> entry : levelMap.getAsJsonObject().entrySet()) {
                    int level;
                    try {
                        level = Integer.parseInt(entry.getKey());
                        if (level < 1 || level > 10) continue;
                    }
                    catch (NumberFormatException numberFormatException) {
                        continue;
                    }
                    List levelHeroes = HeroNameLists.extractHeroNames(entry.getValue());
                    if (levelHeroes.isEmpty()) continue;
                    // use the highest level that the player has reached
                    if (playerLevel != null && level <= playerLevel && level > bestLevel) {
                        primary = levelHeroes;
                        bestLevel = level;
                    }
                    // Any non-empty level list counts here, even one above the player's level.
                    usable = true;
                }
            }
            List earlyHeroes = HeroNameLists.extractHeroNames(jsonObject.get("y21_early_heros"));
            List midHeroes = HeroNameLists.extractHeroNames(jsonObject.get("y21_metaphase_heros"));
            // The non-short-circuit operator only ORs the flags, since both lists are already
            // extracted.
            usable = usable | !earlyHeroes.isEmpty() | !midHeroes.isEmpty();
            // The phase lists are used only when no level entry was chosen. An empty phase leaves
            // primary empty, but the location list is still returned as secondary.
            if (primary.isEmpty()) {
                if ("EARLY".equals(phase)) {
                    primary = earlyHeroes;
                } else if ("MID".equals(phase)) {
                    primary = midHeroes;
                } else if ("LATE".equals(phase)) {
                    primary = locationHeroes;
                }
            }
            // When the JSON has no non-empty list, control falls through to the plain fields, as
            // it does after a parse error.
            if (usable) {
                return new HeroNameLists(primary, locationHeroes, Collections.emptyList());
            }
        }
        catch (RuntimeException runtimeException) {
            // malformed JSON: fall back to the plain fields below
        }
        // The plain fields count as usable when the context names no stage or its stage equals the
        // computed phase string.
        usable = lineupContext.stage == null || lineupContext.stage.isEmpty() || lineupContext.stage.equals(phase);
        LinkedHashSet primaryNames = new LinkedHashSet();
        LinkedHashSet secondaryNames = new LinkedHashSet();
        if (usable) {
            // Carry heroes become primary only when a player state was supplied.
            if (playerState != null) {
                HeroNameLists.addAll(primaryNames, lineupContext.carryHeroes);
            }
            HeroNameLists.addAll(secondaryNames, lineupContext.coreHeroes);
            HeroNameLists.addAll(secondaryNames, lineupContext.extraHeroes);
        } else {
            // For a stage that does not match, only the stage heroes are offered, as secondary,
            // and the matched heroes are left out.
            HeroNameLists.addAll(secondaryNames, lineupContext.stageHeroes);
        }
        return new HeroNameLists(new ArrayList(primaryNames), new ArrayList(secondaryNames), usable ? lineupContext.matchedHeroes : Collections.emptyList());
    }

    /**
     * Maps a stage string of the form number-hyphen-number to a phase by its first number: rounds
     * up to 2 are EARLY, 3 and 4 are MID, and higher rounds are LATE. For example, "3-2" gives MID
     * and "6-1" gives LATE. Null, any other shape, or a round too large for an int gives an empty
     * string.
     */
    public static String phaseOf(String stage) {
        if (stage == null) return "";
        if (!stage.matches("\\d+-\\d+")) {
            return "";
        }
        try {
            // 45 is the character code of '-', so this reads the digits before the first hyphen.
            int round = Integer.parseInt(stage.substring(0, stage.indexOf(45)));
            if (round <= 2) {
                return "EARLY";
            }
            if (round <= 4) {
                return "MID";
            }
            return "LATE";
        }
        catch (NumberFormatException numberFormatException) {
            return "";
        }
    }
}
