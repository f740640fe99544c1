/*
 * Reads a JSON array once through load into two maps, then answers lookups from them. Alias keys
 * pass through keyOf, so lookups ignore plain spaces and letter case, while English names are
 * keyed by the trimmed item name. When two entries share a key, the later one in the array wins,
 * because each put overwrites the earlier value.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * English names and aliases of items, from a JSON array of {name, name_en, aliases[]}: resolves an
 * English name or alias to the item name, and an item name to its English name.
 */
public final class ItemAliases {
    /**
     * Keys are keyOf forms of English names and aliases; values are item names.
     */
    public final Map<String, String> nameByAlias;
    public final Map<String, String> englishByName;

    public ItemAliases(Map<String, String> nameByAlias, Map<String, String> englishByName) {
        this.nameByAlias = nameByAlias;
        this.englishByName = englishByName;
    }

    public static ItemAliases empty() {
        return new ItemAliases(new HashMap<>(), new HashMap<>());
    }

    public static ItemAliases load(InputStream inputStream) {
        ItemAliases aliases = empty();
        // The top level must be a JSON array; anything else makes getAsJsonArray throw, and no
        // partial table is returned.
        JsonArray array = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String name = textOf(object.get("name"));
            String english = textOf(object.get("name_en"));
            // Entries without a name are skipped, since their aliases would have nothing to
            // resolve to.
            if (name.isEmpty()) continue;
            if (!english.isEmpty()) {
                aliases.englishByName.put(name, english);
                // The English name also serves as an alias, so "Field Kit" is stored as "fieldkit"
                // and resolve finds the item from either spelling.
                aliases.nameByAlias.put(keyOf(english), name);
            }
            JsonElement list = object.get("aliases");
            if (list != null && list.isJsonArray()) {
                for (JsonElement alias : list.getAsJsonArray()) {
                    String value = textOf(alias);
                    if (!value.isEmpty()) aliases.nameByAlias.put(keyOf(value), name);
                }
            }
        }
        return aliases;
    }

    /** The item name for an alias, or the input trimmed when it is none. */
    public String resolve(String alias) {
        if (alias == null) return null;
        // Example: "Field Kit " is looked up as "fieldkit"; an alias with no entry comes back
        // trimmed, so callers can pass any text through.
        String name = nameByAlias.get(keyOf(alias));
        return name == null ? alias.trim() : name;
    }

    public String englishNameOf(String name) {
        return name == null ? null : englishByName.get(name.trim());
    }

    public static String keyOf(String value) {
        // Only plain spaces are removed; tabs, newlines and other whitespace stay in the key.
        return value.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    public static String textOf(JsonElement element) {
        // Missing fields, JSON null, objects and arrays all become the empty string, which callers
        // treat as absent.
        return element == null || !element.isJsonPrimitive() ? "" : element.getAsString().trim();
    }
}
