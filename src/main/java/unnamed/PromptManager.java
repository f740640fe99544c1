/*
 * Loads a YAML prompt configuration from the app's assets into a PromptConfig and turns it into
 * localized text for a voice assistant: system prompts, status lines, strategy tips, item praise,
 * evacuation reminders, map soldier lists, route and high-value loot hints, and operator profiles.
 * One shared instance is created by initialize and read through getInstance, and applySettings
 * swaps the asset path and the English flag and then reloads. Most getters read the shared config
 * field and either fill a template with String.format or fall back to built-in Chinese or English
 * text chosen by englishMode. Location lookups normalize text and score substring or bigram
 * overlap. Operator lookups in English score which query words occur in each operator's text.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.cyrato.gameskill.plugin.delta.PromptConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Every getter dereferences config without a null check, so they rely on the constructor having
 * refused a null parse result.
 */
public class PromptManager {
    /**
     * Volatile so that the double-checked locking in initialize never hands out a partly built
     * instance.
     */
    public static volatile PromptManager instance;
    /**
     * Application context, used only by loadConfigFile to open the asset.
     */
    public Context appContext;
    /**
     * Replaced as a whole on each successful reload, and read by the getters without taking the
     * lock.
     */
    public PromptConfig config;
    /**
     * Asset-relative path. The same default is restored by applySettings when a profile supplies
     * an empty path.
     */
    public String configPath = "data/prompt_config.yaml";
    /**
     * Picks English fallbacks, English name translation and CJK filtering throughout. It changes
     * only through applySettings.
     */
    public boolean englishMode = false;

    /**
     * The config is loaded before anything else. If the YAML parses to null, for example from an
     * empty document, the problem is reported and construction fails with a NullPointerException,
     * so no instance ever holds a null config.
     */
    public PromptManager(Context context) {
        appContext = context.getApplicationContext();
        reloadConfig();
        if (config == null) {
            Diagnostics.report("Prompt config is null. Please check the config file.");
            throw new NullPointerException();
        }
    }

    /**
     * Double-checked locking: only the first call builds the instance, and later calls are ignored
     * even if they pass a different context.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (PromptManager.class) {
                if (instance == null) instance = new PromptManager(context);
            }
        }
    }

    /**
     * Before initialize this reports the problem and returns null, so callers must null-check the
     * result.
     */
    public static PromptManager getInstance() {
        if (instance == null) {
            Diagnostics.report("PromptManager has not been initialized. Call initialize() first.");
            return null;
        }
        return instance;
    }

    /**
     * This method holds the same monitor as reloadConfig, and nested entry is fine because the
     * lock is reentrant. It does nothing when both the path and the mode are unchanged, which
     * avoids re-parsing the YAML. Example: current default path in Chinese mode, profile with an
     * empty path and isEnglish true, gives a path equal to the default but a different mode, so it
     * reloads.
     */
    public synchronized void applySettings(LanguageProfile context) {
        if (context == null) return;
        String newPath = context.getConfigPath();
        if (TextUtils.isEmpty(newPath)) newPath = "data/prompt_config.yaml";
        boolean newEnglish = context.isEnglish();
        if (newPath.equals(configPath) && newEnglish == englishMode) return;
        configPath = newPath;
        englishMode = newEnglish;
        reloadConfig();
    }

    /**
     * A configured systemPrompt wins in either language. The built-in English text applies only
     * when the config has none, and Chinese mode then gets an empty string.
     */
    public String getSystemPrompt() {
        if (config.systemPrompt != null) return config.systemPrompt;
        if (englishMode) {
            return "You are a concise English voice assistant for Delta Force. Use current plugin facts when available. Never include Chinese characters in the final answer.";
        }
        return "";
    }

    /**
     * Gives "" only when the identity block is absent. A present block without an introduction
     * yields its null field.
     */
    public String getIdentityIntroduction() {
        return config.identity != null ? config.identity.introduction : "";
    }

    /**
     * Pseudo-random pick from the millisecond clock. Example: 3 responses at time 1234 gives 1234
     * % 3 = 1, the second entry.
     */
    public String getChatResponse() {
        if (config.chat != null && config.chat.responses != null && !config.chat.responses.isEmpty()) {
            List<String> responses = config.chat.responses;
            // The remainder is always below size, so the narrowing cast cannot go out of range.
            int index = (int) (System.currentTimeMillis() % responses.size());
            return responses.get(index);
        }
        return "";
    }

    public String getGreetingResponse() {
        return config.greeting != null ? config.greeting.response : "";
    }

    public String getAbilities() {
        return config.status != null ? config.status.abilities : "";
    }

    /**
     * Uses the first entry of the inMatch list. getStrategy supplies an empty Strategy when the
     * block is missing, so the built-in Chinese default covers both cases.
     */
    public String getInMatchStrategy() {
        return firstOrDefault(getStrategy().inMatch, "局内策略：保持警惕，注意搜物资和撤离！");
    }

    /**
     * Returns the config's own list when present, otherwise the shared immutable empty list.
     */
    public List<String> getGoldenItems() {
        return config.goldenItems != null ? config.goldenItems : Collections.emptyList();
    }

    public List<String> getPurpleItems() {
        return config.purpleItems != null ? config.purpleItems : Collections.emptyList();
    }

    public List<String> getRedItems() {
        return config.redItems != null ? config.redItems : Collections.emptyList();
    }

    /**
     * Only the lowercase keys "golden", "purple" and "red" pick a template list. Any other
     * quality, or a missing or empty list, yields "". The chosen template is filled with the item
     * name through String.format, and in English mode the CJK-comma separated names are translated
     * first.
     */
    public String getItemPraise(String itemName, String quality) {
        if (quality == null) return "";
        List<String> templates = null;
        switch (quality) {
            case "golden":
                templates = config.goldenItemPraiseTeammate;
                break;
            case "purple":
                templates = config.purpleItemPraiseTeammate;
                break;
            case "red":
                templates = config.redItemPraiseTeammate;
                break;
        }
        if (templates == null || templates.isEmpty()) return "";
        // Same clock-based pick as getChatResponse.
        int index = (int) (System.currentTimeMillis() % templates.size());
        String spokenName = englishMode ? formatEnglishNames(itemName) : itemName;
        return String.format(templates.get(index), spokenName);
    }

    public List<String> getLongBowValleySoldiers() {
        return config.longBowValleySoldiers != null ? config.longBowValleySoldiers : Collections.emptyList();
    }

    public List<String> getSpaceBaseSoldiers() {
        return config.spaceBaseSoldiers != null ? config.spaceBaseSoldiers : Collections.emptyList();
    }

    public List<String> getBakshiSoldiers() {
        return config.bakshiSoldiers != null ? config.bakshiSoldiers : Collections.emptyList();
    }

    public List<String> getTidalPrisonSoldiers() {
        return config.tidalPrisonSoldiers != null ? config.tidalPrisonSoldiers : Collections.emptyList();
    }

    public List<String> getZeroDamSoldiers() {
        return config.zeroDamAllSoldiers != null ? config.zeroDamAllSoldiers : Collections.emptyList();
    }

    /**
     * Expects the canonical Chinese map name produced by normalizeMapName. Any other string gets
     * the immutable empty list. The power-plant key known to getMapHighRedConfig has no case here.
     */
    public final List<String> getMapSoldiers(String map) {
        switch (map) {
            case "巴克什":
                return getBakshiSoldiers();
            case "潮汐监狱":
                return getTidalPrisonSoldiers();
            case "航天基地":
                return getSpaceBaseSoldiers();
            case "长弓溪谷":
                return getLongBowValleySoldiers();
            case "零号大坝":
                return getZeroDamSoldiers();
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Each result is one bullet line ending in a newline, so callers can append it into a larger
     * prompt block. The three outcomes are: map not recognized, map recognized but no soldier
     * list, and the joined list.
     */
    public String describeMapSoldiers(String mapName) {
        String map = normalizeMapName(mapName);
        if (TextUtils.isEmpty(map)) {
            return englishMode
                    ? "- [Current map AI soldiers]: Map is not detected yet.\n"
                    : "- [当前地图兵种]：当前地图未识别，暂时无法匹配常见兵种。\n";
        }
        List<String> soldiers = getMapSoldiers(map);
        if (soldiers.isEmpty()) {
            // English output shows the localized map name, so a map with no English name collapses
            // to "the current map".
            return englishMode
                    ? "- [Current map AI soldiers]: " + localizeMapName(map) + " has no translated AI soldier data yet.\n"
                    : "- [当前地图兵种]：" + map + "暂未配置常见兵种信息。\n";
        }
        if (englishMode) {
            return "- [Current map AI soldiers]: " + localizeMapName(map) + " common AI soldiers include: "
                    + ListJoiner.join(", ", soldiers) + ".\n";
        }
        return "- [当前地图兵种]：" + map + "常见AI兵种包括："
                + ListJoiner.join("、", soldiers) + "。\n";
    }

    /**
     * Same pattern as getInMatchStrategy, reading the outsideMatch list.
     */
    public String getOutsideMatchStrategy() {
        return firstOrDefault(getStrategy().outsideMatch, "局外策略：整理装备，准备下一局！");
    }

    /**
     * Picks a bucket by the smallest threshold that is not exceeded. 30 or less, including zero
     * and negatives, uses reminder30. Example: 45 uses reminder60, 120 uses reminder120, and 200
     * uses reminder300. A missing evacuation block or an empty bucket gives "", with no fallback
     * to a neighbouring bucket.
     */
    public String getEvacuationReminder(int minutesRemaining) {
        if (config.evacuation == null) return "";
        List<String> reminders;
        if (minutesRemaining <= 30) reminders = config.evacuation.reminder30;
        else if (minutesRemaining <= 60) reminders = config.evacuation.reminder60;
        else if (minutesRemaining <= 120) reminders = config.evacuation.reminder120;
        else reminders = config.evacuation.reminder300;
        if (reminders == null || reminders.isEmpty()) return "";
        return reminders.get((int) (System.currentTimeMillis() % reminders.size()));
    }

    /**
     * An empty value is replaced by the configured coin-not-detected text before formatting.
     */
    public String getEquipmentValue(String value) {
        return formatIfPresent(getStatus().equipmentValue, TextUtils.isEmpty(value) ? getCoinNotDetected() : value);
    }

    /**
     * In English mode any summary containing CJK characters is replaced by a generic phrase, so
     * untranslated names never reach the English output.
     */
    public String getMyItems(String itemsSummary) {
        String fallback = englishMode ? "no items detected" : "未识别到物品";
        String value = TextUtils.isEmpty(itemsSummary) ? fallback : itemsSummary;
        if (englishMode && containsCjk(value)) value = "items detected but not translated";
        return formatIfPresent(getStatus().myItems, value);
    }

    /**
     * Chinese mode keeps an empty state as "". English mode turns it into "unknown" and replaces
     * any CJK state with a fixed English phrase.
     */
    public String getGameState(String state) {
        if (TextUtils.isEmpty(state)) {
            state = englishMode ? "unknown" : "";
        } else if (englishMode && containsCjk(state)) {
            state = "active Delta status";
        }
        return formatIfPresent(getStatus().gameState, state);
    }

    /**
     * English mode uses the trimmed value unless it is empty or contains CJK, in which case the
     * fallback is used. Chinese mode passes the raw argument through.
     */
    public String getCurrentMap(String map) {
        return formatIfPresent(getStatus().currentMap, englishMode ? trimOrFallback(map, "the current map") : map);
    }

    public String getLastLocation(String location) {
        return formatIfPresent(getStatus().lastLocation, englishMode ? trimOrFallback(location, "unknown") : location);
    }

    public String getBirthLocation(String location) {
        return formatIfPresent(getStatus().birthLocation, englishMode ? trimOrFallback(location, "unknown") : location);
    }

    /**
     * An empty profit becomes "0" before formatting.
     */
    public String getCurGameProfit(String profit) {
        return formatIfPresent(getStatus().curGameProfit, TextUtils.isEmpty(profit) ? "0" : profit);
    }

    /**
     * The count is passed boxed, so the template may use %d or %s.
     */
    public String getKillCount(int count) {
        return formatIfPresent(getStatus().killCount, count);
    }

    public String getLocation(String coordinate) {
        return formatIfPresent(getStatus().location, englishMode ? trimOrFallback(coordinate, "unknown") : coordinate);
    }

    public String getHuffCoin(String coin) {
        return formatIfPresent(getStatus().huffCoin, TextUtils.isEmpty(coin) ? getCoinNotDetected() : coin);
    }

    public String getTriangleCoin(String coin) {
        return formatIfPresent(getStatus().triangleCoin, TextUtils.isEmpty(coin) ? getCoinNotDetected() : coin);
    }

    public String getItemNotFound() {
        return config.item != null ? config.item.notFound : "";
    }

    /**
     * Same pattern as getKillCount, using the itemCount template.
     */
    public String getItemCount(int count) {
        return formatIfPresent(getStatus().itemCount, count);
    }

    /**
     * Same pattern, using the redItemsCount template.
     */
    public String getRedItemsCount(int count) {
        return formatIfPresent(getStatus().redItemsCount, count);
    }

    /**
     * An empty value becomes the language's "none" word before formatting.
     */
    public String getAreaKeyRefill(String areaKeyRefill) {
        areaKeyRefill = TextUtils.isEmpty(areaKeyRefill) ? (englishMode ? "none" : "暂无") : areaKeyRefill;
        return formatIfPresent(getStatus().areaKeyRefill, areaKeyRefill);
    }

    /**
     * Levels 1 to 6 map to fixed fields, and each level uses the configured name or else the
     * built-in word for the current language. When the whole qualityNames block is missing, every
     * level, including 1 to 6, gets the unknown label.
     */
    public String getQualityName(int quality) {
        if (config.qualityNames == null) return englishMode ? "Unknown" : "未知";
        switch (quality) {
            case 1:
                return config.qualityNames.common != null ? config.qualityNames.common : (englishMode ? "Common" : "普通");
            case 2:
                return config.qualityNames.uncommon != null ? config.qualityNames.uncommon : (englishMode ? "Uncommon" : "优秀");
            case 3:
                return config.qualityNames.rare != null ? config.qualityNames.rare : (englishMode ? "Rare" : "稀有");
            case 4:
                return config.qualityNames.epic != null ? config.qualityNames.epic : (englishMode ? "Epic" : "史诗");
            case 5:
                return config.qualityNames.legendary != null ? config.qualityNames.legendary : (englishMode ? "Legendary" : "传说");
            case 6:
                return config.qualityNames.mythic != null ? config.qualityNames.mythic : (englishMode ? "Mythic" : "神话");
            default:
                return config.qualityNames.unknown != null ? config.qualityNames.unknown : (englishMode ? "Unknown" : "未知");
        }
    }

    public String getCloudUnavailable() {
        return config.fallback != null ? config.fallback.cloudUnavailable : "";
    }

    public String getCoinNotDetected() {
        return config.status != null ? config.status.coinNotDetected : "";
    }

    /**
     * The format string receives six positional arguments in this order: OCR text, combined name,
     * item type, type name, quality, and the int price. Templates must consume them in that order
     * or use explicit %n$ indexes. An empty format yields "" without touching the arguments.
     */
    public String formatTemplate(
            String ocrText,
            String combinedName,
            String itemType,
            String itemTypeName,
            String quality,
            int price
    ) {
        if (TextUtils.isEmpty(getItemConfig().format)) return "";
        String format = getItemConfig().format;
        String safeType = TextUtils.isEmpty(itemTypeName) ? (englishMode ? "Unknown" : "未知") : itemTypeName;
        // Keeps CJK type names out of English output.
        if (englishMode && containsCjk(safeType)) safeType = "Unknown";
        return String.format(format, ocrText, combinedName, itemType, safeType, quality, price);
    }

    /**
     * Returns the matched operator's first name segment, or null when findOperatorRef finds
     * nothing.
     */
    public String findOperatorId(String ocrText) {
        OperatorRef operator = findOperatorRef(ocrText);
        return operator == null ? null : operator.getName();
    }

    /**
     * Two passes. First, a direct name or full-name match in config order, where the first hit
     * wins. If that fails, findBestOperatorName scores the text by keyword (English mode only),
     * and its winning name is mapped back to a ref by case-insensitive comparison.
     */
    public OperatorRef findOperatorRef(String ocrText) {
        if (TextUtils.isEmpty(ocrText) || config == null || config.operators == null) return null;
        for (PromptConfig.Operator operator : config.operators) {
            if (isOperatorMatch(operator, ocrText)) return toOperatorRef(operator);
        }

        String englishMatchedName = findBestOperatorName(ocrText);
        if (TextUtils.isEmpty(englishMatchedName)) return null;
        for (PromptConfig.Operator operator : config.operators) {
            OperatorRef ref = toOperatorRef(operator);
            if (ref != null && englishMatchedName.equalsIgnoreCase(ref.getName())) return ref;
        }
        return null;
    }

    /**
     * Returns null when either argument is null, when the map is the literal "unknown", or when
     * the position is empty. The route list is chosen by normalizing currentPos, and findRouteLine
     * then searches that list for mapName. Every non-null result ends with a newline.
     */
    public String getRouteRecommendation(String mapName, String currentPos) {
        if (mapName == null || currentPos == null || mapName.equals("unknown") || TextUtils.isEmpty(currentPos)) {
            return null;
        }
        String map = normalizeMapName(currentPos);
        String prefix = englishMode ? "- [Route recommendation]: " : "- [搜索路线策略推荐]：";
        switch (map) {
            case "零号大坝":
                return prefix + findRouteLine(config.zerodamRouteRecommend, mapName) + "\n";
            case "长弓溪谷":
                return prefix + findRouteLine(config.longValleyRouteRecommend, mapName) + "\n";
            case "航天基地":
                return prefix + findRouteLine(config.spaceCityRouteRecommend, mapName) + "\n";
            case "巴克什":
                return prefix + findRouteLine(config.bksRouteRecommend, mapName) + "\n";
            case "潮汐监狱":
                return prefix + findRouteLine(config.prisonRouteRecommend, mapName) + "\n";
            default:
                // Any unrecognized name gets generic looting advice in the current language
                // instead of null.
                return prefix + (englishMode
                        ? "Listen for footsteps, avoid dense fight areas, rotate from safer side loot into high-value zones only when clear, and reserve enough time for extraction.\n"
                        : "全程听音辨位，交火密集区优先绕行；采用「外围次级点→核心高价值区→撤离点」的梯度搜刮逻辑，提前规划撤离路线、预留转场时间。\n");
        }
    }

    /**
     * Takes the first operator in config order whose name or full name matches. It builds a header
     * with square brackets in English or corner brackets in Chinese, adds only the non-empty
     * fields, and numbers the skills from 1. The final trim removes the trailing newline when
     * there is no position line. An empty name and an unmatched name both get the same ask-again
     * sentence.
     */
    public String describeOperatorProfile(String spokenName) {
        if (!TextUtils.isEmpty(spokenName) && config.operators != null) {
            for (PromptConfig.Operator operator : config.operators) {
                if (isOperatorMatch(operator, spokenName)) {
                    StringBuilder result = new StringBuilder();
                    if (englishMode) result.append("[").append(operator.name).append("]\n");
                    else result.append("【").append(operator.name).append("】\n");
                    if (!TextUtils.isEmpty(operator.full_name)) result.append(englishMode ? "Full name: " : "全名：").append(operator.full_name).append("\n");
                    if (!TextUtils.isEmpty(operator.type)) result.append(englishMode ? "Class: " : "类型：").append(operator.type).append("\n");
                    if (!TextUtils.isEmpty(operator.specialty)) result.append(englishMode ? "Specialty: " : "特长：").append(operator.specialty).append("\n");
                    if (operator.core_skills != null && !operator.core_skills.isEmpty()) {
                        result.append(englishMode ? "Core skills:\n" : "核心技能：\n");
                        for (int i = 0; i < operator.core_skills.size(); i++) {
                            result.append("  ").append(i + 1).append(". ").append(operator.core_skills.get(i)).append("\n");
                        }
                    }
                    if (!TextUtils.isEmpty(operator.position)) result.append(englishMode ? "Role: " : "定位：").append(operator.position);
                    return result.toString().trim();
                }
            }
            return englishMode ? "I did not catch the operator name. Please say it again." : "我没听清干员名称，请重新说一下吧。";
        }
        return englishMode ? "I did not catch the operator name. Please say it again." : "我没听清干员名称，请重新说一下吧。";
    }

    /**
     * Matches the operator the same way as describeOperatorProfile. It then returns the skill line
     * whose text before the first ':' occurs in the spoken text, or else the operator's
     * background, which may itself be null.
     */
    public String describeOperatorSkill(String spokenName) {
        if (!TextUtils.isEmpty(spokenName) && config.operators != null) {
            for (PromptConfig.Operator operator : config.operators) {
                if (isOperatorMatch(operator, spokenName)) {
                    String matchedSkill = findMatchingLine(operator.core_skills, spokenName);
                    return TextUtils.isEmpty(matchedSkill) ? operator.background : matchedSkill;
                }
            }
            return englishMode ? "I did not catch the operator name. Please say it again." : "我没听清干员名称，请重新说一下吧。";
        }
        return englishMode ? "I did not catch the operator name. Please say it again." : "我没听清干员名称，请重新说一下吧。";
    }

    /**
     * Flow: normalize the map, fetch its high-value config, and clean the location. It then looks
     * for the best indoor area entry (a score of at least 500 is needed) and, if none is found,
     * returns the map-wide fallback. On a match it lists up to 4 indoor points plus up to 2
     * outdoor and 1 underwater point that resemble the area or the raw location.
     */
    public String describeNearbyHighRed(String mapName, String currentLocation) {
        AppLogger.info("TAG", "getNearbyHighRedPoints: map=" + mapName + ", location=" + currentLocation);
        String map = normalizeMapName(mapName);
        if (TextUtils.isEmpty(map)) {
            return englishMode
                    ? "I have not detected the map yet. Ask again after the map is stable."
                    : "我现在还没稳定识别到地图，先确认地图后再问我附近高爆出红点。";
        }
        PromptConfig.MapHighRedConfig mapConfig = getMapHighRedConfig(map);
        if (isEmptyConfig(mapConfig)) {
            return englishMode
                    ? "No high-value red item points are configured for " + localizeMapName(map) + " yet."
                    : map + "暂未配置高爆出红点。";
        }

        // Placeholder values such as "unknown" or the Chinese unknown and unrecognized markers
        // become "", so they cannot produce a fuzzy match.
        String cleanLocation = cleanValue(currentLocation);
        Map.Entry<String, List<String>> matched = findHighRedEntry(mapConfig, cleanLocation);
        if (matched == null) {
            return buildNearbyFallback(map, mapConfig, cleanLocation);
        }

        String location = matched.getKey();
        // The English wording prefers the matched key's English half. The Chinese wording prefers
        // the detected location text.
        String locationName = resolveAreaName(cleanLocation, location);
        if (englishMode) {
            StringBuilder builder = new StringBuilder();
            builder.append("Near ").append(locationName).append(", check these high-value red item points first: ")
                    .append(joinLimitedLocations(matched.getValue(), 4)).append(".");

            // The matched area key and the cleaned raw location are both tried, and the better
            // similarity decides.
            List<String> outdoor = findSimilarItems(mapConfig.outdoor_treasure_pile, location, cleanLocation, 2);
            if (!outdoor.isEmpty()) {
                builder.append(" Also sweep outdoor treasure piles: ").append(joinLimitedLocations(outdoor, 2)).append(".");
            }

            List<String> water = findSimilarItems(mapConfig.underwater_hidden, location, cleanLocation, 1);
            if (!water.isEmpty()) {
                builder.append(" Check underwater points only if the route is safe: ")
                        .append(joinLimitedLocations(water, 1)).append(".");
            }
            return builder.toString();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("你现在在").append(locationName).append("附近，高爆出红点优先看：")
                .append(joinLimitedLocations(matched.getValue(), 4))
                .append("。");

        // Unlike the English branch, matches here are joined directly with the enumeration comma
        // rather than through joinLimitedLocations.
        List<String> outdoor = findSimilarItems(mapConfig.outdoor_treasure_pile, location, cleanLocation, 2);
        if (!outdoor.isEmpty()) {
            builder.append(" 露天点顺手看：")
                    .append(ListJoiner.join("、", outdoor)).append("。");
        }

        List<String> water = findSimilarItems(mapConfig.underwater_hidden, location, cleanLocation, 1);
        if (!water.isEmpty()) {
            builder.append(" 水下点路过再摸：")
                    .append(ListJoiner.join("、", water)).append("。");
        }
        return builder.toString();
    }

    /**
     * Works only in English mode and needs a limit of at least 2. A role word in the query acts as
     * a hard filter on operator.type. Scores skip stop words. Operators within 80% of the top
     * score are kept in order until limit is reached or the first lower score appears. The result
     * is either at least two names or empty, never one.
     */
    public List<String> recommendOperators(String spokenGoal, int limit) {
        List<String> results = new ArrayList<>();
        if (!englishMode) return results;
        if (config == null || config.operators == null || limit < 2) return results;

        String goal = expandQuery(spokenGoal);
        String roleQuery = detectRoleType(goal);
        List<OperatorScore> scored = new ArrayList<>();

        for (PromptConfig.Operator operator : config.operators) {
            if (operator == null || TextUtils.isEmpty(operator.name)) continue;
            if (!TextUtils.isEmpty(roleQuery) && !roleQuery.equalsIgnoreCase(trimOrEmpty(operator.type))) continue;

            // Lowercase ASCII text built from every descriptive field, so any word in name,
            // background, skills and so on can score.
            String haystack = normalizeLoose(
                    trimOrEmpty(operator.name) + " " +
                            trimOrEmpty(operator.full_name) + " " +
                            trimOrEmpty(operator.type) + " " +
                            trimOrEmpty(operator.background) + " " +
                            trimOrEmpty(operator.specialty) + " " +
                            trimOrEmpty(operator.position) + " " +
                            joinNonEmpty(operator.core_skills)
            );
            int score = matchScoreFiltered(goal, haystack, true);
            if (score > 0) {
                scored.add(new OperatorScore(operator, score));
            }
        }

        scored.sort((a, b) -> Integer.compare(b.score, a.score));
        if (scored.size() < 2) return results;

        int top = scored.get(0).score;
        // Example: top score 50 gives ceil(40.0) = 40. With scores 50, 45 and 36, the first two
        // are kept and the loop stops at 36.
        int threshold = (int) Math.ceil(top * 0.8);
        for (OperatorScore item : scored) {
            if (item.score >= threshold) {
                results.add(firstNameSegment(item.operator.name));
                if (results.size() >= limit) break;
            } else {
                break;
            }
        }
        return results.size() >= 2 ? results : new ArrayList<>();
    }

    /**
     * English mode only. Unlike recommendOperators, operators that score zero are kept, so up to
     * limit candidates are always listed once any pass the role filter. List.sort is stable, so
     * ties keep config order. Scoring here does not filter stop words.
     */
    public String buildOperatorCandidates(String spokenName, int limit) {
        if (!englishMode) return "";
        if (config == null || config.operators == null || limit <= 0) return "";

        String goal = expandQuery(spokenName);
        String roleQuery = detectRoleType(goal);
        List<OperatorScore> scored = new ArrayList<>();
        for (PromptConfig.Operator operator : config.operators) {
            if (operator == null || TextUtils.isEmpty(operator.name)) continue;
            if (!TextUtils.isEmpty(roleQuery) && !roleQuery.equalsIgnoreCase(trimOrEmpty(operator.type))) continue;
            String haystack = normalizeLoose(
                    trimOrEmpty(operator.name) + " " +
                            trimOrEmpty(operator.full_name) + " " +
                            trimOrEmpty(operator.type) + " " +
                            trimOrEmpty(operator.background) + " " +
                            trimOrEmpty(operator.specialty) + " " +
                            trimOrEmpty(operator.position) + " " +
                            joinNonEmpty(operator.core_skills)
            );
            int score = matchScore(goal, haystack);
            scored.add(new OperatorScore(operator, score));
        }

        scored.sort((a, b) -> Integer.compare(b.score, a.score));
        StringBuilder builder = new StringBuilder();
        // The header tells the consumer to use the text before the first slash, which matches what
        // firstNameSegment emits.
        builder.append("Local operator candidates (use the exact name before the first slash):\n");
        int count = 0;
        for (OperatorScore item : scored) {
            if (count >= limit) break;
            PromptConfig.Operator operator = item.operator;
            // Truncation keeps each candidate line bounded: background to 145 characters,
            // specialty to 110, and joined skills to 120.
            builder.append("- ").append(firstNameSegment(operator.name)).append(": ")
                    .append(trimOrEmpty(operator.type)).append("; ")
                    .append(truncate(operator.background, 145)).append("; ")
                    .append(truncate(operator.specialty, 110)).append("; ")
                    .append("skills: ").append(truncate(joinNonEmpty(operator.core_skills), 120))
                    .append('\n');
            count++;
        }
        return builder.toString().trim();
    }

    /**
     * When the block is missing, a fresh empty Strategy is built on every call and is not stored,
     * so callers can read its fields without null checks.
     */
    public final PromptConfig.Strategy getStrategy() {
        return config.strategy != null ? config.strategy : new PromptConfig.Strategy();
    }

    /**
     * Same empty-default pattern for the status templates.
     */
    public final PromptConfig.Status getStatus() {
        return config.status != null ? config.status : new PromptConfig.Status();
    }

    /**
     * Same empty-default pattern for the item block used by formatTemplate and getItemNotFound.
     */
    public final PromptConfig.Item getItemConfig() {
        return config.item != null ? config.item : new PromptConfig.Item();
    }

    public final String firstOrDefault(List<String> values, String defaultValue) {
        return values == null || values.isEmpty() ? defaultValue : values.get(0);
    }

    /**
     * An empty or missing template silences the whole line by returning "" instead of formatting.
     */
    public final String formatIfPresent(String template, Object... args) {
        return TextUtils.isEmpty(template) ? "" : String.format(template, args);
    }

    /**
     * Synchronized on the instance, like applySettings and loadConfigFile, so reloads do not
     * overlap.
     */
    public final synchronized void reloadConfig() {
        loadConfigFile(configPath);
    }

    /**
     * Example: "  Unknown " trims to "Unknown", which matches case-insensitively and yields "".
     * Any text containing the Chinese unrecognized marker is also dropped.
     */
    public final String cleanValue(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (TextUtils.isEmpty(trimmed)
                || "unknown".equalsIgnoreCase(trimmed)
                || "未知".equals(trimmed)
                || trimmed.contains("未识别")) {
            return "";
        }
        return trimmed;
    }

    /**
     * Each indoor entry scores the best of three things: its key, any aliases listed under that
     * key, and its own points minus 50. Only a strictly higher score replaces the leader, so ties
     * keep the earlier entry in map iteration order. Example: location "admin" against key
     * "adminblock" scores 800 + 5 = 805, while the point "adminroof" scores 805 - 50 = 755.
     * Entries with an empty key or an empty point list are skipped.
     */
    public final Map.Entry<String, List<String>> findHighRedEntry(PromptConfig.MapHighRedConfig config, String rawLocation) {
        if (config == null || config.indoor_high_red == null || config.indoor_high_red.isEmpty()) return null;
        String location = normalizeText(rawLocation);
        if (TextUtils.isEmpty(location)) return null;

        // Aliases count fully; points listed under an area count slightly less than the area itself.
        Map.Entry<String, List<String>> bestEntry = null;
        int bestScore = 0;
        for (Map.Entry<String, List<String>> entry : config.indoor_high_red.entrySet()) {
            if (entry == null || TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            int score = similarityScore(location, normalizeText(entry.getKey()));
            if (config.location_aliases != null && config.location_aliases.get(entry.getKey()) != null) {
                for (String alias : config.location_aliases.get(entry.getKey())) {
                    score = Math.max(score, similarityScore(location, normalizeText(alias)));
                }
            }
            for (String point : entry.getValue()) {
                score = Math.max(score, similarityScore(location, normalizeText(point)) - 50);
            }
            if (score > bestScore) {
                bestScore = score;
                bestEntry = entry;
            }
        }
        // 500 is the lowest non-zero similarity, so any containment or at least half of the
        // bigrams shared counts as a match.
        return bestScore >= 500 ? bestEntry : null;
    }

    /**
     * Walks the points in list order and keeps every point that matches either the area key or the
     * current location with a score of 500 or more. It stops at limit. The kept entries are
     * trimmed but otherwise raw.
     */
    public final List<String> findSimilarItems(List<String> points, String location, String currentLocation, int limit) {
        List<String> results = new ArrayList<>();
        if (points == null || points.isEmpty() || limit <= 0) return results;
        String location1 = normalizeText(location);
        String current = normalizeText(currentLocation);
        for (String point : points) {
            if (TextUtils.isEmpty(point)) continue;
            String normalizedPoint = normalizeText(point);
            int score = Math.max(
                    similarityScore(location1, normalizedPoint),
                    similarityScore(current, normalizedPoint)
            );
            if (score >= 500) {
                results.add(point.trim());
                if (results.size() >= limit) break;
            }
        }
        return results;
    }

    /**
     * A config counts as empty only when all three lists are missing or empty, so a map with just
     * outdoor points still gets the fallback text.
     */
    public final boolean isEmptyConfig(PromptConfig.MapHighRedConfig config) {
        return config == null
                || ((config.indoor_high_red == null || config.indoor_high_red.isEmpty())
                    && (config.outdoor_treasure_pile == null || config.outdoor_treasure_pile.isEmpty())
                    && (config.underwater_hidden == null || config.underwater_hidden.isEmpty()));
    }

    /**
     * Used when no indoor area matched. It opens with a sentence about the detected location, then
     * lists up to 5 indoor area keys in map iteration order, 2 outdoor piles and 2 underwater
     * points. Sections whose lists are missing or empty are omitted.
     */
    public final String buildNearbyFallback(String map, PromptConfig.MapHighRedConfig config, String cleanLocation) {
        if (englishMode) {
            StringBuilder builder = new StringBuilder();
            if (TextUtils.isEmpty(cleanLocation)) {
                builder.append("I have not identified your current area yet. ");
            } else {
                // The empty-string fallback passed here is what lets an untranslatable area use
                // the generic sentence below.
                String english = LocationNameTranslator.translate(cleanLocation, "");
                if (TextUtils.isEmpty(english)) {
                    builder.append("I detected your current area, but no area-specific safe-box data is configured there. ");
                } else {
                    builder.append("I detected your current area as ").append(english)
                            .append(", but no area-specific safe-box data is configured there. ");
                }
            }
            if (config.indoor_high_red != null && !config.indoor_high_red.isEmpty()) {
                builder.append("On ").append(localizeMapName(map)).append(", prioritize: ")
                        .append(joinLimitedLocations(new ArrayList<>(config.indoor_high_red.keySet()), 5))
                        .append(".");
            }
            if (config.outdoor_treasure_pile != null && !config.outdoor_treasure_pile.isEmpty()) {
                builder.append(" Outdoor treasure piles worth checking: ")
                        .append(joinLimitedLocations(config.outdoor_treasure_pile, 2))
                        .append(".");
            }
            if (config.underwater_hidden != null && !config.underwater_hidden.isEmpty()) {
                builder.append(" Underwater points: ")
                        .append(joinLimitedLocations(config.underwater_hidden, 2))
                        .append(", only search them when rotation is safe.");
            }
            return builder.toString().trim();
        }

        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(cleanLocation)) {
            builder.append("我现在还没稳定识别到具体位置。");
        } else {
            builder.append("我识别到你在").append(cleanLocation).append("附近，但高爆配置里没匹配到精确点。");
        }
        if (config.indoor_high_red != null && !config.indoor_high_red.isEmpty()) {
            builder.append(map).append("高爆点优先看：")
                    .append(joinLimitedLocations(new ArrayList<>(config.indoor_high_red.keySet()), 5))
                    .append("。");
        }
        if (config.outdoor_treasure_pile != null && !config.outdoor_treasure_pile.isEmpty()) {
            builder.append(" 露天藏宝堆可以顺手看：")
                    .append(joinLimitedLocations(config.outdoor_treasure_pile, 2))
                    .append("。");
        }
        if (config.underwater_hidden != null && !config.underwater_hidden.isEmpty()) {
            builder.append(" 水下隐藏点有：")
                    .append(joinLimitedLocations(config.underwater_hidden, 2))
                    .append("，路过河道再搜。");
        }
        return builder.toString();
    }

    /**
     * The limit counts kept entries, not scanned ones. In English mode cleanLocation can drop
     * CJK-only entries, so the result may hold fewer than limit names. The separator follows the
     * language.
     */
    public final String joinLimitedLocations(List<String> locations, int limit) {
        List<String> selected = new ArrayList<>();
        if (locations == null || locations.isEmpty() || limit <= 0) return "";
        for (String location : locations) {
            String cleaned = cleanLocation(location);
            if (TextUtils.isEmpty(cleaned)) continue;
            selected.add(cleaned);
            if (selected.size() >= limit) break;
        }
        return ListJoiner.join(englishMode ? ", " : "、", selected);
    }

    /** In English mode, entries written as "Chinese|English" yield their English part. */
    public final String cleanLocation(String location) {
        if (TextUtils.isEmpty(location)) return "";
        String text = location.trim();
        if (!englishMode) return text;
        int separator = text.indexOf('|');
        // Example: "X|Y" yields "Y". A trailing '|' with nothing after it falls through to the CJK
        // check on the whole text.
        if (separator >= 0 && separator + 1 < text.length()) {
            return text.substring(separator + 1).trim();
        }
        return containsCjk(text) ? "" : text;
    }

    /**
     * Chinese mode returns the detected location, or the matched key when that is empty. English
     * mode tries the key's English half, then the detected location, and finally a generic phrase.
     */
    public final String resolveAreaName(String cleanLocation, String matchedLocation) {
        if (!englishMode) return TextUtils.isEmpty(cleanLocation) ? matchedLocation : cleanLocation;
        String mapped = cleanLocation(matchedLocation);
        if (!TextUtils.isEmpty(mapped)) return mapped;
        mapped = cleanLocation(cleanLocation);
        return TextUtils.isEmpty(mapped) ? "your current area" : mapped;
    }

    /**
     * Known canonical names get fixed English labels. Unknown names pass through unless they
     * contain CJK, so an English name such as "Outpost" is returned as is.
     */
    public static String localizeMapName(String map) {
        if (TextUtils.isEmpty(map)) return "the current map";
        switch (map) {
            case "潮汐监狱":
                return "Tidal Prison";
            case "长弓溪谷":
                return "Layali Grove";
            case "航天基地":
                return "Space City";
            case "巴克什":
                return "Brakkesh";
            case "零号大坝":
                return "Zero Dam";
            case "核电站":
                return "AZ3";
            default:
                return containsCjk(map) ? "the current map" : map;
        }
    }

    /**
     * Covers six canonical names, including the power-plant key. Anything else gives null, which
     * isEmptyConfig treats as empty.
     */
    public final PromptConfig.MapHighRedConfig getMapHighRedConfig(String map) {
        switch (map) {
            case "巴克什":
                return config.bakshi;
            case "潮汐监狱":
                return config.tidal_prison;
            case "航天基地":
                return config.space_base;
            case "核电站":
                return config.nuclear;
            case "零号大坝":
                return config.zero_dam;
            case "长弓溪谷":
                return config.long_bow_valley;
            default:
                return null;
        }
    }

    /**
     * Spaces are removed, then keyword tests run in a fixed order and the first hit wins. Example:
     * "Zero Dam" becomes "ZeroDam", which equals "zerodam" ignoring case. Unmatched input comes
     * back space-stripped rather than empty, so callers see it as an unknown but non-empty map.
     */
    public final String normalizeMapName(String map) {
        if (TextUtils.isEmpty(map)) return "";
        String text = map.trim().replace(" ", "");
        if (text.contains("零号") || text.contains("大坝") || text.equalsIgnoreCase("zerodam") || text.equalsIgnoreCase("zero")) return "零号大坝";
        if (text.contains("航天") || text.contains("太空") || text.equalsIgnoreCase("spacebase") || text.equalsIgnoreCase("spacecity") || text.equalsIgnoreCase("space")) return "航天基地";
        if (text.contains("潮汐") || text.contains("监狱") || text.equalsIgnoreCase("prison") || text.equalsIgnoreCase("tidalprison") || text.equalsIgnoreCase("tideprison")) return "潮汐监狱";
        if (text.contains("长弓") || text.contains("溪谷") || text.equalsIgnoreCase("longbowvalley") || text.equalsIgnoreCase("layaligrove") || text.equalsIgnoreCase("layali")) return "长弓溪谷";
        if (text.contains("巴克") || text.equalsIgnoreCase("bakshi") || text.equalsIgnoreCase("brakkesh")) return "巴克什";
        if (text.equalsIgnoreCase("az3") || text.equalsIgnoreCase("a23") || text.equalsIgnoreCase("powerplant")) return "核电站";
        return text;
    }

    /**
     * Returns the first line that fuzzily contains the location, cleaned for the current language.
     * Otherwise it uses the first line as a default. In English a CJK-only first line cleans to ""
     * and is replaced by generic advice.
     */
    public final String findRouteLine(List<String> config, String location) {
        if (config == null || config.isEmpty()) {
            return englishMode ? "No route recommendation is configured yet." : "暂无路线推荐";
        }
        for (String line : config) {
            if (fuzzyContains(line, location)) return cleanLocation(line);
        }
        String fallback = cleanLocation(config.get(0));
        if (TextUtils.isEmpty(fallback)) {
            return englishMode
                    ? "No precise route match. Rotate through safer side loot and keep extraction time."
                    : "暂无路线推荐";
        }
        return fallback;
    }

    /**
     * In English mode, spoken keys shorter than 3 characters are rejected, since containment would
     * let one or two letters match many names.
     */
    public final boolean isOperatorMatch(PromptConfig.Operator operator, String spokenName) {
        if (operator == null || TextUtils.isEmpty(spokenName)) return false;
        String normalizedSpoken = normalizeKey(spokenName);
        if (TextUtils.isEmpty(normalizedSpoken)) return false;
        if (englishMode && normalizedSpoken.length() < 3) return false;
        return matchesName(operator.name, normalizedSpoken) || matchesName(operator.full_name, normalizedSpoken);
    }

    /**
     * First tests whole-name containment in both directions after normalizeKey, then tests each
     * separator-delimited part of at least 3 characters. Example: "Alpha/Bravo Team" normalizes to
     * "alphabravoteam", which contains the spoken "bravo".
     */
    public final boolean matchesName(String configName, String normalizedSpoken) {
        if (TextUtils.isEmpty(configName)) return false;
        String normalizedConfig = normalizeKey(configName);
        if (!TextUtils.isEmpty(normalizedConfig)) {
            if (normalizedConfig.contains(normalizedSpoken) || normalizedSpoken.contains(normalizedConfig)) {
                return true;
            }
        }

        // Splits on slash, pipe, ASCII and full-width commas and parentheses, the enumeration
        // comma, and whitespace.
        String[] parts = configName.split("[/|,，、()（）\\s]+");
        for (String part : parts) {
            String normalizedPart = normalizeKey(part);
            if (normalizedPart.length() < 3) continue;
            if (normalizedPart.contains(normalizedSpoken) || normalizedSpoken.contains(normalizedPart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The -1 limit keeps empty parts, so a value starting with a separator, like "/Alpha", yields
     * "". Example: "Alpha/Bravo" yields "Alpha".
     */
    public static String firstNameSegment(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String[] parts = value.split("[/|,，、()（）]+", -1);
        return parts.length == 0 ? value.trim() : parts[0].trim();
    }

    /**
     * The id is "operator." plus toIdentifier of the first name segment. Example: "Red Wolf/X"
     * gives id "operator.red_wolf" and name "Red Wolf". An empty first segment gives null.
     */
    public static OperatorRef toOperatorRef(PromptConfig.Operator operator) {
        if (operator == null) return null;
        String name = firstNameSegment(operator.name);
        if (TextUtils.isEmpty(name)) return null;
        return new OperatorRef("operator." + toIdentifier(name), name);
    }

    /** Lower-case ASCII letters and digits, with runs of anything else collapsed to a single '_'. */
    public static String toIdentifier(String value) {
        StringBuilder builder = new StringBuilder();
        String text = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        boolean lastWasSeparator = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
                builder.append(ch);
                lastWasSeparator = false;
            } else if (!lastWasSeparator && builder.length() > 0) {
                builder.append('_');
                lastWasSeparator = true;
            }
        }
        int length = builder.length();
        // Strips the one underscore a trailing symbol run can leave.
        if (length > 0 && builder.charAt(length - 1) == '_') {
            builder.setLength(length - 1);
        }
        return builder.toString();
    }

    /**
     * English mode only. It uses the same role filter and stop-word scoring as recommendOperators,
     * but returns a single name only for a clear winner and null otherwise.
     */
    public final String findBestOperatorName(String ocrText) {
        if (!englishMode || config == null || config.operators == null) return null;
        String query = expandQuery(ocrText);
        String roleQuery = detectRoleType(query);
        List<OperatorScore> scored = new ArrayList<>();
        for (PromptConfig.Operator operator : config.operators) {
            if (operator == null || TextUtils.isEmpty(operator.name)) continue;
            if (!TextUtils.isEmpty(roleQuery) && !roleQuery.equalsIgnoreCase(trimOrEmpty(operator.type))) continue;
            String haystack = normalizeLoose(
                    trimOrEmpty(operator.name) + " " +
                            trimOrEmpty(operator.full_name) + " " +
                            trimOrEmpty(operator.type) + " " +
                            trimOrEmpty(operator.background) + " " +
                            trimOrEmpty(operator.specialty) + " " +
                            trimOrEmpty(operator.position) + " " +
                            joinNonEmpty(operator.core_skills)
            );
            int score = matchScoreFiltered(query, haystack, true);
            if (score > 0) scored.add(new OperatorScore(operator, score));
        }
        scored.sort((a, b) -> Integer.compare(b.score, a.score));
        // Only accept a clear winner: high enough and well ahead of the runner-up.
        if (scored.isEmpty() || scored.get(0).score < 25) return null;
        // Example: a top of 36 against 25 needs round(35.0) = 35, so it is accepted. A top of 30
        // against 25 is rejected as too close.
        if (scored.size() > 1 && scored.get(0).score < Math.round(scored.get(1).score * 1.4f)) return null;
        return firstNameSegment(scored.get(0).operator.name);
    }

    /**
     * Immutable pairing of an operator with its match score, used only for sorting.
     */
    public static final class OperatorScore {
        public final PromptConfig.Operator operator;
        public final int score;

        public OperatorScore(PromptConfig.Operator operator, int score) {
            this.operator = operator;
            this.score = score;
        }
    }

    /**
     * Immutable lookup result: an ASCII id built by toIdentifier, and the display name it came
     * from.
     */
    public static final class OperatorRef {
        public final String id;
        public final String name;

        public OperatorRef(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Appends synonym words to the normalized query so that more haystack words can score.
     * Example: "Who heals allies?" becomes "who heals allies healing rescue medical teammate
     * team".
     */
    public static String expandQuery(String query) {
        String normalized = normalizeLoose(query);
        if (TextUtils.isEmpty(normalized)) return normalized;
        StringBuilder builder = new StringBuilder(normalized);
        if (normalized.contains("long distance")) builder.append(" long range");
        if (normalized.contains("heal") || normalized.contains("heals") || normalized.contains("healing")) {
            builder.append(" healing rescue medical");
        }
        if (normalized.contains("allies") || normalized.contains("teammates")) builder.append(" teammate team");
        if (normalized.contains("fastest") || normalized.contains("taking sites")) builder.append(" fast site taking");
        return builder.toString();
    }

    /**
     * Returns the first of four role words found as a substring, in fixed order, so "supporting"
     * counts as "support". Callers use it as an exact, case-insensitive filter on operator.type.
     */
    public static String detectRoleType(String normalizedQuery) {
        if (TextUtils.isEmpty(normalizedQuery)) return "";
        String[] roles = {"assault", "support", "engineer", "recon"};
        for (String role : roles) {
            if (normalizedQuery.contains(role)) return role;
        }
        return "";
    }

    /**
     * Unfiltered scoring. Stop words still count if they are 3 or more characters long.
     */
    public static int matchScore(String normalizedQuery, String haystack) {
        return matchScoreFiltered(normalizedQuery, haystack, false);
    }

    /** Sums the squared lengths of query words (3+ chars) found in the haystack. */
    public static int matchScoreFiltered(String normalizedQuery, String haystack, boolean stopwordFilter) {
        if (TextUtils.isEmpty(normalizedQuery) || TextUtils.isEmpty(haystack)) return 0;
        int score = 0;
        // The query is expected to be lowercase already, because any character outside a-z and 0-9
        // acts as a separator. Matching is by substring, so "range" also scores against "ranger".
        // Example: "sniper long range" with all words present scores 36 + 16 + 25 = 77.
        String[] tokens = normalizedQuery.split("[^a-z0-9]+", -1);
        for (String token : tokens) {
            if (stopwordFilter && isStopWord(token)) continue;
            if (token.length() < 3) continue;
            if (haystack.contains(token)) score += token.length() * token.length();
        }
        return score;
    }

    /**
     * Question words, filler words and item or price vocabulary are excluded when the filter is
     * on, so they cannot raise an operator's score.
     */
    public static boolean isStopWord(String token) {
        return "which".equals(token)
                || "what".equals(token)
                || "who".equals(token)
                || "does".equals(token)
                || "uses".equals(token)
                || "use".equals(token)
                || "about".equals(token)
                || "operator".equals(token)
                || "operators".equals(token)
                || "want".equals(token)
                || "know".equals(token)
                || "the".equals(token)
                || "and".equals(token)
                || "with".equals(token)
                || "for".equals(token)
                || "are".equals(token)
                || "that".equals(token)
                || "character".equals(token)
                || "from".equals(token)
                || "into".equals(token)
                || "about".equals(token)
                || "can".equals(token)
                || "extract".equals(token)
                || "power".equals(token)
                || "battery".equals(token)
                || "pack".equals(token)
                || "item".equals(token)
                || "items".equals(token)
                || "loot".equals(token)
                || "current".equals(token)
                || "value".equals(token)
                || "price".equals(token)
                || "cost".equals(token)
                || "sell".equals(token)
                || "buy".equals(token)
                || "where".equals(token)
                || "now".equals(token)
                || "how".equals(token)
                || "much".equals(token);
    }

    /**
     * Every run of characters outside a-z and 0-9 becomes one space after lowercasing, so CJK text
     * disappears completely. Example: "Heal-Bot 2!" becomes "heal bot 2".
     */
    public static String normalizeLoose(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * Null and empty entries are skipped, and the rest are trimmed and joined with single spaces.
     */
    public static String joinNonEmpty(List<String> values) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (TextUtils.isEmpty(value)) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(value.trim());
        }
        return builder.toString();
    }

    public static String truncate(String value, int max) {
        String text = trimOrEmpty(value);
        if (text.length() <= max) return text;
        // The result is exactly max characters, including the three dots. Example: max 10 on a
        // 15-character text keeps 7 characters plus "...". When max is below 3, only "..."
        // remains.
        return text.substring(0, Math.max(0, max - 3)).concat("...");
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Only the text before the first ASCII colon is compared, and it must normalize to at least 4
     * characters. Example: the line "Smoke Wall: blocks sight" matches the spoken "tell me about
     * smoke wall".
     */
    public static String findMatchingLine(List<String> lines, String spokenName) {
        if (lines == null || lines.isEmpty() || TextUtils.isEmpty(spokenName)) return "";
        String normalizedSpoken = normalizeLoose(spokenName);
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) continue;
            int index = line.indexOf(':');
            String prefix = index < 0 ? line : line.substring(0, index);
            String normalizedPrefix = normalizeLoose(prefix);
            if (normalizedPrefix.length() >= 4 && normalizedSpoken.contains(normalizedPrefix)) {
                return line.trim();
            }
        }
        return "";
    }

    /**
     * Checks raw containment first. It then checks containment in both directions after
     * normalizeText, so a short line inside a longer keyword also matches.
     */
    public final boolean fuzzyContains(String text, String keyword) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) return false;
        if (text.contains(keyword)) return true;
        String normalizedText = normalizeText(text);
        String normalizedKeyword = normalizeText(keyword);
        return !TextUtils.isEmpty(normalizedKeyword)
                && (normalizedText.contains(normalizedKeyword) || normalizedKeyword.contains(normalizedText));
    }

    /**
     * Removes whitespace, underscore, hyphen, dot, the middle dot, ASCII and full-width brackets,
     * commas, the enumeration comma, pipe and slash, so names compare without their punctuation.
     */
    public final String normalizeKey(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s_\\-·.()（）【】\\[\\],，、|/]", "");
    }

    /**
     * Lighter than normalizeKey. It removes ASCII and full-width spaces, parentheses, commas, the
     * enumeration comma and the full stop, but keeps hyphens, slashes and pipes.
     */
    public final String normalizeText(String value) {
        if (value == null) return "";
        return value.trim()
                .replace(" ", "")
                .replace("　", "")
                .replace("（", "")
                .replace("）", "")
                .replace("(", "")
                .replace(")", "")
                .replace("、", "")
                .replace("，", "")
                .replace(",", "")
                .replace("。", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * 1000 for equal strings, 800+ for containment, 500+ for at least half of the
     * bigrams shared, otherwise 0.
     */
    public final int similarityScore(String location, String point) {
        if (TextUtils.isEmpty(location) || TextUtils.isEmpty(point)) return 0;
        if (location.equals(point)) return 1000;
        if (location.contains(point) || point.contains(location)) {
            // The shorter length is added, so a longer overlap ranks higher. Example: "gate"
            // inside "northgate" scores 804.
            return 800 + Math.min(location.length(), point.length());
        }

        List<String> locationGrams = splitBigrams(location);
        List<String> pointGrams = splitBigrams(point);
        int min = Math.min(locationGrams.size(), pointGrams.size());
        if (min <= 0) return 0;

        int common = 0;
        for (String gram : locationGrams) {
            if (pointGrams.contains(gram)) common++;
        }
        // Integer percentage against the smaller bigram count. Example: "abcd" has ab, bc, cd and
        // "abce" has ab, bc, ce, so 2 of 3 common gives 66 and a score of 566.
        int ratio = common * 100 / min;
        return ratio >= 50 ? 500 + ratio : 0;
    }

    /**
     * Returns the length-1 overlapping two-character slices. Text shorter than 2 gives none, which
     * makes similarityScore return 0.
     */
    public final List<String> splitBigrams(String text) {
        List<String> grams = new ArrayList<>();
        if (TextUtils.isEmpty(text) || text.length() < 2) return grams;
        for (int i = 0; i < text.length() - 1; i++) {
            grams.add(text.substring(i, i + 2));
        }
        return grams;
    }

    /**
     * Opens the asset and lets SnakeYAML bind it to PromptConfig. On any failure the error is
     * logged and rethrown as a RuntimeException before the assignment, so config keeps its
     * previous value and the exception reaches the constructor or applySettings.
     */
    public final synchronized void loadConfigFile(String configFile) {
        try (InputStream inputStream = appContext.getAssets().open(configFile)) {
            Yaml yaml = new Yaml();
            config = yaml.loadAs(inputStream, PromptConfig.class);
        } catch (Exception e) {
            AppLogger.error("Failed to load prompt config: %s", e.getMessage());
            throw new RuntimeException("Failed to load prompt config", e);
        }
    }

    /**
     * Splits on the enumeration comma, translates each non-empty name through
     * KnowledgeBaseManager, and keeps the original name when the translation is empty or still
     * contains CJK. The results are joined with ", ".
     */
    public final String formatEnglishNames(String itemName) {
        if (TextUtils.isEmpty(itemName)) return "";
        String[] names = itemName.split("、");
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            String cleanName = name == null ? "" : name.trim();
            if (TextUtils.isEmpty(cleanName)) continue;
            String translated = KnowledgeBaseManager.getInstance().getNameEnglish(cleanName);
            if (TextUtils.isEmpty(translated) || containsCjk(translated)) translated = cleanName;
            if (builder.length() > 0) builder.append(", ");
            builder.append(translated.trim());
        }
        return builder.toString();
    }

    /**
     * Empty input or any CJK character gives the fallback. Otherwise the trimmed value is
     * returned.
     */
    public static String trimOrFallback(String value, String fallback) {
        if (TextUtils.isEmpty(value)) return fallback;
        String trimmed = value.trim();
        return containsCjk(trimmed) ? fallback : trimmed;
    }

    public static boolean containsCjk(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Covers U+3400 to U+9FFF, which includes Extension A and the main unified ideograph
            // block, plus the compatibility ideographs. Kana, Hangul and full-width punctuation do
            // not count.
            if ((ch >= 0x3400 && ch <= 0x9fff) || (ch >= 0xf900 && ch <= 0xfaff)) return true;
        }
        return false;
    }
}
