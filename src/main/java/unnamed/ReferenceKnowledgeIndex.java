/*
 * Answers free-text questions from a YAML list of reference entities. Each entity has a name,
 * type, summary, aliases and optional per-level upgrade text. load or parse builds an immutable
 * list once and turns any failure into an empty index. find picks the entity whose alias appears
 * as a whole word in the normalized question, and the longest alias wins. describe turns that
 * entity, plus any "level N" in the question, into one sentence about upgrade materials or a
 * type-and-summary line.
 */
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

public final class ReferenceKnowledgeIndex {
    private static final String ASSET_PATH = "data/delta_reference_knowledge_en.yaml";
    private static final String TAG = "DeltaEnglishReferenceIndex";
    /**
     * Unmodifiable when built by parse; an empty list makes find return null for every question.
     */
    public final List<ReferenceEntity> entities;

    public ReferenceKnowledgeIndex(List<ReferenceEntity> entities) {
        this.entities = entities;
    }

    public static ReferenceKnowledgeIndex load(Context context) {
        // Any failure, a null context included, is logged and yields an empty index.
        try (InputStream inputStream = context.getAssets().open(ASSET_PATH)) {
            return parse(inputStream);
        } catch (Throwable e) {
            AppLogger.warning(TAG, "load failed: " + e.getMessage());
            return new ReferenceKnowledgeIndex(Collections.emptyList());
        }
    }

    public static ReferenceKnowledgeIndex parse(InputStream inputStream) {
        try {
            // The root must be a map whose "entities" value is a list; any other shape gives an
            // empty index, and entries that fromObject rejects are skipped.
            Object object = new Yaml().load(inputStream);
            if (object instanceof Map) {
                Object entries = ((Map<?, ?>) object).get("entities");
                if (entries instanceof List) {
                    List<ReferenceEntity> list = new ArrayList<>();
                    for (Object item : (List<?>) entries) {
                        ReferenceEntity entity = ReferenceEntity.fromObject(item);
                        if (entity != null) {
                            list.add(entity);
                        }
                    }
                    return new ReferenceKnowledgeIndex(Collections.unmodifiableList(list));
                }
            }
        } catch (Throwable e) {
            AppLogger.warning(TAG, "parse failed: " + e.getMessage());
        }
        return new ReferenceKnowledgeIndex(Collections.emptyList());
    }

    public boolean matches(String intent) {
        return find(intent) != null;
    }

    public String describe(String intent) {
        ReferenceEntity entity = find(intent);
        if (entity == null) {
            return "";
        }
        int level = parseLevel(intent);
        // A level counts only when the entity has upgrade records; otherwise the summary line is
        // returned. Example: "hall lvl 02" parses to 2 and looks up key "2".
        if (level > 0 && !entity.upgradeRequirements.isEmpty()) {
            String requirement = entity.upgradeRequirements.get(String.valueOf(level));
            return requirement == null
                    ? "I do not have a verified local upgrade-material record for " + entity.canonicalName + " level " + level + "."
                    : entity.canonicalName + " level " + level + " requires: " + requirement;
        }
        return entity.canonicalName + " is a " + entity.type + ". " + entity.summary;
    }

    /**
     * Example: aliases "hall" and "the hall" both match "Upgrade the Hall level 2", and the longer
     * "the hall" wins. On equal lengths the earlier entity or alias is kept, since only a strictly
     * longer alias replaces the best.
     */
    public final ReferenceEntity find(String intent) {
        String normalizedIntent = normalize(intent);
        ReferenceEntity best = null;
        int bestLength = -1;
        for (ReferenceEntity entity : entities) {
            for (String alias : entity.aliases) {
                String normalizedAlias = normalize(alias);
                if (containsWord(normalizedIntent, normalizedAlias)
                        && normalizedAlias.length() > bestLength) {
                    best = entity;
                    bestLength = normalizedAlias.length();
                }
            }
        }
        return best;
    }

    /**
     * Takes the first "level N" or "lvl N", case-insensitive, with optional space before the
     * digits. A null or levelless intent gives -1. A digit run too long for int also gives -1.
     */
    public static int parseLevel(String intent) {
        // \s* allows "lvl2", while the closing \b rejects digits followed by a letter, as in
        // "level2x".
        Matcher matcher = Pattern.compile("\\b(?:level|lvl)\\s*(\\d+)\\b", Pattern.CASE_INSENSITIVE)
                .matcher(intent == null ? "" : intent);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Accepts term only where no letter or digit touches it on either side. Example: "lab" in
     * "collab lab" fails at index 3, preceded by 'l', and succeeds at index 7.
     */
    public static boolean containsWord(String text, String term) {
        int index = text.indexOf(term);
        while (index >= 0) {
            int end = index + term.length();
            boolean leftOk = index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1));
            boolean rightOk = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (leftOk && rightOk) {
                return true;
            }
            // Restarting one past the last hit also finds overlapping occurrences.
            index = text.indexOf(term, index + 1);
        }
        return false;
    }

    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Alias and question are brought to the same form: trimmed, lowercased in the root locale,
        // and with each whitespace run collapsed to one space.
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    public static final class ReferenceEntity {
        public final String canonicalName;
        public final String type;
        public final String summary;
        public final List<String> aliases;
        /**
         * Keys are level numbers as strings, kept in YAML order.
         */
        public final Map<String, String> upgradeRequirements;

        public ReferenceEntity(String canonicalName,
                        String type,
                        String summary,
                        List<String> aliases,
                        Map<String, String> upgradeRequirements) {
            this.canonicalName = canonicalName;
            this.type = type;
            this.summary = summary;
            this.aliases = aliases;
            this.upgradeRequirements = upgradeRequirements;
        }

        public static ReferenceEntity fromObject(Object object) {
            if (!(object instanceof Map)) {
                return null;
            }
            Map<?, ?> map = (Map<?, ?>) object;
            String canonicalName = stringOf(map.get("canonicalName"));
            String type = stringOf(map.get("type"));
            String summary = stringOf(map.get("summary"));
            List<String> aliases = new ArrayList<>();
            Object aliasesValue = map.get("aliases");
            if (aliasesValue instanceof List) {
                for (Object alias : (List<?>) aliasesValue) {
                    String value = stringOf(alias);
                    if (!value.isEmpty()) {
                        aliases.add(value);
                    }
                }
            }
            // An entry lacking a name, type, summary or at least one non-blank alias is rejected
            // as null.
            if (canonicalName.isEmpty() || type.isEmpty() || summary.isEmpty() || aliases.isEmpty()) {
                return null;
            }
            Map<String, String> upgradeRequirements = new LinkedHashMap<>();
            Object requirementsValue = map.get("upgradeRequirements");
            if (requirementsValue instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) requirementsValue).entrySet()) {
                    // Keys and values go through stringOf, so a YAML integer key 3 becomes "3" and
                    // a null value becomes an empty string.
                    upgradeRequirements.put(stringOf(entry.getKey()), stringOf(entry.getValue()));
                }
            }
            List<String> resolvedAliases = new ArrayList<>(aliases);
            // Keeps the canonical name searchable; this check is exact and case-sensitive, though
            // find compares normalized forms.
            if (!resolvedAliases.contains(canonicalName)) {
                resolvedAliases.add(canonicalName);
            }
            return new ReferenceEntity(canonicalName, type, summary,
                    Collections.unmodifiableList(resolvedAliases),
                    Collections.unmodifiableMap(upgradeRequirements));
        }

        public static String stringOf(Object value) {
            // Null becomes an empty string; anything else becomes its trimmed string form.
            return value == null ? "" : String.valueOf(value).trim();
        }
    }
}
