/*
 * Loads from the app's assets a table of what the market restocks in each hour of the day, and
 * answers questions about the next hour from it. load parses the JSON through textList into two
 * hour-keyed maps of trimmed, non-blank strings. load never throws: on any failure it logs and
 * keeps whatever it had read before the failure. snapshotFor answers only questions that
 * isAmmoQuery accepts, and both lookups use the hour after the one passed in, so 23 wraps to 0.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A saved hourly snapshot of the market's restocks (Chinese): for each hour of the day, the ammo
 * that restocks and the area keys that refill. JSON: {"hours": {"0": {"ammo": [...], "keys": [...]}, ...}}.
 */
public final class AmmoSnapshotStore {
    public static final String ASSET_PATH = "data/detlaforce/ammo_snapshot.json";

    /**
     * Keyed by hour modulo 24. The constructor stores the maps passed to it as they are.
     */
    public final Map<Integer, List<String>> ammoByHour;
    public final Map<Integer, List<String>> keysByHour;

    public AmmoSnapshotStore(Map<Integer, List<String>> ammoByHour, Map<Integer, List<String>> keysByHour) {
        this.ammoByHour = ammoByHour;
        this.keysByHour = keysByHour;
    }

    public static AmmoSnapshotStore load(Context context) {
        Map<Integer, List<String>> ammo = new HashMap<>();
        Map<Integer, List<String>> keys = new HashMap<>();
        try (InputStream input = context.getAssets().open(ASSET_PATH)) {
            // If the root is not an object, or "hours" is present but not an object, the exception
            // is caught below and the maps stay empty.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject hours = root.getAsJsonObject("hours");
            if (hours != null) {
                for (Map.Entry<String, JsonElement> entry : hours.entrySet()) {
                    // Hour entries whose value is not an object are skipped.
                    if (!entry.getValue().isJsonObject()) continue;
                    // The key is trimmed and reduced modulo 24, so " 7 " becomes 7 and "25"
                    // becomes 1. If two keys reduce to the same hour, the one met later replaces
                    // the earlier. A key that is not a number throws, which ends the loop but
                    // keeps the hours already stored.
                    int hour = Integer.parseInt(entry.getKey().trim()) % 24;
                    ammo.put(hour, textList(entry.getValue().getAsJsonObject().get("ammo")));
                    keys.put(hour, textList(entry.getValue().getAsJsonObject().get("keys")));
                }
            }
        } catch (Throwable error) {
            // Failures are logged rather than thrown, so callers always get a store. It may be
            // empty or partial.
            AppLogger.warning("DeltaAmmoSnapshot", "load ammo snapshot failed: " + error.getMessage());
        }
        return new AmmoSnapshotStore(ammo, keys);
    }

    public static List<String> textList(JsonElement element) {
        // A missing or non-array field yields an empty list that cannot be modified.
        if (element == null || !element.isJsonArray()) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        for (JsonElement value : element.getAsJsonArray()) {
            // Only primitives with non-blank text are kept, trimmed; a number is kept as its text.
            // Nulls, objects and nested arrays are dropped.
            if (value.isJsonPrimitive() && !value.getAsString().trim().isEmpty()) values.add(value.getAsString().trim());
        }
        return values;
    }

    /** The ammo restocking in the next hour, for an ammo-restock question; "" otherwise. */
    public String snapshotFor(String question, int hour) {
        if (!isAmmoQuery(question)) return "";
        // For hour 13 this reads slot 14; for hour 23 it reads slot 0.
        int nextHour = (hour + 1) % 24;
        List<String> ammo = ammoByHour.get(nextHour);
        if (ammo == null || ammo.isEmpty()) return "";
        // For hour 8 with ammo ["A","B"] this gives "09点补弹：A、B", because the hour is zero-padded
        // to two digits.
        return String.format("%02d点补弹：%s", nextHour, String.join("、", ammo));
    }

    /** The area keys of the saved snapshot for the next hour; "" when it has none. */
    public String refillForecast(String question, int hour) {
        int nextHour = (hour + 1) % 24;
        List<String> keys = keysByHour.get(nextHour);
        if (keys == null || keys.isEmpty()) return "";
        // Joins the keys with "、" and passes them, with the next hour, to
        // DeltaOrchestrator.buildRefillSpeechAt, which builds the sentence.
        return DeltaOrchestrator.buildRefillSpeechAt(String.join("、", keys), nextHour);
    }

    public static boolean isAmmoQuery(String question) {
        // A null question is treated as empty, so it returns false.
        String value = question == null ? "" : question;
        // Needs one ammo word and one timing word. "补弹" is in both sets, so a question containing
        // only "补弹" passes, while "子弹" alone does not.
        return (value.contains("补弹") || value.contains("子弹") || value.contains("弹药"))
                && (value.contains("几点") || value.contains("什么时候") || value.contains("补货") || value.contains("刷新") || value.contains("补弹"));
    }
}
