/*
 * Answers English questions about Boss and special-unit NPCs from a YAML asset. load or parse
 * reads the entities list, drops incomplete records, sorts the rest by canonical name and freezes
 * them. findEntity then picks the entity a prompt names, first by the longest whole-word alias and
 * otherwise by location or map phrases, and describe picks a reply by testing topic keywords in a
 * fixed order. isGuardQuery reuses the same matchers to decide whether a prompt is about a
 * particular NPC rather than a map. Every matcher compares normalize()d text, so both sides are
 * lowercased with single spaces.
 */
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class DeltaNpcKnowledgeIndex {

    private static final String LOG_TAG = "DeltaNpcKnowledgeIndex";

    /**
     * Holds EntityRecord items sorted by canonicalName, and findEntity's tie rules depend on that
     * order; parse and emptyIndex both supply unmodifiable lists.
     */
    public final List entities;

    public DeltaNpcKnowledgeIndex(List entities) {
        this.entities = entities;
    }

    /**
     * Uses the same normalization as normalize; EntityRecord.parse uses it to canonicalize type,
     * so " Special   Unit " becomes "special unit".
     */
    public static String normalizeAlias(String value) {
        return normalize(value);
    }

    /**
     * Returns "" when no entity is found; otherwise the first topic branch that matches wins, so
     * branch order decides the reply. For example, "where does X respawn" reaches the
     * spawn-mechanism branch before the generic location branch. Topic tests are plain substring
     * checks, so "drops" also matches "drop".
     */
    public String describe(String prompt) {
        EntityRecord entity = findEntity(prompt);
        if (entity == null) {
            return "";
        }
        String normalizedPrompt = normalize(prompt);
        // The mutual-exclusion and guard branches fall through to later topics when their list is
        // empty, rather than replying with a missing-data sentence.
        if (containsAny(normalizedPrompt, "mutually exclusive", "mutual exclusive")
                && !entity.mutuallyExclusiveWith.isEmpty()) {
            return entity.canonicalName + " is mutually exclusive with "
                    + joinNames(entity.mutuallyExclusiveWith) + " in the same match.";
        }
        if (containsAny(normalizedPrompt, "protect", "guarded by")
                && !entity.guards.isEmpty()) {
            return entity.canonicalName + " is protected by " + joinNames(entity.guards) + ".";
        }
        // This branch needs no emptiness check because EntityRecord.parse rejects records whose
        // faction is empty.
        if (containsAny(normalizedPrompt, "faction", "belong to", "belongs to")) {
            return entity.canonicalName + " belongs to the " + entity.faction + " faction.";
        }
        if (containsAny(normalizedPrompt, "drop", "loot", "reward")) {
            if (entity.drops.isEmpty()) {
                return noVerifiedLocal(entity, "drop or reward");
            }
            return entity.canonicalName + " has these recorded drops or rewards: "
                    + joinNames(entity.drops) + ".";
        }
        // Prefixing a space lets " hp" match at the very start of the prompt, as in "hp of X",
        // while elsewhere it still needs a space before "hp".
        if (containsAny(" " + normalizedPrompt, "health", " hp", "hit point", "hitpoint")) {
            if (entity.healthReference.isEmpty()) {
                return noVerifiedLocal(entity, "health reference");
            }
            return entity.canonicalName + " health reference: " + entity.healthReference;
        }
        if (containsAny(normalizedPrompt, "prerequisite", "requirement", "need to enter", "unlock")) {
            if (entity.entryRequirements.isEmpty()) {
                return noVerifiedLocal(entity, "entry requirement");
            }
            return entity.canonicalName + " entry requirement: " + entity.entryRequirements;
        }
        // Spawn conditions are tested before spawn mechanics, and both before the generic "spawn"
        // location check, so these questions never get the location reply.
        if (containsAny(normalizedPrompt, "spawn condition", "spawn indicator", "spawn sign")) {
            if (entity.spawnConditions.isEmpty()) {
                return noVerifiedLocal(entity, "spawn condition");
            }
            return entity.canonicalName + " spawn conditions: " + entity.spawnConditions;
        }
        if (containsAny(normalizedPrompt, "spawn mechanism", "refresh", "respawn")) {
            if (entity.spawnMechanics.isEmpty()) {
                return noVerifiedLocal(entity, "spawn mechanism");
            }
            return entity.canonicalName + " spawn mechanics: " + entity.spawnMechanics;
        }
        // Counter tips come before combat style, so a prompt containing both "strategy" and
        // "behavior" gets the counter tips.
        if (containsAny(normalizedPrompt, "counter", "how to fight", "how do i fight",
                "how do i beat", "how to beat", "strategy", "tip")) {
            if (entity.counterTips.isEmpty()) {
                return noVerifiedLocal(entity, "counter strategy");
            }
            return entity.canonicalName + " counter tips: " + entity.counterTips;
        }
        if (containsAny(normalizedPrompt, "combat style", "fight style", "behavior", "how it fights")) {
            if (entity.combatStyle.isEmpty()) {
                return noVerifiedLocal(entity, "combat-style");
            }
            return entity.canonicalName + " combat style: " + entity.combatStyle;
        }
        // This is the catch-all for location questions; a prompt that only names one of the
        // entity's locations also lands here.
        if (containsAny(normalizedPrompt, "where", "spawn", "location", "find", "room")
                || matchesLocation(normalizedPrompt, entity.locations)) {
            return entity.canonicalName + " can be found on " + joinNames(entity.maps)
                    + includingClause(entity.locations) + ".";
        }
        // This is the default reply when no topic keyword matched: the type label, the maps and
        // the summary.
        return entity.canonicalName + " is a " + entity.label + " on " + joinNames(entity.maps)
                + ". " + entity.summary;
    }

    /**
     * Returns false when no entity is found or the prompt is a bare question about one of the
     * entity's maps. It returns true on a whole-word alias or a location phrase; otherwise it
     * needs a boss or special-unit keyword together with a map or location.
     */
    public boolean isGuardQuery(String prompt) {
        EntityRecord entity = findEntity(prompt);
        if (entity == null) {
            return false;
        }
        String normalizedPrompt = normalize(prompt);
        // For example, "tell me about harbor?" reduces to "harbor"; if that equals one of the
        // entity's maps, the prompt counts as a map question even though an entity was found.
        if (isQuestionAbout(normalizedPrompt, entity.maps)) {
            return false;
        }
        if (containsAnyAlias(normalizedPrompt, entity.aliases)
                || containsAnyPhrase(normalizedPrompt, entity.locations, entity.maps)) {
            return true;
        }
        return containsAny(normalizedPrompt, "boss", "special unit", "special soldier", "trooper")
                && (containsAnyAlias(normalizedPrompt, entity.maps)
                || matchesLocation(normalizedPrompt, entity.locations));
    }

    /**
     * Works in two passes and returns null for a blank prompt. The first pass keeps the entity
     * whose matching alias is longest in raw characters, so with aliases "Rook" and "Rook Prime"
     * on different entities, "rook prime loot" picks Rook Prime. When two aliases have equal
     * length, the entity earlier in sorted order is kept.
     */
    public final EntityRecord findEntity(String prompt) {
        String normalizedPrompt = normalize(prompt);
        if (normalizedPrompt.isEmpty()) {
            return null;
        }
        EntityRecord aliasMatch = null;
        int aliasLength = -1;
        for (EntityRecord entity : (List<EntityRecord>) entities) {
            for (String alias : (List<String>) entity.aliases) {
                if (containsWholeWord(normalizedPrompt, normalize(alias))
                        && alias.length() > aliasLength) {
                    aliasLength = alias.length();
                    aliasMatch = entity;
                }
            }
        }
        if (aliasMatch != null) {
            return aliasMatch;
        }
        // Without an alias hit, keywords narrow the kind: "boss" or "warden" keeps only bosses,
        // and the special-unit words keep only special units. When both kinds of keyword appear,
        // passesKindFilter rejects every entity, so the result is null.
        boolean bossOnly = containsAny(normalizedPrompt, "boss", "warden");
        boolean specialOnly = containsAny(normalizedPrompt, "special unit", "special soldier",
                "trooper");
        // A prompt with a boss keyword plus "guard" keeps only entities that list guards.
        boolean guardKeywords = bossOnly && containsAny(normalizedPrompt, "guard", "guards");
        EntityRecord locationMatch = null;
        boolean ambiguous = false;
        for (EntityRecord entity : (List<EntityRecord>) entities) {
            if (!passesKindFilter(entity, bossOnly, specialOnly)) {
                continue;
            }
            if (guardKeywords && entity.guards.isEmpty()) {
                continue;
            }
            for (String location : (List<String>) entity.locations) {
                if (containsPhrase(normalizedPrompt, normalize(location))) {
                    // A location phrase match returns at once and takes priority over any map
                    // match seen earlier in the loop.
                    return entity;
                }
            }
            // A map match is only a candidate; if a second entity also matches on a map, the
            // result is ambiguous and the method returns null.
            if (containsAnyAlias(normalizedPrompt, entity.maps)) {
                if (locationMatch != null) {
                    ambiguous = true;
                }
                locationMatch = entity;
            }
        }
        return ambiguous ? null : locationMatch;
    }

    public static boolean passesKindFilter(EntityRecord entity, boolean bossOnly,
            boolean specialOnly) {
        if (bossOnly && !"boss".equals(entity.type)) {
            return false;
        }
        return !specialOnly || "special unit".equals(entity.type);
    }

    public static String noVerifiedLocal(EntityRecord entity, String label) {
        return "I do not have a verified local " + label + " for " + entity.canonicalName + ".";
    }

    /**
     * Strips a leading "what is " or "tell me about " and any trailing ?.! marks, then requires
     * the rest to equal a map name exactly. If nothing was stripped it returns false, so a bare
     * "harbor" is not a map question but "harbor?" is.
     */
    public static boolean isQuestionAbout(String prompt, List maps) {
        String remainder = prompt.replaceFirst("^(?:what is|tell me about)\\s+", "")
                .replaceAll("[?.!]+$", "")
                .trim();
        if (remainder.equals(prompt)) {
            return false;
        }
        return matchesAlias(remainder, maps);
    }

    /**
     * Tests exact equality after normalizing each alias; value is expected to be normalized
     * already.
     */
    public static boolean matchesAlias(String value, List aliases) {
        for (String alias : (List<String>) aliases) {
            if (value.equals(normalize(alias))) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAnyAlias(String value, List aliases) {
        for (String alias : (List<String>) aliases) {
            if (containsWholeWord(value, normalize(alias))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does a raw substring test with no word boundaries; callers pass lowercase needles because
     * the values are normalized.
     */
    public static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesLocation(String value, List locations) {
        for (String location : (List<String>) locations) {
            if (containsPhrase(value, normalize(location))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like containsPhrase over every location, except that a sub-phrase equal to a map name
     * is skipped. For example, location "harbor north dock" on map "harbor north" does not match a
     * prompt naming only "harbor north", but its sub-phrase "north dock" (10 chars) matches "by
     * the north dock".
     */
    public static boolean containsAnyPhrase(String value, List locations, List maps) {
        for (String location : (List<String>) locations) {
            String normalizedLocation = normalize(location);
            if (containsWholeWord(value, normalizedLocation)) {
                return true;
            }
            String[] tokens = normalizedLocation.split(" ");
            for (int start = 0; start < tokens.length - 1; start++) {
                for (int end = tokens.length; end > start + 1; end--) {
                    String phrase = String.join(" ", Arrays.copyOfRange(
                            tokens, start, end));
                    if (phrase.length() >= 7 && !matchesAlias(phrase, maps)
                            && containsWholeWord(value, phrase)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches the whole phrase as whole words, or else any contiguous run of two or more of its
     * tokens that is at least 7 characters long. For example, "north cargo bay" matches "near the
     * cargo bay" through "cargo bay" (9 chars), and a single token such as "bay" is never tried
     * alone.
     */
    public static boolean containsPhrase(String value, String phrase) {
        if (containsWholeWord(value, phrase)) {
            return true;
        }
        String[] tokens = phrase.split(" ");
        for (int start = 0; start < tokens.length - 1; start++) {
            for (int end = tokens.length; end > start + 1; end--) {
                String candidate = String.join(" ", Arrays.copyOfRange(
                        tokens, start, end));
                if (candidate.length() >= 7 && containsWholeWord(value, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks every occurrence, not just the first. For example, needle "rat" in "pirate rat" fails
     * at index 2 because letters border it, then succeeds at index 7. An empty needle never
     * matches.
     */
    public static boolean containsWholeWord(String value, String needle) {
        if (needle.isEmpty()) {
            return false;
        }
        int index = value.indexOf(needle);
        while (index >= 0) {
            int end = index + needle.length();
            boolean beforeIsBoundary = index == 0
                    || !Character.isLetterOrDigit(value.charAt(index - 1));
            boolean afterIsBoundary = end == value.length()
                    || !Character.isLetterOrDigit(value.charAt(end));
            if (beforeIsBoundary && afterIsBoundary) {
                return true;
            }
            // Advancing by one instead of by the needle length also finds overlapping occurrences.
            index = value.indexOf(needle, index + 1);
        }
        return false;
    }

    /**
     * Turns null into "" and collapses any run of whitespace to one space, so "  Rook\tPrime "
     * becomes "rook prime". Locale.ROOT keeps lowercasing independent of the device language.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    public static String joinNames(List names) {
        return ListJoiner.join(", ", names);
    }

    /**
     * Adds nothing for an empty list, so the sentence ends right after the map list.
     */
    public static String includingClause(List locations) {
        if (locations.isEmpty()) {
            return "";
        }
        return ", including " + joinNames(locations);
    }

    /**
     * Logs throwables that have no message as "unknown".
     */
    public static String messageOf(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null) {
            return "unknown";
        }
        return throwable.getMessage();
    }

    /**
     * Never returns null: any Throwable, such as a missing asset or bad YAML, is logged and
     * becomes an empty index whose lookups find nothing.
     */
    public static DeltaNpcKnowledgeIndex load(Context context) {
        try (InputStream inputStream = context.getAssets().open(
                "data/delta_npc_knowledge_en.yaml")) {
            return parse(inputStream);
        } catch (Throwable throwable) {
            AppLogger.error(LOG_TAG,
                    "load English NPC knowledge failed: " + messageOf(throwable));
            return emptyIndex();
        }
    }

    /**
     * Accepts only a top-level mapping whose "entities" key holds a list; anything else gives an
     * empty index. Entries that EntityRecord.parse rejects are dropped, and the rest are sorted by
     * canonicalName in String's case-sensitive order.
     */
    public static DeltaNpcKnowledgeIndex parse(InputStream inputStream) {
        try {
            Object loadedYaml = new Yaml().load(inputStream);
            if (!(loadedYaml instanceof Map)) {
                return emptyIndex();
            }

            Object entitiesObject = ((Map) loadedYaml).get("entities");
            if (!(entitiesObject instanceof List)) {
                return emptyIndex();
            }

            List list = new ArrayList();
            for (Object entityObject : (List) entitiesObject) {
                EntityRecord entity = EntityRecord.parse(entityObject);
                if (entity != null) {
                    list.add(entity);
                }
            }
            list.sort(Comparator.comparing(EntityRecord::getCanonicalName));
            return new DeltaNpcKnowledgeIndex(Collections.unmodifiableList(list));
        } catch (Throwable throwable) {
            AppLogger.error(LOG_TAG,
                    "parse English NPC knowledge failed: " + messageOf(throwable));
            return emptyIndex();
        }
    }

    public static DeltaNpcKnowledgeIndex emptyIndex() {
        return new DeltaNpcKnowledgeIndex(Collections.emptyList());
    }

    /**
     * Holds one NPC entry. When built by parse, the list fields hold unmodifiable, trimmed and
     * de-duplicated strings, and label is derived from type.
     */
    public static final class EntityRecord {

        public final String canonicalName;
        public final String type;
        public final String label;
        public final String faction;
        public final List aliases;
        public final List maps;
        public final List locations;
        public final List mutuallyExclusiveWith;
        public final List guards;
        public final List drops;
        public final String summary;
        public final String combatStyle;
        public final String counterTips;
        public final String healthReference;
        public final String spawnMechanics;
        public final String spawnConditions;
        public final String entryRequirements;

        public EntityRecord(String canonicalName, String type, String faction, List aliases,
                List maps, List locations, List mutuallyExclusiveWith, List guards, List drops,
                String summary, String combatStyle, String counterTips, String healthReference,
                String spawnMechanics, String spawnConditions, String entryRequirements) {
            this.canonicalName = canonicalName;
            this.type = type;
            // Any type other than "boss" is labelled "special unit"; parse only admits those two
            // types.
            this.label = "boss".equals(type) ? "Boss" : "special unit";
            this.faction = faction;
            this.aliases = aliases;
            this.maps = maps;
            this.locations = locations;
            this.mutuallyExclusiveWith = mutuallyExclusiveWith;
            this.guards = guards;
            this.drops = drops;
            this.summary = summary;
            this.combatStyle = combatStyle;
            this.counterTips = counterTips;
            this.healthReference = healthReference;
            this.spawnMechanics = spawnMechanics;
            this.spawnConditions = spawnConditions;
            this.entryRequirements = entryRequirements;
        }

        /**
         * Returns null for a non-map entry, and unless canonicalName, faction, summary, at least
         * one alias and at least one map are present and type normalizes to "boss" or "special
         * unit". The other text fields may be empty, and describe answers those with
         * noVerifiedLocal.
         */
        public static EntityRecord parse(Object entityObject) {
            if (!(entityObject instanceof Map)) {
                return null;
            }
            Map entityMap = (Map) entityObject;
            String canonicalName = stringValue(entityMap.get("canonicalName"));
            String type = normalizeAlias(stringValue(entityMap.get("type")));
            String faction = stringValue(entityMap.get("faction"));
            List aliases = stringList(entityMap.get("aliases"));
            List maps = stringList(entityMap.get("maps"));
            List locations = stringList(entityMap.get("locations"));
            List mutuallyExclusiveWith = stringList(entityMap.get("mutuallyExclusiveWith"));
            List guards = stringList(entityMap.get("guards"));
            List drops = stringList(entityMap.get("drops"));
            String summary = stringValue(entityMap.get("summary"));
            String combatStyle = stringValue(entityMap.get("combatStyle"));
            String counterTips = stringValue(entityMap.get("counterTips"));
            String healthReference = stringValue(entityMap.get("healthReference"));
            String spawnMechanics = stringValue(entityMap.get("spawnMechanics"));
            String spawnConditions = stringValue(entityMap.get("spawnConditions"));
            String entryRequirements = stringValue(entityMap.get("entryRequirements"));
            if (canonicalName.isEmpty()
                    || (!"boss".equals(type) && !"special unit".equals(type))
                    || faction.isEmpty()
                    || aliases.isEmpty()
                    || maps.isEmpty()
                    || summary.isEmpty()) {
                return null;
            }
            // Makes the canonical name itself an alias so findEntity can match it. The check is
            // exact and case-sensitive, so "Rook" is added even when "rook" is already listed.
            if (!aliases.contains(canonicalName)) {
                aliases.add(canonicalName);
            }
            return new EntityRecord(canonicalName, type, faction,
                    unmodifiableCopy(aliases),
                    unmodifiableCopy(maps),
                    unmodifiableCopy(locations),
                    unmodifiableCopy(mutuallyExclusiveWith),
                    unmodifiableCopy(guards),
                    unmodifiableCopy(drops),
                    summary,
                    combatStyle,
                    counterTips,
                    healthReference,
                    spawnMechanics,
                    spawnConditions,
                    entryRequirements);
        }

        /**
         * Copies first, so the stored list is separate from the list that parse built and changed.
         */
        public static List unmodifiableCopy(List values) {
            return Collections.unmodifiableList(new ArrayList(values));
        }

        /**
         * Returns a new mutable list, empty when the value is missing or not a list. Each entry is
         * trimmed, blanks and exact duplicates are dropped, and first-occurrence order is kept.
         */
        public static List stringList(Object value) {
            List values = new ArrayList();
            if (!(value instanceof List)) {
                return values;
            }
            for (Object item : (List) value) {
                String normalized = stringValue(item);
                if (!normalized.isEmpty() && !values.contains(normalized)) {
                    values.add(normalized);
                }
            }
            return values;
        }

        /**
         * Turns non-string YAML scalars into text with String.valueOf, so a numeric 1200 is stored
         * as "1200".
         */
        public static String stringValue(Object value) {
            if (value == null) {
                return "";
            }
            return String.valueOf(value).trim();
        }

        /**
         * Serves as the sort key in parse.
         */
        public String getCanonicalName() {
            return canonicalName;
        }
    }
}
