/*
 * Turns a list of conversation turns into long-term memory candidates by asking a cloud LLM.
 * extract sends a fixed system prompt and a user prompt listing the turns through CloudReplyClient
 * and logs the clipped raw reply. parseExtraction then cuts out the outermost JSON object and maps
 * its core, pref and diary fields into an ExtractionResult. The parse helpers drop malformed
 * entries, clip texts and clamp numbers, and describeCandidates renders the result for the log. An
 * empty reply, or one that is not a JSON object, yields null.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 云端 LLM 从多轮对话中提炼长期记忆候选。 */
public final class CloudMemoryExtractor {
    /**
     * One conversation turn; any field may be null or empty, and buildExtractionPrompt then omits
     * that part of the turn.
     */
    public static final class TurnRecord {
        public final String intent;
        public final String userText;
        public final String assistantText;

        public TurnRecord(String intent, String userText, String assistantText) {
            this.intent = intent;
            this.userText = userText;
            this.assistantText = assistantText;
        }
    }

    /**
     * core and prefs start as empty lists and stay empty when the reply lacks those arrays, while
     * diary stays null unless a non-empty summary is present.
     */
    public static final class ExtractionResult {
        public List<CoreFact> core = new ArrayList();
        public List<PrefSignal> prefs = new ArrayList();
        public DiaryEntry diary;
    }

    public static final class CoreFact {
        public String text;
        /**
         * Clamped to 0.1..3.0, defaulting to 1.0 when missing or unparsable.
         */
        public float weight;
    }

    public static final class PrefSignal {
        public String text;
        public String signalType;
        /**
         * Clamped to 0.1..1.0, defaulting to 0.5 when missing or unparsable.
         */
        public double confidence;
    }

    public static final class DiaryEntry {
        public String tag;
        public String summary;
    }

    public static final Gson logger = new Gson();

    /**
     * list must hold TurnRecord elements or nulls; the result is null when the reply is empty or
     * not a JSON object, and the second log line then reads 无.
     */
    public ExtractionResult extract(List list, long timeMillis) {
        String reply = CloudReplyClient.requestReply(new CloudReplyClient.ReplyRequest(CloudMemoryExtractor.systemPrompt(), CloudMemoryExtractor.buildExtractionPrompt(list, timeMillis)), 10000L);
        // Logs the turn count, 0 for a null list, and the reply clipped to 1200 characters with
        // newlines flattened.
        AppLogger.info("MemoryFlow", new StringBuilder("platform.extract.raw, turns=").append(list == null ? 0 : list.size()).append(", raw=").append(CloudMemoryExtractor.clipLong(reply)).toString());
        CloudMemoryExtractor.ExtractionResult result = this.parseExtraction(reply);
        AppLogger.info("云端 LLM 对会话的聚合总结结果", CloudMemoryExtractor.describeCandidates(result));
        return result;
    }

    public static String systemPrompt() {
        return "你是平台长期记忆提炼器，只输出 JSON，不要 Markdown。从一段多轮对话中提炼长期记忆，不能编造。core 是稳定事实，pref 是用户偏好/称呼/风格/禁忌，diary 是这一段对话的聚合摘要。没有价值的数组返回空，但 diary.summary 必须输出。";
    }

    /**
     * The JSON schema written here uses exactly the keys parseExtraction reads (core, pref with
     * signal_type, diary with text_tag and summary), followed by the extraction rules, the current
     * time and then each turn.
     */
    public static String buildExtractionPrompt(List list, long timeMillis) {
        StringBuilder sb = new StringBuilder();
        sb.append("请按如下 JSON 格式输出：\n");
        sb.append("{\"core\":[{\"text\":\"第三人称稳定事实\",\"weight\":1.0}],");
        sb.append("\"pref\":[{\"text\":\"偏好句\",\"signal_type\":\"偏好/称呼/风格/禁忌\",\"confidence\":0.5}],");
        sb.append("\"diary\":{\"text_tag\":\"主题\",\"summary\":\"不超过120字的会话聚合摘要\"}}\n");
        sb.append("规则：\n");
        sb.append("- 只有用户明确陈述的稳定事实才能写 core；用户只是询问/回忆时不要从助手回答反推 core。\n");
        sb.append("- 不要把游戏短期状态、当前局势、实时建议写成长期 core。\n");
        sb.append("- “以后叫我/喊我/称呼我”只写 pref 的称呼，不要写成“用户姓名为”。只有“我叫/我的名字是/我是”这类明确姓名陈述才可写姓名 core。\n");
        sb.append("- pref 必须来自用户明确表达的偏好/称呼/风格/禁忌；不要把助手自己的能力限制、拒绝、建议反写成用户偏好。\n");
        sb.append("- “我喜欢什么/我最讨厌什么/之前喊我什么/第一个问题是什么”这类记忆查询，只写 diary，不写 core 或 pref，除非用户主动纠正并给出新事实。\n");
        sb.append("- 策略/习惯类断言（如“用户最常用某阵容”）没有用户明确陈述时不要写。\n");
        sb.append("- “没查到/不知道/暂无记录”类失败回答不要写进任何记忆。\n");
        sb.append("- diary 输出一条覆盖整段对话的聚合摘要，突出主题与结论，不逐轮复述。\n");
        sb.append("- 文本必须简体中文。\n");
        // %tF %<tR formats the same timeMillis argument twice, as a year-month-day date and a
        // 24-hour hour:minute time in the default time zone.
        sb.append("- 当前时间：").append(String.format(Locale.US, "%tF %<tR", Long.valueOf(timeMillis))).append("\n");
        sb.append("对话（共").append(list == null ? 0 : list.size()).append("轮）：\n");
        if (list != null) {
            int i = 1;
            for (Object o : list) {
                // An element that is not a TurnRecord throws ClassCastException here.
                TurnRecord tr = (TurnRecord) o;
                if (tr == null) {
                    continue;
                }
                // Numbering advances only for non-null turns, so [a, null, b] is labelled 第1轮 and
                // 第2轮 while the header above still counts 3.
                int idx = i++;
                sb.append("第").append(idx).append("轮");
                if (!TextUtils.isEmpty(tr.intent)) {
                    sb.append("（intent=").append(tr.intent).append("）");
                }
                sb.append("：\n");
                if (!TextUtils.isEmpty(tr.userText)) {
                    sb.append("用户：").append(tr.userText).append('\n');
                }
                if (!TextUtils.isEmpty(tr.assistantText)) {
                    sb.append("助手：").append(tr.assistantText).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public ExtractionResult parseExtraction(String text) {
        String json;
        JsonElement root;
        if (TextUtils.isEmpty(text)) {
            AppLog.warn("LLM extraction response is empty");
            return null;
        }
        // Cuts away any prose or code fences around the JSON before parsing.
        json = extractJsonObject(text);
        try {
            root = JsonParser.parseString(json);
        } catch (Throwable t) {
            ErrorLog.error("LLM extraction response is not JSON", t);
            return null;
        }

        // A JSON array or primitive root is rejected just like unparsable text.
        if (root == null || !root.isJsonObject()) {
            AppLog.warn("LLM extraction root is not object");
            return null;
        }

        JsonObject object = root.getAsJsonObject();
        ExtractionResult result = new ExtractionResult();
        // A missing or non-array core or pref key gives a null array, which the parsers turn into
        // an empty list.
        result.core = CloudMemoryExtractor.parseCoreFacts(CloudMemoryExtractor.optArray(object, "core"));
        result.prefs = CloudMemoryExtractor.parsePrefSignals(CloudMemoryExtractor.optArray(object, "pref"));
        result.diary = CloudMemoryExtractor.parseDiary(object.get("diary"));
        return result;
    }

    /**
     * Skips non-object entries and entries whose text is empty after clipping to 180 characters;
     * for example {"text":"喜欢猫","weight":5} gets weight 3.0, and a weight of "abc" falls back to
     * 1.0.
     */
    public static List parseCoreFacts(JsonArray arr) {
        List list = new ArrayList();
        if (arr == null) return list;
        for (JsonElement el : (Iterable<JsonElement>) arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String text = CloudMemoryExtractor.clipNote(CloudMemoryExtractor.optString(o, "text"));
            if (TextUtils.isEmpty(text)) continue;
            CoreFact fact = new CoreFact();
            fact.text = text;
            fact.weight = CloudMemoryExtractor.clampFloat(CloudMemoryExtractor.optFloat(o, "weight", 1.0F), 0.1F, 3.0F);
            list.add(fact);
        }
        return list;
    }

    /**
     * Filters entries the same way as parseCoreFacts; signal_type may end up empty, a confidence
     * of 0 is raised to 0.1 and a missing one becomes 0.5.
     */
    public static List parsePrefSignals(JsonArray arr) {
        List list = new ArrayList();
        if (arr == null) return list;
        for (JsonElement el : (Iterable<JsonElement>) arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String text = CloudMemoryExtractor.clipNote(CloudMemoryExtractor.optString(o, "text"));
            if (TextUtils.isEmpty(text)) continue;
            PrefSignal sig = new PrefSignal();
            sig.text = text;
            sig.signalType = CloudMemoryExtractor.clipNote(CloudMemoryExtractor.optString(o, "signal_type"));
            sig.confidence = CloudMemoryExtractor.clampDouble(CloudMemoryExtractor.optDouble(o, "confidence", 0.5), 0.1, 1.0);
            list.add(sig);
        }
        return list;
    }

    /**
     * Returns null unless diary is an object with a non-empty summary; an absent text_tag leaves
     * tag as an empty string.
     */
    public static DiaryEntry parseDiary(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String summary = CloudMemoryExtractor.clipNote(CloudMemoryExtractor.optString(o, "summary"));
        if (TextUtils.isEmpty(summary)) return null;
        DiaryEntry entry = new DiaryEntry();
        entry.tag = CloudMemoryExtractor.clipNote(CloudMemoryExtractor.optString(o, "text_tag"));
        entry.summary = summary;
        return entry;
    }

    /**
     * 123 and 125 are the code points of '{' and '}', so the slice runs from the first opening
     * brace to the last closing one: 'ok {"core":[]} done' yields {"core":[]}, nested objects
     * survive, and text without such a pair gives null.
     */
    public static String extractJsonObject(String text) {
        String s = text.trim();
        int start = s.indexOf(123);
        int end = s.lastIndexOf(125);
        if (start >= 0 && end > start) {
            return s.substring(start, end + 1);
        }
        AppLog.warn("No JSON object in extraction response");
        return null;
    }

    /**
     * Entries are numbered by list position, so a null entry leaves a gap in the 1-based
     * numbering.
     */
    public static String describeCandidates(ExtractionResult result) {
        if (result == null) return "无";
        StringBuilder sb = new StringBuilder();
        sb.append("核心记忆候选：");
        if (result.core == null || result.core.isEmpty()) {
            sb.append("无\n");
        } else {
            sb.append('\n');
            for (int i = 0; i < result.core.size(); i++) {
                CoreFact f = (CoreFact) result.core.get(i);
                if (f == null) continue;
                sb.append(i + 1).append(". 内容=").append(CloudMemoryExtractor.clipLong(f.text));
                sb.append("；权重=").append(f.weight).append('\n');
            }
        }
        sb.append("偏好记忆候选：");
        if (result.prefs == null || result.prefs.isEmpty()) {
            sb.append("无\n");
        } else {
            sb.append('\n');
            for (int i = 0; i < result.prefs.size(); i++) {
                PrefSignal p = (PrefSignal) result.prefs.get(i);
                if (p == null) continue;
                sb.append(i + 1).append(". 内容=").append(CloudMemoryExtractor.clipLong(p.text));
                sb.append("；信号类型=").append(CloudMemoryExtractor.clipLong(p.signalType));
                sb.append("；置信度=").append(p.confidence).append('\n');
            }
        }
        sb.append("日记记忆候选：");
        if (result.diary == null || TextUtils.isEmpty(result.diary.summary)) {
            sb.append("无");
        } else {
            sb.append("标签=").append(CloudMemoryExtractor.clipLong(result.diary.tag));
            sb.append("；摘要=").append(CloudMemoryExtractor.clipLong(result.diary.summary));
        }
        return sb.toString();
    }

    /**
     * Log clip: null becomes empty, newlines become spaces, and text over 1200 characters keeps
     * its first 1200 plus "...".
     */
    public static String clipLong(String s) {
        if (s == null) return "";
        String trimmed = s.trim().replace('\n', ' ');
        if (trimmed.length() <= 1200) return trimmed;
        return trimmed.substring(0, 1200) + "...";
    }

    /**
     * Stored-text clip with no ellipsis, so a 200-character note keeps exactly its first 180
     * characters.
     */
    public static String clipNote(String s) {
        if (TextUtils.isEmpty(s)) return "";
        String trimmed = s.trim().replace('\n', ' ');
        if (trimmed.length() <= 180) return trimmed;
        return trimmed.substring(0, 180);
    }

    /**
     * Returns d for a null object, a missing or JSON-null key, or a value that cannot be read as a
     * number, because the conversion's exception is swallowed.
     */
    public static double optDouble(JsonObject o, String k, double d) {
        try {
            JsonElement el = o == null ? null : o.get(k);
            return (el == null || el.isJsonNull()) ? d : el.getAsDouble();
        } catch (Throwable ignored) {
            return d;
        }
    }

    public static float optFloat(JsonObject o, String k, float d) {
        try {
            JsonElement el = o == null ? null : o.get(k);
            return (el == null || el.isJsonNull()) ? d : el.getAsFloat();
        } catch (Throwable ignored) {
            return d;
        }
    }

    /**
     * A missing or JSON-null key gives an empty string, and a number comes back in its string
     * form.
     */
    public static String optString(JsonObject o, String k) {
        JsonElement el = o == null ? null : o.get(k);
        return (el == null || el.isJsonNull()) ? "" : el.getAsString();
    }

    /**
     * Anything other than a JSON array, including a missing key, gives null.
     */
    private static JsonArray optArray(JsonObject o, String k) {
        JsonElement el = o == null ? null : o.get(k);
        return (el != null && el.isJsonArray()) ? el.getAsJsonArray() : null;
    }

    /**
     * The upper bound is applied first, then the lower: clamped to 0.1..3.0, 5 gives 3.0 and -1
     * gives 0.1.
     */
    public static double clampDouble(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    public static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
