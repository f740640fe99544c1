/*
 * Records recognition-pipeline diagnostics in a bounded in-memory event log and writes it out as a
 * JSON-lines file. Per-frame state is filled in a set order: startFrame resets the frame counter
 * and raw readings, recordStage2 stores raw class ids per slot, and trackPieces compares them with
 * the previously confirmed ids. Every logging path ends in add, which stamps session, frame and
 * timing fields and keeps at most 300 events. The static CURRENT reference lets static loggers
 * reach the active instance. When enabled is false, each logging method returns without recording
 * anything.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import com.google.gson.Gson;

public final class RecognitionDiagnostics {
    private static final String TAG = "TftRecognitionDiag";
    /**
     * Cap on buffered events; adding the 301st event first evicts the oldest one.
     */
    private static final int MAX_EVENTS = 300;
    /**
     * Read by the static logLineupRetrieval and logRuneChoiceContext; finishSession clears it only
     * when it still refers to the finishing instance.
     */
    public static final AtomicReference<RecognitionDiagnostics> CURRENT = new AtomicReference<>();

    public final boolean enabled;
    public final boolean verbose;
    public final File directory;
    public final String sessionId;
    public final long startedAt;
    public final Gson serializer = new Gson();
    public final Deque<Map<String, Object>> events = new ArrayDeque<>();
    /**
     * Raw class ids seen since the last startFrame, keyed by pairKey; startFrame clears them.
     */
    public final Map<String, Integer> latestClassIds = new HashMap<>();
    /**
     * Observation positions recorded alongside latestClassIds under the same keys.
     */
    public final Map<String, String> latestRegions = new HashMap<>();
    /**
     * Class ids from the detections given to the previous trackPieces call; that call replaces the
     * whole map.
     */
    public final Map<String, Integer> confirmedClassIds = new HashMap<>();
    public long frameIndex;
    public long frameCapturedAt;
    /**
     * hashHex always returns at least one hex digit, so the first snapshot never matches this
     * initial value and is always logged.
     */
    public String lastPrepareSignature = "";
    /**
     * Stable level from the previous trackLevel call; it is null until the first call.
     */
    public Integer lastLevel;

    /**
     * Always builds a disabled, non-verbose instance that uses a cache subdirectory and a
     * 32-character session id (a UUID with its four dashes removed).
     */
    public static RecognitionDiagnostics create(Context context, BuildInfo clock, String logHint) {
        return new RecognitionDiagnostics(
                false,
                false,
                new File(context.getCacheDir(), "tft-recognition-diagnostics"),
                UUID.randomUUID().toString().replace("-", ""));
    }

    public RecognitionDiagnostics(
            boolean enabled,
            boolean verbose,
            File directory,
            String sessionId) {
        this.enabled = enabled;
        this.verbose = verbose;
        this.directory = directory;
        this.sessionId = sessionId;
        // Baseline for the elapsedMs field of each event.
        this.startedAt = System.currentTimeMillis();
    }

    public synchronized void startFrame(long capturedAt) {
        if (!enabled) return;
        // Later events carry this counter, so they can be grouped by frame.
        frameIndex++;
        frameCapturedAt = capturedAt;
        // Clearing the maps limits trackPieces to slots recorded during the current frame.
        latestClassIds.clear();
        latestRegions.clear();
    }

    public void finishSession() {
        // The export runs before CURRENT is cleared; compareAndSet leaves any newer instance in
        // place.
        File file = exportSession();
        if (file != null) AppLogger.info(TAG, "session exported: " + file.getAbsolutePath());
        CURRENT.compareAndSet(this, null);
    }

    public synchronized File exportSession() {
        if (!enabled) return null;
        // The second exists check covers mkdirs returning false because the directory appeared in
        // the meantime.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {
            AppLogger.error(TAG, "failed to create diagnostics directory: " + directory.getAbsolutePath());
            return null;
        }

        // The name depends only on the session id, and the stream opens with append false, so each
        // export overwrites the previous file with the current buffer.
        File output = new File(directory, "tft-recognition-" + sessionId + ".jsonl");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(output, false), StandardCharsets.UTF_8))) {
            // The manifest is written as the first line; eventCount is the buffer size after
            // eviction, so it is never above 300.
            writer.write(serializer.toJson(mapOf(
                    "type", "manifest",
                    "session", sessionId,
                    "startedAtMs", startedAt,
                    "eventCount", events.size(),
                    "containsFullScreenImage", false)));
            writer.newLine();
            for (Map<String, Object> event : events) {
                writer.write(serializer.toJson(event));
                writer.newLine();
            }
            // Returning inside try-with-resources closes and flushes the writer first; an
            // exception while closing goes to the catch block, which returns null.
            return output;
        } catch (Exception e) {
            AppLogger.error(TAG, "export failed", e);
            return null;
        }
    }

    public void logStage1Anomaly(long costMs, int raw, int filtered) {
        if (!enabled) return;
        // Only log when the stage was slow or nothing passed filtering.
        if (costMs >= 800L || filtered == 0) {
            // Example: cost 120 ms with 0 filtered is logged, cost 900 ms with 5 filtered is
            // logged, and cost 500 ms with 3 filtered is not logged.
            add("stage1_anomaly", mapOf("costMs", costMs, "raw", raw, "filtered", filtered));
        }
    }

    public void logLatencyAnomaly(String step, long costMs) {
        if (!enabled) return;
        if (costMs >= 800L) {
            add("latency_anomaly", mapOf("step", step, "costMs", costMs));
        }
    }

    public void logPrepareSnapshot(PlayerState state) {
        if (!enabled || state == null) return;
        // A state whose trimmed toString text matches the previous one gets the same signature, so
        // consecutive identical snapshots are logged only once.
        String signature = hashHex(state.toString());
        if (signature.equals(lastPrepareSignature)) return;
        lastPrepareSignature = signature;
        add("prepare_snapshot", mapOf(
                "signature", signature,
                "stage", trimOrEmpty(state.getStage()),
                "boardCount", state.getBoardUnits().size(),
                "benchCount", state.getBenchUnits().size(),
                "lineupBoardCount", state.getBoardUnits().size(),
                "lineupBenchCount", state.getBenchUnits().size(),
                "augmentCount", state.getAugments().size(),
                "level", state.getLevel() == null ? -1 : state.getLevel()));
    }

    public void logSkippedPrepare(String reason) {
        if (!enabled) return;
        add("prepare_snapshot_skipped", mapOf("reason", trimOrEmpty(reason)));
    }

    public void logReusedPieces(int boardCount, int benchCount) {
        if (!enabled) return;
        add("prepare_snapshot_reused_previous_pieces", mapOf(
                "reason", "pending_tracks",
                "boardCount", boardCount,
                "benchCount", benchCount));
    }

    public void logRuneSelectionState(
            int rawCount,
            int filteredCount,
            int runeCount,
            int runeSelectionCount,
            int slotCount,
            String stage) {
        if (!enabled) return;
        add("rune_selection_state", mapOf(
                "rawCount", rawCount,
                "filteredCount", filteredCount,
                "runeCount", runeCount,
                "runeSelectionCount", runeSelectionCount,
                "slotCount", slotCount,
                "stage", trimOrEmpty(stage)));
    }

    public void recordStage2(String area, String slotName, String observationPosition, int classId, float confidence) {
        if (!enabled) return;
        // The key is the trimmed area and slot joined by "|"; a later reading for the same key in
        // the same frame overwrites the earlier one.
        String key = pairKey(area, slotName);
        latestClassIds.put(key, classId);
        latestRegions.put(key, trimOrEmpty(observationPosition));
        // The confidence is rounded only for output; for example, 0.6499 passes this check and is
        // recorded as 0.650.
        if (confidence < 0.65F) {
            add("stage2_low_confidence", mapOf(
                    "slot", key,
                    "observationPosition", trimOrEmpty(observationPosition),
                    "classId", classId,
                    "confidence", roundTo3Places(confidence)));
        }
    }

    /**
     * For each slot read in this frame there are three values: the raw id, the previously
     * confirmed id, and the id in the new detections. Slots whose raw id equals the confirmed id
     * are skipped. Example with confirmed 7 and raw 9: a next id of 9 gives confirmed, a next id
     * of 7 gives held, and an absent or other id gives pending.
     */
    public void trackPieces(List<PieceCache.CachedPiece> detections) {
        if (!enabled) return;
        Map<String, Integer> nextClassIds = new HashMap<>();
        for (PieceCache.CachedPiece detection : detections) {
            nextClassIds.put(pairKey(detection.group, detection.key), detection.classId);
        }

        for (Map.Entry<String, Integer> entry : latestClassIds.entrySet()) {
            Integer stableClassId = confirmedClassIds.get(entry.getKey());
            Integer nextClassId = nextClassIds.get(entry.getKey());
            if (sameInteger(entry.getValue(), stableClassId)) continue;
            String action = "pending";
            if (nextClassId != null) {
                if (sameInteger(nextClassId, entry.getValue())) {
                    action = "confirmed";
                } else if (sameInteger(nextClassId, stableClassId)) {
                    action = "held";
                }
            }
            add("piece_tracker", mapOf(
                    "slot", entry.getKey(),
                    "observationPosition", latestRegions.get(entry.getKey()),
                    "rawClassId", entry.getValue(),
                    "previousClassId", stableClassId == null ? -1 : stableClassId,
                    "stableClassId", nextClassId == null ? -1 : nextClassId,
                    "action", action));
        }

        // This pass covers slots that had no raw reading in this frame but still appear in the
        // detections; it logs them as retained using the detected id.
        for (Map.Entry<String, Integer> entry : confirmedClassIds.entrySet()) {
            if (latestClassIds.containsKey(entry.getKey()) || !nextClassIds.containsKey(entry.getKey())) continue;
            add("piece_tracker", mapOf(
                    "slot", entry.getKey(),
                    "rawClassId", -1,
                    "previousClassId", entry.getValue(),
                    "stableClassId", nextClassIds.get(entry.getKey()),
                    "action", "retained_on_absence"));
        }
        // The detections become the new confirmed set, so slots missing from them are dropped.
        confirmedClassIds.clear();
        confirmedClassIds.putAll(nextClassIds);
    }

    public void trackLevel(Integer raw, Integer stable) {
        if (!enabled) return;
        // Raw levels are valid only in the range 1 to 10; a null raw level counts as invalid.
        boolean ignored = raw == null || raw < 1 || raw > 10;
        boolean confirmed = !sameInteger(lastLevel, stable);
        boolean corrected = raw != null && !sameInteger(raw, stable);
        // The action follows a priority of ignored, then confirmed, then pending. Example with
        // last level 5: raw 6 and stable 5 logs pending; raw 6 and stable 6 logs confirmed; raw 12
        // logs ignored_invalid.
        if (ignored || confirmed || corrected) {
            add("level_tracker", mapOf(
                    "rawLevel", raw == null ? -1 : raw,
                    "previousLevel", lastLevel == null ? -1 : lastLevel,
                    "confirmedLevel", stable == null ? -1 : stable,
                    "action", ignored ? "ignored_invalid" : (confirmed ? "confirmed" : "pending")));
        }
        // The level is updated even when nothing is logged, so the next call compares against this
        // stable value.
        lastLevel = stable;
    }

    /**
     * This method is static and writes through CURRENT, so nothing is recorded when no instance is
     * set. When there is no match, each score field is -1.0.
     */
    public static void logLineupRetrieval(PlayerState state, LineupContext match) {
        RecognitionDiagnostics current = CURRENT.get();
        if (current == null || !current.enabled || state == null) return;
        String matched = match != null && match.matchedHeroes != null ? ListJoiner.join(",", match.matchedHeroes) : "";
        current.add("lineup_retrieval", mapOf(
                "snapshot", hashHex(state.toString()),
                "stage", trimOrEmpty(state.getStage()),
                "board", joinNames(state.getBoardUnits()),
                "bench", joinNames(state.getBenchUnits()),
                "hit", match != null,
                "lineupId", match == null ? "" : match.lineupId,
                "score", match == null ? -1.0 : match.score,
                "ruleScore", match == null ? -1.0 : match.ruleScore,
                "vectorScore", match == null ? -1.0 : match.vectorScore,
                "scoreGap", match == null ? -1.0 : match.gap,
                "matched", matched));
    }

    /**
     * ageMs is measured against the current clock. When there is no observation, the age is -1,
     * the availability is NO_OBSERVATION, and the lists are empty.
     */
    public static void logRuneChoiceContext(String phase, RecognitionSnapshot observation, String stage, int generation) {
        RecognitionDiagnostics current = CURRENT.get();
        if (current == null || !current.enabled) return;
        current.add("rune_choice_context", mapOf(
                "phase", phase,
                "stage", stage,
                "generation", generation,
                "observedAt", observation == null ? 0L : observation.getTimestampMs(),
                "ageMs", observation == null ? -1L : System.currentTimeMillis() - observation.getTimestampMs(),
                "availability", observation == null ? "NO_OBSERVATION" : observation.getState().name(),
                "signature", observation == null ? "" : observation.getSummary(),
                "candidates", observation == null ? Collections.EMPTY_LIST : observation.getTags(),
                "slots", observation == null ? Collections.EMPTY_LIST : observation.getItems()));
    }

    /**
     * The fixed fields are inserted first, so payload keys with the same names overwrite their
     * values but keep their original order in the LinkedHashMap.
     */
    public final synchronized void add(String type, Map<String, Object> payload) {
        if (!enabled) return;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("session", sessionId);
        event.put("frame", frameIndex);
        event.put("frameCapturedAt", frameCapturedAt);
        // Clamped at 0 so the value never goes negative if the system clock moves backwards.
        event.put("elapsedMs", Math.max(0L, System.currentTimeMillis() - startedAt));
        event.putAll(payload);
        // Drop the oldest events once the buffer is full.
        while (events.size() >= MAX_EVENTS) events.removeFirst();
        events.addLast(event);
        // In verbose mode each event is also echoed to the log as JSON.
        if (verbose) AppLogger.info(TAG, serializer.toJson(event));
    }

    /**
     * Arguments are read as alternating keys and values, and a trailing unpaired argument is
     * dropped; for example, ("a", 1, "b") yields {a=1}. Keys go through String.valueOf, so a null
     * key becomes "null".
     */
    public static Map<String, Object> mapOf(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            map.put(String.valueOf(values[index]), values[index + 1]);
        }
        return map;
    }

    /**
     * Null parts become empty; for example, (" board ", null) gives "board|".
     */
    public static String pairKey(String region, String category) {
        return trimOrEmpty(region) + "|" + trimOrEmpty(category);
    }

    public static boolean sameInteger(Integer first, Integer second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Null entries and blank names are skipped, and names are trimmed and joined with commas; a
     * null or empty list gives an empty string.
     */
    public static String joinNames(List<PlayerState.BoardUnit> pieces) {
        if (pieces == null || pieces.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (PlayerState.BoardUnit piece : pieces) {
            if (piece == null) continue;
            String name = piece.name;
            if (name == null || name.trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(piece.name.trim());
        }
        return builder.toString();
    }

    /**
     * Locale.US guarantees a dot decimal separator, which parseDouble requires; for example,
     * 0.12345 becomes 0.123.
     */
    public static double roundTo3Places(float value) {
        return Double.parseDouble(String.format(Locale.US, "%.3f", value));
    }

    /**
     * The input is trimmed first, so surrounding whitespace does not change the result; a negative
     * hash code appears as eight hex digits.
     */
    public static String hashHex(String value) {
        return Integer.toHexString(trimOrEmpty(value).hashCode());
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
