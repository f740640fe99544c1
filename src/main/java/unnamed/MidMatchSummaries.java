/*
 * Builds a prompt from a match's short-term memory, sends it to a chat model and turns the model's
 * JSON reply into a MidMatchSummaryVO. summarize passes defaultClient to summarizeWith.
 * summarizeWith builds the prompt once with buildPrompt, which serializes a trimmed SummaryRecord
 * from buildRecord, buildSnapshots and takeLast. It then makes at most two attempts, where
 * parseReply, hasValidReply and, for unfinished matches, isIncomplete decide whether a reply is
 * accepted, and buildSummary maps an accepted reply. Every outcome reaches the caller as a
 * SummaryResult, and the one jsonMapper both writes the prompt input and reads the reply.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryPayloadVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds only static members and nested types, so nothing here keeps per-instance state between
 * calls.
 */
public abstract class MidMatchSummaries {

    /**
     * One Gson instance is shared by buildPrompt, buildSnapshots and parseReply; a Gson instance
     * can be used from several threads at once.
     */
    public static final Gson jsonMapper = new Gson();

    /**
     * The 30 000 ms timeout and the 3072 limit repeat the timeoutMs and maxTokens values written
     * in the summary.request log line of summarizeWith, so a change here needs the same change
     * there.
     */
    public static final ChatClient defaultClient = (systemPrompt, userContent) ->
            CloudReplyClient.requestReply(
                    new CloudReplyClient.ReplyRequest(systemPrompt, userContent),
                    30_000L,
                    3072
            );

    /**
     * The finished/in-progress flag is read once and drives the opening instruction, rule 6 and
     * the nextGameSuggestions template, so one prompt never mixes the two modes. memory must be
     * non-null, because buildRecord dereferences it; summarizeWith checks this first.
     */
    public static String buildPrompt(ShortMatchMemoryFileVO memory) {
        boolean matchFinished = isMatchFinished(memory);
        StringBuilder sb = new StringBuilder();
        sb.append("请根据下面这局短期记忆 JSON，生成一份中期记忆总结。\n");
        // The in-progress branch asks for a null finalRank and an empty nextGameSuggestions;
        // buildSummary enforces the empty list itself and takes finalRank from memory, so neither
        // depends on the model obeying.
        sb.append(matchFinished
                ? "对局已结束，生成终局复盘；最终名次以输入为准，未记录时保留 null。\n\n"
                : "对局仍在进行，只总结截至当前的进展和接下来可执行的建议；不要使用结束前、已结束、下一局等终局措辞。finalRank 必须为 null，nextGameSuggestions 必须为空数组。\n\n");
        sb.append("");
        sb.append(matchFinished
                ? "6. 给出 2 到 5 条下局建议，建议要具体、可执行。\n"
                : "6. 当前可执行的建议放在 keyDecisions；nextGameSuggestions 输出空数组。\n");
        sb.append("7. 不要输出大段流水账，不要复述每个阶段的所有棋子。\n");
        sb.append("8. 如果某些字段缺失，不要编造。summaryTitle 和 summaryText 必须是非空字符串；四个决策/失误/亮点/建议数组必须存在，信息不足时用 []，不能用 null。\n\n");
        sb.append("9. 采集范围只是部分可识别快照，并非完整对局录像。未识别到不等于未购买、未上场或未获得，不能据空数组断言全程没有某英雄或装备。\n");
        sb.append("10. 助手建议不等于玩家实际执行。recentDialog 中 role=assistant 的说法只能记为建议，不可当作已执行决策或真实效果；用户自述需标明来源。\n");
        sb.append("11. 血量记录缺失或只有一个有效值时，不能推断血量快速下滑；建议未经采纳或缺少前后局面时，不能断言它导致失败。关键决策和建议须说明依据，不足可少写。\n");
        // Rule 12 matches buildSnapshots, which strips each crafted item's assigned-hero and
        // priority fields before serialization.
        sb.append("12. snapshots.craftedItems 只表示识别到的成装，未提供实际持有英雄，不得推断已经装备给某英雄。\n\n");
        sb.append("输出 JSON 格式：\n");
        sb.append("{\n");
        sb.append("  \"summaryTitle\": \"一句话标题\",\n");
        sb.append("  \"summaryText\": \"150 字以内中文摘要\",\n");
        sb.append("  \"finalRank\": null,\n");
        sb.append("  \"mainLineup\": \"阵容名称或核心羁绊\",\n");
        sb.append("  \"mainCarry\": \"主C名称\",\n");
        sb.append("  \"mainTraits\": [\"羁绊1\", \"羁绊2\"],\n");
        sb.append("  \"keyItems\": [\"装备1\", \"装备2\"],\n");
        sb.append("  \"stageTrend\": [{\"stage\": \"2阶段\", \"note\": \"这一阶段的关键变化\"}],\n");
        sb.append("  \"keyDecisions\": [\"关键决策1\", \"关键决策2\"],\n");
        sb.append("  \"mistakes\": [\"失误点1\"],\n");
        sb.append("  \"highlights\": [\"亮点1\"],\n");
        sb.append(matchFinished
                ? "  \"nextGameSuggestions\": [\"下局建议1\", \"下局建议2\"]\n"
                : "  \"nextGameSuggestions\": []\n");
        sb.append("");
        // The input JSON goes last. buildRecord caps it at the last 12 snapshots and the last 8
        // dialog entries, which keeps the prompt size bounded however long the match runs.
        sb.append(jsonMapper.toJson(buildRecord(memory)));
        return sb.toString();
    }

    /**
     * Joins title, text and the string forms of the three lists; a null field becomes "null" in
     * the join. It returns true when any of the six marker substrings occurs. reply must be
     * non-null. summarizeWith calls it only after hasValidReply has passed, and only for
     * unfinished matches.
     */
    public static boolean isIncomplete(SummaryReply reply) {
        String text = SummaryReply.getSummaryTitle(reply) + SummaryReply.getSummaryText(reply)
                + SummaryReply.getKeyDecisions(reply) + SummaryReply.getMistakes(reply)
                + SummaryReply.getHighlights(reply);
        return text.contains("") || text.contains("")
                || text.contains("") || text.contains("")
                || text.contains("") || text.contains("");
    }

    public static SummaryResult summarize(ShortMatchMemoryFileVO memory,
                                          String userId,
                                          String matchId,
                                          String season,
                                          String refreshSource,
                                          String refreshNote) {
        // Same as summarizeWith but with the cloud-backed defaultClient.
        return summarizeWith(memory, userId, matchId, season, refreshSource, refreshNote,
                defaultClient);
    }

    /**
     * Returns a SummaryResult whose summary is non-null only together with reason "none".
     * Otherwise the summary is null and the reason is the last failure code: invalid_input,
     * empty_reply, active_match_terminal_language, invalid_or_incomplete_json, network_error,
     * request_rejected or unexpected_error.
     */
    public static SummaryResult summarizeWith(ShortMatchMemoryFileVO memory,
                                              String userId,
                                              String matchId,
                                              String season,
                                              String refreshSource,
                                              String refreshNote,
                                              ChatClient chatClient) {
        // Rejects the input before any request is made. userId, season and the refresh fields are
        // not checked and pass through unchanged.
        if (memory == null || chatClient == null || isBlank(matchId)) {
            return new SummaryResult(null, "invalid_input");
        }
        // Built outside the loop, so a second attempt resends exactly the same prompt.
        String prompt = buildPrompt(memory);
        String failureReason = "unknown";
        // The second attempt runs only when the first set canRetry and the thread is not
        // interrupted.
        for (int attempt = 1; attempt <= 2; attempt++) {
            long startTime = System.currentTimeMillis();
            String logContext = "matchId=" + matchId
                    + ", scopeId=" + memory.getScopeId()
                    + ", sessionId=" + memory.getSessionId()
                    + ", season=" + season
                    + ", source=" + refreshSource
                    + ", attempt=" + attempt;
            int responseChars = 0;
            // Reset on every attempt so that a retry decision never carries over from the previous
            // attempt.
            boolean canRetry = false;
            logDebug("summary.request, " + logContext + ", maxTokens=3072, timeoutMs=30000");
            try {
                // The system prompt forbids Markdown and extra text because parseReply accepts
                // only a reply that, once trimmed, begins with "{" and ends with "}".
                String reply = chatClient.complete(
                        "你是《金铲铲之战》的对局复盘助手。\n"
                                + "你会收到当前对局已采集的短期记忆 JSON，里面包含阶段快照、经济血量、阵容变化、装备、强化符文、最近对话和已确认的最终名次。\n"
                                + "请只基于输入 JSON 总结，不要编造没有出现过的信息。\n"
                                + "输出必须是严格 JSON，不要 Markdown，不要解释，不要额外文本。",
                        prompt);
                // A null reply from the client counts as 0 characters and is then classified as
                // empty_reply.
                responseChars = reply != null ? reply.length() : 0;
                SummaryReply parsed = parseReply(reply);
                // A finished match skips the isIncomplete check, because end-of-match wording is
                // expected there.
                if (hasValidReply(parsed)
                        && (isMatchFinished(memory) || !isIncomplete(parsed))) {
                    MidMatchSummaryVO summary = buildSummary(
                            parsed, memory, userId, matchId, season, refreshSource, refreshNote);
                    logDebug("summary.response, " + logContext
                            + ", outcome=success, responseChars=" + responseChars
                            + ", elapsedMs=" + (System.currentTimeMillis() - startTime));
                    return new SummaryResult(summary, "none");
                }
                // Worked case: a reply wrapped in a Markdown code fence makes parseReply return
                // null, so hasValidReply fails and the reason becomes invalid_or_incomplete_json.
                // If parsing succeeded and validation passed, only the isIncomplete check can have
                // rejected the reply.
                failureReason = isBlank(reply)
                        ? "empty_reply"
                        : hasValidReply(parsed)
                        ? "active_match_terminal_language"
                        : "invalid_or_incomplete_json";
                // Empty and malformed replies get one more attempt; a reply rejected by
                // isIncomplete does not.
                canRetry = !"active_match_terminal_language".equals(failureReason);
            } catch (IOException e) {
                // An IOException is retried only when isNetworkError accepts it; any other
                // IOException is reported as request_rejected.
                canRetry = isNetworkError(e);
                failureReason = canRetry ? "network_error" : "request_rejected";
            } catch (RuntimeException e) {
                failureReason = "unexpected_error";
                canRetry = false;
            }
            logError("summary.response, " + logContext
                    + ", outcome=failed"
                    + ", reason=" + failureReason
                    + ", responseChars=" + responseChars
                    + ", elapsedMs=" + (System.currentTimeMillis() - startTime)
                    + ", willRetry=" + (canRetry && attempt < 2));
            // isInterrupted does not clear the interrupt flag, so the caller still sees the
            // interruption after the method returns.
            if (!canRetry || Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        // Reached after a break or after the second attempt; the reason is that of the last
        // attempt.
        return new SummaryResult(null, failureReason);
    }

    /**
     * Either condition is enough: status "playing" with finalRank 3 counts as finished, and so
     * does status "finished" with finalRank null. A null memory gives false.
     */
    public static boolean isMatchFinished(ShortMatchMemoryFileVO memory) {
        return memory != null
                && ("finished".equals(memory.getStatus()) || isValidRank(memory.getFinalRank()));
    }

    public static boolean isBlank(String text) {
        // Whitespace-only text counts as blank, because trim removes leading and trailing
        // characters up to U+0020.
        return text == null || text.trim().isEmpty();
    }

    /**
     * An interrupted thread never counts as a network error, which stops summarizeWith from
     * starting a second request.
     */
    public static boolean isNetworkError(IOException e) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        Throwable cause = e;
        // Walks the cause chain, so a network exception wrapped inside another IOException still
        // allows a retry.
        while (cause != null) {
            if (cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException
                    || cause instanceof SocketException
                    || cause instanceof EOFException) {
                return true;
            }
            // SocketTimeoutException has already matched above. Here a plain
            // InterruptedIOException counts only when its message is "timeout", compared without
            // regard to case.
            if (cause instanceof InterruptedIOException
                    && "timeout".equalsIgnoreCase(cause.getMessage())) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    // Rule 8 of the prompt: non-blank title and text, and the four lists present.
    public static boolean hasValidReply(SummaryReply reply) {
        // Gson leaves keys missing from the reply as null, so an omitted list fails the check the
        // same as an explicit null, while an empty list passes.
        return reply != null
                && !isBlank(SummaryReply.getSummaryTitle(reply))
                && !isBlank(SummaryReply.getSummaryText(reply))
                && SummaryReply.getKeyDecisions(reply) != null
                && SummaryReply.getMistakes(reply) != null
                && SummaryReply.getHighlights(reply) != null
                && SummaryReply.getNextGameSuggestions(reply) != null;
    }

    /**
     * AppLogger.info is called under the "MidMatchCloudSummary" tag. A RuntimeException from the
     * logger is swallowed so that logging can never change the summary outcome; logError does the
     * same.
     */
    public static void logDebug(String message) {
        try {
            AppLogger.info("MidMatchCloudSummary", message);
        } catch (RuntimeException ignored) {
        }
    }

    public static void logError(String message) {
        try {
            AppLogger.error("MidMatchCloudSummary", message);
        } catch (RuntimeException ignored) {
        }
    }

    public static SummaryReply parseReply(String replyContent) {
        if (isBlank(replyContent)) {
            return null;
        }
        // Trimming first means surrounding whitespace or newlines around an otherwise bare JSON
        // object still parse.
        String content = replyContent.trim();
        // 只解析整体为 JSON 对象的回复
        if (content.startsWith("{") && content.endsWith("}")) {
            try {
                // Both a Gson failure and a null result end in the catch and make the method
                // return null. A bare "{}" parses to a reply with every field null, which
                // hasValidReply then rejects.
                return Objects.requireNonNull(jsonMapper.fromJson(content, SummaryReply.class));
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static List buildSnapshots(List snapshots) {
        List result = new ArrayList();
        // Null elements are skipped, so the result can hold fewer than 12 entries. Each element is
        // cast to ShortMatchMemorySnapshotVO, and any other type throws ClassCastException.
        for (Object snapshotObj : takeLast(snapshots, 12)) {
            ShortMatchMemorySnapshotVO snapshot = (ShortMatchMemorySnapshotVO) snapshotObj;
            if (snapshot == null) {
                continue;
            }
            // 去掉合成推荐，以及成装里的分配英雄和优先级字段
            JsonObject snapshotJson = jsonMapper.toJsonTree(snapshot).getAsJsonObject();
            snapshotJson.remove("combineRecommends");
            // Gson's tree omits null fields by default, so a snapshot without crafted items has no
            // such key here and the lookup returns null.
            JsonArray craftedItems = snapshotJson.getAsJsonArray("craftedItems");
            if (craftedItems != null) {
                for (JsonElement itemEl : craftedItems) {
                    // Entries that are not objects are left in the array unchanged.
                    if (!itemEl.isJsonObject()) {
                        continue;
                    }
                    itemEl.getAsJsonObject().remove("assignHero");
                    itemEl.getAsJsonObject().remove("priority");
                }
            }
            result.add(snapshotJson);
        }
        return result;
    }

    public static SummaryRecord buildRecord(ShortMatchMemoryFileVO memory) {
        // memory must be non-null. The record carries memory's own userId and matchId, not the
        // arguments passed to summarizeWith.
        SummaryRecord record = new SummaryRecord();
        SummaryRecord.setVersion(record, memory.getVersion());
        SummaryRecord.setMatchId(record, memory.getMatchId());
        SummaryRecord.setSessionId(record, memory.getSessionId());
        SummaryRecord.setUserId(record, memory.getUserId());
        SummaryRecord.setSeason(record, memory.getSeason());
        SummaryRecord.setCreatedAt(record, memory.getCreatedAt());
        SummaryRecord.setUpdatedAt(record, memory.getUpdatedAt());
        SummaryRecord.setStatus(record, memory.getStatus());
        SummaryRecord.setFinalRank(record, memory.getFinalRank());
        SummaryRecord.setSummaryStatus(record, memory.getSummaryStatus());
        SummaryRecord.setSnapshots(record, buildSnapshots(memory.getSnapshots()));
        SummaryRecord.setRecentDialog(record, takeLast(memory.getRecentDialog(), 8));
        return record;
    }

    public static MidMatchSummaryVO buildSummary(SummaryReply reply,
                                                 ShortMatchMemoryFileVO memory,
                                                 String userId,
                                                 String matchId,
                                                 String season,
                                                 String refreshSource,
                                                 String refreshNote) {
        MidMatchSummaryPayloadVO payload = new MidMatchSummaryPayloadVO();
        payload.setSummaryTitle(SummaryReply.getSummaryTitle(reply));
        payload.setKeyDecisions(SummaryReply.getKeyDecisions(reply));
        payload.setMistakes(SummaryReply.getMistakes(reply));
        payload.setHighlights(SummaryReply.getHighlights(reply));
        // An unfinished match always gets an empty list here, whatever the model returned.
        payload.setNextGameSuggestions(
                isMatchFinished(memory)
                        ? SummaryReply.getNextGameSuggestions(reply)
                        : Collections.emptyList());
        payload.setRefreshSource(refreshSource);
        payload.setRefreshNote(refreshNote);
        // && binds tighter than ||, so a fielded comp is created when the lineup name is non-blank
        // or when the traits list is non-null and non-empty. Example: mainLineup "" with
        // mainTraits ["a"] creates one whose name is "".
        if (!isBlank(SummaryReply.getFieldedCompName(reply))
                || SummaryReply.getFieldedCompTraits(reply) != null
                && !SummaryReply.getFieldedCompTraits(reply).isEmpty()) {
            MidMatchSummaryPayloadVO.FieldedCompVO fieldedComp = new MidMatchSummaryPayloadVO.FieldedCompVO();
            fieldedComp.setName(SummaryReply.getFieldedCompName(reply));
            fieldedComp.setTraits(SummaryReply.getFieldedCompTraits(reply));
            payload.setFieldedComp(fieldedComp);
        }

        MidMatchSummaryVO cacheVO = new MidMatchSummaryVO();
        cacheVO.setUserId(userId);
        cacheVO.setMatchId(matchId);
        cacheVO.setSeason(season);
        // finalRank comes from memory, never from the reply, and anything outside 1..8 is stored
        // as null.
        cacheVO.setFinalRank(isValidRank(memory.getFinalRank()) ? memory.getFinalRank() : null);
        cacheVO.setSummaryText(SummaryReply.getSummaryText(reply));
        cacheVO.setSummary(payload);
        // updatedAt is the moment the summary was built, not memory's updatedAt.
        cacheVO.setUpdatedAt(System.currentTimeMillis());
        return cacheVO;
    }

    /**
     * Null or empty input returns an immutable empty list. Every other path returns a new
     * ArrayList, so callers never share the source list. Example: 15 elements with limit 12 copy
     * subList(3, 15), the last 12.
     */
    public static List takeLast(List source, int limit) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        // A limit of zero or less means no cap, so the whole list is copied.
        if (limit <= 0 || source.size() <= limit) {
            return new ArrayList(source);
        }
        return new ArrayList(source.subList(source.size() - limit, source.size()));
    }

    public static boolean isValidRank(Integer value) {
        // Ranks run from 1 to 8 inclusive.
        return value != null && value >= 1 && value <= 8;
    }

    /**
     * An IOException from complete is classified by isNetworkError; a null return is handled as an
     * empty reply.
     */
    public interface ChatClient {
        String complete(String systemPrompt, String userPrompt) throws IOException;
    }

    /**
     * Immutable pair of the summary, or null, and its reason code.
     */
    public static final class SummaryResult {
        public final MidMatchSummaryVO summary;
        public final String reason;

        public SummaryResult(MidMatchSummaryVO summary, String reason) {
            this.summary = summary;
            this.reason = reason;
        }
    }

    /** The model's JSON reply, in the keys the prompt asks for. */
    public static final class SummaryReply {
        public String summaryTitle;
        public String summaryText;
        /**
         * Filled in by parsing but not used by buildSummary, which takes the rank from memory.
         */
        public Integer finalRank;
        /**
         * Read through getFieldedCompName and becomes the fielded comp's name in buildSummary.
         */
        public String mainLineup;
        public String mainCarry;
        public List<String> mainTraits;
        public List<String> keyItems;
        public List<String> keyDecisions;
        public List<String> mistakes;
        public List<String> highlights;
        public List<String> nextGameSuggestions;

        /**
         * Every static getter dereferences reply, so a null reply throws NullPointerException.
         */
        public static List getHighlights(SummaryReply reply) {
            return reply.highlights;
        }

        public static List getKeyDecisions(SummaryReply reply) {
            return reply.keyDecisions;
        }

        public static String getFieldedCompName(SummaryReply reply) {
            return reply.mainLineup;
        }

        public static List getFieldedCompTraits(SummaryReply reply) {
            return reply.mainTraits;
        }

        public static List getMistakes(SummaryReply reply) {
            return reply.mistakes;
        }

        public static List getNextGameSuggestions(SummaryReply reply) {
            return reply.nextGameSuggestions;
        }

        public static String getSummaryText(SummaryReply reply) {
            return reply.summaryText;
        }

        public static String getSummaryTitle(SummaryReply reply) {
            return reply.summaryTitle;
        }
    }

    /**
     * Serialized by Gson as the input JSON of the prompt, so its field names become the keys the
     * prompt refers to, such as snapshots.craftedItems and recentDialog. Null fields are left out
     * of that JSON.
     */
    public static final class SummaryRecord {

        public Integer version;
        public String matchId;
        public String sessionId;
        public String userId;
        public String season;
        public Long createdAt;
        public Long updatedAt;
        public String status;
        /**
         * Holds the Gson JsonObjects produced by buildSnapshots, not the snapshot value objects.
         */
        public List snapshots;
        public List recentDialog;
        public Integer finalRank;
        public String summaryStatus;

        public static void setVersion(SummaryRecord r, Integer value) {
            r.version = value;
        }

        public static void setMatchId(SummaryRecord r, String value) {
            r.matchId = value;
        }

        public static void setSessionId(SummaryRecord r, String value) {
            r.sessionId = value;
        }

        public static void setUserId(SummaryRecord r, String value) {
            r.userId = value;
        }

        public static void setSeason(SummaryRecord r, String value) {
            r.season = value;
        }

        public static void setCreatedAt(SummaryRecord r, Long value) {
            r.createdAt = value;
        }

        public static void setUpdatedAt(SummaryRecord r, Long value) {
            r.updatedAt = value;
        }

        public static void setStatus(SummaryRecord r, String value) {
            r.status = value;
        }

        public static void setFinalRank(SummaryRecord r, Integer value) {
            r.finalRank = value;
        }

        public static void setSummaryStatus(SummaryRecord r, String value) {
            r.summaryStatus = value;
        }

        public static void setSnapshots(SummaryRecord r, List value) {
            r.snapshots = value;
        }

        public static void setRecentDialog(SummaryRecord r, List value) {
            r.recentDialog = value;
        }
    }
}
