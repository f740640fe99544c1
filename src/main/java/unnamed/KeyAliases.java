package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * English names of the area keys (keycard rooms), from a JSON array of {name, name_en}.
 */
public final class KeyAliases {
    public final Map<String, String> englishByName;

    public KeyAliases(Map<String, String> englishByName) {
        this.englishByName = englishByName;
    }

    public static KeyAliases empty() {
        return new KeyAliases(new HashMap<>());
    }

    public static KeyAliases load(InputStream inputStream) {
        KeyAliases aliases = empty();
        for (JsonElement element : JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String name = ItemAliases.textOf(object.get("name"));
            String english = ItemAliases.textOf(object.get("name_en"));
            if (!name.isEmpty() && !english.isEmpty()) aliases.englishByName.put(name, english);
        }
        return aliases;
    }

    /**
     * Translates a list of keys separated by commas or 、 part by part; parts without an English
     * name stay as they are. The result is joined with ", ".
     */
    public String toEnglish(String keys) {
        if (keys == null || keys.trim().isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (String part : keys.trim().split("\\s*[,，、]\\s*")) {
            if (part.isEmpty()) continue;
            String english = englishByName.get(part);
            parts.add(english == null ? part : english);
        }
        return String.join(", ", parts);
    }
}
