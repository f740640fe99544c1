/*
 * Loads spawn strategies from an asset into an unmodifiable list and answers lookups by linear
 * scan. findByLevel matches map and slot exactly. findStrategy matches the map exactly and looks
 * for the slot or the name inside a question. Entries keep their file order, and each lookup
 * returns the first match.
 */
package unnamed;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opening strategies per map and spawn slot (e.g. "3号位"), from a JSON array of {map, slot, name, text}.
 */
public final class SpawnStrategyIndex {
    public static final String ASSET_PATH = "data/detlaforce/spawn_strategies.json";

    /**
     * load skips any entry whose map or slot is empty, while name and text may be empty.
     */
    public static final class SpawnStrategy {
        public final String map;
        public final String slot;
        public final String name;
        public final String text;

        public SpawnStrategy(String map, String slot, String name, String text) {
            this.map = map;
            this.slot = slot;
            this.name = name;
            this.text = text;
        }

        /** The spawn point's name and its strategy, as one spoken line. */
        public String fullText() {
            // When both parts are empty the result is empty text. Otherwise the two parts are
            // joined with a full-width comma.
            if (name.isEmpty()) return text;
            if (text.isEmpty()) return name;
            return name + "，" + text;
        }
    }

    public final List<SpawnStrategy> strategies;

    /**
     * The list is stored as given, without a copy. load passes an unmodifiable one.
     */
    public SpawnStrategyIndex(List<SpawnStrategy> strategies) {
        this.strategies = strategies;
    }

    public static SpawnStrategyIndex load(Context context) {
        List<SpawnStrategy> strategies = new ArrayList<>();
        // Any failure is caught and logged, from a missing asset to malformed JSON or a root that
        // isn't an array. Entries parsed before the failure are kept, so a bad file yields a
        // partial or empty index and no exception.
        try (InputStream input = context.getAssets().open(ASSET_PATH)) {
            for (JsonElement element : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray()) {
                // Elements that aren't objects are skipped silently.
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                String map = ItemAliases.textOf(object.get("map"));
                String slot = ItemAliases.textOf(object.get("slot"));
                if (map.isEmpty() || slot.isEmpty()) continue;
                strategies.add(new SpawnStrategy(map, slot, ItemAliases.textOf(object.get("name")), ItemAliases.textOf(object.get("text"))));
            }
        } catch (Throwable error) {
            AppLogger.warning("DeltaSpawnStrategy", "load spawn strategies failed: " + error.getMessage());
        }
        return new SpawnStrategyIndex(Collections.unmodifiableList(strategies));
    }

    /** The strategy of this map's spawn slot, or null. */
    public SpawnStrategy findByLevel(String map, String slot) {
        if (map == null || slot == null) return null;
        for (SpawnStrategy strategy : strategies) {
            // The comparison is exact and case-sensitive, and the arguments are not trimmed.
            if (strategy.map.equals(map) && strategy.slot.equals(slot)) return strategy;
        }
        return null;
    }

    /** The strategy of the map whose slot or spawn name the question mentions, or null. */
    public SpawnStrategy findStrategy(String map, String question) {
        if (map == null || question == null) return null;
        // Only ASCII spaces are removed, so "3 号位" still matches the slot "3号位". Full-width spaces
        // stay.
        String value = question.replace(" ", "");
        for (SpawnStrategy strategy : strategies) {
            // Matching is by containment, and the first entry of the map in file order wins. A
            // question that names several slots therefore gets the one listed earliest.
            if (strategy.map.equals(map) && (value.contains(strategy.slot) || (!strategy.name.isEmpty() && value.contains(strategy.name)))) {
                return strategy;
            }
        }
        return null;
    }
}
