/*
 * Loads weapon code records from a line-based text asset into a name-keyed map and answers name
 * lookups from it. The asset is picked by UI language: the saved preference, else the device
 * country. The first load runs on a daemon thread that the constructor starts. loadData and both
 * lookups synchronize on the instance, so a lookup made during a load waits for it to finish.
 * initialize3 creates the single instance, getInstance returns it, and setEnglish swaps the asset
 * and reloads on the calling thread.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WeaponCodeManager {
    private static final String TAG = "WeaponCodeManager";
    private static final String YAML_OVERLAY_PATH_ZH = "data/kb_weapon_codes.yaml";
    private static final String YAML_OVERLAY_PATH_EN = "data/kb_weapon_codes_en.yaml";
    /**
     * Volatile so the double-checked creation in initialize3 publishes a fully built object.
     */
    public static volatile WeaponCodeManager instance;
    public final Context appContext;
    public String yamlPath;
    /**
     * Keyed by the header name for structured entries, or by the text before the first 的 for flat
     * lines. Later name lines change WeaponCode.name, not the key.
     */
    public final Map<String, WeaponCode> weaponsByName = new HashMap<>();
    public final Set<String> weaponNames = new HashSet<>();
    /**
     * Set only after a load ends without IOException; loadData returns at once while it is true.
     */
    public volatile boolean loaded = false;
    
    
    public static class WeaponCode {
        public String name;      // 武器简称
        public String fullName;  // 武器全称
        public String type;      // 武器类型
        public List<String> attachmentPlans; // 改枪码列表
        public List<String> budgetTiers; // 预算档位覆盖
        public List<String> planTags;    // 方案标签列表
        public String modeOverride;      // 模式覆盖
        public int recordCount;          // 收录数量
        public String defaultResult;     // 默认推荐结果
        public String defaultDescription; // 默认推荐说明
        public String expenseRange;      // 花费区间
        
        public String getName() { return name; }
        public String getFullName() { return fullName; }
        
        // 获取默认推荐结果按“-”分隔后的最后一段（至少三段时）
        public String getCodeSuffix() {
            if (TextUtils.isEmpty(defaultResult)) return null;
            
            // Example: "A-B-C-D" gives "D", while "A-B" gives null.
            String[] parts = defaultResult.split("-");
            if (parts.length >= 3) {
                return parts[parts.length - 1];
            }
            return null;
        }
        
        public List<String> getAttachmentPlans() { 
            // A null list yields a fresh empty list each time, so items added to it are not kept.
            return attachmentPlans != null ? attachmentPlans : new ArrayList<>(); 
        }
        public List<String> getBudgetTiers() { 
            return budgetTiers != null ? budgetTiers : new ArrayList<>(); 
        }
        public String getModeOverride() { return modeOverride; }
        public String getDefaultDescription() { return defaultDescription; }
        public String getExpenseRange() { return expenseRange; }
        
        public void setName(String name) { this.name = name; }
        public void setFullName(String fullName) { this.fullName = fullName; }
        public void setType(String type) { this.type = type; }
        public void setAttachmentPlans(List<String> attachmentPlans) { this.attachmentPlans = attachmentPlans; }
        public void setBudgetTiers(List<String> budgetTiers) { this.budgetTiers = budgetTiers; }
        public void setPlanTags(List<String> planTags) { this.planTags = planTags; }
        public void setModeOverride(String modeOverride) { this.modeOverride = modeOverride; }
        public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
        public void setDefaultResult(String defaultResult) { this.defaultResult = defaultResult; }
        public void setDefaultDescription(String defaultDescription) { this.defaultDescription = defaultDescription; }
        public void setExpenseRange(String expenseRange) { this.expenseRange = expenseRange; }
    }

    public WeaponCodeManager(Context context) {
        this.appContext = context.getApplicationContext();
        // Set before the load thread starts, because loadData reads yamlPath.
        this.yamlPath = assetPath(isEnglishUi(this.appContext));
        startLoadAsync();
    }

    public static String assetPath(boolean english) {
        return english ? YAML_OVERLAY_PATH_EN : YAML_OVERLAY_PATH_ZH;
    }

    public static boolean isChineseLocale(Context context) {
        try {
            // Only the first configured locale counts, and only country CN makes it Chinese; any
            // exception means not Chinese.
            java.util.Locale primary = context.getResources().getConfiguration().getLocales().get(0);
            if (primary != null && "CN".equalsIgnoreCase(primary.getCountry())) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * App UI 语言设为英文时加载 EN 数据；未设置时按系统地区判断（中国地区默认中文，其余默认英文）。
     */
    public static boolean isEnglishUi(Context context) {
        try {
            // Only the exact stored value "en" selects English, and any other stored value picks
            // the Chinese asset. The locale only supplies the default.
            String fallback = isChineseLocale(context) ? "zh" : "en";
            String getfb = context.getSharedPreferences("gameSkill", Context.MODE_PRIVATE)
                    .getString("app_ui_language", fallback);
            return "en".equals(getfb);
        } catch (Exception ignored) {
            return !isChineseLocale(context);
        }
    }

    /** Switch the asset YAML between English and the default. Reloads if changed. */
    public synchronized void setEnglish(boolean english) {
        String next = assetPath(english);
        // The same path that is already loaded is a no-op. A path whose last load failed is loaded
        // again.
        if (next.equals(yamlPath) && loaded) return;
        yamlPath = next;
        // Cleared because loadData returns early while the flag is set.
        loaded = false;
        // Runs on the caller's thread while holding the lock, so lookups on other threads wait.
        loadData();
    }

    /**
     * 初始化方法
     */
    public static void initialize3(Context context) {
        if (instance == null) {
            synchronized (WeaponCodeManager.class) {
                // Only the first call creates the manager; later calls, even with another Context,
                // do nothing.
                if (instance == null) {
                    instance = new WeaponCodeManager(context);
                }
            }
        }
    }

    /**
     * 获取实例
     */
    public static WeaponCodeManager getInstance() {
        if (instance == null) {
            // Before initialize3 this reports and returns null, so callers must check for null.
            Diagnostics.report("WeaponCodeManager has not been initialized. Call initialize() first.");
            return null;
        }
        return instance;
    }
    
    /**
     * 在后台守护线程中异步加载YAML数据
     */
    public final void startLoadAsync() {
        Thread worker = new Thread(this::loadData);
        // A daemon thread does not keep the process alive. If setEnglish loaded first, this thread
        // sees loaded set and returns.
        worker.setDaemon(true);
        worker.start();
    }
    
    public final synchronized void loadData() {
        if (loaded) return;
        
        // Emptied before reading, so an IOException leaves only the records parsed so far, with
        // loaded false.
        weaponsByName.clear();
        weaponNames.clear();
        
        String activePath = yamlPath;
        try (InputStream inputStream = appContext.getAssets().open(activePath);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            
            String line;
            WeaponCode currentWeapon = null;
            String currentWeaponName = null;
            boolean isStructuredEntry = false;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                
                if (line.startsWith("改枪码卡｜")) {
                    // 结构化 YAML 格式
                    if (currentWeapon != null) {
                        // An entry is stored only when the next header or the end of file closes
                        // it. A repeated name replaces the earlier entry.
                        weaponsByName.put(currentWeaponName, currentWeapon);
                        weaponNames.add(currentWeaponName);
                    }
                    isStructuredEntry = true;
                    
                    // The name lies between the first full-width bar and the first ASCII colon:
                    // "改枪码卡｜X:" gives "X".
                    int startIndex = line.indexOf("｜") + 1;
                    int endIndex = line.indexOf(":");
                    if (startIndex > 0 && endIndex > startIndex) {
                        currentWeaponName = line.substring(startIndex, endIndex).trim();
                        currentWeapon = new WeaponCode();
                        currentWeapon.setName(currentWeaponName);
                    } else {
                        // 标题行无法解析时，后续行回到扁平化格式
                        currentWeapon = null;
                        currentWeaponName = null;
                        isStructuredEntry = false;
                    }
                } else if (isStructuredEntry) {
                    // currentWeapon is non-null here, because isStructuredEntry is set only
                    // together with a parsed header.
                    parseLine(line, currentWeapon);
                } else {
                    // 未进入结构化条目时按扁平化格式解析
                    parseLegacyLine(line);
                }
            }
            
            // Stores the last structured entry, which no following header closes.
            if (currentWeapon != null) {
                weaponsByName.put(currentWeaponName, currentWeapon);
                weaponNames.add(currentWeaponName);
            }
            
            loaded = true;
            Log.d(TAG, "改枪码数据加载完成: " + activePath + "，共 " + weaponsByName.size() + " 种武器");
            Log.d(TAG, "武器列表: " + weaponNames.toString());
        } catch (IOException e) {
            Log.e(TAG, "加载改枪码数据失败: " + activePath, e);
            loaded = false;
        }
    }
    
    /**
     * 在文本中查找出现的武器名称，优先匹配最长的名称
     */
    public synchronized String findMatchingName(String text) {
        if (TextUtils.isEmpty(text)) return null;
        String lower = text.toLowerCase().trim();
        
        // 按名称长度从长到短匹配
        List<String> sortedNames = new ArrayList<>(weaponNames);
        // Example: with names "AK" and "AK12", the text "ak12 build" returns "AK12". Equal lengths
        // follow unspecified HashSet order.
        sortedNames.sort((s1, s2) -> s2.length() - s1.length());

        for (String name : sortedNames) {
            String shortName = name.toLowerCase();
            if (lower.contains(shortName)) {
                return name; // 返回找到的名称
            }
        }
        
        return null;
    }

    /**
     * 根据武器名称查询改枪码（精确+模糊）
     */
    public synchronized WeaponCode findWeapon(String inputName) {
        if (TextUtils.isEmpty(inputName)) {
            return null;
        }
        
        // 1. 精确匹配
        WeaponCode weapon = weaponsByName.get(inputName.trim());
        if (weapon != null) {
            return weapon;
        }
        
        // 2. 模糊匹配
        String lowerInput = inputName.trim().toLowerCase();
        for (Map.Entry<String, WeaponCode> entry : weaponsByName.entrySet()) {
            String key = entry.getKey().toLowerCase();
            // Containment works either way, so input "ak" matches key "ak12", and "ak12 full"
            // matches it too. With several matches, HashMap order decides.
            if (key.contains(lowerInput) || lowerInput.contains(key)) {
                return entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * 检查数据是否已加载
     */
    public boolean isLoaded() {
        // Reads the volatile flag without the lock, so it does not block during a load.
        return loaded;
    }
    
    // 拆分以分号、顿号、逗号或空白隔开的列表（如方案标签列表、改枪码列表等）
    public final List<String> splitNames(String raw) {
        List<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(raw)) {
            // Example: "a；b、 c" gives [a, b, c]; empty pieces are dropped, and null or empty input
            // gives an empty list.
            String[] parts = raw.split("[；;、，,\\s]+");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    names.add(trimmed);
                }
            }
        }
        return names;
    }
    
    /**
     * 解析单行数据
     */
    public final void parseLine(String line, WeaponCode weapon) {
        // Single quotes are removed everywhere. Each value is whatever follows the first
        // full-width colon in the line.
        line = line.replace("'", "").trim();
        // Labels are tested in this order, and only the first match applies; a line matching none
        // is ignored.
        if (line.contains("的武器：")) {
            weapon.setName(line.substring(line.indexOf("：") + 1).trim());
        } else if (line.contains("的武器全称：")) {
            weapon.setFullName(line.substring(line.indexOf("：") + 1).trim());
        } else if (line.contains("的武器类型：")) {
            weapon.setType(line.substring(line.indexOf("：") + 1).trim());
        } else if (line.contains("的模式覆盖：")) {
            String value = line.substring(line.indexOf("：") + 1).trim();
            weapon.setModeOverride(value.startsWith("包括") ? value.substring(2).trim() : value);
        } else if (line.contains("的收录数量：")) {
            String numText = line.substring(line.indexOf("：") + 1).trim();
            try {
                // A non-integer leaves recordCount as it was, 0 by default.
                weapon.setRecordCount(Integer.parseInt(numText));
            } catch (NumberFormatException e) {
                // 忽略数字解析异常
            }
        } else if (line.contains("的改枪码列表：")) {
            weapon.setAttachmentPlans(splitNames(line.substring(line.indexOf("：") + 1).trim()));
        } else if (line.contains("的预算档位覆盖：")) {
            // splitAttachments does not split on semicolons, unlike splitNames.
            weapon.setBudgetTiers(splitAttachments(line.substring(line.indexOf("：") + 1).trim()));
        } else if (line.contains("的方案标签列表：")) {
            weapon.setPlanTags(splitNames(line.substring(line.indexOf("：") + 1).trim()));
        } else if (line.contains("的花费区间：")) {
            weapon.setExpenseRange(line.substring(line.indexOf("：") + 1).trim());
        } else if (line.contains("的默认推荐说明：")) {
            weapon.setDefaultDescription(line.substring(line.indexOf("：") + 1).trim());
        } else if (line.contains("的默认推荐结果：")) {
            weapon.setDefaultResult(line.substring(line.indexOf("：") + 1).trim());
        }
    }
    
    /**
     * 解析扁平化单行数据
     */
    public final void parseLegacyLine(String line) {
        // Flat lines look like "name的field: value", with an ASCII colon and space.
        if (!line.contains(": ")) {
            return;
        }
        
        // Splits at the first ": " only, so the value may contain more.
        String[] colonParts = line.split(": ", 2);
        if (colonParts.length != 2) {
            return;
        }
        
        String key = colonParts[0];
        String value = colonParts[1];
        
        int possessiveIndex = key.indexOf("的");
        // A key with no 的, or one starting with 的, has no name and is skipped.
        if (possessiveIndex <= 0) {
            return;
        }
        
        String name = key.substring(0, possessiveIndex);
        String field = key.substring(possessiveIndex + 1);
        
        // The first line for a name creates its entry, even when the field is unknown.
        WeaponCode weapon = weaponsByName.get(name);
        if (weapon == null) {
            weapon = new WeaponCode();
            weapon.setName(name);
            weaponsByName.put(name, weapon);
            weaponNames.add(name);
        }
        
        String copulaPrefix = key + "是";
        // Example: "X的花费区间: X的花费区间是10-20。" loses the repeated key plus 是 and the trailing 。,
        // storing "10-20".
        if (value.startsWith(copulaPrefix)) {
            value = value.substring(copulaPrefix.length());
        }
        if (value.endsWith("。")) {
            value = value.substring(0, value.length() - 1);
        }
        
        switch (field) {
            case "武器":
                weapon.setName(value);
                break;
            case "武器全称":
                weapon.setFullName(value);
                break;
            case "武器类型":
                weapon.setType(value);
                break;
            case "模式覆盖":
                // Removes 包括 anywhere in the value, not only at the start as parseLine does.
                weapon.setModeOverride(value.replace("包括", "").trim());
                break;
            case "方案标签列表":
                weapon.setPlanTags(splitNames(value.replace("包括", "").trim()));
                break;
            case "改枪码列表":
                weapon.setAttachmentPlans(splitNames(value.replace("包括", "").trim()));
                break;
            case "预算档位覆盖":
                weapon.setBudgetTiers(splitAttachments(value));
                break;
            case "花费区间":
                weapon.setExpenseRange(value);
                break;
            case "默认推荐结果":
                weapon.setDefaultResult(value);
                break;
            case "默认推荐说明":
                weapon.setDefaultDescription(value);
                break;
            case "收录数量":
                try {
                    weapon.setRecordCount(Integer.parseInt(value));
                } catch (NumberFormatException e) {}
                break;
            default:
                break;
        }
    }
    
    public final List<String> splitAttachments(String input) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(input)) {
            return result;
        }
        // Example: "包括：a、b c" loses 包括 and the full-width colon, then splits into [a, b, c].
        String cleaned = input.replace("包括", "").replace("：", "");
        String[] parts = cleaned.split("[、，,\\s]+");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
