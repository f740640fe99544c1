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

/**
 * Three unmodifiable lists. allHeroes holds primary, then secondary, then the third list's names,
 * each once, in first-seen order.
 */
public final class HeroNameLists {
    public final List primaryHeroes;
    public final List secondaryHeroes;
    public final List allHeroes;

    public HeroNameLists(List list, List list2, List list3) {
        this.primaryHeroes = Collections.unmodifiableList(new ArrayList(list));
        this.secondaryHeroes = Collections.unmodifiableList(new ArrayList(list2));
        // Primary and secondary entries go in as given. Only the third list passes through
        // canonicalName and the empty-name drop.
        LinkedHashSet linkedHashSet = new LinkedHashSet(list);
        linkedHashSet.addAll(list2);
        HeroNameLists.addAll(linkedHashSet, list3);
        this.allHeroes = Collections.unmodifiableList(new ArrayList(linkedHashSet));
    }

    public static void addTrimmed(Set set, String string) {
        // Names are canonicalized first. Empty results are dropped, and the set drops repeats.
        String string2 = LineupKnowledgeStore.canonicalName(string);
        if (!string2.isEmpty()) {
            set.add(string2);
        }
    }

    public static void addAll(Set set, List list) {
        // A null list is treated the same as an empty one.
        if (list == null) {
            return;
        }
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            HeroNameLists.addTrimmed(set, (String)iterator.next());
        }
    }

    /**
     * Non-array input gives an empty list. Array entries that are not objects, or lack a primitive
     * "hero_name", are skipped.
     */
    public static List extractHeroNames(JsonElement jsonElement) {
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
        if (jsonElement == null || !jsonElement.isJsonArray()) {
            return new ArrayList<String>(linkedHashSet);
        }
        for (JsonElement jsonElement2 : jsonElement.getAsJsonArray()) {
            JsonElement jsonElement3;
            if (!jsonElement2.isJsonObject() || (jsonElement3 = jsonElement2.getAsJsonObject().get("hero_name")) == null || !jsonElement3.isJsonPrimitive()) continue;
            HeroNameLists.addTrimmed(linkedHashSet, jsonElement3.getAsString());
        }
        return new ArrayList<String>(linkedHashSet);
    }

    /**
     * A null context gives three empty lists. Otherwise the JSON is tried first, and the plain
     * fields are used when it yields no list or throws.
     */
    public static HeroNameLists create(LineupContext lineupContext, PlayerState playerState) {
        boolean bl;
        if (lineupContext == null) {
            return new HeroNameLists(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }
        String string = HeroNameLists.phaseOf(playerState == null ? null : playerState.getStage());
        try {
            String string2 = lineupContext.rawJson != null ? lineupContext.rawJson : "";
            JsonObject jsonObject = JsonParser.parseString(string2).getAsJsonObject();
            // the lists may be wrapped in a "detail" object
            JsonElement jsonElement = jsonObject.get("detail");
            if (jsonElement != null && jsonElement.isJsonObject()) {
                jsonObject = jsonElement.getAsJsonObject();
            }
            List list = HeroNameLists.extractHeroNames(jsonObject.get("hero_location"));
            List list2 = Collections.emptyList();
            // bl records whether the JSON gave any non-empty list at all, not whether the chosen
            // primary list is non-empty.
            bl = !list.isEmpty();
            JsonElement jsonElement3 = jsonObject.get("levelMap");
            Integer n = playerState == null ? null : playerState.getLevel();
            if (jsonElement3 != null && jsonElement3.isJsonObject()) {
                int n2 = -1;
                for (Map.Entry<String, JsonElement> entry : jsonElement3.getAsJsonObject().entrySet()) {
                    int n3;
                    try {
                        n3 = Integer.parseInt(entry.getKey());
                        // Keys outside 1..10 and non-numeric keys are ignored.
                        if (n3 < 1 || n3 > 10) continue;
                    }
                    catch (NumberFormatException numberFormatException) {
                        continue;
                    }
                    List list3 = HeroNameLists.extractHeroNames(entry.getValue());
                    if (list3.isEmpty()) continue;
                    // use the highest level that the player has reached
                    if (n != null && n3 <= n && n3 > n2) {
                        list2 = list3;
                        n2 = n3;
                    }
                    // Any non-empty level counts, even one above the player's level. With levels
                    // {3, 5}, player level 4 picks 3; player level 2 picks none, but the JSON is
                    // still used.
                    bl = true;
                }
            }
            List list4 = HeroNameLists.extractHeroNames(jsonObject.get("y21_early_heros"));
            List list5 = HeroNameLists.extractHeroNames(jsonObject.get("y21_metaphase_heros"));
            bl = bl | !list4.isEmpty() | !list5.isEmpty();
            // The phase lists are consulted only when no level list matched.
            if (list2.isEmpty()) {
                if ("EARLY".equals(string)) {
                    list2 = list4;
                } else if ("MID".equals(string)) {
                    list2 = list5;
                } else if ("LATE".equals(string)) {
                    list2 = list;
                }
            }
            if (bl) {
                return new HeroNameLists(list2, list, Collections.emptyList());
            }
        }
        catch (RuntimeException runtimeException) {
            // malformed JSON: fall back to the plain fields below
        }
        // The context's phase matches when it is blank or equals the phase derived from the
        // player.
        bl = lineupContext.stage == null || lineupContext.stage.isEmpty() || lineupContext.stage.equals(string);
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        LinkedHashSet linkedHashSet2 = new LinkedHashSet();
        if (bl) {
            // Primary names are taken only when there is a player state.
            if (playerState != null) {
                HeroNameLists.addAll(linkedHashSet, lineupContext.carryHeroes);
            }
            HeroNameLists.addAll(linkedHashSet2, lineupContext.coreHeroes);
            HeroNameLists.addAll(linkedHashSet2, lineupContext.extraHeroes);
        } else {
            HeroNameLists.addAll(linkedHashSet2, lineupContext.stageHeroes);
        }
        // fallbackHeroes reach allHeroes only when the phases match.
        return new HeroNameLists(new ArrayList(linkedHashSet), new ArrayList(linkedHashSet2), bl ? lineupContext.matchedHeroes : Collections.emptyList());
    }

    /**
     * Examples: "1-4" gives EARLY, "3-1" gives MID and "5-2" gives LATE. Input that does not match
     * digits-dash-digits, or whose first number overflows int, gives "".
     */
    public static String phaseOf(String string) {
        if (string == null) return "";
        if (!string.matches("\\d+-\\d+")) {
            return "";
        }
        try {
            // 45 is the character code of '-'.
            int n = Integer.parseInt(string.substring(0, string.indexOf(45)));
            if (n <= 2) {
                return "EARLY";
            }
            if (n <= 4) {
                return "MID";
            }
            return "LATE";
        }
        catch (NumberFormatException numberFormatException) {
            return "";
        }
    }
}
