/*
 * Turns a YAML asset of loadout cards into purchase recommendations keyed by map and strategy,
 * then answers lookups made from free-form map and strategy text. initialize loads once into the
 * shared instance and get hands it back, reporting through Diagnostics if initialize has not run.
 * parseStream keeps only root keys that match keyPattern and whose values contain the purchase
 * marker. find normalizes the query, resolves it to the same map key and strategy label, and looks
 * up key(map, strategy).
 */
package unnamed;

import android.content.Context;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * 基于本地结构化卡牌数据的出门装备推荐索引。
 * 统一规范化并落地为 map+strategy 查询结构。
 * 加载失败时降级为空索引。
 */
public final class LoadoutIndex {

    private static final String TAG = "LoadoutRecommendationIndex";

    private static final String CARD_YAML =
            "data/detlaforce/raw/sources/kb/kb_card_zb.yaml";

    private static final String SOURCE_NOTE_KEY = "24W适应监狱开启说明";

    /** 通过 volatile 的双重校验锁定保证所有可见性 */
    public static volatile LoadoutIndex instance;

    /**
     * Keyed by key(mapKey, strategy); parseStream passes an unmodifiable map and empty() an empty
     * one.
     */
    public final Map<String, LoadoutEntry> entries;
    public final String source;

    public static LoadoutIndex get() {
        // The volatile field is read once into a local, so the check and the return see the same
        // value; when it is null and report returns, the caller gets null.
        LoadoutIndex local = instance;
        if (local == null) {
            Diagnostics.report(
                    "LoadoutRecommendationIndex has not been initialized. Call initialize() first.");
        }
        return local;
    }

    public static void initialize(Context context) {
        // The outer check skips the lock once loaded, and the inner check stops two threads from
        // both loading; load returns an empty index on failure, so a failed load is stored and
        // never retried.
        if (instance == null) {
            synchronized (LoadoutIndex.class) {
                if (instance == null) {
                    instance = load(context);
                }
            }
        }
    }

    public static LoadoutIndex empty() {
        return new LoadoutIndex(Collections.<String, LoadoutEntry>emptyMap(), null);
    }

    public LoadoutIndex(Map<String, LoadoutEntry> entries, String source) {
        this.entries = entries;
        this.source = source;
    }

    /**
     * 从本地卡牌 YAML 加载并解析出门装备推荐索引。
     */
    public static LoadoutIndex load(Context context) {
        // Any Throwable, such as a missing asset or malformed YAML, is logged and replaced by an
        // empty index rather than thrown.
        try {
            try (InputStream in = context.getAssets().open(CARD_YAML)) {
                return parseStream(in);
            }
        } catch (Throwable e) {
            AppLogger.error(TAG, "load loadout cards failed: " + messageOf(e));
            return empty();
        }
    }

    /**
     * 解析 YAML 文档中的出门装备推荐。
     * 记录来源说明键，其余键按格式正则匹配，并提取“需要买：”之后的内容。
     */
    public static LoadoutIndex parseStream(InputStream in) {
        Map<String, LoadoutEntry> result = new LinkedHashMap<>();
        String sourceNote = "";
        Object doc = new Yaml().load(in);
        // Empty input gives a null document, and like a top-level list or scalar it yields an
        // empty index.
        if (!(doc instanceof Map<?, ?>)) {
            return empty();
        }
        Map<?, ?> root = (Map<?, ?>) doc;
        for (Map.Entry<?, ?> e : root.entrySet()) {
            String canonicalKey = stringOf(e.getKey());
            String value = stringOf(e.getValue());
            // Keys and values are trimmed text with null read as empty, so blank entries are
            // dropped here.
            if (canonicalKey.isEmpty() || value.isEmpty()) {
                continue;
            }
            if (SOURCE_NOTE_KEY.equals(canonicalKey)) {
                sourceNote = value;
                continue;
            }
            Matcher matcher = keyPattern.matcher(canonicalKey);
            if (!matcher.matches()) {
                continue;
            }

            // For the key 11W机密配置均衡套装方案, group 1 is 11, the lazy group 2 stops before the strategy
            // word at 机密配置, and group 3 is 均衡套装, so mapKey is 11W机密配置 and the lookup key is
            // 11W机密配置|均衡套装.
            String mapKey = matcher.group(1) + "W" + matcher.group(2).trim();
            String strategy = matcher.group(3).trim();

            // 提取“需要买：”之后的购买内容
            String purchase = valueAfter(value, "需要买：");
            if (purchase.isEmpty()) {
                continue;
            }

            LoadoutEntry entry = new LoadoutEntry(mapKey, strategy, purchase, canonicalKey);
            String lookupKey = key(mapKey, strategy);
            // If two YAML keys reduce to the same map and strategy, the one iterated later
            // replaces the earlier one.
            result.put(lookupKey, entry);
        }
        return new LoadoutIndex(
                Collections.unmodifiableMap(result),
                sourceNote.isEmpty() ? null : sourceNote);
    }

    /**
     * 根据地图和策略文本查找对应的出门装备推荐。
     *
     * @param arenaText 地图名称文本
     * @param strategyText 策略文本（枪械优先 / 均衡套装 / 胸挂优先）
     * @return 匹配的 LoadoutEntry；未命中时回退到均衡套装，仍未命中或地图无法识别时返回 null
     */
    public LoadoutEntry find(String arenaText, String strategyText) {
        String mapKey = resolveMapKey(arenaText);
        if (mapKey.isEmpty()) return null;
        String strategy = classifyStrategy(strategyText);
        // When the chosen strategy has no entry, the lookup falls back to 均衡套装; if the strategy
        // already was 均衡套装, that second lookup repeats the first.
        LoadoutEntry entry = entries.get(key(mapKey, strategy));
        if (entry != null) {
            return entry;
        }
        return entries.get(key(mapKey, "均衡套装"));
    }

    public String getSource() {
        return source;
    }

    /** 将地图文本规范化后映射为索引地图键，无法识别时返回空串。 */
    public String resolveMapKey(String arenaText) {
        // Checks run in order and the first hit wins, so text containing both zero and space maps
        // to 11W机密配置; each returned key must equal a mapKey built by parseStream, or find misses.
        String canonical = normalize(arenaText);
        if (containsAny(canonical, "零号大坝", "zerodam", "zero")) {
            return "11W机密配置";
        }
        if (containsAny(canonical, "长弓溪谷", "layaligrove", "layali", "longbowvalley")) {
            return "18W机密配置";
        }
        if (containsAny(canonical, "巴克什", "brakkesh", "bakshi")) {
            return "55W绝密巴克什";
        }
        if (containsAny(canonical, "航天基地", "spacecity", "spacebase", "aerospacebase", "space")) {
            return "60W绝密航天";
        }
        if (containsAny(canonical, "潮汐监狱", "tidalprison", "tideprison", "prison", "tide")) {
            return "78W绝密监狱";
        }
        return "";
    }

    /**
     * 将策略文本映射为策略标签。
     * 支持中文与英文写法，默认均衡套装。
     */
    public String classifyStrategy(String strategyText) {
        String canonical = normalize(strategyText);
        // Rig terms are tested before weapon terms, so text naming both becomes 胸挂优先; blank or
        // unmatched text falls to 均衡套装.
        if (containsAny(canonical, "胸挂优先", "胸挂", "chestrig", "rigfirst", "rigpriority")) {
            return "胸挂优先";
        }
        if (containsAny(canonical, "枪械优先", "枪械", "weaponfirst", "gunfirst", "weaponpriority")) {
            return "枪械优先";
        }
        return "均衡套装";
    }

    /**
     * 匹配结构化 YAML 键的格式正则：数字 + "W" + 名称 + 策略 + "方案"。
     */
    public static final Pattern keyPattern =
            Pattern.compile("^(\\d+)W(.+?)(枪械优先|均衡套装|胸挂优先)方案$");

    public static boolean containsAny(String s, String... needles) {
        // Empty s returns false, even though every string contains the empty string.
        if (s.isEmpty() || needles == null) return false;
        for (String n : needles) if (s.contains(n)) return true;
        return false;
    }

    public static String key(String map, String strategy) {
        return map + "|" + strategy;
    }

    /** 提取标记之后的部分（不含标记本身），未找到标记时返回空串。 */
    public static String valueAfter(String value, String marker) {
        // Only the first marker counts: a value 甲需要买：乙需要买：丙 yields 乙需要买：丙.
        int idx = value.indexOf(marker);
        if (idx < 0) return "";
        return value.substring(idx + marker.length()).trim();
    }

    public static final class LoadoutEntry {
        public final String name;
        public final String strategy;
        /** “需要买：”之后的购买内容。 */
        public final String purchase;
        public final String rawKey;

        public LoadoutEntry(String name, String strategy, String purchase, String rawKey) {
            this.name = name;
            this.strategy = strategy;
            this.purchase = purchase;
            this.rawKey = rawKey;
        }

        public String getName() {
            return name;
        }

        public String getStrategy() {
            return strategy;
        }

        public String getPurchase() {
            return purchase;
        }
    }

    public static String stringOf(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    public static String normalize(String s) {
        // Locale.ROOT keeps lowercasing independent of the device locale; removing spaces,
        // ideographic spaces, hyphens and underscores turns Zero Dam and zero_dam alike into
        // zerodam.
        return stringOf(s)
                .toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("　", "")
                .replace("-", "")
                .replace("_", "");
    }

    public static String messageOf(Throwable e) {
        return e == null || e.getMessage() == null ? "unknown" : e.getMessage();
    }

}
