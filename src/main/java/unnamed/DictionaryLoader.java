/*
 * Loads hero and hex names, hex descriptions, name-to-id and English-to-Chinese name maps, S18
 * augment ranks and entity detail JSON from app assets, and builds a GameDataIndex from them. The
 * constructor reads the heroes and hexes files under buildInfo.lineupsDir through the static
 * loaders. For the two S18 dirs it merges a supplement asset into the still-mutable hex
 * collections before wrapping them unmodifiable. getInstance caches one loader per buildKey in the
 * static instances map. Each load method catches its own exceptions, logs a warning and returns
 * empty or partly filled results, so missing or malformed assets give empty data rather than a
 * failure.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 词典加载器，从assets加载英雄、海克斯名称及描述
 */
public final class DictionaryLoader {
    private static final String TAG = "TftGameDictionary";

    // ==== 英雄/海克斯名称及描述 ====
    public final List<String> heroes;
    /**
     * Hex names in file order, followed by supplement names that were not already present;
     * unmodifiable once the constructor finishes.
     */
    public final List<String> hexes;
    /**
     * Trimmed hex name to trimmed description; supplement rows only fill names that have no
     * description yet.
     */
    public final Map<String, String> descriptions;
    /**
     * English name to Chinese name. It gets entries only when the hexes path contains lineups_s18
     * without _en/, plus supplement rows when lineupsDir is exactly lineups_s18.
     */
    public final Map<String, String> aliases;
    /**
     * Hex name to its key in the data object; the first key seen for a name wins, and supplement
     * ids only fill missing names.
     */
    public final Map<String, String> ids;
    /**
     * Name to lowest rank read from the S18 rank TSV; empty when lineupsDir is neither S18 dir.
     */
    public final Map<String, Integer> augmentRanks;

    // ==== 实体详情 ====
    public final GameDataIndex dictionary;

    // ==== 构造函数 ====

    /**
     * 构造函数，初始化加载器并从assets加载数据
     * @param context Context对象
     * @param buildInfo 构建信息，包含模式与路径
     */
    public DictionaryLoader(Context context, BuildInfo buildInfo) {
        final AssetManager assetManager = context.getAssets();
        // Both paths are lineupsDir joined to a file name with '/'; the hexes path alone feeds
        // five of the loaders below.
        final String herosFile = buildInfo.lineupsDir + "/" + buildInfo.heroesFile;
        final String hexesFile = buildInfo.lineupsDir + "/" + buildInfo.hexesFile;
        
        // ==== 加载名称列表 ====
        heroes = Collections.unmodifiableList(loadNames(assetManager, herosFile));
        // Kept as a plain list because the S18 supplement may append names before it is wrapped.
        final List<String> loadedHexes = loadNames(assetManager, hexesFile);
        
        // ==== 加载映射表 ====
        final Map<String, String> loadedDescriptions = loadDescriptions(assetManager, hexesFile);
        final Map<String, String> loadedAliases = loadCrossLanguageNames(assetManager, hexesFile);
        final Map<String, String> loadedIds = loadIds(assetManager, hexesFile);
        // This is the parsed data object itself, so mergeEntityDetails below changes it in place
        // before it reaches GameDataIndex.
        final JsonObject dictionaryDetails = loadEntityDetails(assetManager, hexesFile);
        // Ranks are chosen by directory name, not by file path.
        final Map<String, Integer> loadedAugmentRanks = loadAugmentRanks(assetManager, buildInfo.lineupsDir);
        
        // ==== 加载 Set 18 补充数据 ====
        if ("lineups_s18".equals(buildInfo.lineupsDir) || "lineups_s18_en".equals(buildInfo.lineupsDir)) {
            // The supplement is read from the asset root, not from under lineupsDir.
            try (InputStream inputStream = assetManager.open("hex_dictionary_supplement_s18.json");
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                final JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                // Both steps share one try, so a row that throws partway leaves earlier rows
                // already added and skips mergeEntityDetails entirely.
                collectSupplement(data, "lineups_s18_en".equals(buildInfo.lineupsDir), loadedHexes, loadedDescriptions, loadedAliases, loadedIds);
                mergeEntityDetails(dictionaryDetails, data, "lineups_s18_en".equals(buildInfo.lineupsDir));
            } catch (Exception e) {
                // The loader still finishes with the base data when the supplement is missing or
                // malformed.
                AppLogger.warning(TAG, "S18 supplement unavailable: " + messageOf(e));
            }
        }
        
        // ==== 重新整理最终列表 ====
        hexes = Collections.unmodifiableList(loadedHexes);
        descriptions = Collections.unmodifiableMap(loadedDescriptions);
        aliases = Collections.unmodifiableMap(loadedAliases);
        ids = Collections.unmodifiableMap(loadedIds);
        // The GameDataIndex built next receives loadedAliases directly rather than this wrapper,
        // and the same dictionaryDetails that the supplement merged into. It also receives hero
        // and fixed-name-file details and their cross-language maps, each from a fresh read.
        augmentRanks = Collections.unmodifiableMap(loadedAugmentRanks);
        
        // ==== 构建内部索引 ====
        dictionary = new GameDataIndex(
                buildInfo.mode,
                loadEntityDetails(assetManager, herosFile),
                loadEntityDetails(assetManager, buildInfo.lineupsDir + "/装备.txt"),
                dictionaryDetails,
                loadedAliases,
                loadCrossLanguageNames(assetManager, herosFile),
                loadCrossLanguageNames(assetManager, buildInfo.lineupsDir + "/装备.txt")
        );
        
        // The logged counts are taken after the supplement, so they include appended hexes and
        // aliases.
        AppLogger.info(
                TAG,
                "loaded mode=" + buildInfo.mode
                        + ", heroes=" + heroes.size()
                        + ", hexes=" + hexes.size()
                        + ", asset=" + hexesFile
                        + ", aliases=" + loadedAliases.size()
        );
    }

    /**
     * Joins mode, dir and both file names with '|'. For example, a mode printing as M, dir
     * lineups_s18, heroes h.json and hexes x.json give M|lineups_s18|h.json|x.json.
     */
    public static String buildKey(BuildInfo info) {
        return info.mode + "|" + info.lineupsDir + "|" + info.heroesFile + "|" + info.hexesFile;
    }

    public static DictionaryLoader getDefaultInstance(Context context) {
        // Uses whatever build info AppConfig reports at call time, so a changed config yields a
        // different cached loader.
        return getInstance(context, AppConfig.currentBuildInfo());
    }

    /**
     * 获取DictionaryLoader单例实例
     * @param context Context对象
     * @param buildInfo 构建信息，包含模式与路径
     * @return DictionaryLoader实例
     */
    public static DictionaryLoader getInstance(Context context, BuildInfo buildInfo) {
        if (buildInfo == null) {
            // A null build info falls back to the current config build.
            buildInfo = AppConfig.currentBuildInfo();
        }
        // The statically cached loader keeps the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();
        // A separate variable is needed because buildInfo was reassigned above and the lambda may
        // capture only effectively final locals.
        BuildInfo finalBuildInfo = buildInfo;
        // computeIfAbsent builds at most one loader per key. Since the constructor does not throw
        // for missing assets, a key whose assets failed stays cached with empty data.
        return instances.computeIfAbsent(buildKey(buildInfo), key -> new DictionaryLoader(appContext, finalBuildInfo));
    }

    // ==== 加载方法 ====

    /**
     * 加载名称列表
     * @param assetManager AssetManager对象
     * @param assetPath 资源路径
     * @return 名称列表
     */
    public static List<String> loadNames(AssetManager assetManager, String assetPath) {
        // Returns a new mutable empty list for a null manager or empty path.
        if (assetManager == null || TextUtils.isEmpty(assetPath)) {
            return new ArrayList<>();
        }

        try (InputStream inputStream = assetManager.open(assetPath); 
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8); 
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            
            // The whole asset is read into memory line by line, with '\n' re-added, before it is
            // parsed as one string.
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line).append('\n');
            }

            final JsonObject root = JsonParser.parseString(jsonBuilder.toString()).getAsJsonObject();
            // A missing or non-object data member yields an empty list.
            final JsonObject data = root.has("data") && root.get("data").isJsonObject()
                    ? root.getAsJsonObject("data")
                    : null;
            if (data == null) {
                return new ArrayList<>();
            }

            // LinkedHashSet keeps first-seen order and drops repeats after trimming; for example,
            // names " A", "A" and "B" give [A, B].
            final Set<String> names = new LinkedHashSet<>();
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                final JsonElement value = entry.getValue();
                // Entries that are not objects, such as plain strings or arrays, are skipped.
                if (value == null || !value.isJsonObject()) {
                    continue;
                }

                final JsonObject item = value.getAsJsonObject();
                if (!item.has("name") || item.get("name").isJsonNull()) {
                    continue;
                }

                // A non-primitive name can make getAsString throw; the catch then returns an empty
                // list and discards names already gathered.
                final String name = item.get("name").getAsString();
                if (!TextUtils.isEmpty(name)) {
                    names.add(name.trim());
                }
            }

            return new ArrayList<>(names);
        } catch (Throwable e) {
            AppLogger.warning(TAG, "load names failed: " + assetPath + ", " + messageOf(e));
            return new ArrayList<>();
        }
    }

    /**
     * 加载描述信息
     * @param assetManager AssetManager对象
     * @param assetPath 资源路径
     * @return 描述信息映射表
     */
    public static Map<String, String> loadDescriptions(AssetManager assetManager, String assetPath) {
        // This map is returned even on failure, holding whatever entries were added before the
        // exception.
        final Map<String, String> descriptions = new LinkedHashMap<>();
        if (assetManager == null || TextUtils.isEmpty(assetPath)) {
            return descriptions;
        }

        try (InputStream inputStream = assetManager.open(assetPath); 
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8); 
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            final JsonObject data = root.has("data") && root.get("data").isJsonObject()
                    ? root.getAsJsonObject("data")
                    : null;
            if (data == null) {
                return descriptions;
            }

            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                final JsonObject item = entry.getValue().getAsJsonObject();
                // Both fields must be present and non-null.
                if (!item.has("name") || !item.has("desc") || item.get("name").isJsonNull() || item.get("desc").isJsonNull()) {
                    continue;
                }

                // Both values are trimmed before the empty check, so whitespace-only names or
                // descriptions are dropped.
                final String name = item.get("name").getAsString().trim();
                final String desc = item.get("desc").getAsString().trim();
                if (!name.isEmpty() && !desc.isEmpty()) {
                    // A repeated name overwrites its earlier description, so the last entry in the
                    // file wins.
                    descriptions.put(name, desc);
                }
            }
        } catch (Throwable e) {
            AppLogger.warning(TAG, "load descriptions failed: " + assetPath + ", " + messageOf(e));
        }

        return descriptions;
    }

    /**
     * 加载S18跨语言名称映射
     * @param assetManager AssetManager对象
     * @param assetPath S18中文版资源路径
     * @return 英文名称到中文名称的映射表
     */
    public static Map<String, String> loadCrossLanguageNames(AssetManager assetManager, String assetPath) {
        final Map<String, String> mappings = new LinkedHashMap<>();
        // Only paths containing lineups_s18 and not _en/ are handled; English paths and other dirs
        // return an empty map.
        if (assetPath == null || !assetPath.contains("lineups_s18") || assetPath.contains("_en/")) {
            return mappings;
        }

        // zhPath is the path with lineups_s18/ swapped for lineups_s18_en/, for example
        // lineups_s18/heroes.json becomes lineups_s18_en/heroes.json, and it is opened as
        // enInputStream.
        final String zhPath = assetPath.replace("lineups_s18/", "lineups_s18_en/");
        try (InputStream zhInputStream = assetManager.open(assetPath);
             InputStream enInputStream = assetManager.open(zhPath)) {
            
            final JsonObject zhData = JsonParser.parseReader(new InputStreamReader(zhInputStream, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonObject("data");
            final JsonObject enData = JsonParser.parseReader(new InputStreamReader(enInputStream, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonObject("data");

            // Entries are paired by their shared key in English file order; an entry lacking name
            // makes get return null and throw, which ends the loop and keeps only the mappings
            // made so far.
            for (Map.Entry<String, JsonElement> entry : enData.entrySet()) {
                final JsonElement zhElement = zhData.get(entry.getKey());
                if (zhElement == null || !zhElement.isJsonObject() || !entry.getValue().isJsonObject()) {
                    continue;
                }

                final String enName = entry.getValue().getAsJsonObject().get("name").getAsString().trim();
                final String zhName = zhElement.getAsJsonObject().get("name").getAsString().trim();
                if (!enName.isEmpty() && !zhName.isEmpty()) {
                    // A repeated English name maps to the Chinese name of its last occurrence.
                    mappings.put(enName, zhName);
                }
            }
        } catch (Throwable e) {
            AppLogger.warning(TAG, "load cross-language names failed: " + messageOf(e));
        }

        return mappings;
    }

    /**
     * 加载ID映射
     * @param assetManager AssetManager对象
     * @param assetPath 资源路径
     * @return ID映射表
     */
    public static Map<String, String> loadIds(AssetManager assetManager, String assetPath) {
        // No null guard here; a failed open or parse is caught below and leaves the map empty.
        final Map<String, String> ids = new LinkedHashMap<>();
        try (InputStream inputStream = assetManager.open(assetPath); 
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            
            final JsonObject root = JsonParser.parseReader(inputStreamReader).getAsJsonObject();
            final JsonObject data = root.getAsJsonObject("data");
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                // A non-object value throws, which ends the loop and keeps the ids collected so
                // far.
                final JsonObject item = entry.getValue().getAsJsonObject();
                if (!item.has("name") || item.get("name").isJsonNull()) {
                    continue;
                }
                // putIfAbsent keeps the first key for a name; for example, keys a1 and a2 both
                // named X give X to a1.
                ids.putIfAbsent(item.get("name").getAsString().trim(), entry.getKey());
            }
        } catch (Exception e) {
            AppLogger.warning(TAG, "load IDs failed: " + assetPath + ", " + messageOf(e));
        }
        return ids;
    }

    /**
     * 加载实体详情
     * @param assetManager AssetManager对象
     * @param assetPath 资源路径
     * @return 实体详情JSON对象
     */
    public static JsonObject loadEntityDetails(AssetManager assetManager, String assetPath) {
        // Returns the parsed data object itself, so callers such as the constructor can mutate it.
        try (InputStream inputStream = assetManager.open(assetPath); 
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            
            final JsonObject root = JsonParser.parseReader(inputStreamReader).getAsJsonObject();
            final JsonElement dataElement = root.get("data");
            if (dataElement != null && dataElement.isJsonObject()) {
                return dataElement.getAsJsonObject();
            }
        } catch (Exception e) {
            AppLogger.warning(TAG, "entity details unavailable: " + assetPath + ", " + messageOf(e));
        }
        // A fresh empty object is returned on failure or when data is not an object, so later
        // merges into it affect nothing shared.
        return new JsonObject();
    }

    /**
     * 加载海克斯排名
     * @param assetManager AssetManager对象
     * @param basePath 阵容资源目录
     * @return 海克斯排名映射表
     */
    public static Map<String, Integer> loadAugmentRanks(AssetManager assetManager, String basePath) {
        final Map<String, Integer> ranks = new LinkedHashMap<>();
        // Only the two exact S18 dir names have rank files.
        if (!"lineups_s18".equals(basePath) && !"lineups_s18_en".equals(basePath)) {
            return ranks;
        }

        // Rank files sit at the asset root, and the dir selects the English or Chinese one.
        final String assetPath = "lineups_s18_en".equals(basePath)
                ? "s18_augment_ranks_en.tsv"
                : "s18_augment_ranks_zh.tsv";
        try (InputStream inputStream = assetManager.open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit 2 splits only at the first tab; for example, "Name\t3\textra" gives
                // rank text "3\textra", which fails parseInt and skips the row.
                final String[] parts = line.split("\\t", 2);
                if (parts.length != 2 || parts[0].trim().isEmpty()) {
                    continue;
                }

                try {
                    final int rank = Integer.parseInt(parts[1].trim());
                    final Integer current = ranks.get(parts[0].trim());
                    // The lowest rank wins for a repeated name; for example, rows "X\t5" then
                    // "X\t2" store 2.
                    if (current == null || rank < current) {
                        ranks.put(parts[0].trim(), rank);
                    }
                } catch (NumberFormatException ignored) {
                    // Skip rows whose rank is not a number.
                }
            }
        } catch (Exception e) {
            AppLogger.warning(TAG, "S18 ranks unavailable: " + messageOf(e));
        }
        return ranks;
    }

    /**
     * 合并实体详情
     * @param target 目标JSON对象
     * @param supplement 补充JSON对象
     * @param english 是否为英文
     */
    public static void mergeEntityDetails(JsonObject target, JsonObject supplement, boolean english) {
        // The supplement must hold a data array whose rows have string id, en or zh, and enDesc or
        // zhDesc fields; a missing field throws out of this method to the caller.
        for (JsonElement element : supplement.getAsJsonArray("data")) {
            final JsonObject item = element.getAsJsonObject();
            final String id = item.get("id").getAsString();
            final String name = item.get(english ? "en" : "zh").getAsString();
            // An id not yet in target starts a new empty entry.
            final JsonObject existing = target.has(id) ? target.getAsJsonObject(id) : new JsonObject();
            // An existing entry whose name differs from the supplement name is left untouched. For
            // example, if target holds id 7 named A and the row names it B, the row is skipped.
            if (existing.has("name") && !name.equals(existing.get("name").getAsString())) {
                continue;
            }
            existing.addProperty("id", id);
            existing.addProperty("name", name);
            // A description is filled only when the existing one is missing, null or blank.
            if (!existing.has("desc") || existing.get("desc").isJsonNull() || existing.get("desc").getAsString().trim().isEmpty()) {
                existing.addProperty("desc", item.get(english ? "enDesc" : "zhDesc").getAsString());
            }
            // For an entry taken from target this re-adds the same object; for a new one it
            // inserts it.
            target.add(id, existing);
        }
    }

    /**
     * 收集补充数据
     * @param data 补充JSON对象
     * @param english 是否为英文
     * @param hexes 海克斯列表
     * @param descriptions 描述信息映射表
     * @param aliases 英文名称到中文名称的映射表
     * @param ids ID映射表
     */
    public static void collectSupplement(
            JsonObject data,
            boolean english,
            List<String> hexes,
            Map<String, String> descriptions,
            Map<String, String> aliases,
            Map<String, String> ids
    ) {
        // Each row must carry the display-name field for the chosen language plus its description
        // and id; in Chinese mode the en field is needed too.
        for (JsonElement element : data.getAsJsonArray("data")) {
            final JsonObject item = element.getAsJsonObject();
            final String displayName = item.get(english ? "en" : "zh").getAsString();
            // contains scans the list per row, and new names are appended after the base names.
            if (!hexes.contains(displayName)) {
                hexes.add(displayName);
            }
            // putIfAbsent keeps base descriptions and ids for names that already exist.
            descriptions.putIfAbsent(displayName, item.get(english ? "enDesc" : "zhDesc").getAsString());
            ids.putIfAbsent(displayName, item.get("id").getAsString());
            if (!english) {
                // Unlike descriptions and ids, put lets supplement rows overwrite a base alias for
                // the same English name.
                aliases.put(item.get("en").getAsString(), displayName);
            }
        }
    }

    /**
     * 获取错误信息
     * @param throwable 异常
     * @return 错误信息
     */
    public static String messageOf(Throwable throwable) {
        // Gives "unknown" for a null throwable or one without a message, such as a bare
        // NullPointerException.
        return throwable == null || throwable.getMessage() == null ? "unknown" : throwable.getMessage();
    }

    // ==== Getter ====

    public List<String> getHeroes() {
        return heroes;
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public Map<String, String> getIds() {
        return ids;
    }

    public List<String> getHexes() {
        // Returns the unmodifiable view, so callers cannot add hexes after construction.
        return hexes;
    }

    public Map<String, Integer> getAugmentRanks() {
        return augmentRanks;
    }

    public Map<String, String> getAliases() {
        return aliases;
    }

    public GameDataIndex getDictionary() {
        // Built once in the constructor; the index holds the raw alias map rather than the aliases
        // view.
        return dictionary;
    }

    // 单例实例缓存
    public static final ConcurrentHashMap<String, DictionaryLoader> instances = new ConcurrentHashMap<>();
}
