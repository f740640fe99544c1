package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TftFrameOrchestrator implements Closeable {

    public static final class NamePair {
        public final String first;
        public final String second;

        public NamePair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    public volatile boolean fallbackArmed;
    public volatile long cloudRequestTimeMs;
    public volatile Candidate pendingRequest;
    public volatile LineupSwitchPreference frameState;
    public volatile Candidate activeAdvice;
    public volatile boolean fromCache;
    public Candidate lastAdvisedRequest;
    public volatile boolean loseStreakMuted;
    public volatile long cloudLastMillis;
    public volatile long lastPauseTime;
    public volatile boolean awaitingCallback;
    public volatile boolean ocrResultReady;
    public volatile boolean cancelled;
    public volatile long cloudFailureTime;
    public String currentScenario;
    public int attemptCount;
    public int retryCount;
    public volatile boolean attemptActive;
    public volatile boolean aborted;
    public volatile long deferredStartMillis;
    public volatile boolean busy;
    public volatile boolean advancePending;
    public volatile long adviceTimestampMs;
    public volatile Integer lastLevel;
    public volatile boolean dispatchBlocked;
    public int emptyFrameCount;
    public int observationCount;
    public volatile boolean retrying;
    public volatile boolean closed;
    public volatile boolean working;
    public volatile long lastLineupChangeTime;
    public SessionMonitor monitor;
    public volatile boolean finished;
    public volatile boolean active;
    public volatile long lastAccessTime;
    public volatile boolean engaged;
    public volatile long endTime;
    public volatile String confirmedName;
    public volatile boolean checking;
    public volatile String confirmedTag;
    public volatile boolean shutDown;
    public volatile boolean ocrEnabled;
    public volatile boolean released;
    public volatile boolean ready;
    public volatile long lastCheckTime;
    public volatile int state;
    public volatile LineupContext currentCard;
    public volatile boolean debugMode;
    public volatile int activeAttemptId;
    public volatile long lastDuration;
    public final CacheStore stateStore = new CacheStore();
    public final Set activeSet = Collections.synchronizedSet(new HashSet<>());
    public final Set activeSession = Collections.synchronizedSet(new HashSet<>());
    public final Set activeStages = new HashSet<>();
    /**
     * Generation counters start at 1.
     */
    public final AtomicInteger generation = new AtomicInteger(1);
    public final AtomicInteger attemptCounter = new AtomicInteger(1);
    public final RequestQueue pieceSnapshot = new RequestQueue();
    public final List history = new ArrayList<>();
    public final AtomicInteger cloudGeneration = new AtomicInteger(1);
    public final DictionaryIndex dictionary = new DictionaryIndex();
    public final Set handledKeys = new HashSet<>();
    public final CorrectionCache consumedLedger = new CorrectionCache();
    public final ProactiveHistory dedupFilter = new ProactiveHistory();
    public final List lastFullShop = new ArrayList<>();
    public final List lastAdvisedSet = new ArrayList<>();
    public final List frames = new ArrayList<>();
    public final LookupTable celebrationGate = new LookupTable();
    public final Set excludedNames = Collections.synchronizedSet(new HashSet<>());
    public final ThresholdTracker limiter = new ThresholdTracker(7);
    public final Set blockedNames = Collections.synchronizedSet(new HashSet<>());
    public final Context appContext;
    public final FrameData speaker;
    public final Runnable cleanupTask;
    public final TftRuntimeContext gameState;
    public final StrategyAdvisor configStore;
    public final PreparePhaseAdvisor eventBus;
    public final PreparePhaseAdvisor.RoundState callback;

    public TftFrameOrchestrator(Context context, FrameData speaker, Runnable cleanupTask) {
        // Holds the application context, so this object does not keep the caller's context alive.
        appContext = context.getApplicationContext();
        this.speaker = speaker;
        this.cleanupTask = cleanupTask;
        gameState = TftRuntimeContext.getInstance();
        configStore = new StrategyAdvisor(appContext);
        // Preloading starts as soon as the orchestrator is built.
        configStore.startPreload();
        eventBus = new PreparePhaseAdvisor(appContext);
        callback = new PreparePhaseAdvisor.RoundState();
    }

    public static void setConfirmedTag(TftFrameOrchestrator orchestrator, String confirmedTag) {
        orchestrator.confirmedTag = confirmedTag;
    }

    public static boolean isSkipReason(String reason) {
        return isCancelReason(reason);
    }

    public static String cleanText(String text) {
        return firstCleanLine(text);
    }

    /** Turns an "a-b" key into a * 10 + b; Integer.MAX_VALUE when it cannot be parsed. */
    public static int parseRangeKey(String text) {
        // For example, "4-5" gives 45. A leading or trailing dash leaves an empty part, which
        // fails to parse and yields MAX_VALUE.
        if (text != null && !text.trim().isEmpty()) {
            String[] parts = text.trim().split("-");
            if (parts.length != 2) {
                return Integer.MAX_VALUE;
            }
            int major;
            int minor;
            try {
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
            return major * 10 + minor;
        }
        return Integer.MAX_VALUE;
    }

    public static void setConfirmedName(TftFrameOrchestrator orchestrator, String confirmedName) {
        orchestrator.confirmedName = confirmedName;
    }

    public static String findCandidate(String text, List candidates) {
        return matchCandidate(text, candidates);
    }

    /** True when text is base with one to three extra leading characters. */
    public static boolean isPrefixedVariant(String base, String text) {
        if (base != null && text != null && base.length() >= 5 && text.length() > base.length()) {
            int extra = text.length() - base.length();
            if (extra >= 1 && extra <= 3 && text.endsWith(base)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the highest-scoring box of the given class that is at least one pixel wide and high. */
    public static DetectionBox pickBestDetection(List boxes, int classId) {
        DetectionBox best = null;
        if (boxes != null && !boxes.isEmpty()) {
            float bestScore = -1.0F;
            for (DetectionBox box : (List<DetectionBox>) boxes) {
                if (box != null && box.classId == classId) {
                    float width = Math.abs(box.right - box.left);
                    float height = Math.abs(box.bottom - box.top);
                    // A strict greater-than keeps the first box on equal scores. The first valid
                    // box is always taken because best is still null.
                    if (!(width < 1.0F) && !(height < 1.0F) && (best == null || box.score > bestScore)) {
                        bestScore = box.score;
                        best = box;
                    }
                }
            }
        }
        return best;
    }

    public static void setDeferredStartMillis(TftFrameOrchestrator orchestrator, long deferredStartMillis) {
        orchestrator.deferredStartMillis = deferredStartMillis;
    }

    /**
     * Appends at most eight values. The counter advances only after a value is appended.
     */
    public static void appendLimited(StringBuilder out, List values) {
        if (values != null && !values.isEmpty()) {
            Iterator iterator = values.iterator();
            int count = 0;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                appendToken(out, (String) iterator.next());
            } while (++count < 8);
        }
    }

    /**
     * Exact equality or containment succeeds before any distance check. Otherwise the edit
     * distance budget is round(0.34 * longer length), kept within 1..3, and at most 1 for lengths
     * up to 3. For example, lengths 5 and 5 give budget 2, and distance 2 gives similarity 0.6,
     * which passes. Length 4 gives budget 1.
     */
    public static boolean isFuzzyMatch(String first, String second) {
        if (!isBlank(first) && !isBlank(second)) {
            if (first.equals(second)) {
                return true;
            }
            int minLength = Math.min(first.length(), second.length());
            // A one-character string never fuzzy-matches, even by containment, unless it is equal.
            if (minLength < 2) {
                return false;
            }
            if (!first.contains(second) && !second.contains(first)) {
                int maxLength = Math.max(first.length(), second.length());
                int allowed;
                if (maxLength <= 3) {
                    allowed = 1;
                } else {
                    allowed = Math.min(3, Math.max(1, Math.round(maxLength * 0.34F)));
                }
                int distance = boundedEditDistance(first, second, allowed);
                if (distance > allowed) {
                    return false;
                }
                // Strings within the edit budget still need at least two shared characters (one
                // when the shorter is a single character).
                if (countSharedChars(first, second) < Math.min(2, minLength)) {
                    return false;
                }
                double similarity = 1.0 - (double) distance / maxLength;
                if (maxLength <= 3) {
                    return similarity >= 0.5;
                }
                return similarity >= 0.6;
            }
            return true;
        }
        return false;
    }

    public static void appendToken(StringBuilder out, String text) {
        if (!isBlank(text)) {
            // A '#' becomes '|', the same character used between tokens, so "a#b" reads like two
            // tokens in the key.
            String normalized = text.trim().replaceAll("\\s+", "").replace('#', '|');
            if (!normalized.isEmpty()) {
                if (out.length() > 0) {
                    out.append('|');
                }
                out.append(normalized);
                return;
            }
        }
    }

    /** Scores each name by keyword hits and occurrences in the card's title and detail. */
    public static String pickBestName(List names, LineupContext card) {
        if (names != null && !names.isEmpty()) {
            String detail = "";
            String title;
            if (card == null || (title = card.title) == null) {
                title = "";
            }
            if (card != null) {
                String cardDetail = card.detail;
                if (cardDetail != null) {
                    detail = cardDetail;
                }
            }
            List keywords;
            if (card == null || (keywords = card.keywords) == null) {
                keywords = Collections.EMPTY_LIST;
            }
            int bestScore = -1;
            String best = null;
            for (String name : (List<String>) names) {
                if (isBlank(name)) {
                    continue;
                }
                String cleaned = stripDecorations(LabelUtils.firstNonBlankLabel(name)).trim();
                String key = normalizeKey(cleaned);
                if (isBlank(key)) {
                    continue;
                }
                int keywordScore = 0;
                for (String keyword : (List<String>) keywords) {
                    String label = LabelUtils.firstNonBlankLabel(keyword);
                    // The keyword must contain the name's key, not the other way round.
                    if (!isBlank(label) && normalizeKey(label).contains(key)) {
                        keywordScore += 100;
                    }
                }
                int score = keywordScore + countOccurrences(title, cleaned) * 5 + countOccurrences(detail, cleaned);
                if (score > bestScore) {
                    best = cleaned;
                    bestScore = score;
                }
            }
            if (bestScore > 0) {
                return best;
            }
        }
        return null;
    }

    /**
     * Keeps the first clean line of each block, dropping blanks and duplicates in first-seen
     * order. Returns null when nothing remains.
     */
    public static RecognitionSnapshot buildSnapshot(String name, List blocks, String image) {
        if (blocks != null && !blocks.isEmpty()) {
            List cleaned = new ArrayList<>();
            for (String block : (List<String>) blocks) {
                String line = firstCleanLine(block);
                if (!isBlank(line) && !cleaned.contains(line)) {
                    cleaned.add(line);
                }
            }
            if (cleaned.isEmpty()) {
                return null;
            }
            return new RecognitionSnapshot(name, cleaned, image, System.currentTimeMillis());
        }
        return null;
    }

    /** Finds the name mentioned most often as a whole word, not followed by "+" or a roman numeral. */
    public static String pickMentionedName(List names, LineupContext card) {
        String best = null;
        if (card == null) {
            return null;
        }
        int bestScore = 0;
        for (String name : (List<String>) names) {
            String regex = "(?i)(?<![a-z0-9])" + Pattern.quote(name)
                    + "(?![a-z0-9+]|\\s*\\+|\\s+(?:I{1,3}|\u2160|\u2161)(?![a-z]))";
            int score = countMatches(card.title, regex) * 5 + countMatches(card.detail, regex);
            if (score > bestScore) {
                best = name;
                bestScore = score;
            }
        }
        return best;
    }

    public static String buildCardKey(LineupContext card) {
        if (card == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        appendToken(out, card.name);
        appendToken(out, card.label);
        appendLimited(out, card.traits);
        appendLimited(out, card.units);
        appendLimited(out, card.items);
        // Keys are capped at 240 characters, the same cap normalizeText uses.
        if (out.length() > 240) {
            return out.substring(0, 240);
        }
        return out.toString();
    }

    /** True when line looks like a short heading inside a longer multi-line text. */
    public static boolean isHeadingLine(String fullText, String line) {
        return !isBlank(line) && line.length() >= 2 && line.length() <= 48 && line.matches("[\\p{L}\\p{N} ++'\u2019\\-]+")
                && !line.matches("(?i)exit|back|loading|continue|\u9000\u51fa|\u8fd4\u56de|\u52a0\u8f7d\u4e2d")
                && fullText.length() - line.length() >= 12 && fullText.contains("\n");
    }

    /**
     * Missing ranks count as MAX_VALUE, and ties keep the earlier name. With no rank map the first
     * name is returned. An empty or null list returns "", not null.
     */
    public static String pickLowestRanked(List names, Map ranks) {
        Integer maxRank = Integer.MAX_VALUE;
        if (names != null && !names.isEmpty()) {
            String best = (String) names.get(0);
            int bestRank = ranks == null ? Integer.MAX_VALUE : ((Integer) ranks.getOrDefault(best, maxRank)).intValue();
            for (int index = 1; index < names.size(); index++) {
                String name = (String) names.get(index);
                int rank;
                if (ranks == null) {
                    rank = Integer.MAX_VALUE;
                } else {
                    rank = (Integer) ranks.getOrDefault(name, maxRank);
                }
                if (rank < bestRank) {
                    best = name;
                    bestRank = rank;
                }
            }
            return best;
        }
        return "";
    }

    public static Candidate getActiveAdvice(TftFrameOrchestrator orchestrator) {
        return orchestrator.activeAdvice;
    }

    /**
     * Blank names still get a separator so positions stay aligned. For example, ["a", "", "c"]
     * gives "a||c". Returns "" only when every position is blank.
     */
    public static String joinResolvedNames(String[] names, List candidates) {
        if (names != null && names.length != 0) {
            StringBuilder out = new StringBuilder();
            boolean anyResolved = false;
            for (int index = 0; index < names.length; index++) {
                if (index > 0) {
                    out.append('|');
                }
                String name = firstCleanLine(names[index]);
                String closest = findClosestCandidate(candidates, name);
                if (!isBlank(closest)) {
                    name = closest;
                }
                if (!isBlank(name)) {
                    anyResolved = true;
                }
                out.append(name);
            }
            if (anyResolved) {
                return out.toString();
            }
        }
        return "";
    }

    public static boolean isTtsPlaybackStart(String event) {
        return "melo_tts_playback_start".equals(event);
    }

    public static void setLastCheckTime(TftFrameOrchestrator orchestrator, long lastCheckTime) {
        orchestrator.lastCheckTime = lastCheckTime;
    }

    /**
     * The unit separator follows every keyword, including the last, and null keywords add an empty
     * entry. The signature therefore depends on keyword order and count.
     */
    public static String buildCardSignature(LineupContext card) {
        if (card == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        String name = card.name;
        out.append(name == null ? "" : name);
        out.append('|');
        String label = card.label;
        out.append(label == null ? "" : label);
        out.append('|');
        List keywords = card.keywords;
        if (keywords != null) {
            for (String keyword : (List<String>) keywords) {
                if (keyword == null) {
                    keyword = "";
                }
                out.append(keyword);
                out.append('\u001f');
            }
        }
        return out.toString();
    }

    /**
     * Levels outside 1..10 or null are rejected, which lets callers fall back to stage-derived
     * levels.
     */
    public static boolean isValidLevel(Integer level) {
        return level != null && level.intValue() >= 1 && level.intValue() <= 10;
    }

    /** Scales the bitmap up so that its shorter side is at least 32 pixels. */
    public static Bitmap ensureMinSize(Bitmap bitmap) {
        int minSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (minSide >= 32) {
            return bitmap;
        }
        float scale = 32.0F / minSide;
        return Bitmap.createScaledBitmap(bitmap, Math.max(32, Math.round(bitmap.getWidth() * scale)),
                Math.max(32, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Set getBlockedNames(TftFrameOrchestrator orchestrator) {
        return orchestrator.blockedNames;
    }

    public static String normalizeText(String text) {
        String key = sanitizeText(text).replaceAll("\\s+", "").replace('#', '|');
        return key.length() > 240 ? key.substring(0, 240) : key;
    }

    public static boolean isS18Device() {
        return "s18".equals(AppConfig.getInstance().appContext);
    }

    public static LookupTable getCelebrationGate(TftFrameOrchestrator orchestrator) {
        return orchestrator.celebrationGate;
    }

    public static String resolveDisplayName(String text, List primary, List secondary) {
        if (isBlank(text)) {
            return "";
        }
        String closest = findClosestCandidate(primary, text);
        if (!isBlank(closest)) {
            return LabelUtils.firstNonBlankLabel(closest);
        }
        String closestSecondary = findClosestCandidate(secondary, text);
        if (!isBlank(closestSecondary)) {
            return LabelUtils.firstNonBlankLabel(closestSecondary);
        }
        return LabelUtils.firstNonBlankLabel(text);
    }

    /** True when both lists have the same size and at least half of the first list is in the second. */
    public static boolean isMostlySame(List first, List second) {
        if (first != null && second != null) {
            if (first.size() != second.size()) {
                return false;
            }
            Set secondSet = new HashSet<>(second);
            int shared = 0;
            for (String value : (List<String>) first) {
                if (secondSet.contains(value)) {
                    shared++;
                }
            }
            if (shared >= (first.size() + 1) / 2) {
                return true;
            }
        }
        return false;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    public static void setEndTime(TftFrameOrchestrator orchestrator, long endTime) {
        orchestrator.endTime = endTime;
    }

    public static boolean isCancelReason(String reason) {
        return "request_cancelled".equals(reason) || "request_rejected".equals(reason) || "tts_skipped_voice_active".equals(reason)
                || "tts_skipped_resource_busy".equals(reason);
    }

    public static FrameData getSpeaker(TftFrameOrchestrator orchestrator) {
        return orchestrator.speaker;
    }

    /** True for characters in the Unicode number forms block (roman numerals). */
    public static boolean isRomanNumeral(char value) {
        return value >= '\u2160' && value <= '\u217f';
    }

    /**
     * The primary result is returned without a usability check. Only the fallback must be allowed
     * and usable.
     */
    public static AdviceResult chooseAdvice(boolean allowFallback, AdviceResult primary, AdviceResult fallback) {
        if (primary != null) {
            return primary;
        }
        if (allowFallback && fallback != null && fallback.isUsable()) {
            return fallback;
        }
        return null;
    }

    /** True for three valid slots with distinct keys, at least two of them known and different. */
    public static boolean hasDistinctAugments(List slots) {
        if (slots.size() != 3) {
            return false;
        }
        Set knownNames = new HashSet<>();
        Set keys = new HashSet<>();
        for (AugmentSlot slot : (List<AugmentSlot>) slots) {
            if (!"INVALID_OCR".equals(slot.source) && keys.add(slot.augmentKey)) {
                if (slot.isKnown()) {
                    knownNames.add(slot.canonicalName);
                }
                continue;
            }
            return false;
        }
        return knownNames.size() >= 2;
    }

    /**
     * An explicit level in 1..10 wins, then a level from the stage, then the fallback, then 4.
     * Stage keys map as follows: up to "1-4" (14) gives 3, up to "2-4" gives 4, "2-5" to "2-9"
     * gives 5, "3-x" gives 6, "4-x" gives 7, and anything later gives 8.
     */
    public static int extractLevelFromText(Integer level, String stage, Integer fallbackLevel) {
        if (isValidLevel(level)) {
            return level;
        }
        int stageKey = parseRangeKey(stage);
        if (stageKey != Integer.MAX_VALUE) {
            if (stageKey <= 14) {
                return 3;
            }
            if (stageKey <= 24) {
                return 4;
            }
            if (stageKey <= 29) {
                return 5;
            }
            if (stageKey <= 39) {
                return 6;
            }
            if (stageKey <= 49) {
                return 7;
            }
            return 8;
        }
        if (isValidLevel(fallbackLevel)) {
            return fallbackLevel;
        }
        return 4;
    }

    public static void setLastDuration(TftFrameOrchestrator orchestrator, long lastDuration) {
        orchestrator.lastDuration = lastDuration;
    }

    public static List cleanNames(String[] names) {
        List cleaned = new ArrayList<>();
        if (names != null && names.length != 0) {
            for (String name : names) {
                String line = firstCleanLine(name);
                if (!isBlank(line)) {
                    cleaned.add(line);
                }
            }
        }
        return cleaned;
    }

    /**
     * Works only on exactly three texts and otherwise returns an empty list. Each slot tries an
     * exact match, then a base match, then a dictionary lookup, stopping at the first non-blank
     * result. Alias keys are added to the options so an alias can match and then be mapped to its
     * canonical name.
     */
    public static List resolveAugmentSlots(String[] texts, List candidates, Map dictionary, Map aliases, Map displayNames) {
        List slots = new ArrayList<>();
        if (texts != null && texts.length == 3) {
            List options = new ArrayList<>(candidates);
            options.addAll(aliases.keySet());
            int next;
            for (int index = 0; index < texts.length; index = next) {
                String text = texts[index];
                String raw;
                if (text == null) {
                    raw = "";
                } else {
                    raw = text.trim();
                }
                String label = LabelUtils.firstNonBlankLabel(raw);
                boolean ignored = isIgnoredText(label);
                String match;
                if (ignored) {
                    match = null;
                } else {
                    match = matchExactCandidate(raw, options);
                }
                if (isBlank(match) && !ignored) {
                    match = resolveBaseMatch(raw, label, options, dictionary, aliases);
                }
                // Heading-like lines skip the dictionary lookup, and they are later tagged
                // DICTIONARY_MISS rather than INVALID_OCR.
                if (isBlank(match) && !ignored && !isHeadingLine(raw, label)) {
                    match = matchFromDictionary(raw, dictionary);
                }
                String canonical;
                if (isBlank(match)) {
                    canonical = "";
                } else {
                    canonical = (String) aliases.getOrDefault(match, match);
                }
                String source;
                if (!canonical.isEmpty()) {
                    source = "KNOWN";
                } else if (!ignored && !isHeadingLine(raw, label)) {
                    source = "INVALID_OCR";
                } else {
                    source = "DICTIONARY_MISS";
                }
                NamePair pair = splitNameTag(canonical.isEmpty() ? label : canonical, true);
                // The key joins source, name and tag, so a KNOWN slot and an unmatched slot with
                // the same text get different keys.
                String key = source + ":" + pair.first + ":" + pair.second;
                // Slot indices are 1-based.
                slots.add(new AugmentSlot(next = index + 1, raw, label, canonical,
                        (String) displayNames.getOrDefault(canonical, ""), source, key));
            }
        }
        return slots;
    }

    public static int getState(TftFrameOrchestrator orchestrator) {
        return orchestrator.state;
    }

    public static void setShutDown(TftFrameOrchestrator orchestrator, boolean shutDown) {
        orchestrator.shutDown = shutDown;
    }

    /**
     * Line breaks become " | " so a multi-line text fits on one log line.
     */
    public static String toLogLine(String text) {
        if (isBlank(text)) {
            return "(empty)";
        }
        return text.trim().replaceAll("[\\r\\n]+", " | ");
    }

    public static PreparePhaseAdvisor.RoundState getCallback(TftFrameOrchestrator orchestrator) {
        return orchestrator.callback;
    }

    public static void setState(TftFrameOrchestrator orchestrator, int state) {
        orchestrator.state = state;
    }

    public static void setReady(TftFrameOrchestrator orchestrator, boolean ready) {
        orchestrator.ready = ready;
    }

    /**
     * For example, "3.5 and 12" gives ["3.5", "12"]. Signs are not captured.
     */
    public static List extractNumbers(String text) {
        List numbers = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(text);
        while (matcher.find()) {
            numbers.add(matcher.group());
        }
        return numbers;
    }

    public static ProactiveHistory getDedupFilter(TftFrameOrchestrator orchestrator) {
        return orchestrator.dedupFilter;
    }

    public static void setOcrEnabled(TftFrameOrchestrator orchestrator, boolean ocrEnabled) {
        orchestrator.ocrEnabled = ocrEnabled;
    }

    public static boolean containsLetter(String text) {
        if (isBlank(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (Character.UnicodeScript.of(value) == Character.UnicodeScript.HAN || Character.isLetter(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two sides are split with different flags, so swapping the arguments can change the
     * result. An empty first name never matches.
     */
    public static boolean isSameNameTag(String first, String second) {
        NamePair firstPair = splitNameTag(LabelUtils.firstNonBlankLabel(first), true);
        NamePair secondPair = splitNameTag(LabelUtils.firstNonBlankLabel(second), false);
        return !firstPair.first.isEmpty() && firstPair.first.equals(secondPair.first) && firstPair.second.equals(secondPair.second);
    }

    public static AtomicInteger getCloudGeneration(TftFrameOrchestrator orchestrator) {
        return orchestrator.cloudGeneration;
    }

    public static void setFinished(TftFrameOrchestrator orchestrator, boolean finished) {
        orchestrator.finished = finished;
    }

    /** Counts characters of first that can be paired with distinct characters of second. */
    public static int countSharedChars(String first, String second) {
        boolean[] used = new boolean[second.length()];
        int shared = 0;
        for (int i = 0; i < first.length(); i++) {
            char value = first.charAt(i);
            for (int j = 0; j < second.length(); j++) {
                if (!used[j] && value == second.charAt(j)) {
                    used[j] = true;
                    shared++;
                    break;
                }
            }
        }
        return shared;
    }

    public static TftRuntimeContext getGameState(TftFrameOrchestrator orchestrator) {
        return orchestrator.gameState;
    }

    public static void setLastAdvisedRequest(TftFrameOrchestrator orchestrator, Candidate candidate) {
        orchestrator.lastAdvisedRequest = candidate;
    }

    public static int countMatches(String text, String regex) {
        boolean blank = isBlank(text);
        int count = 0;
        if (blank) {
            return 0;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public static boolean shouldAdviseCard(String event, LineupContext card, boolean muted, boolean pending) {
        return isAdviceTrigger(event) && card != null && !isBlank(card.label) && !muted && !pending;
    }

    public static void setAdvancePending(TftFrameOrchestrator orchestrator, boolean advancePending) {
        orchestrator.advancePending = advancePending;
    }

    /** Counts non-overlapping occurrences of part in text. */
    public static int countOccurrences(String text, String part) {
        boolean blank = isBlank(text);
        int from = 0;
        if (!blank && !isBlank(part)) {
            int count = 0;
            while (true) {
                int indexOf = text.indexOf(part, from);
                if (indexOf < 0) {
                    return count;
                }
                count++;
                from = indexOf + part.length();
            }
        }
        return 0;
    }

    public static boolean isSingleTrigger(int count, boolean first, boolean second) {
        return count == 1 && (first || second);
    }

    public static DictionaryIndex getDictionary(TftFrameOrchestrator orchestrator) {
        return orchestrator.dictionary;
    }

    public static void setBusy(TftFrameOrchestrator orchestrator, boolean busy) {
        orchestrator.busy = busy;
    }
}
