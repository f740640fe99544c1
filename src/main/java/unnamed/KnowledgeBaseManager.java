/*
 * Caches a knowledge base fetched over HTTP (items, four manufacture lists and the keywords for
 * the coming hour) plus two short event summaries, one English and one not, fetched from an LLM
 * chat endpoint. initialize builds the singleton, whose constructor reads English-name assets and
 * then lets startLoading run loadKnowledgeBase, off the main thread when called on it.
 * loadKnowledgeBase queues both summary requests, then fetches items, manufactures and keywords in
 * order under the instance lock, marking itself loaded unless the item fetch throws. Getters hand
 * out copies under the same lock, while summaries sit in volatile fields guarded by per-language
 * loading flags.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class KnowledgeBaseManager {
    /**
     * Volatile so the double-checked locking in initialize publishes a fully built instance to
     * other threads.
     */
    public static volatile KnowledgeBaseManager instance;
    public final Context context;
    /**
     * Trimmed item name to item; cacheItems refills it, and a later item with the same name
     * replaces the earlier one.
     */
    public final Map itemsByName = new LinkedHashMap();
    /**
     * Manufacture lists keyed by the type string passed to loadManufacture; each value is a copy
     * of the response data.
     */
    public final Map manufacturesByKey = new LinkedHashMap();
    /**
     * Item names in first-seen order, one entry per distinct name, kept in step with itemsByName.
     */
    public final List orderedNames = new ArrayList();
    /**
     * Set only after a load pass ends without an exception from the item fetch; while false, each
     * loadKnowledgeBase call fetches everything again.
     */
    public boolean loaded;
    /**
     * Comma-joined keywords and their hour from selectHour; they stay "" and -1 until a selection
     * with text arrives, and keep their last values when a later fetch yields nothing.
     */
    public String todayKeyword = "";
    public int currentHour = -1;
    public final ItemAliases itemAliases;
    public final KeyAliases keyAliases;
    /**
     * Filled once in the constructor from an asset, mapping a trimmed item name to its trimmed
     * English name; never written afterwards.
     */
    public final Map itemNamesEn = new HashMap();
    /**
     * Latest event summaries, written on background threads and read by getNetInfo from any
     * thread; a failed or empty request leaves the previous text.
     */
    public volatile String netInfoZh = "";
    public volatile String netInfoEn = "";
    /**
     * One flag per language so at most one summary request per language runs at a time;
     * requestNetInfo releases it when done.
     */
    public final AtomicBoolean loadingZh = new AtomicBoolean(false);
    public final AtomicBoolean loadingEn = new AtomicBoolean(false);

    /**
     * Result of selectHour: the comma-joined keywords, their hour in 0–23 (or -1 when empty), and
     * whether that hour is exactly the one after the current hour.
     */
    public static final class HourSelection {
        public final String text;
        public final int hour;
        public final boolean exactHour;

        public HourSelection(String text, int hour, boolean exactHour) {
            this.text = text == null ? "" : text.trim();
            this.hour = hour;
            this.exactHour = exactHour;
        }

        public static HourSelection empty() {
            return new HourSelection("", -1, false);
        }
    }

    /**
     * Aliases and English names are read before startLoading so they exist before any load begins;
     * the application context is kept so the singleton does not hold on to an activity.
     */
    public KnowledgeBaseManager(Context context) {
        this.context = context.getApplicationContext();
        this.itemAliases = loadItemAliases();
        this.keyAliases = loadKeyAliases();
        loadItemNameEn();
        // When the constructor runs off the main thread, startLoading does all the network loading
        // right here, inside initialize's class lock, before initialize returns.
        startLoading();
    }

    /**
     * Creates the singleton at most once; the second null check inside the lock stops two racing
     * callers from both building one.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (KnowledgeBaseManager.class) {
                if (instance == null) {
                    instance = new KnowledgeBaseManager(context);
                }
            }
        }
    }

    /**
     * Requires initialize first; otherwise Diagnostics.fail is called before the unset instance is
     * returned.
     */
    public static KnowledgeBaseManager getInstance() {
        if (instance == null) {
            Diagnostics.fail("DeltaKnowledgeBaseManager has not been initialized. Call initialize() first.");
        }
        return instance;
    }

    /**
     * Search keyword for the event summary, either the English title or the other-language title.
     */
    public static String eventTitle(boolean english) {
        return english ? "Delta Force events" : "\u4e09\u89d2\u6d32\u6d3b\u52a8";
    }

    /**
     * Maps any non-negative hour into 0–23 and every negative hour to -1, e.g. 25 becomes 1, 24
     * becomes 0 and -3 becomes -1.
     */
    public static int normalizeHour(int hour) {
        if (hour < 0) {
            return -1;
        }
        int normalized = hour % 24;
        return normalized < 0 ? normalized + 24 : normalized;
    }

    // Picks the keywords of the next hour, or else of the closest following hour that has any.
    public static HourSelection selectHour(List rawData, int currentHour) {
        if (rawData == null || rawData.isEmpty()) {
            return HourSelection.empty();
        }
        // Groups trimmed keywords by normalized hour in input order; rows with no hour, a negative
        // hour or a blank keyword are dropped, and a null row makes requireNonNull throw.
        Map result = new LinkedHashMap();
        for (Object o : rawData) {
            KeysResponse.KeyRow row = (KeysResponse.KeyRow) Objects.requireNonNull(o);
            int hour = row.hour == null ? -1 : normalizeHour(row.hour);
            if (hour < 0 || TextUtils.isEmpty(row.keyword) || row.keyword.trim().isEmpty()) {
                continue;
            }
            List texts = (List) result.get(hour);
            if (texts == null) {
                texts = new ArrayList();
                result.put(hour, texts);
            }
            texts.add(row.keyword.trim());
        }
        if (result.isEmpty()) {
            return HourSelection.empty();
        }
        // The target is the hour after currentHour, wrapping 23 to 0; a currentHour of -1 targets
        // hour 0.
        int targetHour = normalizeHour(currentHour + 1);
        List targetTexts = (List) result.get(targetHour);
        if (targetTexts != null && !targetTexts.isEmpty()) {
            return new HourSelection(String.join(",", targetTexts), targetHour, true);
        }
        // Otherwise picks the hour reached first going forward from the target, wrapping past
        // midnight, and each hour has its own distance so there are no ties. Example: keywords at
        // 9 and 14 with currentHour 10 give target 11, distances (9-11+24)%24=22 and
        // (14-11+24)%24=3, so hour 14 is returned with exactHour false.
        int bestHour = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
            int hour = (Integer) entry.getKey();
            int distance = (hour - targetHour + 24) % 24;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestHour = hour;
            }
        }
        if (bestHour < 0) {
            return HourSelection.empty();
        }
        List fallbackTexts = (List) result.get(bestHour);
        if (fallbackTexts == null || fallbackTexts.isEmpty()) {
            return HourSelection.empty();
        }
        return new HourSelection(String.join(",", fallbackTexts), bestHour, false);
    }

    /**
     * Synchronized so concurrent callers load once; summaries are queued on every pass that finds
     * loaded false. loadManufacture and loadTodayKeyword swallow their own exceptions, so the
     * catch only sees failures from loadItems, and clearCache there drops the items but keeps any
     * manufactures already cached.
     */
    public synchronized void loadKnowledgeBase() {
        if (loaded) {
            return;
        }
        requestAllNetInfo();
        try {
            loadItems();
            loadManufacture("1");
            loadManufacture("2");
            loadManufacture("3");
            loadManufacture("4");
            loadTodayKeyword();
            loaded = true;
        }
        catch (Exception ex) {
            clearCache();
            loaded = false;
            AppLogger.warning("DeltaKnowledgeBaseManager", "load knowledge base failed: " + errorMessage(ex));
        }
    }

    /**
     * On the main thread the load goes to the background executor; on any other thread it runs
     * here and blocks the caller until done.
     */
    public void startLoading() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppExecutors.background.execute(this::loadKnowledgeBase);
            return;
        }
        loadKnowledgeBase();
    }

    /**
     * Non-English keys are only trimmed, with null giving ""; English keys go through the key
     * aliases.
     */
    public String resolveKey(String key, boolean english) {
        if (!english) {
            return key == null ? "" : key.trim();
        }
        return keyAliases.toEnglish(key);
    }

    public void requestAllNetInfo() {
        scheduleNetInfo(false);
        scheduleNetInfo(true);
    }

    public void scheduleNetInfo(boolean english) {
        AppExecutors.background.execute(() -> requestEventNetInfo(english));
    }

    public final void requestEventNetInfo(boolean english) {
        requestNetInfo(eventTitle(english), english);
    }

    /**
     * Any exception, empty body, empty data or empty selection leaves todayKeyword and currentHour
     * as they were.
     */
    public synchronized void loadTodayKeyword() {
        try {
            String responseBody = httpGet("https://knowledge-api.example/keys?limit=50&offset=0&type=today");
            if (responseBody.trim().isEmpty()) {
                return;
            }
            KeysResponse keysResponse = new Gson().fromJson(responseBody, KeysResponse.class);
            if (keysResponse == null || keysResponse.getData() == null || keysResponse.getData().isEmpty()) {
                return;
            }
            // Calendar field 11 is HOUR_OF_DAY, so the local hour 0–23 is what selectHour
            // receives.
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(11);
            HourSelection selected = selectHour(keysResponse.getData(), hour);
            if (selected == null || TextUtils.isEmpty(selected.text)) {
                return;
            }
            todayKeyword = selected.text;
            currentHour = selected.hour;
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Fetches one manufacture list with type as the t query value and caches it under that type;
     * failures are swallowed so one type cannot stop the others.
     */
    public void loadManufacture(String type) {
        try {
            String responseBody = httpGet(String.format("https://knowledge-api.example/manufacture?limit=1&offset=0&t=%s", type));
            if (responseBody.trim().isEmpty()) {
                return;
            }
            ManufactureResponse manufactureResponse = new Gson().fromJson(responseBody, ManufactureResponse.class);
            if (manufactureResponse != null) {
                cacheManufactures(manufactureResponse.getData(), type);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other fetches this lets IOException escape to loadKnowledgeBase; an empty body or
     * empty data leaves the current item cache untouched.
     */
    public final void loadItems() throws IOException {
        String responseBody = httpGet("https://knowledge-api.example/items?limit=5000&offset=0");
        if (!responseBody.trim().isEmpty()) {
            ItemsResponse itemsResponse = new Gson().fromJson(responseBody, ItemsResponse.class);
            if (itemsResponse != null && itemsResponse.getData() != null && !itemsResponse.getData().isEmpty()) {
                cacheItems(itemsResponse.getData());
            }
        }
    }

    /**
     * Called on the main thread, it re-posts itself to the background executor through
     * postRequestNetInfo, where this check no longer matches.
     */
    public void requestNetInfo(String keyword, boolean english) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppExecutors.background.execute(() -> postRequestNetInfo(keyword, english));
            return;
        }
        AtomicBoolean loadingFlag = english ? loadingEn : loadingZh;
        // compareAndSet claims the language's flag; a second request for the same language while
        // one runs is logged and dropped.
        if (!loadingFlag.compareAndSet(false, true)) {
            AppLogger.info("DeltaKnowledgeBaseManager", "requestNetInfo skipped: already loading, english=" + english);
            return;
        }
        // With no token the flag must be released here, because this return comes before the try
        // whose finally would release it.
        String accessToken = AppCache.getInstance(context).getString("accessToken", "");
        if (TextUtils.isEmpty(accessToken)) {
            AppLogger.warning("DeltaKnowledgeBaseManager", "requestNetInfo skipped: empty accessToken");
            loadingFlag.set(false);
            return;
        }
        // The keyword is formatted into a language-specific instruction asking for concise plain
        // prose.
        String prompt = String.format(english
                ? "Search online for %s. Do not output JSON, Markdown, bullet lists, or extra explanation. Reply in concise natural English only and focus on current Delta Force event highlights."
                : "\u8bf7\u8054\u7f51\u67e5\u8be2%s\uff0c\u4e0d\u8981 JSON\uff0c\u4e0d\u8981 Markdown\uff0c\u4e0d\u8981\u5217\u8868\uff0c\u4e0d\u8981\u989d\u5916\u89e3\u91ca\uff0c\u6d3b\u52a8\u63cf\u8ff0\u7cbe\u7b80\uff0c\u6311\u91cd\u70b9\u3002", keyword);
        try {
            String responseBody = httpPostLlm("https://console-api.example/app-api/system/llm/openai/LLM/chat/completions", accessToken, prompt);
            // An empty parse returns early but still passes through finally, so the flag is
            // released and the older summary stays.
            String parsed = parseNetInfoResponse(responseBody);
            if (TextUtils.isEmpty(parsed)) {
                AppLogger.warning("DeltaKnowledgeBaseManager", "requestNetInfo parsed empty, keep previous cache");
                return;
            }
            String trimmed = parsed.trim();
            if (english) {
                netInfoEn = trimmed;
            } else {
                netInfoZh = trimmed;
            }
            AppLogger.info("DeltaKnowledgeBaseManager", "netInfo updated, english=" + english + ", length=" + trimmed.length());
        }
        catch (Exception ex) {
            AppLogger.warning("DeltaKnowledgeBaseManager", "requestNetInfo failed: " + errorMessage(ex));
        }
        finally {
            // Runs on success, empty parse and exception alike, reopening the language for the
            // next request.
            loadingFlag.set(false);
        }
    }

    /**
     * Background entry point used by the main-thread branch of requestNetInfo.
     */
    public final void postRequestNetInfo(String keyword, boolean english) {
        requestNetInfo(keyword, english);
    }

    public final String httpGet(String url) throws IOException {
        return HttpClient.get(url, null, 10000, 15000);
    }

    /**
     * Sends the templated request body with a bearer token header and a fixed tenant header.
     */
    public final String httpPostLlm(String url, String accessToken, String postBody) throws IOException {
        Map headers = new HashMap();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Tenant-id", "1");
        return HttpClient.post(url, buildLlmBody(postBody), headers, 30000, 120000);
    }

    /**
     * Never throws: a blank body, unparsable JSON or a response with no text all give "", and any
     * text found is trimmed.
     */
    public static String parseNetInfoResponse(String responseBody) {
        try {
            if (isBlank(responseBody)) {
                return "";
            }
            JsonElement root = JsonParser.parseString(responseBody);
            String text = extractText(root);
            if (isBlank(text)) {
                AppLogger.warning("DeltaKnowledgeBaseManager", "Response netInfo text is empty");
                return "";
            }
            return text.trim();
        }
        catch (Exception ex) {
            AppLogger.error("DeltaKnowledgeBaseManager", "parseNetInfoResponse failed: " + errorMessage(ex), ex);
            return "";
        }
    }

    // Digs the answer text out of the common LLM response shapes.
    public static String extractText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        // Primitives return their string form, so numbers and booleans count as text; arrays join
        // their parts.
        if (element.isJsonPrimitive()) {
            return element.getAsString().trim();
        }
        if (element.isJsonArray()) {
            return joinTexts(element.getAsJsonArray());
        }
        if (!element.isJsonObject()) {
            return "";
        }
        JsonObject object = element.getAsJsonObject();
        // Keys are tried in a fixed order and the first non-blank wins: choices, then output,
        // data, result, response, then message, delta, then content, text, answer. Example:
        // {"output":{"choices":[{"message":{"content":"hi"}}]}} has no top-level choices, so
        // output recurses, its choices array yields the first choice, and that choice's message
        // content gives "hi".
        String choicesText = extractChoicesText(object.get("choices"));
        if (!isBlank(choicesText)) {
            return choicesText;
        }
        List preferredKeys = Arrays.asList("output", "data", "result", "response");
        for (Object preferredKey : preferredKeys) {
            String key = (String) preferredKey;
            String value = extractText(object.get(key));
            if (!isBlank(value)) {
                return value;
            }
        }
        String messageText = extractMessageText(object.get("message"));
        if (!isBlank(messageText)) {
            return messageText;
        }
        String deltaText = extractMessageText(object.get("delta"));
        if (!isBlank(deltaText)) {
            return deltaText;
        }
        List directKeys = Arrays.asList("content", "text", "answer");
        for (Object directKey : directKeys) {
            String key = (String) directKey;
            String value = extractText(object.get(key));
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * An array returns the first choice with non-blank text rather than joining them all; a
     * non-array is read like any other element.
     */
    public static String extractChoicesText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (!element.isJsonArray()) {
            return extractText(element);
        }
        for (JsonElement choice : element.getAsJsonArray()) {
            String value = extractText(choice);
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * An object is searched only for content, text and answer; anything else, such as a plain
     * string, goes through extractText.
     */
    public static String extractMessageText(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (!element.isJsonObject()) {
            return extractText(element);
        }
        JsonObject object = element.getAsJsonObject();
        List keys = Arrays.asList("content", "text", "answer");
        for (Object key : keys) {
            String value = extractText((JsonElement) object.get((String) key));
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Non-blank parts are trimmed and joined with newlines, e.g. ["a", "", " b "] gives "a\nb"; an
     * empty array gives "".
     */
    public static String joinTexts(JsonArray array) {
        StringBuilder builder = new StringBuilder();
        for (JsonElement item : array) {
            String text = extractText(item);
            if (isBlank(text)) continue;
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(text.trim());
        }
        return builder.toString();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Falls back to toString when the message is null or blank, and a null throwable gives "null".
     */
    public static String errorMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.trim().isEmpty() ? String.valueOf(throwable) : message;
    }

    /**
     * A null or empty list leaves any previous entry for the type in place; a non-empty one
     * replaces it with a copy.
     */
    public final synchronized void cacheManufactures(List manufactures, String type) {
        if (manufactures == null || manufactures.isEmpty()) {
            return;
        }
        manufacturesByKey.put(type, new ArrayList(manufactures));
    }

    /**
     * Clears first, so the cache holds only this response. Example: names A, B, A give
     * orderedNames [A, B] while A maps to the third item. Null or unnamed items are skipped. It
     * takes no lock itself; loadKnowledgeBase reaches it while holding the instance lock.
     */
    public final void cacheItems(List items) {
        clearCache();
        for (Item item : (List<Item>) items) {
            String name = item == null ? null : item.getName();
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String trimmedName = name.trim();
            if (!itemsByName.containsKey(trimmedName)) {
                orderedNames.add(trimmedName);
            }
            itemsByName.put(trimmedName, item);
        }
    }

    /**
     * The escaped content becomes the single user message in a fixed non-streaming request with
     * web search enabled, temperature 0.1 and a 200-token output limit.
     */
    public final String buildLlmBody(String content) {
        String escaped = escapeJson(content);
        return "{\"model\": \"qwen3.5-plus\",\"input\": {\"messages\": [{\"role\": \"user\",\"content\": [{\"text\": \"" + escaped + "\"}]}]},\"parameters\": {\"result_format\": \"message\",\"stream\": false,\"incremental_output\": false,\"enable_search\": true,\"enable_thinking\": false,\"temperature\": 0.1,\"max_tokens\": 200,\"search_options\": {\"enable_source\": true,\"enable_citation\": false,\"citation_format\": \"[<number>]\",\"search_strategy\": \"turbo\"}},\"plugin_id\": 0}";
    }

    public final String escapeJson(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; e.g. a"b becomes a\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * A missing or unreadable asset is logged and replaced by ItemAliases.empty(), so construction
     * carries on.
     */
    public final ItemAliases loadItemAliases() {
        try (InputStream inputStream = context.getAssets().open("data/item_name_aliases_en.json")) {
            return ItemAliases.load(inputStream);
        }
        catch (Exception e) {
            AppLogger.warning("DeltaKnowledgeBaseManager", "Failed to load English item aliases: " + errorMessage(e));
            return ItemAliases.empty();
        }
    }

    /**
     * Same fallback as the item aliases, using KeyAliases.empty().
     */
    public final KeyAliases loadKeyAliases() {
        try (InputStream inputStream = context.getAssets().open("data/keys_name_en.json")) {
            return KeyAliases.load(inputStream);
        }
        catch (Exception e) {
            AppLogger.warning("DeltaKnowledgeBaseManager", "Failed to load English area-key aliases: " + errorMessage(e));
            return KeyAliases.empty();
        }
    }

    /**
     * Non-object entries and entries lacking either name are skipped, and a repeated name keeps
     * its last English value; a read or parse failure is logged and keeps whatever was stored so
     * far.
     */
    public final void loadItemNameEn() {
        try {
            try (InputStream inputStream = context.getAssets().open("data/items_name_en.json")) {
                JsonArray array = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement element : array) {
                    if (!element.isJsonObject()) continue;
                    JsonObject object = element.getAsJsonObject();
                    String cn = KnowledgeBaseManager.getStringField(object, "name");
                    String en = KnowledgeBaseManager.getStringField(object, "name_en");
                    if (TextUtils.isEmpty(cn) || TextUtils.isEmpty(en)) continue;
                    itemNamesEn.put(cn.trim(), en.trim());
                }
            }
        } catch (Exception e) {
            AppLogger.warning("DeltaKnowledgeBaseManager", "Failed to load cn-en item names: " + errorMessage(e));
        }
    }

    /**
     * Gives null for a missing field or an object or array value; numeric values come back in
     * their string form.
     */
    public static String getStringField(JsonObject object, String fieldName) {
        JsonElement element = object.get(fieldName);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Empties only the item maps; manufactures, keywords and summaries are kept.
     */
    public final void clearCache() {
        itemsByName.clear();
        orderedNames.clear();
    }

    public String resolveItemAlias(String name) {
        return itemAliases.resolve(name);
    }

    public synchronized String getTodayKeyword() {
        return todayKeyword;
    }

    public synchronized int getCurrentHour() {
        return currentHour;
    }

    /**
     * Reads the volatile field without the lock; "" until a request for that language succeeds.
     */
    public String getNetInfo(boolean english) {
        return english ? netInfoEn : netInfoZh;
    }

    /**
     * The item's own English name wins; otherwise the aliases are looked up by the item's alias
     * key.
     */
    public String getEnglishName(Item item) {
        if (item == null) {
            return null;
        }
        if (!TextUtils.isEmpty(item.getNameEn())) {
            return item.getNameEn().trim();
        }
        return itemAliases.englishNameOf(item.getAliasKey());
    }

    /**
     * Looks up the asset map by trimmed name and gives null when it is missing; the map is only
     * written in the constructor.
     */
    public String getNameEnglish(String nameCn) {
        if (nameCn == null) {
            return null;
        }
        return (String) itemNamesEn.get(nameCn.trim());
    }

    /**
     * Always a fresh list: a null or unknown type gives an empty one, and the type is trimmed
     * before lookup, so " 1" finds what loadManufacture cached under "1".
     */
    public synchronized List copyManufactures(String type) {
        if (type == null) {
            return new ArrayList();
        }
        List manufactures = (List) manufacturesByKey.getOrDefault(type.trim(), Collections.emptyList());
        return new ArrayList(Objects.requireNonNull(manufactures));
    }

    /**
     * The name is trimmed before lookup; null gives null.
     */
    public Item getItemByName(String name) {
        synchronized (this) {
            if (name == null) {
                return null;
            }
            return (Item) itemsByName.get(name.trim());
        }
    }

    /**
     * Own name first, then the English name when one exists and differs ignoring case; an item
     * with no name gets an immutable empty list, any other item a new list.
     */
    public List<String> getSearchNames(Item item) {
        if (item == null || TextUtils.isEmpty(item.getName())) {
            return Collections.emptyList();
        }
        List names = new ArrayList();
        names.add(item.getName().trim());
        String english = getEnglishName(item);
        if (!TextUtils.isEmpty(english) && !english.equalsIgnoreCase(item.getName().trim())) {
            names.add(english);
        }
        return names;
    }

    /**
     * Copies are taken under the lock so callers can iterate while a reload changes the cache.
     */
    public synchronized List<String> getOrderedNames() {
        return new ArrayList(orderedNames);
    }

    public synchronized List<Item> getAllItems() {
        return new ArrayList(itemsByName.values());
    }

    /**
     * The longest English item name that the text contains (spaces and case ignored), or "" when
     * it names none.
     */
    public String findMatchingName(String text) {
        if (isBlank(text)) {
            return "";
        }
        String key = ItemAliases.keyOf(text);
        String best = "";
        // Asset names are checked before alias names, and only a strictly longer name replaces the
        // current best, so on equal length the earlier one stays; length is measured on the name
        // itself, not its key.
        List<String> names = new ArrayList<>((Collection<String>) itemNamesEn.values());
        names.addAll(itemAliases.englishByName.values());
        for (String name : names) {
            if (name.length() > best.length() && key.contains(ItemAliases.keyOf(name))) {
                best = name;
            }
        }
        return best;
    }

    /**
     * Same result as copyManufactures.
     */
    public synchronized List getManufactures(String type) {
        return copyManufactures(type);
    }
}
