/*
 * Builds insertion-ordered maps of names read from a localisation JSON object, driven by fixed
 * string tables, and checks a text seed against a set of substrings. collectNames and
 * collectNamesFiltered work the same way. Each looks up a table row's second column as a top-level
 * key, expects an object with a primitive "name" member, and stores a value under the row's first
 * column. The filtered variant keeps a row only when the trimmed name equals the row's third
 * column. No method reads shared state, so they can be called in any order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

public abstract class NameCollector {

    /**
     * The result is never null: a non-matching lang gives an empty map. When rows map to an equal
     * key, a later match overwrites the value but the key keeps its first insertion position.
     */
    public static Map collectNames(String lang, JsonObject locJson) {
        LinkedHashMap result = new LinkedHashMap();
        if ("".equals(lang)) {
            String[][] indices = {new String[]{"", "2010", "4765"}, new String[]{"", "2037", "4766"}, new String[]{"", "2038", "4767"}, new String[]{"", "2004", "4773"}, new String[]{"", "2001", "4775"}, new String[]{"", "2046", "4785"}, new String[]{"", "2003", "4793"}, new String[]{"", "2006", "4800"}};
            for (String[] index : indices) {
                JsonElement entry = locJson.get(index[1]);
                // Missing keys, JSON null and non-object values are skipped rather than raising an
                // error.
                if (entry != null && entry.isJsonObject()) {
                    JsonObject obj = entry.getAsJsonObject();
                    JsonElement nameElement = obj.get("name");
                    if (nameElement != null && nameElement.isJsonPrimitive()) {
                        // Numeric and boolean primitives pass too, since getAsString returns their
                        // text. Trimming first means whitespace-only names fail the empty check
                        // below.
                        String name = nameElement.getAsString().trim();
                        if (!name.isEmpty()) {
                            result.put(index[0], name);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static boolean isFlagged(String seed) {
        // A null seed is never flagged.
        if (seed == null) {
            return false;
        }
        String text = seed.replaceAll("", "");
        return text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("");
    }

    public static Map collectNamesFiltered(String lang, JsonObject locJson) {
        LinkedHashMap result = new LinkedHashMap();
        if ("".equals(lang)) {
            String[][] indices = {new String[]{"", "2010", "鬼索的狂暴之刃"}, new String[]{"", "2046", ""}};
            for (String[] index : indices) {
                JsonElement entry = locJson.get(index[1]);
                if (entry != null && entry.isJsonObject()) {
                    JsonObject obj = entry.getAsJsonObject();
                    JsonElement nameElement = obj.get("name");
                    // The comparison uses the trimmed JSON text, but the value stored is the
                    // table's own expected string.
                    if (nameElement != null && nameElement.isJsonPrimitive() && index[2].equals(nameElement.getAsString().trim())) {
                        result.put(index[0], index[2]);
                    }
                }
            }
        }
        return result;
    }
}
