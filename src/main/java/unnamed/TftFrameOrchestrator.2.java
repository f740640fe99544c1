package unnamed;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TftFrameOrchestrator implements Closeable {

    private static final String TAG = "TftFrameOrchestrator";

    private static final String KEY_AUGMENT2 = "2_1";
    private static final String KEY_AUGMENT3 = "1_3";

    private static final String SUFFIX_BASE = "BASE";
    private static final String SUFFIX_PLUS1 = "PLUS1";
    private static final String SUFFIX_PLUS2 = "PLUS2";
    private static final String SUFFIX_ROMAN1 = "ROMAN1";
    private static final String SUFFIX_ROMAN2 = "ROMAN2";
    private static final String SUFFIX_ROMAN3 = "ROMAN3";

    private static final int MAX_DISTANCE_MARGIN = 1;

    public volatile boolean awaitingCallback;
    public volatile long lastCheckTime;
    public volatile boolean ready;
    public volatile boolean busy;
    public volatile boolean active;
    public volatile boolean active2;
    public volatile long lastRequestTime;
    public volatile Integer lastLevel;
    public volatile boolean closed;
    public volatile boolean checking;
    public volatile boolean fromCache;
    public volatile boolean debugMode;
    public volatile long lastPauseTime;
    public volatile long lastDuration;
    public volatile boolean retrying;
    public volatile long lastResultTime;
    public volatile boolean busy2;
    public volatile boolean running;
    public volatile boolean cancelled2;
    public volatile boolean fallbackArmed;

    public static final class NamePair {
        public final String first;
        public final String second;

        public NamePair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    public final CorrectionCache consumedLedger = new CorrectionCache();
    public final List frames = new ArrayList();
    public final Set excludedNames = Collections.synchronizedSet(new HashSet());
    public final ThresholdTracker limiter = new ThresholdTracker(7);

    // Crops the box area out of the source with a small margin around it.
    public static Bitmap cropToRegion(Bitmap source, DetectionBox box) {
        if (source.isRecycled()) return null;
        int sw = source.getWidth();
        int sh = source.getHeight();
        if (sw <= 0 || sh <= 0) return null;

        float left = Math.min(box.startX, box.endX);
        float top = Math.min(box.startY, box.endY);
        float right = Math.max(box.startX, box.endX);
        float bottom = Math.max(box.startY, box.endY);

        float width = right - left;
        float height = bottom - top;
        if (width < 1f || height < 1f) return null;

        int padX = Math.max(8, Math.round(width * 0.04F));
        int padY = Math.max(8, Math.round(height * 0.04F));

        int x0 = clampIndex((int) Math.floor(left) - padX, 0, sw);
        int y0 = clampIndex((int) Math.floor(top) - padY, 0, sh);
        int x1 = clampIndex((int) Math.ceil(right) + padX, 0, sw);
        int y1 = clampIndex((int) Math.ceil(bottom) + padY, 0, sh);

        if (x1 <= x0 || y1 <= y0) return null;
        try {
            return Bitmap.createBitmap(source, x0, y0, x1 - x0, y1 - y0);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            AppLogger.warning(TAG, "[主动触发] crop failed: " + e.getMessage());
            return null;
        }
    }

    public static boolean isSkippable(String name) {
        return isTtsPlaybackStart(name);
    }

    public static CorrectionCache getCorrectionCache(TftFrameOrchestrator orchestrator) {
        return orchestrator.consumedLedger;
    }

    public static void setBusy(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.busy = value;
    }

    public static boolean isTypeThree(String key, int count) {
        if (count == 3) return true;
        return false;
    }

    public static Set getPendingKeys(TftFrameOrchestrator orchestrator) {
        return orchestrator.excludedNames;
    }

    public static void setReady(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.ready = value;
    }

    public static ThresholdTracker getTextCache(TftFrameOrchestrator orchestrator) {
        return orchestrator.limiter;
    }

    public static void setHasResult(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.active2 = value;
    }

    // Levenshtein distance; gives up with limit + 1 once a whole row exceeds the limit.
    public static int editDistance(String left, String right, int limit) {
        if (left == null) left = "";
        if (right == null) right = "";
        if (left.equals(right)) return 0;
        if (left.isEmpty()) return right.length();
        if (right.isEmpty()) return left.length();

        int[] prev = new int[right.length() + 1];
        int[] curr = new int[right.length() + 1];
        for (int j = 0; j <= right.length(); j++) prev[j] = j;

        for (int i = 1; i <= left.length(); i++) {
            curr[0] = i;
            char lc = left.charAt(i - 1);
            int rowMin = i;
            for (int j = 1; j <= right.length(); j++) {
                int cost = lc == right.charAt(j - 1) ? 0 : 1;
                int value = Math.min(
                        Math.min(curr[j - 1] + 1, prev[j] + 1),
                        prev[j - 1] + cost);
                curr[j] = value;
                if (value < rowMin) rowMin = value;
            }
            if (rowMin > limit) return limit + 1;
            int[] swap = prev;
            prev = curr;
            curr = swap;
        }
        return prev[right.length()];
    }

    public static boolean passThrough(boolean flag) {
        return flag;
    }

    public static void setActive(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.active = value;
    }

    public static boolean isFilterSelectionValid(String key, LineupContext context, List candidates) {
        String normalized = normalizeHyphens(key);
        if (!KEY_AUGMENT2.equals(normalized) && !KEY_AUGMENT3.equals(normalized)) return false;
        if (candidates == null || candidates.isEmpty()) return false;
        if (context == null || context.runeCandidates == null || context.runeCandidates.isEmpty()) return true;

        List matches = matchAllOcrCandidates(context.runeCandidates, candidates, "[符文选择][2-1云端兜底]");
        return matches.isEmpty();
    }

    public static void setCancelled(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.cancelled2 = value;
    }

    public static boolean isEnabled() {
        return AppConfig.isEnabled();
    }

    public static void setPaused(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.awaitingCallback = value;
    }

    public static void setStopped(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.retrying = value;
    }

    public static boolean endsWithIgnoreCase(String value, String suffix) {
        if (value.length() < suffix.length()) return false;
        return value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean isUnresolved(boolean filter, PlayerState player) {
        if (!filter) return false;
        if (player == null || !player.isReady()) return true;
        return player.getPrimaryEntries().isEmpty() && player.getSecondaryEntries().isEmpty();
    }

    public static void setFromCache(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.fromCache = value;
    }

    public static String findUniqueContained(String longer, List shorter) {
        String match = null;
        for (Object next : shorter) {
            String candidate = (String) next;
            if (isBlank(candidate)) continue;
            String needle = candidate.toLowerCase(Locale.ROOT);
            if (!longer.toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (match != null) return null;
            match = candidate;
        }
        return match;
    }

    public static void setSkipNext(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.checking = value;
    }

    public static List filterMatchingEntries(List entries, List candidates) {
        List out = new ArrayList();
        if (candidates == null) return out;
        for (Object obj : entries) {
            AugmentSlot slot = (AugmentSlot) obj;
            if (!slot.isAvailable()) continue;
            for (Object candidate : candidates) {
                if (isSameKey(slot.name, (String) candidate)) {
                    out.add(slot.name);
                    break;
                }
            }
        }
        return out;
    }

    public static void setDebugMode(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.debugMode = value;
    }

    public static void setResetPending(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.fallbackArmed = value;
    }

    public static String findClosestCandidate(List candidates, String ocr) {
        String normalizedOcr = normalizeText(ocr);
        if (isBlank(normalizedOcr) || candidates == null || candidates.isEmpty()) return null;

        int best = Integer.MAX_VALUE;
        int bestLen = -1;
        String matched = null;
        for (Object candidate : candidates) {
            String value = (String) candidate;
            if (isBlank(value)) continue;
            String rawValue = value.trim();
            String normalizedValue = normalizeText(rawValue);
            if (!isSimilarWord(normalizedValue, normalizedOcr)) continue;
            int distance = editDistance(normalizedValue, normalizedOcr, Integer.MAX_VALUE);
            int valueLen = normalizedValue.length();
            if (distance < best || (distance == best && valueLen > bestLen)) {
                best = distance;
                bestLen = valueLen;
                matched = rawValue;
            }
        }
        return matched;
    }

    public static void setBusy2(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.busy2 = value;
    }

    public static List matchAllOcrCandidates(List candidates, List entries, String prefix) {
        List out = new ArrayList();
        if (candidates == null || candidates.isEmpty() || entries == null || entries.isEmpty()) return out;

        for (Object obj : entries) {
            String entry = LabelUtils.firstNonBlankLabel((String) obj);
            String matched = LabelUtils.firstNonBlankLabel(findClosestCandidate(candidates, entry));
            if (isBlank(matched) || out.contains(matched)) continue;
            out.add(matched);
            if (!normalizeText(entry).equals(normalizeText(matched))) {
                AppLogger.info(TAG, prefix + " OCR 模糊命中: " + entry + " -> " + matched);
            }
        }
        return out;
    }

    // Accepts OCR lines whose Roman numeral tier was read as I, i, l, ! or | characters.
    public static boolean matchesRomanSuffix(String line, String key) {
        NamePair base = parseSuffix(LabelUtils.firstNonBlankLabel(key), false);
        int count;
        if (SUFFIX_ROMAN1.equals(base.second)) {
            count = 1;
        } else if (SUFFIX_ROMAN2.equals(base.second)) {
            count = 2;
        } else if (SUFFIX_ROMAN3.equals(base.second)) {
            count = 3;
        } else {
            return false;
        }
        if (base.first.isEmpty()) return false;

        String raw = "";
        if (line != null) {
            raw = LabelUtils.firstNonBlankLabel(line).trim().replaceAll("\\s+", "");
        }
        if (SUFFIX_ROMAN2.equals(base.second) && raw.endsWith("=")) {
            String body = normalizeText(raw.substring(0, raw.length() - 1));
            return base.first.equals(body);
        }
        if (raw.length() <= count) return false;

        int suffixStart = raw.length() - count;
        char prev = raw.charAt(suffixStart - 1);
        if (prev == '!' || prev == '|') return false;

        for (int i = suffixStart; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != 'I' && c != 'i' && c != 'l' && c != '!' && c != '|') return false;
        }
        String body = normalizeText(raw.substring(0, suffixStart));
        return base.first.equals(body);
    }

    public static void applyFrameResult(TftFrameOrchestrator orchestrator, AdviceTask task, String result) {
        orchestrator.finishRequestIfValid(task, result);
    }

    public static String findBestKeyMatch(String ocr, Map nameSourceMap) {
        String normalizedOcr = normalizeText(ocr);
        if (normalizedOcr.length() < 12 || nameSourceMap == null || nameSourceMap.isEmpty()) {
            return null;
        }

        String bestKey = null;
        int best = Integer.MAX_VALUE;
        int secondBest = Integer.MAX_VALUE;

        for (Object next : nameSourceMap.entrySet()) {
            Map.Entry entry = (Map.Entry) next;
            String candidate = normalizeText((String) entry.getValue());
            if (candidate.length() < 12) continue;
            int maxLen = Math.max(normalizedOcr.length(), candidate.length());
            int minLen = Math.min(normalizedOcr.length(), candidate.length());
            if (minLen * 100 < maxLen * 55) continue;

            int dist = editDistance(normalizedOcr, candidate, Integer.MAX_VALUE);
            if (dist < best) {
                secondBest = best;
                best = dist;
                bestKey = (String) entry.getKey();
            } else if (dist < secondBest) {
                secondBest = dist;
            }
        }
        if (bestKey == null) return null;

        String bestValue = normalizeText((String) nameSourceMap.get(bestKey));
        int maxLen = Math.max(normalizedOcr.length(), bestValue.length());
        double ratio = maxLen == 0 ? 1.0 : (double) best / (double) maxLen;
        if (ratio > 0.30) return null;
        if (secondBest != Integer.MAX_VALUE && (secondBest - best) < MAX_DISTANCE_MARGIN) return null;
        return bestKey;
    }

    public static void handleLongResult(TftFrameOrchestrator orchestrator, long elapsedMs, String tts) {
        orchestrator.reportUndelivered(elapsedMs, tts);
    }

    public static String resolveBaseMatch(String primary, String ocrText, List frameKeys,
                                          Map nameSourceMap, Map normalizeMap) {
        NamePair base = parseSuffix(ocrText, true);
        if (!SUFFIX_BASE.equals(base.second) || nameSourceMap == null || nameSourceMap.isEmpty()) {
            return null;
        }

        String[] allLines = primary.split("[\\r\\n]+");
        if (allLines.length < 2) return null;
        StringBuilder tail = new StringBuilder();
        for (int i = 1; i < allLines.length; i++) {
            if (allLines[i].trim().matches("(?i)c\\s*\\d+")) continue;
            tail.append(allLines[i]);
        }
        String tailRaw = tail.toString();
        String tailNorm = normalizeText(tailRaw);
        List numbers = extractNumbers(tailRaw);
        if (tailNorm.length() < 12 || numbers.isEmpty()) return null;

        Set matched = new HashSet();
        for (Object obj : frameKeys) {
            String key = (String) obj;
            NamePair current = parseSuffix(key, false);
            if (!current.second.startsWith("ROMAN") || current.first.isEmpty()) continue;
            if (!base.first.equals(current.first) && !base.first.equals(current.first + "山")) continue;

            String normalizedKey = (String) normalizeMap.getOrDefault(key, key);
            String source = (String) nameSourceMap.get(normalizedKey);
            if (isBlank(source)) continue;
            if (!numbers.equals(extractNumbers(source))) continue;

            String sourceNorm = normalizeText(source);
            int maxLen = Math.max(tailNorm.length(), sourceNorm.length());
            int minLen = Math.min(tailNorm.length(), sourceNorm.length());
            if (sourceNorm.length() < 12 || minLen * 100 < maxLen * 55) continue;
            if (editDistance(tailNorm, sourceNorm, Integer.MAX_VALUE) > maxLen * 0.30) continue;
            matched.add(normalizedKey);
        }

        if (matched.size() == 1) return (String) matched.iterator().next();
        return null;
    }

    public static void setLastFrameTime(TftFrameOrchestrator orchestrator, long value) {
        orchestrator.lastCheckTime = value;
    }

    public static boolean checkFrameMatch(TftFrameOrchestrator orchestrator, long nowMs, String normalized, String lastKey) {
        return orchestrator.acceptHistoryEvent(nowMs, normalized, lastKey);
    }

    public static String findFirstMatch(String text, List keys) {
        String[] lines = text.split("[\\r\\n]+");
        for (String line : lines) {
            for (Object obj : keys) {
                String key = (String) obj;
                if (isSameKey(line, key) || matchesRomanSuffix(line, key)) {
                    return key;
                }
            }
        }

        for (String line : lines) {
            NamePair part = parseSuffix(line, true);
            if (part.first.length() < 5) continue;

            String best = null;
            boolean ambiguous = false;
            for (Object obj : keys) {
                String key = (String) obj;
                NamePair keyPart = parseSuffix(key, false);
                if (!part.second.equals(keyPart.second)) continue;
                if (editDistance(part.first, keyPart.first, 1) <= 1
                        || isShortSuffixMatch(part.first, keyPart.first)) {
                    if (best != null && !isSameKey(best, key)) {
                        ambiguous = true;
                    }
                    best = key;
                }
            }
            if (best != null && !ambiguous) return best;
        }

        if (lines.length > 0) {
            String prefix = findPrefixMatch(lines[0], keys);
            if (!isBlank(prefix)) return prefix;
        }
        return null;
    }

    // Splits a trailing "+", "++" or Roman numeral tier marker off a name.
    public static NamePair parseSuffix(String value, boolean isOcr) {
        String raw = "";
        if (value != null) {
            raw = value.trim().replaceAll("\\s+", "");
        }
        String suffix = SUFFIX_BASE;

        if (raw.endsWith("++")) {
            raw = raw.substring(0, raw.length() - 2);
            suffix = SUFFIX_PLUS2;
        } else if (raw.endsWith("+")) {
            raw = raw.substring(0, raw.length() - 1);
            suffix = SUFFIX_PLUS1;
        } else {
            boolean hasRoman3 = raw.endsWith("Ⅲ")
                    || endsWithIgnoreCase(raw, "III");
            boolean hasRoman2 = raw.endsWith("Ⅱ")
                    || endsWithIgnoreCase(raw, "II")
                    || (isOcr && raw.endsWith("="));
            boolean hasRoman1 = raw.endsWith("Ⅰ")
                    || endsWithIgnoreCase(raw, "I");
            if (hasRoman3) {
                raw = raw.substring(0, raw.length() - (raw.endsWith("Ⅲ") ? 1 : 3));
                suffix = SUFFIX_ROMAN3;
            } else if (hasRoman2) {
                raw = raw.substring(0, raw.length() - (raw.endsWith("Ⅱ") || raw.endsWith("=") ? 1 : 2));
                suffix = SUFFIX_ROMAN2;
            } else if (hasRoman1) {
                raw = raw.substring(0, raw.length() - (raw.endsWith("Ⅰ") ? 1 : 1));
                suffix = SUFFIX_ROMAN1;
            }
        }
        return new NamePair(normalizeText(raw), suffix);
    }

    public static boolean isFrameValid(TftFrameOrchestrator orchestrator, int generation) {
        return orchestrator.isGenerationCurrent(generation);
    }

    public static String findPrefixMatch(String firstLine, List keys) {
        if (isBlank(firstLine) || keys == null || keys.isEmpty()) return null;
        String normalizedFirst = firstLine.trim().replaceAll("\\s+", " ");
        if (normalizedFirst.length() < 5
                || !normalizedFirst.matches(".*[A-Za-z].*")) return null;

        String prefix = normalizedFirst.toLowerCase(Locale.ROOT) + " ";
        String match = null;
        for (Object obj : keys) {
            String key = (String) obj;
            String normalizedKey = LabelUtils.firstNonBlankLabel(key).trim().replaceAll("\\s+", " ");
            if (!normalizedKey.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            if (match != null && !isSameKey(match, normalizedKey)) return null;
            match = key;
        }
        return match;
    }

    // Drops runs of Roman numeral characters that stand alone as a word.
    public static String stripBoundaryMarks(String raw) {
        if (isBlank(raw)) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (isRomanNumeralChar(c)
                    && (i == 0 || !Character.isLetterOrDigit(raw.charAt(i - 1)))) {
                int j = i;
                while (j < raw.length() && isRomanNumeralChar(raw.charAt(j))) {
                    j++;
                }
                if (j == raw.length() || !Character.isLetterOrDigit(raw.charAt(j))) {
                    i = j - 1;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static boolean evaluateFrame(TftFrameOrchestrator orchestrator, int frameCount, int frameIndex, boolean forceRun, LineupContext context) {
        return orchestrator.isAdviceEligible(frameCount, frameIndex, forceRun, context);
    }

    public static String normalizeText(String raw) {
        String cleaned = cleanText2(raw);
        if (isBlank(cleaned)) return "";
        cleaned = stripBoundaryMarks(cleaned);
        StringBuilder sb = new StringBuilder(cleaned.length());
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            if (isRomanNumeral(c)) continue;
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    public static boolean isFrameReady(TftFrameOrchestrator orchestrator, AdviceTask token) {
        return orchestrator.isDeferredAdviceReady(token);
    }

    public static String cleanText2(String raw) {
        if (isBlank(raw)) return "";
        String cleaned = raw.replaceAll("\\s+", "");
        cleaned = cleaned.replaceAll("[|｜丨·•,，.。:：;；!！?？\\[\\]【】()（）<>《》\"'“”‘’/\\\\_\\-]+", "");
        cleaned = cleaned.trim();
        if (containsLetter(cleaned)) return cleaned;
        return "";
    }

    public static boolean checkFrameState(TftFrameOrchestrator orchestrator, AdviceTask token) {
        return orchestrator.tryDeliverAdvice(token);
    }

    public static String firstCleanLine(String text) {
        if (isBlank(text)) return "";
        String[] lines = text.trim().split("[\\r\\n]+");
        for (String line : lines) {
            String cleaned = cleanText2(line);
            if (!isBlank(cleaned)) return cleaned;
        }
        return "";
    }

    public static void setStartTime(TftFrameOrchestrator orchestrator, long value) {
        orchestrator.lastPauseTime = value;
    }

    public static void runFrameUpdate(TftFrameOrchestrator orchestrator, String[] lines, LineupContext context, int augmentCooldownMs, String ocrHit, int count, boolean spatialMismatch, long startMs) {
        orchestrator.processRuneFrame(lines, context, augmentCooldownMs, ocrHit, count, spatialMismatch, startMs);
    }

    public static String normalizeCreatureName(String raw) {
        if (isBlank(raw)) return "";
        String key = raw.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        if ("mamabeak".equals(key)) return "Crimson Razorbeak";
        if ("scuttlecrab".equals(key) || "scuttle crab".equals(key)) return "Rift Scuttler";
        return raw;
    }

    public static void processFrames(TftFrameOrchestrator orchestrator, String[] lines, LineupContext context) {
        orchestrator.refreshShop(lines, context);
    }

    public static String normalizeHyphens(String key) {
        if (key == null || key.trim().isEmpty()) return "";
        return key.trim().replace('-', '_');
    }

    public static void processTargetFrame(TftFrameOrchestrator orchestrator, String tts, PlayerState player, String key) {
        orchestrator.handleRankSettlement(tts, player, key);
    }

    public static String joinCleanLines(String raw) {
        if (isBlank(raw)) return "";
        StringBuilder out = new StringBuilder();
        for (String line : raw.trim().split("[\\r\\n]+")) {
            if (line == null) continue;
            String cleaned = line.replaceAll("[\\u0000-\\u001F\\u007F]", " ");
            cleaned = cleaned.replaceAll("\\s+", " ").trim();
            if (isBlank(cleaned) || !containsLetter(cleaned)) continue;
            if (out.length() > 0) out.append('；');
            out.append(cleaned);
            if (out.length() >= 500) break;
        }
        if (out.length() > 500) {
            return out.substring(0, 500);
        }
        return out.toString();
    }

    public static void setLastDuration(TftFrameOrchestrator orchestrator, long value) {
        orchestrator.lastDuration = value;
    }

    public static void updateFrame(TftFrameOrchestrator orchestrator, String text, LineupContext context, PlayerState player, String key) {
        orchestrator.dispatchStarGodAdvice(text, context, player, key);
    }

    public static boolean endsWithSymbol(String ocrText) {
        if (isBlank(ocrText)) return false;
        String trimmed = ocrText.trim();
        char c = trimmed.charAt(trimmed.length() - 1);
        return c == '＋'
                || c == '﹢'
                || isRomanNumeral(c)
                && c != 'Ⅰ' && c != 'Ⅱ' && c != 'Ⅲ';
    }
}
