/*
 * Indexes hero, equipment and hex JSON catalogs by display name and answers free-text queries
 * against them. The constructor merges the alias maps, then loads the three categories into
 * itemsByName, where one name can hold entries from several categories. search scans a query for
 * known names and aliases, longest first, and narrows each hit with filterMatches; findAll and
 * findUnique do the same for one exact name. describe then renders a chosen entry as indented text
 * lines per category, with level notes for heroes and recipe lines for equipment.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

public final class GameDataIndex {
   public final String locale;
   /**
    * Display name to all entries with that name, in load order; insertion order also fixes the
    * order in which search sees equal-length names.
    */
   public final Map itemsByName = new LinkedHashMap();
   /**
    * Alias to display name; later putAll calls in the constructor overwrite earlier keys, so
    * custom aliases beat extra, and extra beat base.
    */
   public final Map aliases;
   /**
    * Extra name-to-name mappings that search consults only when NameCollector flags the query.
    */
   public final Map fallbacks;
   /**
    * Equipment key to name, used by formatSynthesis to label recipe codes.
    */
   public final Map equipmentNames = new LinkedHashMap();

   public GameDataIndex(
      String locale, JsonObject heroes, JsonObject equipment, JsonObject hexes, Map baseAliases, Map extraAliases, Map customAliases
   ) {
      this.locale = locale;
      this.aliases = new LinkedHashMap(baseAliases);
      this.aliases.putAll(extraAliases);
      this.aliases.putAll(customAliases);
      this.aliases.putAll(NameCollector.collectNames(locale, equipment));
      this.fallbacks = NameCollector.collectNamesFiltered(locale, equipment);
      // Load order hero, equipment, hex decides list order under a shared name, which matters for
      // the first-four cut in filterMatches.
      this.loadCategory("hero", heroes);
      this.loadCategory("equipment", equipment);
      this.loadCategory("hex", hexes);
   }

   /**
    * Skips values that are not objects and entries whose name is missing, non-primitive or blank;
    * the JSON key becomes the entry key.
    */
   public final void loadCategory(String category, JsonObject root) {
      for (Map.Entry entry : root.entrySet()) {
         if (((JsonElement)entry.getValue()).isJsonObject()) {
            JsonObject data = ((JsonElement)entry.getValue()).getAsJsonObject();
            String name = getStringField(data, "name");
            if (!name.isEmpty()) {
               CatalogEntry item = new CatalogEntry(category, (String)entry.getKey(), name, data);
               this.addEntry(item);
               if ("equipment".equals(category)) {
                  this.equipmentNames.put((String)entry.getKey(), name);
               }
            }
         }
      }
   }

   /**
    * Duplicates are appended, never replaced, so one name can collect several entries.
    */
   public final void addEntry(CatalogEntry item) {
      ((List)this.itemsByName.computeIfAbsent(item.name, key -> new ArrayList())).add(item);
   }

   /**
    * Returns null both when nothing matches and when more than one entry survives filtering.
    */
   public CatalogEntry findUnique(String category, String name, String query) {
      List matches = this.findAll(category, name, query);
      return matches.size() == 1 ? (CatalogEntry)matches.get(0) : null;
   }

   /**
    * Exact, case-sensitive name lookup, then a category filter; the empty check also keeps
    * filterMatches from ever receiving an empty list.
    */
   public List findAll(String category, String name, String query) {
      List entries = (List)this.itemsByName.get(name);
      if (entries == null) {
         return Collections.emptyList();
      } else {
         ArrayList matchingEntries = new ArrayList();

         for (CatalogEntry entry : (List<CatalogEntry>) entries) {
            if (category.equals(entry.category)) {
               matchingEntries.add(entry);
            }
         }

         return (List)(matchingEntries.isEmpty() ? Collections.emptyList() : filterMatches(matchingEntries, query));
      }
   }

   /**
    * Entries must be non-empty, because an empty list passes allMatch and pickByLevel would then
    * call get(0). An entry whose key occurs literally in the query wins alone (Pattern.quote keeps
    * regex characters in the key literal); otherwise all-hero lists collapse to one level pick,
    * and mixed lists keep at most their first four entries in a new list.
    */
   public static List filterMatches(List entries, String query) {
      for (CatalogEntry entry : (List<CatalogEntry>) entries) {
         if (query != null
            && Pattern.compile("" + Pattern.quote(entry.key) + "").matcher(query).find()) {
            return Collections.singletonList(entry);
         }
      }

      if (((List<CatalogEntry>) entries).stream().allMatch(entry -> "hero".equals(entry.category))) {
         return Collections.singletonList(pickByLevel(entries, query));
      } else {
         return new ArrayList(entries.subList(0, Math.min(entries.size(), 4)));
      }
   }

   /**
    * Stops at the first repeated name; an empty list gives false.
    */
   public boolean hasDuplicateNames(List entries) {
      HashSet seen = new HashSet();

      for (CatalogEntry entry : (List<CatalogEntry>) entries) {
         if (!seen.add(entry.name)) {
            return true;
         }
      }

      return false;
   }

   public boolean isHexEntry(CatalogEntry item) {
      return "hex".equals(item.category) && item.name.matches("");
   }

   /**
    * Normalizes first so the variant spelling 潘多拉 also counts; flag 2 is Pattern.CASE_INSENSITIVE
    * for the exclusion test.
    */
   public boolean containsEquipmentTag(String text) {
      String normalized = normalizeText(text);
      return normalized.contains("潘朵拉的装备") && !Pattern.compile("", 2).matcher(normalized).find();
   }

   // Finds known names in the query, longest first, and collects the entries of at most three distinct names.
   public List search(String query) {
      ArrayList candidates = new ArrayList(this.itemsByName.keySet());
      candidates.addAll(this.aliases.keySet());
      // Fallback names join the candidates only for flagged queries.
      if (NameCollector.isFlagged(query)) {
         candidates.addAll(this.fallbacks.keySet());
      }

      List hexFragments = this.collectHexFragments();
      // The fixed name is added as a synthetic candidate only when hex fragments exist, and its
      // entries come from those fragments.
      if (!hexFragments.isEmpty()) {
         candidates.add("潘朵拉的装备");
      }

      // Longest first lets a long name claim its text before a shorter name inside it; List.sort
      // is stable, so equal lengths keep item names ahead of aliases. Example: for the keys ABC
      // and AB, the text ABC matches ABC, is blanked, and AB is then not found.
      candidates.sort(Comparator.comparingInt(String::length).reversed());
      String text = normalizeText(query).toLowerCase(Locale.ROOT);
      ArrayList results = new ArrayList();
      int matched = 0;

      for (String key : (List<String>) candidates) {
         String lowerKey = key.toLowerCase(Locale.ROOT);
         // Only the first occurrence is tested against the boundary rule.
         int index = text.indexOf(lowerKey);
         if (index >= 0 && isWordBoundary(text, index, lowerKey)) {
            // Resolution order is exact item name, then alias, then fallback; an alias to an
            // unknown name leaves entries null, so nothing is counted or blanked.
            String name = this.itemsByName.containsKey(key) ? key : (String)this.aliases.get(key);
            if (name == null) {
               name = (String)this.fallbacks.get(key);
            }

            List entries = "潘朵拉的装备".equals(key) ? hexFragments : (List)this.itemsByName.get(name);
            if (entries != null) {
               final String resolvedName = name;
               // A name already in the results is not added twice, but its text is still blanked.
               if (((List<CatalogEntry>) results).stream().noneMatch(entry -> entry.name.equals(resolvedName))) {
                  List picked = filterMatches(entries, query);
                  // For keys starting with the fixed name, entries without desc are dropped when
                  // others have one; size above 1 means picked is the ArrayList from
                  // filterMatches, since its singleton lists never reach here.
                  if (key.startsWith("潘朵拉的装备") && picked.size() > 1 && ((List<CatalogEntry>) picked).stream().anyMatch(entry -> !getStringField(CatalogEntry.getData(entry), "desc").isEmpty())) {
                     ((List<CatalogEntry>) picked).removeIf(entry -> getStringField(CatalogEntry.getData(entry), "desc").isEmpty());
                  }

                  results.addAll(picked);
                  matched++;
               }

               // Blank out the matched text so shorter names inside it are not matched again.
               text = text.replace(lowerKey, ListJoiner.join("", Collections.nCopies(lowerKey.length(), " ")));
               // matched counts distinct names, not entries, so up to three names can return more
               // than three entries.
               if (matched == 3) {
                  break;
               }
            }
         }
      }

      return results;
   }

   /**
    * Looks up the fixed name joined with each listed suffix and keeps only hex entries with a
    * non-blank desc.
    */
   public final List collectHexFragments() {
      ArrayList fragments = new ArrayList();

      for (String suffix : new String[]{"", "", ""}) {
         List entries = (List)this.itemsByName.get("潘朵拉的装备" + suffix);
         if (entries != null) {
            for (CatalogEntry entry : (List<CatalogEntry>) entries) {
               if ("hex".equals(entry.category) && !getStringField(CatalogEntry.getData(entry), "desc").isEmpty()) {
                  fragments.add(entry);
               }
            }
         }
      }

      return fragments;
   }

   /**
    * Blank and "0" both mean no recipe code.
    */
   public static boolean isPresent(String value) {
      return !value.isEmpty() && !"0".equals(value);
   }

   /**
    * An unknown code gets an empty name, but the code itself is still printed.
    */
   public final String formatSynthesis(String code) {
      String name = (String)this.equipmentNames.getOrDefault(code, "");
      return name + "" + code + "";
   }

   /**
    * One header line, then fields by category; the query only affects the hero level note.
    */
   public String describe(CatalogEntry entry, String query) {
      StringBuilder builder = new StringBuilder();
      builder.append("").append(entry.name).append("").append(entry.category).append("").append(entry.key).append("").append(this.locale).append('\n');
      if ("hex".equals(entry.category)) {
         appendField(builder, "", CatalogEntry.getData(entry), "level");
         appendField(builder, "", CatalogEntry.getData(entry), "desc");
      } else if ("hero".equals(entry.category)) {
         appendField(builder, "", CatalogEntry.getData(entry), "price");
         int level = CatalogEntry.getLevel(entry);
         // Level 0 means the key is not the five-digit hero form. When the query names no level,
         // one note is added; a named level that differs from the entry's adds a warning note.
         // Example: key 20001 gives level 2, and a query parsed as 3 gets the warning.
         builder.append("").append(level > 0 ? level : "").append(parseLevel(query) == 0 ? "（未指定星级，以下仅为该条目数值）" : (level == parseLevel(query) ? "" : "（所问星级资料缺失，不可套用以下数值）")).append('\n');
         appendField(builder, "", CatalogEntry.getData(entry), "skillName");
         appendField(builder, "", CatalogEntry.getData(entry), "skillDesc");
         appendField(builder, "技能数值（各星级以原文顺序为准）", CatalogEntry.getData(entry), "skillValueDesc");
         // Pairs of label and JSON key, printed in this order.
         String[][] fields = new String[][]{{"", "initHP"}, {"", "initAttackDamage"}, {"", "armor"}, {"", "magicResist"}, {"", "attackSpeed"}, {"", "initMP"}, {"", "maxMP"}
         };

         for (String[] field : fields) {
            appendField(builder, field[0], CatalogEntry.getData(entry), field[1]);
         }
      } else {
         appendField(builder, "", CatalogEntry.getData(entry), "type");
         appendField(builder, "", CatalogEntry.getData(entry), "basicDesc");
         appendField(builder, "", CatalogEntry.getData(entry), "desc");
         String first = getStringField(CatalogEntry.getData(entry), "synthesis1");
         String second = getStringField(CatalogEntry.getData(entry), "synthesis2");
         // Both codes must be present; otherwise a fixed line says the entry gives no normal
         // recipe.
         if (isPresent(first) && isPresent(second)) {
            builder.append("").append(this.formatSynthesis(first)).append(" + ").append(this.formatSynthesis(second)).append('\n');
         } else {
            builder.append("  合成：该条目未提供普通合成配方，不可推定散件或特殊装备可合成。\n");
         }
      }

      return builder.toString();
   }

   /**
    * When the locale and query pass the literal checks, it picks one of two target hex names by
    * the variant markers, then notes which of the two names appear in names. The target is
    * returned only if present and either the variant was asked or it is the only one present. A
    * null query, or any failed check, gives null.
    */
   public CatalogEntry resolveHexEntry(String query, List names) {
      if ("".equals(this.locale) && query != null && query.contains("")) {
         boolean variant = query.contains("") || query.contains("");
         String target = variant ? "" : "";
         Set present = new HashSet();

         for (String name : (List<String>) names) {
            if ("".equals(name) || "".equals(name)) {
               present.add(name);
            }
         }

         if (present.contains(target) && (variant || present.size() == 1)) {
            return this.findUnique("hex", target, query);
         }
      }

      return null;
   }

   /**
    * Always writes a line, even when the field is missing, so the output layout stays fixed.
    */
   public static void appendField(StringBuilder builder, String label, JsonObject data, String key) {
      String value = getStringField(data, key).replaceAll("", " ").trim();
      builder.append("  ").append(label).append("").append(value.isEmpty() ? "" : value).append('\n');
   }

   /**
    * Levels are tried from 1 to 4 and the first hit wins, so a query naming both 3 and 1 gives 1;
    * otherwise the result is 2 or 0.
    */
   public static int parseLevel(String query) {
      if (query == null) {
         query = "";
      }

      String[] numerals = new String[]{"", "", "", ""};

      for (int level = 1; level <= 4; level++) {
         if (query.contains(level + "") || query.contains(numerals[level - 1] + "")) {
            return level;
         }
      }

      return query.contains("") ? 2 : 0;
   }

   /**
    * Returns the first entry at the parsed level; otherwise the entry with the smallest key by
    * string order, with ties keeping the earlier one. Entries with non-hero keys have level 0, so
    * a query with no level picks the first of them.
    */
   public static CatalogEntry pickByLevel(List entries, String query) {
      int level = parseLevel(query);
      CatalogEntry best = (CatalogEntry)entries.get(0);

      for (CatalogEntry entry : (List<CatalogEntry>) entries) {
         if (CatalogEntry.getLevel(entry) == level) {
            return entry;
         }

         if (entry.key.compareTo(best.key) < 0) {
            best = entry;
         }
      }

      return best;
   }

   /**
    * Null becomes an empty string so callers can lowercase and search without checks.
    */
   public static String normalizeText(String value) {
      if (value == null) {
         return "";
      } else {
         String normalized = value.replace("潘多拉的装备", "潘朵拉的装备");
         normalized = normalized.replace("", "");
         return normalized;
      }
   }

   // A match counts only when it is not glued to neighbouring letters or digits.
   public static boolean isWordBoundary(String text, int index, String target) {
      // Single non-ASCII targets are checked by their neighbour characters, with listed markers
      // also accepted as edges; substring(index + 1) relies on the target being one char.
      if (target.length() == 1 && target.charAt(0) > 127) {
         String before = text.substring(0, index);
         String after = text.substring(index + 1);
         boolean startsFree = before.isEmpty()
            || !Character.isLetterOrDigit(before.charAt(before.length() - 1))
            || before.endsWith("")
            || before.endsWith("")
            || before.endsWith("")
            || before.endsWith("")
            || before.endsWith("")
            || before.endsWith("");
         boolean endsFree = after.isEmpty()
            || !Character.isLetterOrDigit(after.charAt(0))
            || after.startsWith("")
            || after.startsWith("")
            || after.startsWith("")
            || after.startsWith("")
            || after.startsWith("")
            || after.startsWith("")
            || after.startsWith("");
         return startsFree && endsFree;
      } else if (target.matches("")) {
         // Word-char edges use lowercase ASCII only, which fits because search lowercases the text
         // first.
         boolean leftFree = index == 0 || !isWordChar(text.charAt(index - 1));
         boolean rightFree = index + target.length() == text.length() || !isWordChar(text.charAt(index + target.length()));
         return leftFree && rightFree;
      } else {
         // Any other target matches wherever it occurs.
         return true;
      }
   }

   public static boolean isWordChar(char ch) {
      return ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9';
   }

   /**
    * Missing keys, JSON null, arrays and objects all give an empty string; primitives give their
    * trimmed string form.
    */
   public static String getStringField(JsonObject data, String key) {
      JsonElement value = data.get(key);
      return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
   }

   /**
    * An immutable record of one catalog item; the JsonObject is kept as passed.
    */
   public static final class CatalogEntry {
      public final String category;
      public final String key;
      public final String name;
      public final JsonObject data;

      public CatalogEntry(String category, String key, String name, JsonObject data) {
         this.category = category;
         this.key = key;
         this.name = name;
         this.data = data;
      }

      public static JsonObject getData(CatalogEntry entry) {
         return entry.data;
      }

      public static int getLevel(CatalogEntry entry) {
         return entry.computeLevel();
      }

      /**
       * A hero with a five-digit key whose first digit is 1 to 4 takes that digit as its level, so
       * 30012 gives 3, while 50012 or 3001 give 0.
       */
      public final int computeLevel() {
         return "hero".equals(this.category) && this.key.matches("[1-4][0-9]{4}")
            ? this.key.charAt(0) - '0'
            : 0;
      }
   }
}
