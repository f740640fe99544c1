/*
 * Maps location names to English through a table keyed by the name with every space removed. The
 * table is loaded once into the shared cachedNames field. loadEnglishNames fills it from the app's
 * JSON asset. If getNames runs first, it fills the field from the first readable JSON file at two
 * relative paths. loadEnglishNames must therefore run before the first getNames call for asset
 * data to be used, because getNames caches whatever it finds, even an empty map, and
 * loadEnglishNames then returns at once.
 */
package unnamed;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LocationNameTranslator {
    private static final String ASSET_PATH = "data/location_name_en.json";
    private static final String TAG = "DeltaLocationEnglishNames";
    /**
     * Null until the first load; once set it is not replaced, and double-checked locking guards
     * the first assignment.
     */
    public static volatile Map<String, String> cachedNames;

    public static String translate(String name, String fallback) {
        if (name == null || name.trim().isEmpty()) {
            return fallback;
        }
        String trimmed = name.trim();
        // Keys drop every space, so " A B " and "AB" find the same entry.
        String key = trimmed.replace(" ", "");
        String englishName = getNames().get(key);
        if (englishName != null && !englishName.isEmpty()) {
            return englishName;
        }
        // With no mapping, text holding CJK ideographs gives fallback, and any other text is
        // returned trimmed, e.g. "Lab 3".
        return containsCjk(trimmed) ? fallback : trimmed;
    }

    public static void loadEnglishNames(Context context) {
        if (context == null || cachedNames != null) {
            return;
        }
        try (InputStream inputStream = context.getApplicationContext().getAssets().open(ASSET_PATH)) {
            Map<String, String> names = parseNames(inputStream);
            // Parsing happens outside the lock, so two callers may both parse; only the first to
            // enter stores its map.
            synchronized (LocationNameTranslator.class) {
                if (cachedNames == null) {
                    cachedNames = names;
                }
            }
            AppLogger.info(TAG, "Loaded " + names.size() + " location name mappings from data/location_name_en.json");
        } catch (Exception e) {
            AppLogger.warning(TAG, "Failed to load location name mappings: "
                    + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    public static Map<String, String> getNames() {
        if (cachedNames != null) {
            return cachedNames;
        }
        synchronized (LocationNameTranslator.class) {
            if (cachedNames == null) {
                cachedNames = loadFallbackNames();
            }
        }
        return cachedNames;
    }

    /**
     * Paths resolve against the working directory. A file that fails to parse is passed over for
     * the next, and if none works the result is an empty mutable map.
     */
    public static Map<String, String> loadFallbackNames() {
        String[] paths = {"src/main/assets/data/location_name_en.json", "plugin-delta/src/main/assets/data/location_name_en.json"};
        for (int i = 0; i < 2; i++) {
            String path = paths[i];
            File file = new File(path);
            if (file.isFile()) {
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    return parseNames(fileInputStream);
                } catch (Exception e) {
                }
            }
        }
        return new HashMap<>();
    }

    public static Map<String, String> parseNames(InputStream inputStream) {
        Map<String, String> names = new HashMap<>();
        // The JSON root must be an array, or Gson throws; elements that are not objects are
        // skipped.
        for (JsonElement element : JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonArray()) {
            if (element.isJsonObject()) {
                JsonObject jsonObject = element.getAsJsonObject();
                String name = getStringField(jsonObject, "name");
                String englishName = getStringField(jsonObject, "name_en");
                // Entries with a blank name or name_en are dropped, and a later duplicate key
                // overwrites an earlier one.
                if (!name.isEmpty() && !englishName.isEmpty()) {
                    names.put(name.replace(" ", ""), englishName);
                }
            }
        }
        return names;
    }

    public static String getStringField(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        // A missing field or JSON null reads as an empty string; present values are trimmed.
        if (element == null || element.isJsonNull()) {
            return "";
        }
        String value = element.getAsString();
        return value == null ? "" : value.trim();
    }

    public static boolean containsCjk(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // U+3400 to U+9FFF and U+F900 to U+FAFF cover the CJK unified ideographs, extension A
            // and the compatibility ideographs.
            if ((ch >= 13312 && ch <= 40959) || (ch >= 63744 && ch <= 64255)) {
                return true;
            }
        }
        return false;
    }
}
