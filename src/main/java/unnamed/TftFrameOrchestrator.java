package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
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
    public final FrameSource configStore;
    public final PreparePhaseAdvisor eventBus;
    public final PreparePhaseAdvisor.RoundState callback;

    public TftFrameOrchestrator(Context context, FrameData speaker, Runnable cleanupTask) {
        // Holds the application context, so this object does not keep the caller's context alive.
        appContext = context.getApplicationContext();
        this.speaker = speaker;
        this.cleanupTask = cleanupTask;
        gameState = TftRuntimeContext.getInstance();
        configStore = new FrameSource(appContext);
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
        return findUniqueContained(text, candidates);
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
                int distance = editDistance(first, second, allowed);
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
            if (card == null || (title = card.lineName) == null) {
                title = "";
            }
            if (card != null) {
                String cardDetail = card.retrieveText;
                if (cardDetail != null) {
                    detail = cardDetail;
                }
            }
            List keywords;
            if (card == null || (keywords = card.hexNames) == null) {
                keywords = Collections.EMPTY_LIST;
            }
            int bestScore = -1;
            String best = null;
            for (String name : (List<String>) names) {
                if (isBlank(name)) {
                    continue;
                }
                String cleaned = stripBoundaryMarks(LabelUtils.firstNonBlankLabel(name)).trim();
                String key = normalizeText(cleaned);
                if (isBlank(key)) {
                    continue;
                }
                int keywordScore = 0;
                for (String keyword : (List<String>) keywords) {
                    String label = LabelUtils.firstNonBlankLabel(keyword);
                    // The keyword must contain the name's key, not the other way round.
                    if (!isBlank(label) && normalizeText(label).contains(key)) {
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
            int score = countMatches(card.lineName, regex) * 5 + countMatches(card.retrieveText, regex);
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
        appendToken(out, card.lineupId);
        appendToken(out, card.lineName);
        appendLimited(out, card.traits);
        appendLimited(out, card.coreHeroes);
        appendLimited(out, card.equipmentRecommendations);
        // Keys are capped at 240 characters, the same cap textSignature uses.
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
        String name = card.lineupId;
        out.append(name == null ? "" : name);
        out.append('|');
        String label = card.lineName;
        out.append(label == null ? "" : label);
        out.append('|');
        List keywords = card.hexNames;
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

    public static String textSignature(String text) {
        String key = cleanText2(text).replaceAll("\\s+", "").replace('#', '|');
        return key.length() > 240 ? key.substring(0, 240) : key;
    }

    public static boolean isS18Device() {
        return "s18".equals(AppConfig.currentBuildInfo().mode);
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
    public static PlayerState chooseAdvice(boolean allowFallback, PlayerState primary, PlayerState fallback) {
        if (primary != null) {
            return primary;
        }
        if (allowFallback && fallback != null && fallback.isPreparationPhase()) {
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
                    match = findFirstMatch(raw, options);
                }
                if (isBlank(match) && !ignored) {
                    match = resolveBaseMatch(raw, label, options, dictionary, aliases);
                }
                // Heading-like lines skip the dictionary lookup, and they are later tagged
                // DICTIONARY_MISS rather than INVALID_OCR.
                if (isBlank(match) && !ignored && !isHeadingLine(raw, label)) {
                    match = findBestKeyMatch(raw, dictionary);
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
                NamePair pair = parseSuffix(canonical.isEmpty() ? label : canonical, true);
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
        NamePair firstPair = parseSuffix(LabelUtils.firstNonBlankLabel(first), true);
        NamePair secondPair = parseSuffix(LabelUtils.firstNonBlankLabel(second), false);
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
        return isRuneStage(event) && card != null && !isBlank(card.lineName) && !muted && !pending;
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

    public static void setOcrResultReady(TftFrameOrchestrator orchestrator, boolean ocrResultReady) {
        orchestrator.ocrResultReady = ocrResultReady;
    }

    /** Stamps the star-god cooldown, which maybeDispatchStarGodAdvice counts from lastLineupChangeTime. */
    public static void markStarGodAdviceTime(TftFrameOrchestrator orchestrator, long time) {
        orchestrator.lastLineupChangeTime = time;
    }

    /** Stamps the win-streak comfort cooldown, counted from lastAccessTime. */
    public static void markWinStreakComfortTime(TftFrameOrchestrator orchestrator, long time) {
        orchestrator.lastAccessTime = time;
    }

    public static RuneBroadcastTracker getRuneBroadcastTracker(TftFrameOrchestrator orchestrator) {
        return orchestrator.runeBroadcastTracker;
    }

    /** A delivered pick marks the rune advice as spoken; the refresh hint (fromFallback false) does not. */
    public static void onRuneAdviceDelivered(TftFrameOrchestrator orchestrator, boolean fromFallback) {
        if (fromFallback) {
            orchestrator.runeSpoken = true;
        }
    }

    public static int getCount(TftFrameOrchestrator orchestrator) {
        return orchestrator.activeAttemptId;
    }

    public static void setCount(TftFrameOrchestrator orchestrator, int activeAttemptId) {
        orchestrator.activeAttemptId = activeAttemptId;
    }

    public static void setSkipped(TftFrameOrchestrator orchestrator, boolean attemptActive) {
        orchestrator.attemptActive = attemptActive;
    }

    /** Marks the 2-1 opening lineup as spoken (cancelled), so triggerLineupOpening stops retrying. */
    public static void setRecognizing(TftFrameOrchestrator orchestrator, boolean cancelled) {
        orchestrator.cancelled = cancelled;
    }

    public static void setLastCarryArrivalRejectMs(TftFrameOrchestrator orchestrator, long time) {
        orchestrator.lastCarryArrivalRejectMs = time;
    }

    public static void setCarryArrivalInFlight(TftFrameOrchestrator orchestrator, boolean inFlight) {
        orchestrator.carryArrivalInFlight = inFlight;
    }

    public static void setLoseStreakCelebrated(TftFrameOrchestrator orchestrator, boolean celebrated) {
        orchestrator.loseStreakMuted = celebrated;
    }

    /** Stamps the streak celebration cooldown, counted from cloudLastMillis. */
    public static void setStreakRetryAt(TftFrameOrchestrator orchestrator, long time) {
        orchestrator.cloudLastMillis = time;
    }

    /** Text with no letter or Han character (digits, symbols, stray marks) is not matched against the dictionary. */
    public static boolean isIgnoredText(String text) {
        return !containsLetter(text);
    }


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
    public volatile boolean active2;
    public volatile long lastRequestTime;
    public volatile long lastResultTime;
    public volatile boolean busy2;
    public volatile boolean running;
    public volatile boolean cancelled2;

    // Crops the box area out of the source with a small margin around it.
    public static Bitmap cropToRegion(Bitmap source, DetectionBox box) {
        if (source.isRecycled()) return null;
        int sw = source.getWidth();
        int sh = source.getHeight();
        if (sw <= 0 || sh <= 0) return null;

        float left = Math.min(box.left, box.right);
        float top = Math.min(box.top, box.bottom);
        float right = Math.max(box.left, box.right);
        float bottom = Math.max(box.top, box.bottom);

        float width = right - left;
        float height = bottom - top;
        if (width < 1f || height < 1f) return null;

        int padX = Math.max(8, Math.round(width * 0.04F));
        int padY = Math.max(8, Math.round(height * 0.04F));

        int x0 = clamp((int) Math.floor(left) - padX, 0, sw);
        int y0 = clamp((int) Math.floor(top) - padY, 0, sh);
        int x1 = clamp((int) Math.ceil(right) + padX, 0, sw);
        int y1 = clamp((int) Math.ceil(bottom) + padY, 0, sh);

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

    public static boolean isTypeThree(String key, int count) {
        if (count == 3) return true;
        return false;
    }

    public static Set getPendingKeys(TftFrameOrchestrator orchestrator) {
        return orchestrator.excludedNames;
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
        if (context == null || context.hexNames == null || context.hexNames.isEmpty()) return true;

        List matches = matchAllOcrCandidates(context.hexNames, candidates, "[符文选择][2-1云端兜底]");
        return matches.isEmpty();
    }

    public static void setCancelled(TftFrameOrchestrator orchestrator, boolean value) {
        orchestrator.cancelled2 = value;
    }

    public static boolean isEnabled() {
        return AppConfig.isEnglish();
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
        if (player == null || !player.isPreparationPhase()) return true;
        return player.getBoardUnits().isEmpty() && player.getBenchUnits().isEmpty();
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
            if (!slot.isKnown()) continue;
            for (Object candidate : candidates) {
                if (isSameNameTag(slot.canonicalName, (String) candidate)) {
                    out.add(slot.canonicalName);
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
            if (!isFuzzyMatch(normalizedValue, normalizedOcr)) continue;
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

    public static void applyFrameResult(TftFrameOrchestrator orchestrator, Candidate task, String result) {
        orchestrator.deferIfCurrent(task, result);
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
        orchestrator.scheduleRuneRetry(elapsedMs, tts);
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
        return orchestrator.processRuneBroadcastStatus(nowMs, normalized, lastKey);
    }

    public static String findFirstMatch(String text, List keys) {
        String[] lines = text.split("[\\r\\n]+");
        for (String line : lines) {
            for (Object obj : keys) {
                String key = (String) obj;
                if (isSameNameTag(line, key) || matchesRomanSuffix(line, key)) {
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
                        || isPrefixedVariant(part.first, keyPart.first)) {
                    if (best != null && !isSameNameTag(best, key)) {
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
            if (match != null && !isSameNameTag(match, normalizedKey)) return null;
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
        return orchestrator.canDispatchAdvice(frameCount, frameIndex, forceRun, context);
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

    public static boolean isFrameReady(TftFrameOrchestrator orchestrator, Candidate token) {
        return orchestrator.isAdviceStillValid(token);
    }

    public static String cleanText2(String raw) {
        if (isBlank(raw)) return "";
        String cleaned = raw.replaceAll("\\s+", "");
        cleaned = cleaned.replaceAll("[|｜丨·•,，.。:：;；!！?？\\[\\]【】()（）<>《》\"'“”‘’/\\\\_\\-]+", "");
        cleaned = cleaned.trim();
        if (containsLetter(cleaned)) return cleaned;
        return "";
    }

    public static boolean checkFrameState(TftFrameOrchestrator orchestrator, Candidate token) {
        return orchestrator.deliverAdvice(token);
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

    public static void updateFrame(TftFrameOrchestrator orchestrator, String text, LineupContext context, PlayerState player, String key) {
        orchestrator.maybeDispatchStarGodAdvice(text, context, player, key);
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

    /**
     * Per-match coordinator for frame advice and proactive spoken prompts. resetMatchState clears the
     * match-scoped fields, and the generation counters let late callbacks from an earlier match detect
     * that they are stale.
     */
    public final Set activeSet2 = Collections.synchronizedSet(new HashSet());
    public final DictionaryIndex dictionaryIndex = new DictionaryIndex();
    public int attemptCount2;
    public volatile boolean closed2;
    public volatile boolean closed3;

    /**
     * Static forwarders let the anonymous listeners and outside callers reach instance members.
     */
    public static void setAdviceTimestamp(TftFrameOrchestrator orchestrator, long timestamp) {
        orchestrator.adviceTimestampMs = timestamp;
    }

    public static void callTrackActiveStage(TftFrameOrchestrator orchestrator, int stageOrder) {
        orchestrator.trackActiveStage(stageOrder);
    }

    public static void setCloudFailureTime(TftFrameOrchestrator orchestrator, long time) {
        orchestrator.cloudFailureTime = time;
    }

    public static void callRunIfGenerationCurrent(TftFrameOrchestrator orchestrator, int expectedGeneration,
            Runnable runnable) {
        orchestrator.runIfGenerationCurrent(expectedGeneration, runnable);
    }

    /**
     * Accepts I, V and X in either case and nothing else. A string such as "IV" must be checked
     * one char at a time.
     */
    public static boolean isRomanNumeralChar(char ch) {
        return ch == 'I' || ch == 'V' || ch == 'X' || ch == 'i' || ch == 'v' || ch == 'x';
    }

    public static void setCurrentScenario(TftFrameOrchestrator orchestrator, String scenario) {
        orchestrator.currentScenario = scenario;
    }

    public static String callNormalizeText(String text) {
        return normalizeText(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean callIsBlank(String text) {
        return isBlank(text);
    }

    /**
     * Normalizes before comparing, so any form normalizeHyphens maps to "2_1" or "2_2" counts.
     * isRuneStage also decides whether advice can expire.
     */
    public static boolean isRuneStage(String stage) {
        String normalized = normalizeHyphens(stage);
        return "2_1".equals(normalized) || "2_2".equals(normalized);
    }

    public static boolean callIsSpeakingEvent(String event) {
        return isTtsPlaybackStart(event);
    }

    /**
     * Compares the raw string without normalization, unlike isRuneStage, so callers must pass an
     * already normalized stage.
     */
    public static boolean isTrackedEarlyStage(String stage) {
        return "1_4".equals(stage) || "2_1".equals(stage) || "2_2".equals(stage);
    }

    public final boolean hasNoPendingState() {
        return this.activeStages.isEmpty() && currentAdviceLineup() == null;
    }

    public final void maybeDispatchStarGodAdvice(String rawText, LineupContext lineup, PlayerState snapshot,
            String extra) {
        String text = joinCleanLines(rawText);
        if (text.isEmpty()) {
            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] OCR empty, skip");
            return;
        }
        String signature = textSignature(text);
        String lineupId = buildCardSignature(lineup);
        // reserve returns null when this text signature was already taken for this lineup. That
        // blocks repeating the same OCR result twice. The reservation is confirmed only once
        // speech actually starts.
        CorrectionCache.Reservation reservation = consumedLedger.reserve(signature, lineupId);
        if (reservation == null) {
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] duplicate consumed, signature=" + signature + "#"
                    + lineupId);
            return;
        }
        // 8000 ms cooldown from lastLineupChangeTime. A value of 0 or less means no timestamp yet,
        // so the check passes. Example: a rejection at 100000 ms elapsed blocks retries until
        // 108000 ms.
        if ((lastLineupChangeTime <= 0L || SystemClock.elapsedRealtime() - lastLineupChangeTime >= 8000L)
                && !isVoiceInteractionBlocking("[\u661f\u795e\u63a8\u8350] \u64ad\u62a5")
                && speaker.isSceneEnabled("star-god-advice")) {
            // The speaker is checked after the reservation is taken. A busy skip returns without
            // confirming that reservation.
            if (speaker.isSpeechBusy()) {
                AppLogger.info("TftFrameOrchestrator", "star god advice skipped because speaker busy after OCR");
                return;
            }
            String prompt = StarGodAdvicePrompt.build(text, lineup, snapshot, extra, isEnabled());
            // Marked before dispatch so overlapping triggers see it. The listener or the rejection
            // branch below must clear it, or this scene stays blocked.
            active2 = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                // Per-dispatch flags, so confirm and recordReply run at most once even when
                // several speaking events arrive.
                public boolean recorded;
                public boolean confirmed;
                public String reply = "";

                @Override
                public void onChunk(String event) {
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] " + event);
                    if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                        if (!confirmed) {
                            confirmed = true;
                            TftFrameOrchestrator.getCorrectionCache(TftFrameOrchestrator.this).confirm(reservation);
                        }
                        // The reply may arrive after the first speaking event. Recording waits for
                        // a non-empty reply, so a later speaking event can still record it.
                        if (!recorded && !TextUtils.isEmpty(reply)) {
                            recorded = true;
                            TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText("star_god_advice", reply);
                        }
                    }
                    // Only playback completion or queueing releases the busy state. A queued
                    // request therefore frees the scene before it is heard.
                    if (!"melo_tts_playback_complete".equals(event) && !"request_queued".equals(event)) {
                        return;
                    }
                    // The cooldown is stamped when the request is queued, not when playback ends.
                    if ("request_queued".equals(event)) {
                        TftFrameOrchestrator.markStarGodAdviceTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                    }
                    TftFrameOrchestrator.setHasResult(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onError(String code, String message) {
                    AppLogger.error("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] " + code + ": " + message);
                    // Errors also stamp the time, so the cooldown applies after a failure as well.
                    TftFrameOrchestrator.markStarGodAdviceTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                    TftFrameOrchestrator.setHasResult(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onReply(String text) {
                    // A null reply becomes "" so the isEmpty check and the string concatenation
                    // work.
                    reply = text == null ? "" : text;
                    AppLogger.info("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] \u4e91\u7aefLLM\u56de\u590d: " + reply);
                }
            })) {
                AppLogger.error("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] cloud speaker not accepted");
                // A rejected dispatch restarts the 8000 ms cooldown and releases the in-flight
                // flag.
                lastLineupChangeTime = SystemClock.elapsedRealtime();
                active2 = false;
            }
        }
    }

    public final void maybeDispatchVictoryCelebration(boolean won, PlayerState snapshot, String extra) {
        // fromCache is set before dispatch and cleared only on rejection or by resetMatchState. At
        // most one celebration goes out per match unless dispatch fails.
        if (won && !checking && !fromCache && !isVoiceInteractionBlocking("[\u80dc\u5229\u5e86\u795d]")
                && speaker.isSceneEnabled("victory-celebration") && !speaker.isSpeechBusy()) {
            String prompt = SettlementPromptBuilder.buildPrompt(1, snapshot, extra, isEnabled());
            fromCache = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                public boolean recorded;
                public String reply = "";

                @Override
                public void onChunk(String event) {
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] " + event);
                    if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                        TftFrameOrchestrator.setSkipNext(TftFrameOrchestrator.this, true);
                        if (!recorded && !TextUtils.isEmpty(reply)) {
                            recorded = true;
                            TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText("victory_celebration", reply);
                        }
                    }
                    if (!"melo_tts_playback_complete".equals(event) && !"request_queued".equals(event)) {
                        return;
                    }
                    TftFrameOrchestrator.setFromCache(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onError(String code, String message) {
                    AppLogger.error("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] " + code + ": " + message);
                    TftFrameOrchestrator.setFromCache(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onReply(String text) {
                    reply = text == null ? "" : text;
                    AppLogger.info("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] \u4e91\u7aefLLM\u56de\u590d: " + reply);
                }
            })) {
                AppLogger.error("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] cloud speaker not accepted");
                fromCache = false;
            }
        }
    }

    /**
     * Returns false when there is no snapshot yet. signature must not be null.
     */
    public final boolean isCurrentSignature(String signature, boolean withPieces) {
        PlayerState snapshot = gameState.getTeamInfo();
        return snapshot != null && signature.equals(snapshotSignature(snapshot, withPieces));
    }

    public final void maybeDispatchWinStreakBrokenComfort(PlayerState snapshot, String extra) {
        if (snapshot != null) {
            // Called before the other gates, so the tracker receives every non-null snapshot even
            // when dispatch is suppressed.
            ThresholdTracker.Result result = limiter.detectBrokenStreak(snapshot.getWinStreak(), snapshot.getLoseStreak());
            // fallbackArmed marks a comfort prompt in flight. lastAccessTime gives the same 8000
            // ms cooldown as the other scenes, with 0 meaning none yet.
            if (result != null && !fallbackArmed
                    && (lastAccessTime <= 0L || SystemClock.elapsedRealtime() - lastAccessTime >= 8000L)
                    && !isVoiceInteractionBlocking("[\u8fde\u80dc\u88ab\u65ad]") && speaker.isSceneEnabled("win-streak-broken-comfort")) {
                if (speaker.isSpeechBusy()) {
                    AppLogger.info("TftFrameOrchestrator", "win streak broken comfort skipped because speaker busy");
                    return;
                }
                int streak = result.streak();
                String prompt = SituationPromptBuilder.buildSituationPrompt(streak, snapshot, extra);
                fallbackArmed = true;
                AppLogger.info("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak
                        + "\u8fde\u80dc] dispatching cloud LLM prompt:\n" + prompt);
                if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                    public boolean recorded;
                    public boolean handled;
                    public String reply = "";

                    @Override
                    public void onChunk(String event) {
                        AppLogger.info("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak + "\u8fde\u80dc] " + event);
                        if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                            if (!handled) {
                                handled = true;
                                // markHandled runs once per dispatch, on the first speaking event
                                // only.
                                TftFrameOrchestrator.getTextCache(TftFrameOrchestrator.this).markHandled();
                            }
                            if (!recorded && !TextUtils.isEmpty(reply)) {
                                recorded = true;
                                TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this)
                                        .saveProactiveText("win_streak_broken_comfort", reply);
                            }
                        }
                        if (!"melo_tts_playback_complete".equals(event) && !"request_queued".equals(event)) {
                            return;
                        }
                        TftFrameOrchestrator.setResetPending(TftFrameOrchestrator.this, false);
                    }

                    @Override
                    public void onError(String code, String message) {
                        AppLogger.error("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak + "\u8fde\u80dc] " + code
                                + ": " + message);
                        // Errors stamp the cooldown time before the busy state is released.
                        TftFrameOrchestrator.markWinStreakComfortTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                        TftFrameOrchestrator.setResetPending(TftFrameOrchestrator.this, false);
                    }

                    @Override
                    public void onReply(String text) {
                        reply = text == null ? "" : text;
                        AppLogger.info("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak
                                + "\u8fde\u80dc] \u4e91\u7aefLLM\u56de\u590d: " + reply);
                    }
                })) {
                    AppLogger.error("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak
                            + "\u8fde\u80dc] cloud speaker not accepted");
                    // A rejected dispatch restarts the cooldown and disarms the in-flight flag.
                    lastAccessTime = SystemClock.elapsedRealtime();
                    fallbackArmed = false;
                }
            }
        }
    }

    /**
     * Returns the first candidate, in candidate order and trimmed, whose name matches a trimmed
     * unit name and is not blocked. Returns null for null or empty inputs or when nothing matches.
     * Example: candidates [" A", "B"] and units ["B", "A "] give "A".
     */
    public final String findFirstUnblockedName(List candidates, List units) {
        if (candidates != null && !candidates.isEmpty() && units != null && !units.isEmpty()) {
            Set names = new HashSet<>();
            for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) units) {
                if (unit != null && !isBlank(unit.name)) {
                    names.add(unit.name.trim());
                }
            }
            for (String candidate : (List<String>) candidates) {
                if (isBlank(candidate)) {
                    continue;
                }
                String name = candidate.trim();
                if (blockedNames.contains(name) || !names.contains(name)) {
                    continue;
                }
                return name;
            }
        }
        return null;
    }

    /**
     * Rejects advice from an older generation, or advice that arrives while the game is paused or
     * closing. A null lineup skips the lineup check.
     */
    public final boolean canDispatchAdvice(int adviceGeneration, int stageOrder, boolean forced, LineupContext lineup) {
        if (isGenerationCurrent(adviceGeneration) && !gameState.isJoinPending() && !gameState.hasPendingLineup()) {
            int currentOrder = parseRangeKey(gameState.getActiveName());
            // Advice for an earlier stage is stale once the game has moved past it, unless forced.
            if (!forced && currentOrder != Integer.MAX_VALUE && currentOrder > stageOrder) {
                return false;
            }
            return lineup == null || isSameLineup(gameState.getCurrentLineup(), lineup);
        }
        return false;
    }

    public final boolean isAdviceStillValid(Candidate advice) {
        // Same match, not expired, and still dispatchable. The lineup is not compared here.
        if (Candidate.getVersion(advice) == gameState.getResetCount() && !isAdviceExpired(advice)
                && canDispatchAdvice(Candidate.getGeneration(advice), Candidate.getRoundIndex(advice),
                        Candidate.isRtc(advice), null)) {
            // In season "s18", non-forced advice must also match the current preparation board,
            // including pieces. With no snapshot at all it stays valid.
            if (!Candidate.isRtc(advice) && "s18".equals(AppConfig.currentBuildInfo().mode)) {
                PlayerState snapshot = gameState.getTeamInfo();
                if (snapshot != null && (!snapshot.isPreparationPhase()
                        || !Candidate.getSignature(advice).equals(snapshotSignature(snapshot, true)))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * First three-star unit in list order whose cost is at least 4 and whose trimmed name is not
     * excluded. Returns null otherwise.
     */
    public final String findThreeStarCandidate(List units) {
        if (units != null && !units.isEmpty()) {
            for (PlayerState.BoardUnit unit : (List<PlayerState.BoardUnit>) units) {
                if (unit != null && !isBlank(unit.name) && unit.stars == 3) {
                    String name = unit.name.trim();
                    if (excludedNames.contains(name) || eventBus.getHeroCost(name) < 4) {
                        continue;
                    }
                    return name;
                }
            }
        }
        return null;
    }

    public final void recordRuneObservation(RecognitionSnapshot.RecognitionState source, List options, String stage, int index) {
        recordRuneObservationAt(source, options, stage, index, System.currentTimeMillis());
    }

    /**
     * With pieces the form is "stage|pieces=...". Example: stage "2_1" and pieces "X" give
     * "2_1|pieces=X". An empty stage or empty pieces gives "". Without pieces it is the trimmed
     * lineup text, or "" when that is null.
     */
    public final String snapshotSignature(PlayerState snapshot, boolean withPieces) {
        String empty = "";
        if (withPieces) {
            String stage = normalizeHyphens(snapshot.getStage());
            String pieces = RequestQueue.describePieces(snapshot);
            return !stage.isEmpty() && !pieces.isEmpty() ? stage + "|pieces=" + pieces : empty;
        }
        if (snapshot.toString() == null) {
            return "";
        }
        return snapshot.toString().trim();
    }

    public final boolean matchesConfirmedLineup(LineupContext lineup) {
        return matchesLineup(lineup, confirmedName, confirmedTag);
    }

    public final void recordRuneObservationAt(RecognitionSnapshot.RecognitionState source, List options, String stage, int index,
            long timestamp) {
        // Rune observations carry only the options and source; the other fields are empty.
        RecognitionSnapshot observation = new RecognitionSnapshot("rune", Collections.EMPTY_LIST, "", timestamp, options, source);
        gameState.updateRecognition(observation);
        RecognitionDiagnostics.logRuneChoiceContext("observation", observation, stage, index);
    }

    /**
     * Ignores candidates that are stale, from another match, or expired. An existing deferred item
     * survives unless the candidate is the same task or supersedes it.
     */
    public final void deferAdvice(Candidate candidate, String reason) {
        if (isGenerationCurrent(Candidate.getGeneration(candidate)) && Candidate.getVersion(candidate) == gameState.getResetCount()
                && !isAdviceExpired(candidate)) {
            Candidate existing = pendingRequest;
            if (existing != null && !Candidate.isSame(candidate, existing) && !Candidate.supersedes(candidate, existing)) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor kept existing deferred advice: reason=" + reason + ", existingStage="
                        + Candidate.getStage(existing) + ", candidateStage=" + Candidate.getStage(candidate));
                return;
            }
            pendingRequest = candidate;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor deferred: " + reason + ", stage=" + Candidate.getStage(candidate) + ", signature="
                    + Candidate.getSignature(candidate));
        }
    }

    /**
     * When both names are present, the trimmed names decide. Otherwise matching falls back to the
     * expected name and tag. A null on either side never matches.
     */
    public final boolean isSameLineup(LineupContext current, LineupContext expected) {
        if (current != null && expected != null) {
            if (!isBlank(current.lineupId) && !isBlank(expected.lineupId)) {
                return current.lineupId.trim().equals(expected.lineupId.trim());
            }
            return matchesLineup(current, expected.lineupId, expected.lineName);
        }
        return false;
    }

    public final void pushPreparationSnapshot(PlayerState snapshot) {
        if (snapshot != null && snapshot.isPreparationPhase()) {
            speaker.onPlayerState(snapshot);
        }
    }

    /**
     * Records both the advice's stage and the game's current stage. Integer.MAX_VALUE marks an
     * unparsed stage and is not stored.
     */
    public final void trackActiveStage(int stageOrder) {
        if (stageOrder != Integer.MAX_VALUE) {
            activeStages.add(stageOrder);
        }
        int currentOrder = parseRangeKey(gameState.getActiveName());
        if (currentOrder != Integer.MAX_VALUE) {
            activeStages.add(currentOrder);
        }
    }

    /**
     * Only non-forced advice for rune stages expires. expiresAt must use the
     * SystemClock.elapsedRealtime timebase.
     */
    public final boolean isAdviceExpired(Candidate advice) {
        return !Candidate.isRtc(advice) && isRuneStage(Candidate.getStage(advice))
                && SystemClock.elapsedRealtime() >= Candidate.getDeadlineMs(advice);
    }

    /**
     * Shares the monitor with runIfGenerationCurrent, so a guarded runnable never interleaves with
     * a reset. Once the generation is bumped, runnables captured earlier do nothing.
     */
    public final synchronized void resetMatchState(String str) {
        this.currentCard = null;
        this.state = 0;
        this.activeAttemptId++;
        this.currentScenario = null;
        this.dictionaryIndex.clear();
        this.handledKeys.clear();
        this.cloudGeneration.incrementAndGet();
        this.speaker.cancelSpeech();
        this.generation.incrementAndGet();
        this.activeSet.clear();
        this.activeSet2.clear();
        this.activeStages.clear();
        this.pendingRequest = null;
        this.activeAdvice = null;
        this.lastAdvisedRequest = null;
        this.confirmedName = null;
        this.confirmedTag = null;
        this.closed3 = false;
        this.attemptActive = false;
        this.cancelled = false;
        this.pieceSnapshot.clear();
        this.advancePending = false;
        this.ready = false;
        this.busy = false;
        this.cloudFailureTime = 0L;
        this.history.clear();
        this.observationCount = 0;
        // attemptCount is read before it is zeroed below, so this log fires only when a previous
        // panel was evaluated.
        if (this.attemptCount > 0) {
            this.dictionaryIndex.clear();
            AppLogger.info("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][S18] \u65b0\u9762\u677f\u8fdb\u5165: cleared previous evaluation state");
        }
        this.attemptCount = 0;
        this.consumedLedger.clear();
        this.active = false;
        this.active2 = false;
        this.lastLineupChangeTime = 0L;
        this.dedupFilter.clear();
        this.ocrEnabled = false;
        this.dispatchBlocked = false;
        this.adviceTimestampMs = 0L;
        this.lastLevel = null;
        this.closed = false;
        this.lastFullShop.clear();
        this.lastAdvisedSet.clear();
        this.frames.clear();
        this.attemptCount2 = 0;
        this.emptyFrameCount = 0;
        this.checking = false;
        this.fromCache = false;
        this.celebrationGate.clear();
        this.debugMode = false;
        this.lastCheckTime = 0L;
        this.ocrResultReady = false;
        this.lastDuration = 0L;
        this.frameState = null;
        this.finished = false;
        this.excludedNames.clear();
        this.retrying = false;
        this.lastPauseTime = 0L;
        this.busy2 = false;
        this.loseStreakMuted = false;
        this.cancelled2 = false;
        this.cloudLastMillis = 0L;
        this.limiter.reset();
        this.fallbackArmed = false;
        this.lastAccessTime = 0L;
        this.blockedNames.clear();
        this.awaitingCallback = false;
        this.cloudRequestTimeMs = 0L;
        this.callback.reset();
        this.gameState.reset();
        AppLogger.info("TftFrameOrchestrator", "match-scoped state reset: " + str);
    }

    public final boolean clearActiveAdvice(Candidate advice, String reason) {
        Candidate current = activeAdvice;
        if (current != null && Candidate.isSame(advice, current)) {
            activeAdvice = null;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor cleared active advice: " + reason + ", stage=" + Candidate.getStage(current));
            return true;
        }
        return false;
    }

    public final void clearLastFullShopIfSame(List shop) {
        // List.equals compares elements in order. The same items in a different order are kept.
        if (shop != null && lastFullShop.equals(shop)) {
            lastFullShop.clear();
        }
    }

    public final void clearDeferredAdvice(String reason) {
        Candidate deferred = pendingRequest;
        if (deferred == null) {
            return;
        }
        pendingRequest = null;
        AppLogger.info("TftFrameOrchestrator",
                "StrategyAdvisor cleared deferred advice: " + reason + ", stage=" + Candidate.getStage(deferred));
    }

    public final boolean clearDeferredAdviceIfSame(Candidate advice, String reason) {
        Candidate deferred = pendingRequest;
        if (deferred != null && Candidate.isSame(advice, deferred)) {
            pendingRequest = null;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor cleared deferred advice: " + reason + ", stage=" + Candidate.getStage(deferred));
            return true;
        }
        return false;
    }

    public final void releaseHandledStage(Candidate advice) {
        if (Candidate.getVersion(advice) == gameState.getResetCount()) {
            activeSet2.remove(Candidate.getStage(advice));
        }
    }

    /**
     * The stage is released in finally, even if deliverAdvice throws. After a reset the
     * generation differs and the release is skipped; the reset has already cleared activeSet2.
     */
    public final void dispatchDeferredAdvice(Candidate advice) {
        try {
            if (!isGenerationCurrent(Candidate.getGeneration(advice))) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped deferred dispatch: stale generation, stage=" + Candidate.getStage(advice));
                return;
            }
            deliverAdvice(advice, true);
        } finally {
            runIfGenerationCurrent(Candidate.getGeneration(advice), () -> releaseHandledStage(advice));
        }
    }

    /**
     * A null snapshot is replaced only while a lineup switch is pending (finished). Then the
     * cached snapshot is reused if it is a preparation snapshot, otherwise the result is null.
     */
    public final PlayerState resolveLineupSwitchSnapshot(PlayerState snapshot) {
        if (snapshot == null) {
            if (!finished) {
                return snapshot;
            }
            PlayerState cached = gameState.getTeamInfo();
            if (cached != null && cached.isPreparationPhase()) {
                long capturedAt = cached.getTimestampMs();
                // ageMs is -1 when the capture time is unknown. It is clamped at 0 because the
                // wall clock can step backwards.
                long ageMs = capturedAt <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - capturedAt);
                AppLogger.info("TftFrameOrchestrator",
                        "RTC lineup switch reuses cached preparation snapshot, stage=" + normalizeHyphens(cached.getStage())
                        + ", ageMs=" + ageMs);
                return cached;
            }
            return null;
        }
        return snapshot;
    }

    /**
     * Read-and-clear: the preference is returned once, and later calls return null until it is set
     * again.
     */
    public final LineupSwitchPreference takeLineupSwitchPreference() {
        LineupSwitchPreference preference = frameState;
        frameState = null;
        return preference;
    }

    /**
     * The deferred copy is dropped only if it is this same task. A different pending task survives
     * delivery.
     */
    public final void onAdviceDelivered(Candidate advice) {
        activeAdvice = null;
        confirmedName = Candidate.namePair(advice).first;
        confirmedTag = Candidate.namePair(advice).second;
        lastAdvisedRequest = null;
        trackActiveStage(Candidate.getRoundIndex(advice));
        markKeyHandled(Candidate.getStage(advice));
        if (Candidate.isSame(advice, pendingRequest)) {
            pendingRequest = null;
        }
    }

    /**
     * closed2 blocks every runnable regardless of generation.
     */
    public final synchronized void runIfGenerationCurrent(int expectedGeneration, Runnable runnable) {
        if (!closed2 && generation.get() == expectedGeneration) {
            runnable.run();
        }
    }

    /**
     * Read-and-clear of the pending lineup-switch flag. It returns true at most once per set.
     */
    public final boolean consumeLineupSwitchPending() {
        boolean pending = finished;
        finished = false;
        return pending;
    }

    public final void replaceLastAdvisedSet(List names) {
        // names must not be null; addAll would throw after the list was already cleared.
        lastAdvisedSet.clear();
        lastAdvisedSet.addAll(names);
    }

    public final void onFullShopConsumed(List shop) {
        clearLastFullShopIfSame(shop);
    }

    public final void warmUpSpeaker() {
        speaker.prewarmPrimaryTts("projection-startup");
    }

    public volatile boolean streakActive;
    public Candidate openingAdvice;
    public volatile long lastVoiceBusyLogMs;
    public volatile boolean runeActive;
    public volatile boolean runeSpoken;
    public volatile boolean cloudRuneInFlight;
    public int runeAttempts;
    public int runeMisses;
    public volatile boolean celebrating;
    public final LineupSwitchGate switchGate = new LineupSwitchGate();
    public final List runeOptions = new ArrayList<>();

    public static final class TextPair {
        public final String first;
        public final String second;

        public TextPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Speech callbacks for one advice candidate, bound to the session generation current at
     * dispatch. The finished flag ends the listener before playback starts; the speaking flag
     * keeps it alive once playback has begun.
     */
    private final class AdviceListener implements FrameData.SpeechListener {
        private final Candidate candidate;
        private final int generation;
        private final String signature;
        public String latestResponse;
        public boolean logged;
        public volatile boolean speaking;
        public volatile boolean finished;

        private AdviceListener(Candidate candidate, int generation, String signature) {
            this.candidate = candidate;
            this.generation = generation;
            this.signature = signature;
        }

        @Override
        public boolean isActive() {
            // && binds tighter than ||, so once speaking is true the listener stays active even if
            // the candidate is no longer the active request or the frame is no longer ready.
            // Before speaking, both of those must still hold.
            return !finished && isFrameValid(TftFrameOrchestrator.this, generation)
                    && (speaking || Candidate.isSame(candidate, getActiveAdvice(TftFrameOrchestrator.this))
                    && isFrameReady(TftFrameOrchestrator.this, candidate));
        }

        @Override
        public void onChunk(String text) {
            callRunIfGenerationCurrent(TftFrameOrchestrator.this, generation, () -> handleStatus(signature, candidate, text));
        }

        @Override
        public void onError(String text, String text2) {
            callRunIfGenerationCurrent(TftFrameOrchestrator.this, generation, () -> handleError(candidate, text, text2, signature));
        }

        @Override
        public void onReply(String text) {
            callRunIfGenerationCurrent(TftFrameOrchestrator.this, generation, () -> handleReply(text, signature));
        }

        /**
         * Records at most once, and only after playback began with a non-blank reply. Both
         * handleReply and handleStatus call it, so a reply that arrives before the speaking status
         * is still recorded later.
         */
        public final void tryRecord() {
            if (isActive() && speaking && !logged) {
                String response = latestResponse;
                if (response != null && !response.trim().isEmpty()) {
                    logged = true;
                    getSpeaker(TftFrameOrchestrator.this).saveProactiveText("proactive_local_llm", latestResponse);
                }
            }
        }

        /**
         * An error before playback ends this listener and reports the failure. After playback has
         * started, the error is only logged.
         */
        public final void handleError(Candidate candidate1, String text, String text2, String text3) {
            if (!isActive()) {
                return;
            }
            if (!speaking) {
                finished = true;
                applyFrameResult(TftFrameOrchestrator.this, candidate1, text + ": " + text2);
            }
            AppLogger.warning("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][" + text3 + "] " + text + ": " + text2);
        }

        public final void handleReply(String text, String text2) {
            if (!isActive()) {
                return;
            }
            latestResponse = text;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][" + text2 + "] \u672c\u5730LLM\u56de\u590d: " + text);
            tryRecord();
        }

        public final void handleStatus(String text, Candidate candidate1, String text2) {
            if (isActive()) {
                AppLogger.info("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][" + text + "][attempt=" + Candidate.getAttempt(candidate1) + "] " + text2);
                boolean adviceResponse = isTtsPlaybackStart(text2);
                boolean wasSpeaking = speaking;
                if (adviceResponse) {
                    // speaking is set before checkFrameState runs and reverted if the check
                    // rejects the candidate, in which case nothing is recorded.
                    if (!wasSpeaking) {
                        speaking = true;
                        if (!checkFrameState(TftFrameOrchestrator.this, candidate1)) {
                            speaking = false;
                            return;
                        }
                    }
                    tryRecord();
                    return;
                }
                // A skip reason only ends the listener when playback never began.
                if (!wasSpeaking && isSkipReason(text2)) {
                    finished = true;
                    applyFrameResult(TftFrameOrchestrator.this, candidate1, text2);
                }
            }
        }
    }

    /**
     * Replaces the active advice only when the slot is empty, holds the same request, or is
     * superseded by the new candidate.
     */
    public final void updateActiveAdvice(Candidate candidate) {
        Candidate current = activeAdvice;
        if (current != null && !Candidate.isSame(candidate, current) && !Candidate.supersedes(candidate, current)) {
            return;
        }
        activeAdvice = candidate;
    }

    public final void onShopRefreshed(String[] shopNames, LineupContext lineup) {
        refreshShop(shopNames, lineup);
    }

    /**
     * Re-checks the reset count, so a queued call from before a reset does nothing.
     */
    public final void markConfirmedIfLocked(long version, String stage) {
        if (version == gameState.getResetCount() && !gameState.isJoinPending() && gameState.hasPendingLineup()) {
            markKeyHandled(stage);
        }
    }

    /**
     * Applied only if no reset or pending join happened since the run started. Each early return
     * leaves the stage unspoken.
     */
    public final void publishStrategyAdvice(long version, boolean initialAdvice, String stage, boolean pieceCheck,
            boolean rtc, String signature, PlayerState snapshot, FrameSource.Advice advice,
            LineupSwitchPreference preference, int level, int rank, int generation, String roundStage) {
        FrameSource.Advice resolved = advice;
        if (version == gameState.getResetCount() && !gameState.isJoinPending()) {
            // Initial-policy advice is dropped when hasNoPendingState is false.
            if (initialAdvice && !hasNoPendingState()) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor discarded initial-policy result after recommendation changed: stage=" + stage);
                return;
            }
            if (pieceCheck && !rtc && !isCurrentSignature(signature, true)) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor discarded stale S18 piece snapshot: stage=" + stage + ", signature=" + signature);
                return;
            }
            clearStaleOpeningTask(snapshot.getStage());
            PlayerState current;
            // Non-RTC advice is built against the live team info when one exists; RTC advice keeps
            // the snapshot it was computed from.
            if (!rtc && gameState.getTeamInfo() != null) {
                current = gameState.getTeamInfo();
            } else {
                current = snapshot;
            }
            // Blank initial advice falls back to recovering the unspoken opening lineup. A null
            // recovery leaves text null and the next branch skips.
            if ((advice == null || isBlank(advice.text)) && initialAdvice) {
                Candidate opening = openingAdvice;
                if (opening != null) {
                    resolved = configStore.buildOpeningAdvice(current, Candidate.getLineup(opening));
                    if (resolved != null) {
                        AppLogger.info("TftFrameOrchestrator",
                                "StrategyAdvisor recovered unspoken opening direction from current snapshot: stage="
                                + stage + ", lineupId=" + resolved.lineup.lineupId);
                    }
                }
            }
            String text;
            if (resolved == null) {
                text = null;
            } else {
                text = resolved.text;
            }
            if (isBlank(text)) {
                // For RTC with no advice, only the first preference is kept, because
                // finished stops it from being overwritten.
                if (rtc && !finished) {
                    frameState = preference;
                    finished = true;
                }
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped: no advice for stage=" + stage + ", signature=" + signature);
                return;
            }
            LineupContext lineup = resolved.lineup;
            if (lineup == null) {
                AppLogger.info("TftFrameOrchestrator", "StrategyAdvisor skipped: no lineup hit, stage=" + stage);
                return;
            }
            LineupSwitchGate.Decision decision;
            if (pieceCheck) {
                // The switch gate applies only to piece checks. It is told the switch was
                // requested when the advice is RTC or a preference was given.
                decision = switchGate.evaluate(lineup, gameState.getCurrentLineup(), rtc || preference != null);
            } else {
                decision = LineupSwitchGate.Decision.DELIVER;
            }
            if (decision != LineupSwitchGate.Decision.DELIVER) {
                markKeyHandled(stage);
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor S18 lineup switch blocked: decision=" + decision + ", stage=" + stage
                        + ", candidate=" + lineup.lineupId + ", score=" + lineup.score + ", matched=" + lineup.matchedHeroes);
                return;
            }
            if (rtc) {
                // For RTC the lineup is published before speech. If publishing fails, nothing is
                // spoken.
                if (!gameState.storeIfCurrent(lineup, level, "rtc_switch_recommendation", gameState.lineupVersion.get(), () -> {})) {
                    return;
                }
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor published RTC switch lineup before speech: stage=" + stage + ", lineupId="
                        + lineup.lineupId + ", level=" + level);
            }
            Candidate created = createAdviceTask(text, lineup, stage, signature, rank,
                    extractLevelFromText(current.getLevel(), current.getStage(), level), generation, rtc, version);
            // Only initial advice for the round-two stage is kept as openingAdvice for later
            // recovery.
            if (initialAdvice && isRuneStage(roundStage)) {
                openingAdvice = created;
            }
            deliverAdvice(created, false);
        }
    }

    /**
     * Defers only when the generation is current and clearActiveAdvice returns true.
     */
    public final void deferIfCurrent(Candidate candidate, String reason) {
        if (!isGenerationCurrent(Candidate.getGeneration(candidate)) || !clearActiveAdvice(candidate, reason)) {
            return;
        }
        deferAdvice(candidate, reason);
    }

    /**
     * The version check keeps a call queued before a reset from releasing a stage claimed by the
     * new session.
     */
    public final void finishStageDispatch(long version, String stage) {
        if (version == gameState.getResetCount()) {
            activeSet2.remove(stage);
        }
    }

    /**
     * Synchronized, so activeStages and the active/deferred slots change under the lock. Returns
     * true when the candidate was accepted for speech or skipped as already covered. Returns false
     * when it was deferred, dropped for a changed context, or stale.
     */
    public final synchronized boolean deliverAdvice(Candidate candidate, boolean retry) {
        Candidate.getPrompt(candidate);
        LineupContext lineup = Candidate.getLineup(candidate);
        String stage = Candidate.getStage(candidate);
        String signature = Candidate.getSignature(candidate);
        int roundIndex = Candidate.getRoundIndex(candidate);
        int generation = Candidate.getGeneration(candidate);
        // A version mismatch or an elapsed cooldown also falls through to the "stale generation"
        // log below.
        if (isGenerationCurrent(Candidate.getGeneration(candidate))
                && Candidate.getVersion(candidate) == gameState.getResetCount() && !isAdviceExpired(candidate)) {
            if (gameState.hasPendingLineup()) {
                clearDeferredAdviceIfSame(candidate, "lineup locked");
                clearActiveAdvice(candidate, "lineup locked");
                markKeyHandled(Candidate.getStage(candidate));
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped deliver: lineup locked, stage=" + Candidate.getStage(candidate));
                return true;
            }
            if (!isAdviceStillValid(candidate)) {
                clearDeferredAdviceIfSame(candidate, "current lineup context changed");
                clearActiveAdvice(candidate, "current lineup context changed");
                return false;
            }
            // The grouping is (non-RTC and round already spoken) or lineup already confirmed. A
            // confirmed lineup match therefore skips RTC candidates too.
            if (!Candidate.isRtc(candidate) && activeStages.contains(Candidate.getRoundIndex(candidate))
                    || matchesConfirmedLineup(Candidate.getLineup(candidate))) {
                clearDeferredAdviceIfSame(candidate, "same lineup as previous stage");
                clearActiveAdvice(candidate, "same lineup as previous stage");
                markKeyHandled(Candidate.getStage(candidate));
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped local speak: lineup or round already spoken, stage=" + stage
                        + ", lineupId=" + Candidate.getLineup(candidate).lineupId
                        + ", lineName=" + Candidate.getLineup(candidate).lineName);
                return true;
            }
            // A true result from canSpeakLineup leads to deferral here, not to speech.
            if (canSpeakLineup(lineup, roundIndex, Candidate.isRtc(candidate))) {
                deferAdvice(candidate, "lineup or round already awaiting playback");
                return false;
            }
            AppLogger.info("TftFrameOrchestrator",
                    new StringBuilder()
                    .append(retry ? "StrategyAdvisor deferred retry prompt:\n" : "StrategyAdvisor advice prompt:\n")
                    .append(Candidate.getPrompt(candidate)).toString());
            // Checked before updateActiveAdvice, so a busy voice session leaves the active advice
            // slot untouched.
            if (isVoiceInteractionBlocking("[\u4e3b\u52a8\u89e6\u53d1][" + stage + "] \u672c\u5730\u9635\u5bb9\u63a8\u8350")) {
                deferAdvice(candidate, retry ? "voice busy during retry" : "voice busy before speak");
                return false;
            }
            // The candidate is recorded as active before speaking, so the listener's first
            // callback can already match it.
            updateActiveAdvice(candidate);
            AppLogger.info("TftFrameOrchestrator",
                    "Lineup strategy dispatch: attempt=" + Candidate.getAttempt(candidate) + ", generation=" + generation
                    + ", stage=" + stage + ", lineupId=" + lineup.lineupId);
            // A refused request is cleared and deferred so retryDeferredAdvice can try it again.
            if (!speaker.requestStreamingReply(Candidate.getPrompt(candidate), new AdviceListener(candidate, generation, signature))) {
                clearActiveAdvice(candidate, "request not accepted");
                deferAdvice(candidate, "request not accepted");
                AppLogger.warning("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][" + stage + "] \u672c\u5730LLM/TTS \u672a\u63a5\u53d7\u8bf7\u6c42");
                return false;
            }
            // Accepted speech is not withdrawn when the generation moved on during the call. Only
            // the active slot is cleared, and true is still returned.
            if (!isGenerationCurrent(Candidate.getGeneration(candidate))) {
                clearActiveAdvice(candidate, "stale after accept");
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor ignored accepted speak for stale generation, stage=" + Candidate.getStage(candidate));
            }
            return true;
        }
        AppLogger.info("TftFrameOrchestrator",
                "StrategyAdvisor skipped deliver: stale generation, stage=" + Candidate.getStage(candidate));
        return false;
    }

    public final void runStrategyOnThread(int generation, long version, String stage, PlayerState snapshot,
            LineupSwitchPreference preference, boolean rtc, boolean initialAdvice, boolean pieceCheck, String signature,
            int level, int rank, String roundStage) {
        try {
            if (isGenerationCurrent(generation) && version == gameState.getResetCount() && !gameState.isJoinPending()) {
                if (gameState.hasPendingLineup()) {
                    runIfGenerationCurrent(generation, () -> markConfirmedIfLocked(version, stage));
                    AppLogger.info("TftFrameOrchestrator",
                            "StrategyAdvisor skipped before run: lineup locked, stage=" + stage);
                    return;
                }
                // Runs outside the lock. The result is re-validated by publishStrategyAdvice,
                // which checks the reset count and join state again.
                FrameSource.Advice advice = configStore.advise(snapshot, preference, rtc, initialAdvice);
                runIfGenerationCurrent(generation, () -> publishStrategyAdvice(version, initialAdvice, stage, pieceCheck,
                        rtc, signature, snapshot, advice, preference, level, rank, generation, roundStage));
                return;
            }
            AppLogger.info("TftFrameOrchestrator", "StrategyAdvisor skipped: stale generation before run, stage=" + stage);
        } finally {
            // The stage's dispatch slot is released on every path.
            runIfGenerationCurrent(generation, () -> finishStageDispatch(version, stage));
        }
    }

    /**
     * Returns true for as long as voice interaction is active. Only the logging is throttled.
     */
    public final boolean isVoiceInteractionBlocking(String label) {
        if (!speaker.isSpeechBlocked()) {
            return false;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Log at most once every 3 seconds while voice interaction stays active.
        if (elapsedRealtime - lastVoiceBusyLogMs >= 3000L) {
            lastVoiceBusyLogMs = elapsedRealtime;
            AppLogger.info("TftFrameOrchestrator", label + " skipped because ASR voice interaction is active");
        }
        return true;
    }

    public final void requestCloudFallbackAdvice(List options, LineupContext lineup, String stage) {
        if (!cloudRuneInFlight) {
            // Backoff: for 8000 ms after a refused cloud request, no new one is sent.
            // cloudFailureTime of 0 means no failure has been recorded.
            if (cloudFailureTime > 0L && SystemClock.elapsedRealtime() - cloudFailureTime < 8000L) {
                currentScenario = null;
                return;
            }
            if (!speaker.isSceneEnabled("rune-2-1-cloud-fallback")) {
                currentScenario = null;
                return;
            }
            if (speaker.isSpeechBusy()) {
                currentScenario = null;
                AppLogger.info("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] skipped because speaker busy");
                return;
            }
            String prompt = PromptBuilder.buildPrompt(stage, options, lineup, gameState.getTeamInfo(), isEnabled());
            int requestId = cloudGeneration.get();
            String mode = AppConfig.currentBuildInfo().mode;
            // The in-flight flag is set before speakCloud. Apart from a refused request here, only
            // close and the sixth-miss branch of the rune resets clear it; none of the listener
            // callbacks do. Until one of those runs, later calls return at once.
            cloudRuneInFlight = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                public boolean recorded;
                public boolean playing;
                public String reply = "";

                @Override
                public boolean isActive() {
                    // requestId is captured when the request is dispatched, so any later bump of
                    // the counter makes every callback below a no-op.
                    return requestId == getCloudGeneration(TftFrameOrchestrator.this).get();
                }

                @Override
                public void onChunk(String text) {
                    if (isActive()) {
                        AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] " + text);
                        if (isSkippable(text)) {
                            playing = true;
                            setReady(TftFrameOrchestrator.this, true);
                            recordAdvice();
                        }
                        // Playback completion and skip reasons are terminal. A skip that arrives
                        // before playback started also stamps the dispatch time and drops the
                        // scenario.
                        if ("melo_tts_playback_complete".equals(text) || isSkipReason(text)) {
                            if (isSkipReason(text) && !playing) {
                                setCloudFailureTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                                setCurrentScenario(TftFrameOrchestrator.this, null);
                            }
                            setBusy(TftFrameOrchestrator.this, false);
                            return;
                        }
                    }
                }

                @Override
                public void onError(String text, String text2) {
                    if (isActive()) {
                        AppLogger.warning("TftFrameOrchestrator",
                                "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] " + text + ": " + text2);
                        setCloudFailureTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                        setBusy(TftFrameOrchestrator.this, false);
                        if (!playing) {
                            setCurrentScenario(TftFrameOrchestrator.this, null);
                        }
                    }
                }

                @Override
                public void onReply(String text) {
                    if (!isActive()) {
                        return;
                    }
                    // A null reply is stored as "", so recordAdvice treats it as blank and waits.
                    reply = text == null ? "" : text;
                    recordAdvice();
                    AppLogger.info("TftFrameOrchestrator",
                            "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] \u4e91\u7aefLLM\u56de\u590d: " + reply);
                }

                // Records at most once per request, and only after playback began with a non-blank
                // reply. It is called from both onStatus and onReply, so the two events may arrive
                // in either order.
                public final void recordAdvice() {
                    if (isActive() && playing && !recorded && !isBlank(reply)) {
                        recorded = true;
                        getSpeaker(TftFrameOrchestrator.this).saveProactiveText("proactive_rune_advice", reply);
                        HistoryWriter.getInstance().record(mode, findUniqueContained(reply, options), options, stage,
                                System.currentTimeMillis(), "\u4e91\u7aef\u5019\u9009\u5efa\u8bae\uff1a" + reply);
                    }
                }
            })) {
                AppLogger.warning("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] cloud speaker not accepted");
                cloudFailureTime = SystemClock.elapsedRealtime();
                cloudRuneInFlight = false;
                currentScenario = null;
            }
        }
    }

    /**
     * Marks the object closed first. Bumping generation turns any queued generation-checked
     * work stale. configStore failures are swallowed so the rest of the reset still runs, and
     * gameState is reset last.
     */
    @Override
    public synchronized void close() {
        closed2 = true;
        HistoryWriter.getInstance().clear();
        dictionaryIndex.reset();
        try {
            configStore.close();
        } catch (Throwable ignored) {}
        TextRecognizer capture = ocrEngine;
        if (capture != null) {
            capture.release();
            ocrEngine = null;
        }
        speaker.close();
        generation.incrementAndGet();
        activeSet.clear();
        activeSet2.clear();
        activeStages.clear();
        pendingRequest = null;
        activeAdvice = null;
        openingAdvice = null;
        runeOptions.clear();
        currentScenario = null;
        cloudGeneration.incrementAndGet();
        runeAttempts = 0;
        runeMisses = 0;
        confirmedName = null;
        confirmedTag = null;
        dispatchBlocked = false;
        attemptActive = false;
        switchGate.reset();
        runeActive = false;
        runeSpoken = false;
        cloudRuneInFlight = false;
        cloudFailureTime = 0L;
        consumedLedger.clear();
        advancePending = false;
        fallbackArmed = false;
        lastLineupChangeTime = 0L;
        dedupFilter.clear();
        ocrResultReady = false;
        retrying = false;
        cloudRequestTimeMs = 0L;
        lastLevel = null;
        checking = false;
        lastAdvisedSet.clear();
        lastFullShop.clear();
        frames.clear();
        observationCount = 0;
        emptyFrameCount = 0;
        loseStreakMuted = false;
        fromCache = false;
        celebrationGate.clear();
        debugMode = false;
        lastCheckTime = 0L;
        ocrEnabled = false;
        lastAccessTime = 0L;
        frameState = null;
        finished = false;
        excludedNames.clear();
        busy = false;
        lastPauseTime = 0L;
        active = false;
        ready = false;
        cancelled = false;
        endTime = 0L;
        limiter.reset();
        celebrating = false;
        lastDuration = 0L;
        blockedNames.clear();
        streakActive = false;
        cloudLastMillis = 0L;
        callback.reset();
        gameState.reset();
    }

    /**
     * Drops the pending request when it has expired or predates a reset. It stays pending when no
     * player state is available. RTC requests skip the preparation-phase, stage-advance, snapshot
     * and already-advised checks.
     */
    public final void retryDeferredAdvice(PlayerState snapshot, String fallbackStage) {
        clearStaleOpeningTask(snapshot != null && !isBlank(snapshot.getStage()) ? snapshot.getStage() : fallbackStage);
        Candidate pending = pendingRequest;
        if (pending != null) {
            if (isAdviceExpired(pending) || Candidate.getVersion(pending) != gameState.getResetCount()) {
                clearDeferredAdviceIfSame(pending, "expired request");
                return;
            }
            PlayerState current = chooseAdvice(Candidate.isRtc(pending), snapshot, gameState.getTeamInfo());
            if (current != null) {
                if (!Candidate.isRtc(pending) && !current.isPreparationPhase()) {
                    clearDeferredAdvice("left preparation phase");
                    return;
                }
                if (!isGenerationCurrent(Candidate.getGeneration(pending))) {
                    clearDeferredAdvice("stale generation");
                    return;
                }
                if (gameState.hasPendingLineup()) {
                    clearDeferredAdvice("lineup locked");
                    markKeyHandled(Candidate.getStage(pending));
                    return;
                }
                // Integer.MAX_VALUE from parseRangeKey is treated as "unknown round", which
                // disables the stage-advance check.
                int roundIndex = parseRangeKey(!isBlank(current.getStage()) ? current.getStage() : fallbackStage);
                if (!Candidate.isRtc(pending) && roundIndex != Integer.MAX_VALUE && roundIndex > Candidate.getRoundIndex(pending)) {
                    clearDeferredAdvice("stage advanced");
                    return;
                }
                String stage = normalizeHyphens(current.getStage());
                if (!Candidate.isRtc(pending) && !isBlank(stage) && stage.equals(Candidate.getStage(pending))) {
                    String signature = snapshotSignature(current, "s18".equals(AppConfig.currentBuildInfo().mode));
                    if (!isBlank(signature) && !signature.equals(Candidate.getSignature(pending))) {
                        clearDeferredAdvice("snapshot changed");
                        return;
                    }
                }
                if (!Candidate.isRtc(pending) && activeSet.contains(Candidate.getStage(pending))) {
                    clearDeferredAdvice("stage already advised");
                    return;
                }
                // sendRtcPrompt is evaluated first on every pass, so it runs even when voice is
                // busy or the stage is already dispatching. When it returns true, nothing is
                // dispatched and the pending request stays in place.
                if (!sendRtcPrompt(Candidate.getStage(pending), Candidate.getSignature(pending))
                        && !isVoiceInteractionBlocking("[strategy-deferred][" + Candidate.getStage(pending) + "]")
                        && activeSet2.add(Candidate.getStage(pending))) {
                    // If the deferred slot no longer holds this request, the claim just taken is
                    // released so the stage is not left blocked.
                    if (!clearDeferredAdviceIfSame(pending, "dispatch deferred")) {
                        activeSet2.remove(Candidate.getStage(pending));
                        return;
                    }
                    speaker.runWhenCurrent(() -> dispatchDeferredAdvice(pending));
                    return;
                }
            }
        }
    }

    /**
     * Bumping cloudGeneration silences listeners tied to the old rune request. The test is >=
     * rather than ==, so after the sixth miss every further call repeats the full clear until
     * runeMisses is zeroed.
     */
    public final void resetRuneRequest() {
        runeActive = false;
        cloudGeneration.incrementAndGet();
        gameState.updateRecognition(null);
        if (++runeMisses >= 6) {
            runeSpoken = false;
            cloudRuneInFlight = false;
            cloudFailureTime = 0L;
            runeOptions.clear();
            runeAttempts = 0;
        }
    }

    /**
     * The pending join is consumed even when its version is stale; in that case it is simply
     * discarded. Clearing the stage lets it be advised again under the new preference.
     */
    public final void drainLineupSwitch(PlayerState snapshot, String fallbackStage) {
        TftRuntimeContext.JoinResult joinResult = gameState.takePendingJoin();
        if (joinResult != null && joinResult.resetCount == gameState.getResetCount()) {
            frameState = joinResult.preference;
            finished = true;
            openingAdvice = null;
            String stage = normalizeHyphens(snapshot != null && !isBlank(snapshot.getStage())
                    ? snapshot.getStage() : fallbackStage);
            if (!isBlank(stage)) {
                activeSet.remove(stage);
                activeSet2.remove(stage);
            }
            pendingRequest = null;
            activeAdvice = null;
            // Attempt fields are cleared only when an attempt is active.
            if (attemptActive) {
                activeAttemptId = 0;
                attemptActive = false;
                currentCard = null;
            }
            confirmedName = null;
            confirmedTag = null;
            switchGate.reset();
            AppLogger.info("TftFrameOrchestrator",
                    "lineup switch drained: stage=" + stage + ", preference=" + frameState);
        }
    }

    /**
     * The ABSENT observation is recorded with the freshly bumped generation. The miss threshold
     * works as in resetRuneRequest.
     */
    public final void resetRuneObservation() {
        dictionaryIndex.clear();
        runeActive = false;
        cloudGeneration.incrementAndGet();
        recordRuneObservation(RecognitionSnapshot.RecognitionState.ABSENT, Collections.EMPTY_LIST, "", cloudGeneration.get());
        if (++runeMisses >= 6) {
            dictionaryIndex.reset();
            runeSpoken = false;
            cloudRuneInFlight = false;
            cloudFailureTime = 0L;
            runeOptions.clear();
            runeAttempts = 0;
        }
    }

    /**
     * Holds per-match state for advice delivery, rune broadcasts, shop OCR and carry-arrival prompts.
     * Each path is guarded by a generation or token, so late callbacks from an older match or request
     * can be told apart.
     */
    public volatile boolean carryArrivalInFlight;
    public volatile long lastCarryArrivalRejectMs;
    public volatile boolean localLlmWarm;
    public volatile long lastLocalLlmPrewarmMs;
    public volatile boolean pendingReset;
    public volatile boolean rtcActive;
    public volatile long lastRtcSwitchMs;
    public volatile boolean lineupLocked;
    public volatile long lastFrameMs;
    public volatile boolean openingHandled;
    public volatile int currentRound;
    public final NewMatchDetector matchDetector = new NewMatchDetector();
    public final List recentFrames = new ArrayList<>();
    public final RuneBroadcastTracker runeBroadcastTracker = new RuneBroadcastTracker();

    /**
     * Delivers only a task from the current match that is still the active advice. Otherwise it
     * returns false and nothing is posted.
     */
    public final boolean deliverAdvice(Candidate task) {
        if (isGenerationCurrent(Candidate.getGeneration(task)) && Candidate.isSame(task, activeAdvice)) {
            return gameState.storeIfCurrent(Candidate.getLineup(task), task.level, "strategy_advice_delivered",
                    gameState.lineupVersion.get(), () -> onAdviceDelivered(task));
        }
        return false;
    }

    public final void clearStaleOpeningTask(String stage) {
        Candidate task = openingAdvice;
        // The opening task stays only while it still belongs to this match, round and an opening stage.
        if (task == null
                || Candidate.getGeneration(task) == generation.get() && Candidate.getRoundIndex(task) == parseRangeKey(gameState.getActiveName())
                && !gameState.isJoinPending() && activeStages.isEmpty() && !isAdviceExpired(task)
                && (isBlank(stage) || isTrackedEarlyStage(stage))) {
            return;
        }
        // Reached when any condition fails: a newer match or round, a busy board, an active stage,
        // blocked advice, or a non-blank stage that is not an opening stage.
        openingAdvice = null;
        AppLog.d("TftFrameOrchestrator", "StrategyAdvisor cleared opening delivery task: stage=" + stage);
    }

    public final void markKeyHandled(String key) {
        // Adding before removing means the key is never missing from both sets at once.
        activeSet.add(key);
        activeSet2.remove(key);
    }

    public final void scheduleRuneRetry(long token, String reason) {
        // Logs only when the tracker accepted the retry; a refused retry passes silently.
        if (runeBroadcastTracker.scheduleRetry(token, SystemClock.elapsedRealtime())) {
            AppLog.e("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][S18] \u64ad\u62a5\u672a\u4ea4\u4ed8\uff0c8\u79d2\u540e\u91cd\u8bd5\uff08\u6bcf\u7ec4\u6700\u591a3\u6b21\uff09: token="
                    + token + ", reason=" + reason);
        }
    }

    public final void announceFrequencyFallback(List candidates, LineupContext lineup, String stage) {
        // Null or empty candidates speak nothing.
        if (candidates != null && !candidates.isEmpty()) {
            String choice = pickMentionedName(candidates, lineup);
            // A blank pick falls back to a fixed sentence instead of naming a choice.
            String speech = isBlank(choice)
                    ? "\u8fd9\u8f6e\u6ca1\u6709\u660e\u663e\u9002\u914d\u7684\uff0c\u6309\u7ecf\u6d4e\u548c\u6218\u529b\u81ea\u7531\u9009"
                    : "\u9009" + choice + "\u6bd4\u8f83\u5408\u9002";
            AppLog.d("TftFrameOrchestrator",
                    new StringBuilder("[\u7b26\u6587\u9009\u62e9][\u9891\u7387\u515c\u5e95] ")
                    .append(isBlank(choice) ? "\u5168 0 \u5206\uff0c\u64ad\u62a5\u81ea\u7531\u9009\u62e9" : "\u547d\u4e2d: " + choice)
                    .append(", \u64ad\u62a5: ").append(speech).toString());
            speakRuneAdvice(speech, choice, candidates, stage, "\u9635\u5bb9\u77e5\u8bc6\u63d0\u53ca\u9891\u6b21\u6700\u9ad8", true);
        }
    }

    public final boolean matchesLineup(LineupContext lineup, String lineupId, String lineupName) {
        if (lineup == null) {
            return false;
        }
        // Ids are compared trimmed first. If they differ or either is blank, the names still get a
        // chance: ids "a" and "b" with equal names give true.
        if (!isBlank(lineup.lineupId) && !isBlank(lineupId) && lineup.lineupId.trim().equals(lineupId.trim())) {
            return true;
        }
        return !isBlank(lineup.lineName) && !isBlank(lineupName) && lineup.lineName.trim().equals(lineupName.trim());
    }

    public final void speakRuneAdvice(String text, String choice, List candidates, String stage, String reason,
            boolean fromFallback) {
        int adviceGeneration = cloudGeneration.get();
        String sessionId = AppConfig.currentBuildInfo().mode;
        FrameData.SpeechCallback callback = new FrameData.SpeechCallback() {
            public boolean delivered;
            public boolean recorded;
            public String spokenText = text;

            @Override
            public boolean isActive() {
                // Callbacks from a superseded cloud generation are ignored. The generation is
                // captured when the advice is spoken.
                return adviceGeneration == TftFrameOrchestrator.getCloudGeneration(TftFrameOrchestrator.this).get();
            }

            @Override
            public void onStatus(String status) {
                if (isActive()) {
                    // The terminal check runs before delivered is set, so a status that counts as
                    // both terminal and delivered still clears the pending advice before delivery
                    // is reported.
                    if (TftFrameOrchestrator.isCancelReason(status) && !delivered) {
                        TftFrameOrchestrator.setCurrentScenario(TftFrameOrchestrator.this, null);
                    }
                    if (TftFrameOrchestrator.isTtsPlaybackStart(status)) {
                        // The two latches make delivery handling and history recording happen once
                        // each, however many delivered statuses arrive.
                        if (!delivered) {
                            delivered = true;
                            TftFrameOrchestrator.onRuneAdviceDelivered(TftFrameOrchestrator.this, fromFallback);
                        }
                        if (!recorded) {
                            recorded = true;
                            AppLog.d("TftFrameOrchestrator",
                                    "[\u7b26\u6587\u9009\u62e9] history event: intent=proactive_rune_advice, text=" + spokenText
                                    + ", status=" + status + ", append=accepted");
                            TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this)
                                    .saveProactiveText("proactive_rune_advice", spokenText);
                            HistoryWriter.getInstance().record(sessionId, choice, candidates, stage,
                                    System.currentTimeMillis(), reason);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String step, String detail) {
                if (isActive() && !delivered) {
                    TftFrameOrchestrator.setCurrentScenario(TftFrameOrchestrator.this, null);
                }
                // The error is logged even when the callback is no longer active.
                AppLog.e("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9] " + step + ": " + detail);
            }

            @Override
            public void onResult(String reply) {
                if (!TextUtils.isEmpty(reply)) {
                    // History records the trimmed reply once one arrives. An empty reply keeps the
                    // requested text.
                    spokenText = reply.trim();
                }
            }
        };
        try {
            // A refused or throwing speak goes through onError, so the pending advice is cleared
            // the same way as for a later failure.
            if (!speaker.speakProactive(text, callback)) {
                callback.onFailure("rejected", "not accepted");
            }
        } catch (RuntimeException e) {
            callback.onFailure("tts", e.toString());
        }
    }

    public final void requestCloudRuneFallback(List candidates, LineupContext lineup, String stage) {
        if (speaker.isSceneEnabled("rune-2-1-cloud-fallback") && !speaker.isSpeechBusy()) {
            long token = runeBroadcastTracker.acquireToken(SystemClock.elapsedRealtime());
            // A zero token means the tracker handed out none, and nothing is sent.
            if (token != 0L) {
                String sessionId = AppConfig.currentBuildInfo().mode;
                String prompt = PromptBuilder.buildPrompt(stage, candidates, lineup, gameState.getTeamInfo(),
                        isEnabled());
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18][2-1\u4e91\u7aef\u515c\u5e95] candidates=" + candidates
                        + ", token=" + token);
                try {
                    if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                        public boolean playbackStarted;
                        public String reply = "";

                        @Override
                        public boolean isActive() {
                            // Only the newest token's callbacks count; statuses from an older
                            // request are dropped.
                            return TftFrameOrchestrator.getRuneBroadcastTracker(TftFrameOrchestrator.this).isCurrent(token);
                        }

                        @Override
                        public void onChunk(String status) {
                            // Once playback has started the latch stays set, so every later status
                            // is also held back until reply text exists.
                            if (TftFrameOrchestrator.isTtsPlaybackStart(status)) {
                                playbackStarted = true;
                            }
                            // Wait for the reply text before recording once playback has started.
                            if (playbackStarted && TftFrameOrchestrator.isBlank(reply)) {
                                return;
                            }
                            recordIfAccepted(status);
                        }

                        @Override
                        public void onError(String step, String detail) {
                            TftFrameOrchestrator.handleLongResult(TftFrameOrchestrator.this, token, step + ": " + detail);
                        }

                        @Override
                        public void onReply(String text) {
                            reply = text == null ? "" : text;
                            if (playbackStarted) {
                                // Replays the record step that was held back while the reply was
                                // empty, passing a playback-start status in its place.
                                recordIfAccepted("melo_tts_playback_start");
                            }
                        }

                        public final void recordIfAccepted(String status) {
                            if (TftFrameOrchestrator.checkFrameMatch(TftFrameOrchestrator.this, token, status, reply)) {
                                // The store gets the candidate matched in the reply text, not a
                                // choice made here.
                                HistoryWriter.getInstance().record(sessionId,
                                        TftFrameOrchestrator.findUniqueContained(reply, candidates), candidates, stage,
                                        System.currentTimeMillis(), "\u4e91\u7aef\u5019\u9009\u5efa\u8bae\uff1a" + reply);
                            }
                        }
                    })) {
                        // Refusal and exceptions retry under the same token rather than taking a
                        // new one.
                        scheduleRuneRetry(token, "cloud not accepted");
                    }
                } catch (RuntimeException e) {
                    scheduleRuneRetry(token, e.toString());
                }
            }
        }
    }

    public final void prewarmLocalLlm(String reason) {
        // When either flag says warm, the local flag is latched true. Nothing here sets it back to
        // false.
        if (!localLlmWarm && !speaker.isLocalReady()) {
            long now = SystemClock.elapsedRealtime();
            // Throttled to one attempt per 10000 ms. The timestamp is set before the voice check,
            // so a skip at 5000 ms blocks further tries until 15000 ms.
            if (now - lastLocalLlmPrewarmMs >= 10000L) {
                lastLocalLlmPrewarmMs = now;
                if (speaker.isSpeechBlocked()) {
                    AppLog.d("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u672c\u5730LLM\u9884\u70ed] skipped: voice active, reason="
                            + reason);
                    return;
                }
                // localLlmWarm turns true only when a prewarm was actually started.
                if (speaker.prewarmLocalLlm(reason)) {
                    localLlmWarm = true;
                }
            }
            return;
        }
        localLlmWarm = true;
    }

    public final void speakRuneRecommendation(String text, String choice, List candidates, String stage, String reason) {
        if (speaker.isSceneEnabled("s18-rune") && !speaker.isSpeechBusy()) {
            long token = runeBroadcastTracker.acquireToken(SystemClock.elapsedRealtime());
            if (token != 0L) {
                String sessionId = AppConfig.currentBuildInfo().mode;
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18] \u63a8\u8350\u51b3\u7b56: " + text + ", token=" + token);
                FrameData.SpeechCallback callback = new FrameData.SpeechCallback() {
                    public String spokenText = text;

                    @Override
                    public boolean isActive() {
                        return TftFrameOrchestrator.getRuneBroadcastTracker(TftFrameOrchestrator.this).isCurrent(token);
                    }

                    @Override
                    public void onStatus(String status) {
                        if (TftFrameOrchestrator.checkFrameMatch(TftFrameOrchestrator.this, token, status, spokenText)) {
                            HistoryWriter.getInstance().record(sessionId, choice, candidates, stage,
                                    System.currentTimeMillis(), reason);
                        }
                    }

                    @Override
                    public void onFailure(String step, String detail) {
                        TftFrameOrchestrator.handleLongResult(TftFrameOrchestrator.this, token, step + ": " + detail);
                    }

                    @Override
                    public void onResult(String reply) {
                        // The reply replaces the spoken text only when it is not empty, so history
                        // holds what was said.
                        if (!TftFrameOrchestrator.isBlank(reply)) {
                            spokenText = reply;
                        }
                    }
                };
                try {
                    if (!speaker.speakProactive(text, callback)) {
                        // A refused speak is retried under the same token.
                        scheduleRuneRetry(token, "not accepted");
                    }
                } catch (RuntimeException e) {
                    scheduleRuneRetry(token, e.toString());
                }
            }
        }
    }

    public final boolean confirmNewMatch(PlayerState frame, boolean force) {
        if (frame == null) {
            return false;
        }
        int stageIndex = parseRangeKey(frame.getStage());
        if (!matchDetector.confirm(stageIndex, frame.getLevel(), frame.getGold(), frame.getHealth(), force)) {
            return false;
        }
        String reason = "confirmed-new-match: " + frame.getStage();
        // The speaker session is reset before local state, and the cleanup task runs last.
        speaker.resetMemory(reason);
        resetMatchState(reason);
        cleanupTask.run();
        return true;
    }

    public final boolean dispatchSpeech(String prompt, FrameData.SpeechListener callback) {
        try {
            boolean accepted = speaker.requestReply(prompt, callback);
            // A refusal reaches the callback as the "request_rejected" status, not through
            // onError. Exceptions go through onError and return false.
            if (!accepted) {
                callback.onChunk("request_rejected");
            }
            return accepted;
        } catch (RuntimeException e) {
            callback.onError("speech_dispatch", e.toString());
            return false;
        }
    }

    public final FrameData.SpeechCallback createHistoryCallback(String text, String intent, String logPrefix,
            Runnable onStarted, Runnable onFailed) {
        return new FrameData.SpeechCallback() {
            public boolean started;
            public String spokenText = text;

            @Override
            public void onStatus(String status) {
                // History is appended once, at the first playback start, with the text known at
                // that moment. A reply arriving later changes nothing.
                if (!started && TftFrameOrchestrator.isTtsPlaybackStart(status)) {
                    started = true;
                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText(intent, spokenText);
                    if (onStarted != null) {
                        onStarted.run();
                    }
                }
            }

            @Override
            public void onFailure(String step, String detail) {
                // onFailed runs on every error, not just the first.
                if (onFailed != null) {
                    onFailed.run();
                }
                AppLog.e("TftFrameOrchestrator", logPrefix + step + ": " + detail);
            }

            @Override
            public void onResult(String reply) {
                if (!TextUtils.isEmpty(reply)) {
                    spokenText = reply.trim();
                }
            }
        };
    }

    public final Candidate createAdviceTask(String text, LineupContext lineup, String intent, String detail, int round,
            Integer extra, int stage, boolean urgent, long timestampMs) {
        // attemptCounter starts at 1 and increments before use, so the first id is 2.
        int id = attemptCounter.incrementAndGet();
        // A new task shares the deadline of the pending opening task, or gets two minutes from now.
        Candidate opening = openingAdvice;
        long deadlineMs = opening == null ? SystemClock.elapsedRealtime() + 120000L : Candidate.getDeadlineMs(opening);
        return new Candidate(id, text, lineup, intent, detail, round, extra, stage, urgent, timestampMs, deadlineMs);
    }

    public final LineupContext currentAdviceLineup() {
        TftRuntimeContext.LineupHolder entry = gameState.getLineupHolder();
        if (entry == null) {
            return null;
        }
        String intent = entry.getName();
        // Only these three intents carry a lineup; any other current entry yields null.
        if (!"strategy_advice".equals(intent) && !"strategy_advice_delivered".equals(intent)
                && !"rtc_switch_recommendation".equals(intent)) {
            return null;
        }
        return entry.getLineup();
    }

    public final void onShopPiecesDetected(Bitmap frame, List boxes) {
        // Any detected boxes reset the empty-frame count.
        if (boxes != null && !boxes.isEmpty()) {
            emptyFrameCount = 0;
            // While a batch is in flight, frames with boxes start no new OCR.
            if (!isVoiceInteractionBlocking("[\u8d2d\u4e70\u68cb\u5b50]") && !closed) {
                TextRecognizer engine = getOcrEngine("[\u8d2d\u4e70\u68cb\u5b50]");
                if (engine == null) {
                    gameState.setPendingRecognition(null);
                    return;
                }
                // Set before cropping so a frame arriving meanwhile starts no second batch.
                closed = true;
                List crops = new ArrayList<>();
                for (DetectionBox box : (List<DetectionBox>) boxes) {
                    // Box edges are truncated to int and clamped to the frame. A box lying fully
                    // outside ends up with an empty range.
                    int left = Math.max(0, (int) box.left);
                    int top = Math.max(0, (int) box.top);
                    int right = Math.min(frame.getWidth(), (int) box.right);
                    int bottom = Math.min(frame.getHeight(), (int) box.bottom);
                    // Degenerate or off-frame boxes still add a null slot, so names[i] lines up
                    // with boxes[i].
                    if (right > left && bottom > top) {
                        Bitmap card = Bitmap.createBitmap(frame, left, top, right - left, bottom - top);
                        int height = card.getHeight();
                        int width = card.getWidth();
                        // The piece name sits in the lower-left strip of each shop card.
                        int nameTop = (int) (height * 0.8F);
                        // For a 200x100 card, nameTop is 80, nameWidth 140 and nameHeight 20,
                        // giving a 140x20 strip at (0, 80).
                        int nameWidth = (int) (width * 0.7F);
                        int nameHeight = height - nameTop;
                        if (nameWidth > 0 && nameHeight > 0) {
                            Bitmap nameStrip = Bitmap.createBitmap(card, 0, nameTop, nameWidth, nameHeight);
                            // createBitmap can return its source unchanged. Recycling only a
                            // distinct bitmap keeps the strip usable.
                            if (card != nameStrip) {
                                card.recycle();
                            }
                            Bitmap prepared = ensureMinSize(nameStrip);
                            // Recycle the strip only if preprocessing produced a different bitmap,
                            // since the returned one goes into crops.
                            if (prepared != nameStrip) {
                                nameStrip.recycle();
                            }
                            crops.add(prepared);
                            continue;
                        }
                        card.recycle();
                        crops.add(null);
                        continue;
                    }
                    crops.add(null);
                }
                int total = crops.size();
                if (total == 0) {
                    closed = false;
                    return;
                }
                LineupContext lineup = gameState.getCurrentLineup();
                String[] names = new String[total];
                // Every slot, null or not, counts once toward finished. Whichever slot completes
                // last triggers result handling, once per batch.
                AtomicInteger finished = new AtomicInteger(0);
                // The batch's match generation is captured at start and passed along with the
                // results handler.
                int matchGeneration = generation.get();
                for (int i = 0; i < total; i++) {
                    Bitmap crop = (Bitmap) crops.get(i);
                    if (crop == null) {
                        // When the last slot to finish is a null one, the handler goes through
                        // runIfGenerationCurrent on the calling thread rather than being posted.
                        if (finished.incrementAndGet() == total) {
                            runIfGenerationCurrent(matchGeneration, () -> refreshShop(names, lineup));
                        }
                    } else {
                        // slot copies i for use in the callback, and each result writes only its
                        // own index.
                        int slot = i;
                        engine.recognize(crop, new TextRecognizer.RecognitionCallback() {
                            @Override
                            public void onResult(RecognitionResult result, String text) {
                                // The crop is recycled in both callbacks, so the engine holds it
                                // until it reports back.
                                crop.recycle();
                                names[slot] = TftFrameOrchestrator.cleanText(text);
                                if (finished.incrementAndGet() == total) {
                                    TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, matchGeneration,
                                            () -> finishAfterSuccess(names, lineup));
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                crop.recycle();
                                AppLog.e("TftFrameOrchestrator",
                                        "[\u8d2d\u4e70\u68cb\u5b50] OCR slot \u5931\u8d25: " + e.getMessage());
                                // A failed slot leaves its name null, and the batch still
                                // completes.
                                if (finished.incrementAndGet() == total) {
                                    TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, matchGeneration,
                                            () -> finishAfterFailure(names, lineup));
                                }
                            }

                            public final void finishAfterFailure(String[] results, LineupContext current) {
                                TftFrameOrchestrator.processFrames(TftFrameOrchestrator.this, results, current);
                            }

                            public final void finishAfterSuccess(String[] results, LineupContext current) {
                                TftFrameOrchestrator.processFrames(TftFrameOrchestrator.this, results, current);
                            }
                        });
                    }
                }
            }
        } else {
            closed = false;
            gameState.setPendingRecognition(null);
            // Six consecutive empty frames clear the shop history and the streak. A single empty
            // frame only clears the shown pieces.
            if (++emptyFrameCount >= 6) {
                frames.clear();
                attemptCount2 = 0;
            }
        }
    }

    public final TextRecognizer getOcrEngine(String logPrefix) {
        // The disabled setting is read here and again under the lock, so a setting turned off in
        // between leaves no engine created.
        if (passThrough(!OcrSettings.isEnabled(appContext))) {
            AppLog.d("TftFrameOrchestrator", logPrefix + " proactive OCR skipped because global OCR disabled");
            return null;
        }
        // Fast path without locking. The block below re-checks under the lock so only one engine
        // is created.
        TextRecognizer engine = ocrEngine;
        if (engine != null) {
            return engine;
        }
        TextRecognizer created;
        synchronized (this) {
            if (ocrEngine == null && OcrSettings.isEnabled(appContext)) {
                ocrEngine = new TextRecognizer(appContext, AppConfig.currentPackage());
            }
            created = ocrEngine;
        }
        return created;
    }

    public final void checkCarryArrival(PlayerState frame, String stage) {
        if (frame != null && !carryArrivalInFlight) {
            LineupContext lineup = gameState.getCurrentLineup();
            if (lineup != null) {
                List carries = lineup.carryHeroes;
                // An empty or null carries list falls back to the lineup's core heroes. With
                // neither, nothing is announced.
                if (carries == null || carries.isEmpty()) {
                    carries = lineup.coreHeroes;
                }
                if (carries != null && !carries.isEmpty()) {
                    String hero = findFirstUnblockedName(carries, frame.getBoardUnits());
                    // A lastCarryArrivalRejectMs of 0 means no rejection yet. After a rejection at
                    // 100000 ms elapsed time, the next prompt may go out at 108000 ms or later.
                    if (hero != null && (lastCarryArrivalRejectMs <= 0L
                            || SystemClock.elapsedRealtime() - lastCarryArrivalRejectMs >= 8000L)
                            && !isVoiceInteractionBlocking("[\u4e3bC\u5230\u4f4d][" + hero + "]")
                            && speaker.isSceneEnabled("carry-arrival:".concat(hero))) {
                        // A busy speaker ends the attempt without setting the in-flight flag, so
                        // the next frame may try again.
                        if (speaker.isSpeechBusy()) {
                            AppLog.d("TftFrameOrchestrator", "carry arrival skipped because speaker busy: hero=".concat(hero));
                            return;
                        }
                        String prompt = CarryPromptBuilder.build(hero, lineup, frame, stage);
                        // Set before askCloud so that callbacks arriving during the call already
                        // see the prompt as in flight.
                        carryArrivalInFlight = true;
                        AppLog.d("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero
                                + "] dispatching cloud LLM prompt:\n" + prompt);
                        if (!speaker.requestReply(prompt, new FrameData.SpeechListener() {
                            public boolean historyAppended;
                            public boolean announced;
                            public String reply = "";

                            @Override
                            public void onChunk(String status) {
                                AppLog.d("TftFrameOrchestrator",
                                        "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero + "] " + status);
                                if (TftFrameOrchestrator.isTtsPlaybackStart(status)) {
                                    if (!announced) {
                                        announced = true;
                                        TftFrameOrchestrator.getBlockedNames(TftFrameOrchestrator.this).add(hero);
                                    }
                                    // History is appended on the first playback-start status that
                                    // finds reply text. If no reply ever arrives, no history entry
                                    // is made.
                                    if (!historyAppended && !TextUtils.isEmpty(reply)) {
                                        historyAppended = true;
                                        TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this)
                                                .saveProactiveText("carry_arrival", reply);
                                    }
                                }
                                // Only playback completion or queueing ends the in-flight state.
                                // Other statuses leave it set, so no second carry prompt starts
                                // meanwhile.
                                if (!"melo_tts_playback_complete".equals(status) && !"request_queued".equals(status)) {
                                    return;
                                }
                                // A queued request counts as a rejection, so the 8000 ms backoff
                                // applies before the next carry prompt.
                                if ("request_queued".equals(status)) {
                                    TftFrameOrchestrator.setLastCarryArrivalRejectMs(TftFrameOrchestrator.this,
                                            SystemClock.elapsedRealtime());
                                }
                                TftFrameOrchestrator.setCarryArrivalInFlight(TftFrameOrchestrator.this, false);
                            }

                            @Override
                            public void onError(String step, String detail) {
                                AppLog.e("TftFrameOrchestrator",
                                        "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero + "] " + step + ": " + detail);
                                TftFrameOrchestrator.setLastCarryArrivalRejectMs(TftFrameOrchestrator.this,
                                        SystemClock.elapsedRealtime());
                                TftFrameOrchestrator.setCarryArrivalInFlight(TftFrameOrchestrator.this, false);
                            }

                            @Override
                            public void onReply(String text) {
                                reply = text == null ? "" : text;
                                AppLog.d("TftFrameOrchestrator",
                                        "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero
                                        + "] \u4e91\u7aefLLM\u56de\u590d: " + reply);
                            }
                        })) {
                            AppLog.e("TftFrameOrchestrator",
                                    "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero
                                    + "] cloud speaker not accepted");
                            // A refused prompt is stamped as a rejection and frees the in-flight
                            // flag at once.
                            lastCarryArrivalRejectMs = SystemClock.elapsedRealtime();
                            carryArrivalInFlight = false;
                        }
                    }
                }
            }
        }
    }

    public final boolean processRuneBroadcastStatus(long token, String status, String text) {
        AppLog.d("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] token=" + token + ", status=" + status);
        // Failure is checked first: a failed status schedules a retry and never records history.
        if (isCancelReason(status)) {
            scheduleRuneRetry(token, status);
            return false;
        }
        // Returns true only when this call appended history. Blank text or a repeated token falls
        // through to the suppressed logs and returns false.
        if (isTtsPlaybackStart(status) && runeBroadcastTracker.markDelivered(token)) {
            // Each token appends to the history at most once.
            if (!isBlank(text) && handledKeys.add(token)) {
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18] history event: intent=proactive_rune_advice, token=" + token
                        + ", text=" + text + ", status=" + status + ", append=accepted");
                speaker.saveProactiveText("proactive_rune_advice", text);
                AppLog.d("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] history append accepted: token=" + token);
                return true;
            }
            AppLog.d("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][S18] history event: intent=proactive_rune_advice, token=" + token
                    + ", text=" + text + ", status=" + status + ", append=suppressed");
            AppLog.d("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][S18] history append duplicate suppressed: token=" + token);
        }
        return false;
    }

    /**
     * 主动触发检测流转编排器。
     *
     * <ul>
     *   <li>{@link #triggerLineupOpening}：第二大关界面阵容推荐（RTC LLM）</li>
     *   <li>{@link #triggerFinalCircle}：决赛圈恭贺语（云端 LLM）</li>
     *   <li>{@link #triggerOperationAdvice}：运营提醒（云端 LLM）</li>
     *   <li>{@link #processRuneFrame}：海克斯符文选择播报</li>
     *   <li>{@link #triggerNameOcr}：结算名次区域 OCR</li>
     * </ul>
     */
    // ======================== 字段 ========================
    public volatile boolean settled;
    public int refreshCount;
    public volatile boolean roundAdviceInFlight;
    public TextRecognizer ocrEngine;
    public volatile long roundAdviceTime;
    public volatile boolean stageAdviceInFlight;
    public volatile long stageAdviceTime;

    // ======================== 主动触发 ========================

    /**
     * 主动触发：第二大关界面阵容推荐，由 RTC LLM 回复。
     */
    public final void triggerLineupOpening(PlayerState playerInfo, String stage) {
        // Snapshot, checks and attempt setup all run under one lock, so two frames cannot start
        // overlapping attempts.
        synchronized (this) {
            final long snapshot = gameState.getResetCount();
            // The stage from playerInfo wins; the stage argument is used only when playerInfo is
            // null or its stage key is blank.
            String playerStage = playerInfo == null || isBlank(playerInfo.getStage())
                    ? stage : playerInfo.getStage();
            // Outside round two, attempt state is cleared unless the opening was already marked as
            // spoken.
            if (!isRuneStage(playerStage)) {
                if (!cancelled) {
                    activeAttemptId = 0;
                    attemptActive = false;
                }
                return;
            }
            final LineupContext current = currentAdviceLineup();
            // 阶段推进、重置或阵容变化时作废进行中的尝试
            if (attemptActive && (gameState.hasPendingLineup()
                    || parseRangeKey(playerStage) > state
                    || !isSameLineup(current, currentCard))) {
                attemptActive = false;
                activeAttemptId = 0;
            }
            // Goes on only when no lineup is pending and shouldAdviseCard returns true. Every
            // other combination ends the trigger here.
            if (gameState.hasPendingLineup() || !shouldAdviseCard(
                    playerStage, current, cancelled, attemptActive)) {
                return;
            }

            final int rangeKey = parseRangeKey(playerStage);
            // Marks the opening as done. While cancelled is set, leaving round two or a rejected
            // request no longer clears attempt state.
            if (activeStages.contains(rangeKey) || matchesConfirmedLineup(current)) {
                cancelled = true;
                AppLogger.info("TftFrameOrchestrator", "Lineup opening skipped: already spoken, lineupId="
                        + current.lineupId);
                return;
            }
            // A true result means an active attempt or stored advice already covers this stage or
            // lineup, so nothing new is sent.
            if (finished || canSpeakLineup(current, rangeKey, false)) {
                return;
            }
            if (isVoiceInteractionBlocking("[主动触发][开局2-1] 界面阵容推荐")) {
                return;
            }
            final String spokenText = configStore.formatLineupOrEmpty(current);
            if (isBlank(spokenText)) {
                return;
            }
            // These fields are written under the lock before speak is called. That way isActive,
            // canSpeakLineup and any synchronous callback already see this attempt.
            attemptActive = true;
            final int lockedGeneration = generation.get();
            final int currentStage = rangeKey;
            final int attempt = attemptCounter.incrementAndGet();
            activeAttemptId = attempt;
            currentCard = current;
            state = currentStage;
            AppLogger.info("TftFrameOrchestrator", "[主动触发][开局2-1] RTC阵容推荐: lineupId="
                    + current.lineupId + ", lineName=" + current.lineName
                    + ", attempt=" + attempt + ", generation=" + lockedGeneration);
            final boolean accepted = speaker.requestStreamingReply(
                    spokenText,
                    new FrameData.SpeechListener() {
                        public volatile boolean speaking;
                        public String reply;
                        public boolean displayed;

                        @Override
                        public boolean isActive() {
                            // A callback counts only while the generation is unchanged and this
                            // attempt is still the one read through getCount. Once speaking is
                            // set, the reset-count and frame checks are skipped, so a reset after
                            // playback starts no longer cancels it.
                            return TftFrameOrchestrator.isFrameValid(TftFrameOrchestrator.this,
                                    lockedGeneration)
                                    && TftFrameOrchestrator.getCount(TftFrameOrchestrator.this) == attempt
                                    && (speaking || snapshot == TftFrameOrchestrator.getGameState(
                                    TftFrameOrchestrator.this).getResetCount()
                                    && TftFrameOrchestrator.evaluateFrame(TftFrameOrchestrator.this,
                                    lockedGeneration, currentStage, false, current));
                        }

                        public final void recordDisplayed() {
                            // Records at most once per attempt, and only after speaking has
                            // started and a non-blank reply exists. Both handleReply and
                            // handleAttemptResult call this, so the event is recorded whichever of
                            // the two arrives last.
                            if (isActive() && speaking
                                    && !displayed && !isBlank(reply)) {
                                displayed = true;
                                TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText(
                                        "proactive_displayed_lineup_opening", reply.trim());
                            }
                        }

                        @Override
                        public void onReply(String fullReply) {
                            TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleReply(fullReply));
                        }

                        @Override
                        public void onChunk(String phase) {
                            TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleAttemptResult(
                                            attempt, phase, snapshot, currentStage, current));
                        }

                        @Override
                        public void onError(String title, String message) {
                            TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleError(title, message));
                        }

                        public final void handleError(String title, String message) {
                            if (!isActive()) {
                                return;
                            }
                            // Before playback has started, an error releases the attempt so a
                            // later frame can retry. After playback, the attempt stays occupied so
                            // the lineup is not spoken twice.
                            if (!speaking) {
                                TftFrameOrchestrator.setSkipped(TftFrameOrchestrator.this, false);
                                TftFrameOrchestrator.setCount(TftFrameOrchestrator.this, 0);
                            }
                            AppLogger.warning("TftFrameOrchestrator",
                                    "[主动触发][开局2-1][界面阵容] " + title
                                            + ": " + message);
                        }

                        public final void handleReply(String fullReply) {
                            if (!isActive()) {
                                return;
                            }
                            reply = fullReply;
                            AppLogger.info("TftFrameOrchestrator", "[主动触发][开局2-1][界面阵容]"
                                    + " RTC LLM回复: " + fullReply);
                            recordDisplayed();
                        }

                        public final void handleAttemptResult(int completed,
                                                              String phase,
                                                              long lockedReset,
                                                              int lockedStage,
                                                              LineupContext lockedAdvice) {
                            if (!isActive()) {
                                return;
                            }
                            AppLogger.info("TftFrameOrchestrator", "[主动触发][开局2-1][界面阵容]"
                                    + "[attempt=" + completed + "] " + phase);
                            if (isTtsPlaybackStart(phase)) {
                                // markSpeaking runs only if the reset count still equals the value
                                // captured when the trigger began. If the game was reset in
                                // between, the attempt never becomes speaking and nothing is
                                // recorded.
                                if (speaking || TftFrameOrchestrator.getGameState(TftFrameOrchestrator.this)
                                        .runIfVersionMatches(
                                                lockedReset,
                                                () -> markSpeaking(lockedStage, lockedAdvice))) {
                                    recordDisplayed();
                                }
                            } else if (!speaking && isSkipReason(phase)) {
                                TftFrameOrchestrator.setSkipped(TftFrameOrchestrator.this, false);
                                TftFrameOrchestrator.setCount(TftFrameOrchestrator.this, 0);
                            }
                        }

                        public final void markSpeaking(
                                int lockedStage,
                                LineupContext lockedAdvice) {
                            speaking = true;
                            TftFrameOrchestrator.setRecognizing(TftFrameOrchestrator.this, true);
                            TftFrameOrchestrator.setSkipped(TftFrameOrchestrator.this, false);
                            TftFrameOrchestrator.callTrackActiveStage(TftFrameOrchestrator.this, lockedStage);
                            TftFrameOrchestrator.setConfirmedName(TftFrameOrchestrator.this, lockedAdvice.lineupId);
                            TftFrameOrchestrator.setConfirmedTag(TftFrameOrchestrator.this, lockedAdvice.lineName);
                            TftFrameOrchestrator.setLastAdvisedRequest(TftFrameOrchestrator.this, null);
                        }
                    });
            // Releases the attempt only if it is still this one. A callback or a newer attempt may
            // already have changed activeAttemptId, and that state must not be cleared.
            if (!accepted && !cancelled && activeAttemptId == attempt) {
                attemptActive = false;
                activeAttemptId = 0;
                AppLogger.warning("TftFrameOrchestrator",
                        "[主动触发][开局2-1][界面阵容]"
                                + " RTC LLM/TTS 未接受请求");
            }
        }
    }

    /**
     * Advice from an older generation is cleared and the prompt is not sent.
     */
    public final boolean sendRtcPrompt(String text, String metadata) {
        Candidate current = activeAdvice;
        if (current == null) {
            return false;
        }
        if (!isGenerationCurrent(Candidate.getGeneration(current))) {
            clearActiveAdvice(current, "stale generation");
            return false;
        }
        return current.matchesKey(text, metadata);
    }

    public final void checkEarlyStage(PlayerState info) {
        if (info == null || ocrEnabled || speaker.isBlocked()) {
            return;
        }
        String stage = normalizeHyphens(info.getStage());
        // Prewarm runs only when the normalized stage is 1_3 or 1_4, and never while OCR is
        // enabled or the speaker is muted.
        if ("1_3".equals(stage) || "1_4".equals(stage)) {
            prewarmLocalLlm("early-stage-" + stage);
        }
    }

    public final boolean matchesActiveLineup(String lineupId, String lineName) {
        Candidate pending = pendingRequest;
        if (pending == null) {
            return false;
        }
        // A stale deferred request is cleared and never counts as a match.
        if (!isGenerationCurrent(Candidate.getGeneration(pending))) {
            clearDeferredAdvice("stale generation");
            return false;
        }
        return lineupId.equals(Candidate.getStage(pending))
                && lineName.equals(Candidate.getSignature(pending));
    }

    public final void triggerFinalCircle(boolean playerReady, boolean aiGrandReady,
                                         PlayerState playerInfo, String stageKey) {
        LookupTable.Match celebration = celebrationGate.find(playerReady, aiGrandReady);
        if (celebration == null) {
            return;
        }

        // 请求在途或失败后 8 秒冷却内不再发起
        long now = SystemClock.elapsedRealtime();
        if (checking) return;
        // A recorded failure blocks new requests for 8 seconds. A failure at 10000 ms blocks until
        // 18000 ms; lastCheckTime 0 means no failure yet.
        if (lastCheckTime > 0 && now - lastCheckTime < 8000L) return;
        if (isVoiceInteractionBlocking("[决赛圈]")) return;
        if (!speaker.isSceneEnabled("final-circle-celebration")) return;
        if (speaker.isSpeechBusy()) return;

        // 构建发送给云端 LLM 的提示
        String prompt = MatchSummaryBuilder.buildSummary(playerInfo, stageKey);

        // Set before speak so that a frame arriving during dispatch sees the request as in flight.
        checking = true;
        AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] dispatching cloud LLM prompt:\n" + prompt);

        final LookupTable.Match c = celebration;
        boolean accepted = speaker.requestReply(prompt, new FrameData.SpeechListener() {
            public boolean displayed;
            public String reply = "";

            @Override
            public void onReply(String fullReply) {
                reply = fullReply == null ? "" : fullReply;
                AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] 云端LLM回复: " + reply);
            }

            @Override
            public void onChunk(String phase) {
                AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] " + phase);
                if (isTtsPlaybackStart(phase)) {
                    // The celebration is marked shown on the advice phase, even if the reply text
                    // is still empty.
                    TftFrameOrchestrator.getCelebrationGate(TftFrameOrchestrator.this).markShown(c);
                    if (!displayed && !TextUtils.isEmpty(reply)) {
                        displayed = true;
                        TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this)
                                .saveProactiveText("final_circle_celebration", reply);
                    }
                }
                if ("melo_tts_playback_complete".equals(phase)
                        || "request_queued".equals(phase)) {
                    // On request_queued the start time is stamped before the flag below is
                    // cleared. Playback completion only clears the flag.
                    if ("request_queued".equals(phase)) {
                        TftFrameOrchestrator.setLastFrameTime(TftFrameOrchestrator.this,
                                SystemClock.elapsedRealtime());
                    }
                    TftFrameOrchestrator.setSkipNext(TftFrameOrchestrator.this, false);
                }
            }

            @Override
            public void onError(String title, String message) {
                AppLogger.warning("TftFrameOrchestrator", "[主动触发][决赛圈] " + title + ": " + message);
                TftFrameOrchestrator.setLastFrameTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                TftFrameOrchestrator.setSkipNext(TftFrameOrchestrator.this, false);
            }
        });
        // A rejected request clears the in-flight flag and starts the 8-second cooldown.
        if (!accepted) {
            AppLogger.warning("TftFrameOrchestrator", "[主动触发][决赛圈] cloud speaker not accepted");
            lastCheckTime = SystemClock.elapsedRealtime();
            checking = false;
        }
    }

    public final boolean canSpeakLineup(
            LineupContext current,
            int rangeKey,
            boolean staleCard
    ) {
        // && binds tighter than ||. An attempt counts when it is for the same stage (only if
        // staleCard is false) or for the same lineup, and it must still pass canDispatchAdvice.
        boolean pending = attemptActive
                && currentCard != null
                && (!staleCard && state == rangeKey
                || matchesLineup(
                current, currentCard.lineupId, currentCard.lineName))
                && canDispatchAdvice(
                generation.get(), state, false, currentCard);
        if (pending) {
            return true;
        }
        Candidate active = activeAdvice;
        // Same rule for stored advice: a matching index or the flag (unless staleCard), or the
        // same lineup. Eligibility is then checked with the advice's own generation.
        return active != null && (!staleCard
                && (Candidate.getRoundIndex(active) == rangeKey
                || Candidate.isRtc(active))
                || matchesLineup(
                current,
                Candidate.getLineup(active).lineupId,
                Candidate.getLineup(active).lineName))
                && canDispatchAdvice(
                Candidate.getGeneration(active),
                Candidate.getRoundIndex(active),
                Candidate.isRtc(active),
                null);
    }

    // ======================== 主动触发：运营提醒 ========================

    /**
     * 运营提醒主动触发：有决策时发送云端 LLM，请求失败后冷却 8 秒。
     */
    public final void triggerOperationAdvice(PlayerState playerInfo, String stageKey) {
        if (playerInfo == null) {
            return;
        }

        PreparePhaseAdvisor.Advice advice = eventBus.decide(
                playerInfo, gameState.getCurrentLineup(), callback);
        if (advice == null
                || isBlank(advice.message)
                || cancelled2) {
            return;
        }
        // Same 8-second cooldown as the final circle, counted from the last failed or rejected
        // request. A value of 0 means none so far.
        if (lastDuration > 0L
                && SystemClock.elapsedRealtime() - lastDuration < 8000L) {
            return;
        }
        if (isVoiceInteractionBlocking("[运营提醒][" + advice.rule + "]")) {
            return;
        }
        if (!speaker.isSceneEnabled("operation-advice:" + advice.rule)) {
            return;
        }
        if (speaker.isSpeechBusy()) {
            AppLogger.info("TftFrameOrchestrator", "prepare decision skipped because speaker busy: rule="
                    + advice.rule);
            return;
        }

        // 构建摘要（用于发送给云端 LLM）
        String summary = SituationSummaryFormatter.buildSummary(
                advice, playerInfo, stageKey);
        // The stage at dispatch time is captured, so recordAdvice stores the round the advice was
        // made for.
        final int rangeKey = parseRangeKey(playerInfo.getStage());

        // Marks the request as in flight before speak, so overlapping frames stop at the check
        // above.
        cancelled2 = true;
        AppLogger.info("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                + "] dispatching cloud LLM prompt:\n" + summary);
        boolean accepted = speaker.requestReply(
                summary,
                new FrameData.SpeechListener() {
                    public boolean displayed;
                    public boolean advised;
                    public String reply = "";

                    @Override
                    public void onReply(String fullReply) {
                        reply = fullReply == null ? "" : fullReply;
                        AppLogger.info("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                                + "] 云端LLM回复: " + reply);
                    }

                    @Override
                    public void onChunk(String phase) {
                        AppLogger.info("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                                + "] " + phase);
                        if (isTtsPlaybackStart(phase)) {
                            // The advice is recorded once per request, even if the advice phase is
                            // reported more than once.
                            if (!advised) {
                                advised = true;
                                TftFrameOrchestrator.getCallback(TftFrameOrchestrator.this)
                                        .recordAdvice(advice, rangeKey);
                            }
                            if (!displayed && !TextUtils.isEmpty(reply)) {
                                displayed = true;
                                TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText(
                                        "proactive_prepare_decision", reply);
                            }
                        }
                        if ("melo_tts_playback_complete".equals(phase)
                                || "request_queued".equals(phase)) {
                            TftFrameOrchestrator.setCancelled(TftFrameOrchestrator.this, false);
                        }
                    }

                    @Override
                    public void onError(String title, String message) {
                        AppLogger.warning("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                                + "] " + title + ": " + message);
                        // Only errors and rejections start the cooldown; a normal completion does
                        // not.
                        TftFrameOrchestrator.setLastDuration(TftFrameOrchestrator.this,
                                SystemClock.elapsedRealtime());
                        TftFrameOrchestrator.setCancelled(TftFrameOrchestrator.this, false);
                    }
                });
        if (!accepted) {
            AppLogger.warning("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                    + "] cloud speaker not accepted");
            lastDuration = SystemClock.elapsedRealtime();
            cancelled2 = false;
        }
    }

    public final synchronized void processRuneFrame(String[] normalizedWords,
                                                    LineupContext btnRect,
                                                    int requiredSlotCount,
                                                    String stageKey,
                                                    int generation,
                                                    boolean closedScreen,
                                                    long startTime) {
        // Frames from an older rune scenario are ignored before any state is touched.
        if (generation != cloudGeneration.get()) {
            return;
        }
        advancePending = false;
        runeActive = false;

        if (closedScreen) {
            selectRuneCandidate(normalizedWords, btnRect, stageKey, generation, startTime);
            return;
        }

        // ===== 海克斯（符文）选择 =====

        // 加载符文名称库
        List<String> hexList = DictionaryLoader.getDefaultInstance(appContext).getHexes();

        // 1. 预处理 OCR 词条
        List<String> rawWords = cleanNames(normalizedWords);

        // 上报搜索结果
        String matchedToken = joinResolvedNames(normalizedWords,
                btnRect == null ? null : btnRect.hexNames);
        gameState.updateRecognition(
                buildSnapshot("rune", rawWords, matchedToken));

        // 2. 对每个词条清洗并解析为符文名
        List<String> currentObservation = new ArrayList<>();
        for (String raw : normalizedWords) {
            String clean = firstCleanLine(raw);
            if (isBlank(clean)) {
                continue;
            }
            currentObservation.add(resolveDisplayName(clean,
                    btnRect == null ? null : btnRect.hexNames, hexList));
        }
        // Too few slots waits for the next frame. Too many is cut down to the first
        // requiredSlotCount entries; for example, 4 words with 3 required keeps words 1 to 3.
        if (currentObservation.size() < requiredSlotCount) {
            AppLogger.info("TftFrameOrchestrator", "[符文选择] 槽位不足(" + currentObservation.size()
                    + "/" + requiredSlotCount + ")，等下一帧重试: " + currentObservation);
            return;
        }
        if (currentObservation.size() != requiredSlotCount) {
            currentObservation = new ArrayList<>(
                    currentObservation.subList(0, requiredSlotCount));
        }

        // 3. 构建当前场景 key
        String scenarioKey = buildCardKey(btnRect);

        // 4. 场景变化检测：候选列表与上次观察不同则视为新场景
        boolean isFirstEver = history.isEmpty();
        // The scenario key is cleared whenever the candidate list changes. The same key can
        // therefore be announced again after the screen shows different options.
        boolean scenarioChanged = isFirstEver || !isMostlySame(currentObservation, history);
        if (scenarioChanged) {
            observationCount++;
            history.clear();
            history.addAll(currentObservation);
            currentScenario = null;
            // 失效已发起但尚未返回的处理，避免旧界面结果落到新场景
            cloudGeneration.incrementAndGet();
            cloudRuneInFlight = false;
        }

        // 5. 场景已处理/正在处理 → 跳过
        if (busy || cloudRuneInFlight || scenarioKey.equals(currentScenario)) {
            return;
        }

        // 6. 播报前检查语音通道
        if (isVoiceInteractionBlocking("[符文选择] 播报")) {
            return;
        }
        if (!speaker.isSceneEnabled("legacy-rune") || speaker.isSpeechBusy()) {
            return;
        }
        // Set before dispatching, so the next frame of the same scenario is skipped even if speech
        // later fails.
        currentScenario = scenarioKey;
        AppLogger.info("TftFrameOrchestrator", "[符文选择] 第" + observationCount + "次观察("
                + (isFirstEver ? "首次进入" : "刷新") + "): " + currentObservation);

        // 7. 按阵容推荐名单匹配候选项
        if (btnRect != null && btnRect.hexNames != null && !btnRect.hexNames.isEmpty()) {
            List<String> allMatched = matchAllOcrCandidates(
                    btnRect.hexNames, currentObservation, "[符文选择]");
            if (!allMatched.isEmpty()) {
                // 去除每项的边界标记后拼接推荐选项
                List<String> cleanNames = new ArrayList<>();
                for (String name : allMatched) {
                    cleanNames.add(stripBoundaryMarks(name).trim());
                }
                // For example, matches A and B are spoken as "推荐选A或B".
                String lineup = ListJoiner.join("或", cleanNames);
                String hint = "推荐选" + lineup;
                AppLogger.info("TftFrameOrchestrator", "[符文选择] 命中推荐海克斯，播报: " + hint);
                // The matched name is passed only when there is exactly one match; otherwise null.
                speakRuneAdvice(hint,
                        allMatched.size() == 1 ? allMatched.get(0) : null,
                        currentObservation, stageKey,
                        "阵容推荐名单命中", true);
                return;
            }

            if (isFilterSelectionValid(stageKey, btnRect, currentObservation)) {
                requestCloudFallbackAdvice(currentObservation, btnRect, stageKey);
                return;
            }

            // 8. 无命中 → 第 2 次起按出现频率挑一个，否则提示刷新
            if (observationCount >= 2) {
                AppLogger.info("TftFrameOrchestrator", "[符文选择] 已观察 " + observationCount
                        + " 次仍无命中，按阵容知识里出现频率挑一个: " + currentObservation);
                announceFrequencyFallback(currentObservation, btnRect, stageKey);
            } else {
                AppLogger.info("TftFrameOrchestrator", "[符文选择] 第" + observationCount + "次无命中，提示刷新");
                String refreshHint = "刷新一下看看";
                speakRuneAdvice(refreshHint, null,
                        currentObservation, stageKey,
                        "", false);
            }
            return;
        }

        // 9. 无推荐名单 → 满足条件时走补问，否则只缓存
        if (isFilterSelectionValid(stageKey, btnRect, currentObservation)) {
            requestCloudFallbackAdvice(currentObservation, btnRect, stageKey);
        } else {
            AppLogger.info("TftFrameOrchestrator", "[符文选择] 无命中阵容海克斯知识，仅缓存候选项给用户问答");
        }
    }

    // ── 结算名次 OCR ──────────────────────────────────────────

    /**
     * 对结算截图裁切名次区域并做 OCR，失败后冷却 8 秒。
     */
    public final void triggerNameOcr(Bitmap screenBitmap,
                                     PlayerState playerInfo,
                                     String stageKey,
                                     List detections) {
        if (detections == null || detections.isEmpty()) return;
        if (ocrResultReady | dispatchBlocked) return;
        long now = SystemClock.elapsedRealtime();
        // After a failure, no new OCR starts within 8 seconds of adviceTimestampMs.
        if (adviceTimestampMs > 0L && now - adviceTimestampMs < 8000L) {
            return;
        }

        TextRecognizer engine = getOcrEngine("[结算名次]");
        if (engine == null) return;

        // 从检测列表中取结算名次区域
        DetectionBox rect = pickBestDetection(detections, 19);
        if (rect == null) return;

        // 裁切区域
        Bitmap regionBitmap = cropToRegion(screenBitmap, rect);
        if (regionBitmap == null) return;

        // playerInfo 为空时从 gameState 取
        final PlayerState state = playerInfo != null ? playerInfo
                : gameState.getTeamInfo();

        // Set before recognize starts, so frames arriving during recognition return at the check
        // above.
        ocrResultReady = true;
        final int generation = this.generation.get();
        AppLogger.info("TftFrameOrchestrator", "[主动触发][结算名次] OCR start: detection=" + rect);
        engine.recognize(regionBitmap, new TextRecognizer.RecognitionCallback() {
            @Override
            public void onResult(RecognitionResult result, String rawText) {
                // The cropped bitmap is recycled in both outcomes before the generation check, so
                // stale results still free it.
                regionBitmap.recycle();
                TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, generation,
                        () -> applyResult(rawText, state, stageKey));
            }

            @Override
            public void onError(Exception e) {
                regionBitmap.recycle();
                // On failure the 8-second cooldown is stamped only while the generation is
                // unchanged.
                TftFrameOrchestrator.callRunIfGenerationCurrent(TftFrameOrchestrator.this, generation, this::finishRun);
                AppLogger.warning("TftFrameOrchestrator", "[主动触发][结算名次] OCR failed: "
                        + e.getMessage());
            }

            public final void finishRun() {
                TftFrameOrchestrator.setOcrResultReady(TftFrameOrchestrator.this, false);
                TftFrameOrchestrator.setAdviceTimestamp(TftFrameOrchestrator.this,
                        SystemClock.elapsedRealtime());
            }

            public final void applyResult(String rawText,
                                          PlayerState state,
                                          String stageKey) {
                TftFrameOrchestrator.setOcrResultReady(TftFrameOrchestrator.this, false);
                TftFrameOrchestrator.processTargetFrame(TftFrameOrchestrator.this, rawText, state, stageKey);
            }
        });
    }

    /**
     * 检查当前 generation 是否仍有效。
     */
    public final boolean isGenerationCurrent(int lockedGeneration) {
        return generation.get() == lockedGeneration;
    }

    /**
     * TFT 帧数据调度器：按帧分发阵容、商店、符文、星神等识别与播报逻辑。
     */

    public static final class StringPair {
        public final String first;
        public final String second;

        public StringPair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Shop OCR entry point. A slot list must come out the same on two frames in a row, and differ
     * from the last full shop, before any purchase advice is spoken.
     */
    public final void refreshShop(String[] hits, LineupContext rt) {
        List<String> slots = cleanNames(hits);
        closed = false;

        // The matched-word text is published as pending recognition for every frame, including
        // ones rejected below.
        String text = joinResolvedNames(hits, rt != null ? rt.stageHeroes : null);
        gameState.setPendingRecognition(buildSnapshot("shop", slots, text));

        // 槽位归一化后与英雄词典匹配。
        List<String> parsed = new ArrayList<>();
        List<String> allHeroes = DictionaryLoader.getDefaultInstance(appContext).getHeroes();
        boolean allSlotsKnown = true;
        for (String hit : hits) {
            String s = normalizeCreatureName(firstCleanLine(hit));
            if (!isBlank(s)) {
                String word = resolveDisplayName(s, rt != null ? rt.stageHeroes : null, allHeroes);
                // A single slot with no close dictionary match marks the whole frame as unknown,
                // even though its resolved word is still added to parsed.
                if (findClosestCandidate(allHeroes, s) == null) {
                    allSlotsKnown = false;
                }
                parsed.add(word);
            }
        }

        AppLogger.info(TAG, "[购买棋子] OCR 识别结果: slots=" + parsed
                + ", lastFull=" + lastFullShop);

        // S18 商店最少 4 格，其他赛季 5 格；含未知英雄的帧整帧丢弃。
        boolean isS18 = "s18".equals(AppConfig.currentBuildInfo().mode);
        int minSlots = isS18 ? 4 : 5;
        // A rejected frame also resets the stability streak, so a partial frame between two equal
        // full frames forces the wait to start over.
        if (parsed.size() < minSlots || !allSlotsKnown) {
            frames.clear();
            attemptCount2 = 0;
            AppLogger.info(TAG, "[购买棋子] 槽位不完整或包含未知英雄，丢弃本帧，不更新商店基线: slots="
                    + parsed.size() + ", minimum=" + minSlots + ", s18=" + isS18);
            return;
        }

        // 只保留前 5 格。
        if (parsed.size() > 5) {
            // This copies the sub-list, so the stored frames and baseline do not depend on the
            // longer list.
            parsed = new ArrayList<>(parsed.subList(0, 5));
        }
        AppLogger.info(TAG, "[购买棋子] 商城槽位规格: slots=" + parsed.size()
                + ", allowed=" + minSlots + "-5, s18=" + isS18);

        // Stability example: A then A gives a count of 2 and goes on. A then B restarts at B with
        // a count of 1 and waits.
        if (parsed.equals(frames)) {
            attemptCount2++;
        } else {
            frames.clear();
            frames.addAll(parsed);
            attemptCount2 = 1;
        }
        if (attemptCount2 < 2) {
            AppLogger.info(TAG, "[购买棋子] 商店结果待稳定(" + attemptCount2 + "/2): " + parsed);
            return;
        }

        // 播报进行中时跳过本轮（不更新 lastFullShop），让下一轮重新识别并触发播报
        if (!isVoiceInteractionBlocking("[购买棋子] 播报")) {
            // The shop is still stored when the voice is busy, and the count keeps rising, so the
            // next identical frame passes straight through to here.
            boolean isFirstEntry = lastFullShop.isEmpty();
            if (isFirstEntry) {
                AppLogger.info(TAG, "[购买棋子] 首次记录完整商店: " + parsed);
            } else if (!parsed.equals(lastFullShop)) {
                AppLogger.info(TAG, "[购买棋子] 检测到商店刷新: " + lastFullShop + " -> " + parsed);
                // A new shop forgets the last advised set, so the same pieces can be announced
                // again in a fresh shop.
                lastAdvisedSet.clear();
            } else {
                return;
            }
            // The baseline is replaced before the lineup check, so with no candidates a refresh is
            // used up without being spoken.
            lastFullShop.clear();
            lastFullShop.addAll(parsed);

            if (rt == null || rt.stageHeroes == null || rt.stageHeroes.isEmpty()) {
                return;
            }

            List<String> allMatches = matchAllOcrCandidates(rt.stageHeroes, parsed, "[购买棋子]");
            if (!allMatches.isEmpty()) {
                // 命中集合与上次推荐完全相同时不再重复播报。
                List<String> sortedMatches = new ArrayList<>(allMatches);
                // Sorting makes the duplicate check ignore slot order, so [B, A] counts as the
                // same set as [A, B].
                Collections.sort(sortedMatches);
                if (sortedMatches.equals(lastAdvisedSet)) {
                    AppLogger.info(TAG, "[购买棋子] 命中棋子与上次相同，跳过重复播报: " + allMatches);
                    return;
                }

                String reason = "可以买" + ListJoiner.join("和", allMatches);
                AppLogger.info(TAG, "[购买棋子] 命中推荐棋子，播报: " + reason);
                // parsed is reassigned above, so it is not effectively final and cannot be
                // captured by the lambda. This alias can.
                final List<String> shownShop = parsed;
                if (!speaker.speakProactive(reason, createHistoryCallback(reason, "proactive_purchase_advice",
                        "[购买棋子] 本地播报失败: ", () -> replaceLastAdvisedSet(sortedMatches),
                        () -> clearLastFullShopIfSame(shownShop)))) {
                    onFullShopConsumed(parsed);
                    return;
                }
            } else {
                String reason = isFirstEntry ? "首次进入商店" : "商店刷新";
                AppLogger.info(TAG, "[购买棋子] " + reason + "但无命中推荐棋子，不播报");
            }
        }
    }

    /**
     * 符文选择：按槽位裁剪后逐个 OCR，全部槽位完成后统一收尾。
     */
    public final void runRuneSelection(Bitmap frame, List<DetectionBox> slotRects, String stageText) {
        boolean isS18 = isS18Device();
        if (slotRects != null && !slotRects.isEmpty()) {
            String stage;
            if (!isBlank(stageText)) {
                stage = stageText;
            } else {
                stage = gameState.getActiveName();
            }
            // In S18 a panel that fails the completeness check resets the selection rather than
            // waiting on a partial panel.
            if (isS18 && !isTypeThree(stage, slotRects.size())) {
                AppLogger.info(TAG, "[符文选择] gate rejected: stage=" + stage + ", slots=" + slotRects.size()
                        + ", incompletePanel=true");
                resetRuneRequest();
                return;
            }
            // The retry counter resets on every frame with slots, even when the frame is then
            // turned away as pending.
            runeMisses = 0;
            if (runeActive) {
                AppLogger.info(TAG, "[符文选择] gate rejected: advised=" + runeSpoken + ", pending=" + runeActive
                        + ", cloudInFlight=" + cloudRuneInFlight);
                return;
            }
            TextRecognizer engine = getOcrEngine("[符文选择]");
            if (engine == null) {
                recordRuneObservation(RecognitionSnapshot.RecognitionState.OCR_DISABLED, Collections.EMPTY_LIST, stage, cloudGeneration.get());
                return;
            }
            // Pending is set before cropping, so every early return after this point has to clear
            // it. The crop-failure path does so.
            runeActive = true;
            // Callbacks compare this against the live cloud generation and drop their result if it
            // has moved on.
            int dispatchGeneration = cloudGeneration.get();
            long startedAt = System.currentTimeMillis();
            RecognitionSnapshot recognizing = new RecognitionSnapshot("rune", Collections.EMPTY_LIST, "", startedAt,
                    Collections.EMPTY_LIST, RecognitionSnapshot.RecognitionState.RECOGNIZING);
            gameState.updateRecognition(recognizing);
            RecognitionDiagnostics.logRuneChoiceContext("ocr_start", recognizing, stage, dispatchGeneration);
            List<Bitmap> crops = isS18 ? BitmapRegionUtils.cropSplitRegions(frame, BitmapRegionUtils.cropSortedRegions(frame, slotRects, 3))
                    : BitmapRegionUtils.cropRegions(frame, BitmapRegionUtils.cropSortedRegions(frame, slotRects, 0));
            // && binds tighter than ||. S18 needs exactly 3 crops, other modes need at least one.
            // The crops are recycled here because no OCR will consume them.
            if (isS18 && crops.size() != 3 || crops.isEmpty()) {
                AppLogger.info(TAG, "[符文选择] gate rejected: croppedSlots=" + crops.size() + ", expected=3");
                for (Bitmap crop : crops) {
                    crop.recycle();
                }
                runeActive = false;
                recordRuneObservation(RecognitionSnapshot.RecognitionState.OCR_FAILED, Collections.EMPTY_LIST, stage, dispatchGeneration);
                return;
            }
            LineupContext current = gameState.getCurrentLineup();
            // Falls back to the fallback lineup when no current lineup is set.
            LineupContext lineup = current != null ? gameState.getCurrentLineup() : gameState.getFallbackOrCurrent();
            int slotCount = crops.size();
            // Indexed by slot, so the texts stay in panel order whatever order the callbacks
            // finish in. A failed slot stays null.
            String[] texts = new String[slotCount];
            // Counts successes and errors alike. If the generation changes partway through, later
            // callbacks do not count, so finishing is skipped.
            AtomicInteger completed = new AtomicInteger(0);
            for (int i = 0; i < slotCount; i++) {
                Bitmap crop = crops.get(i);
                int slot = i;
                engine.recognize(crop, new TextRecognizer.RecognitionCallback() {
                    @Override
                    public void onResult(RecognitionResult result, String text) {
                        // Recycled before the generation check, so each crop is freed exactly
                        // once, even when its result is dropped.
                        crop.recycle();
                        if (dispatchGeneration == getCloudGeneration(TftFrameOrchestrator.this).get()) {
                            // S18 keeps the raw OCR text. Other modes store it normalized.
                            texts[slot] = isS18 ? text : cleanText(text);
                            if (isS18) {
                                AppLogger.info(TAG, "[符文选择][S18] OCR slot " + (slot + 1) + ": "
                                        + toLogLine(text));
                            }
                            int done = completed.incrementAndGet();
                            AppLogger.info(TAG, "[符文选择] OCR slot 完成: slot=" + (slot + 1) + ", completed="
                                    + done + "/" + slotCount + ", generation=" + dispatchGeneration);
                            if (done == slotCount) {
                                // Exceptions from finishing are only logged, so they never escape
                                // into the recognizer's callback thread.
                                try {
                                    runFrameUpdate(TftFrameOrchestrator.this, texts, lineup, slotCount, stage,
                                            dispatchGeneration, isS18, startedAt);
                                } catch (Throwable t) {
                                    AppLogger.error(TAG, "[符文选择] OCR 收尾异常: "
                                            + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        crop.recycle();
                        if (dispatchGeneration == getCloudGeneration(TftFrameOrchestrator.this).get()) {
                            AppLogger.warning(TAG, "[符文选择] OCR slot 失败: " + e.getMessage());
                            int done = completed.incrementAndGet();
                            AppLogger.info(TAG, "[符文选择] OCR slot 失败收尾: slot=" + (slot + 1)
                                    + ", completed=" + done + "/" + slotCount + ", generation=" + dispatchGeneration);
                            if (done == slotCount) {
                                try {
                                    runFrameUpdate(TftFrameOrchestrator.this, texts, lineup, slotCount, stage,
                                            dispatchGeneration, isS18, startedAt);
                                } catch (Throwable t) {
                                    AppLogger.error(TAG, "[符文选择] OCR 失败收尾异常: "
                                            + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                                }
                            }
                        }
                    }
                });
            }
            return;
        }
        // Reached when slotRects is null or empty. S18 resets, other modes clear.
        AppLogger.info(TAG, "[符文选择] gate rejected: slotRects=" + (slotRects == null ? "null" : "0")
                + ", stage=" + stageText);
        if (isS18) {
            resetRuneRequest();
            return;
        }
        resetRuneObservation();
    }

    /**
     * 帧回调入口：每次投影获取到新帧时调用，依次分发到各识别与播报环节。
     */
    public synchronized void dispatchFrame(Bitmap frame, PlayerState state, String stageText,
            List<DetectionBox> shopBoxes, List<DetectionBox> starBoxes, List<DetectionBox> nameBoxes,
            List<DetectionBox> runeBoxes, boolean isVictory, boolean isFinalCircle,
            boolean isComeback, long capturedAtMillis) {
        // Once closed2 is set, frames are ignored entirely.
        if (closed2) {
            return;
        }

        boolean hasQueueState = nameBoxes != null && !nameBoxes.isEmpty();
        // A frame used to confirm a new match is not passed on to any other step.
        if (confirmNewMatch(state, hasQueueState)) {
            return;
        }

        // 有待处理条目时只处理名称 OCR。
        if (stateStore.hasEntries()) {
            triggerNameOcr(frame, state, stageText, nameBoxes);
            return;
        }

        gameState.setTeamInfo(state);
        gameState.setCachedName(stageText, capturedAtMillis);
        drainLineupSwitch(state, stageText);
        retryDeferredAdvice(state, stageText);

        checkEarlyStage(state);

        triggerLineupOpening(state, stageText);

        adviseStrategy(resolveLineupSwitchSnapshot(state));

        pushPreparationSnapshot(state);

        triggerOperationAdvice(state, stageText);

        runRuneSelection(frame, runeBoxes, stageText);

        onShopPiecesDetected(frame, shopBoxes);

        adviseStarGod(frame, state, stageText, starBoxes);

        triggerNameOcr(frame, state, stageText, nameBoxes);

        maybeDispatchVictoryCelebration(isVictory, state, stageText);
        triggerFinalCircle(isFinalCircle, isComeback, state, stageText);
        dispatchThreeStarCelebration(state, stageText);

        dispatchStreakCelebration(state, stageText);

        maybeDispatchWinStreakBrokenComfort(state, stageText);

        checkCarryArrival(state, stageText);
    }

    /**
     * 星神识别与推荐：从检测框中取星神候选框（classId=17），异步 OCR 后交给后续处理。
     *
     * @param teamInfo 玩家数据（可为 null）
     * @param range    关卡范围（如 "4-2"）
     */
    public final void adviseStarGod(Bitmap frame, PlayerState teamInfo, String range,
                               List<DetectionBox> candidateBoxes) {
        if (candidateBoxes == null || candidateBoxes.isEmpty()) {
            return;
        }

        // active is set while a star-god OCR is in flight, so this blocks a second request. It is
        // cleared only in the callbacks, through callRunIfGenerationCurrent.
        if (active || active2) {
            return;
        }

        // 距上次记录时间不足 8 秒时不触发。
        if (lastLineupChangeTime > 0 && SystemClock.elapsedRealtime() - lastLineupChangeTime < 8000) {
            return;
        }

        if (isVoiceInteractionBlocking("[星神推荐]")) {
            return;
        }

        if (!speaker.isSceneEnabled("star-god-advice")) {
            return;
        }

        if (speaker.isSpeechBusy()) {
            AppLogger.info(TAG, "star god advice skipped because speaker busy");
            return;
        }

        TextRecognizer engine = getOcrEngine("[星神推荐]");
        if (engine == null) return;

        DetectionBox box = pickBestDetection(candidateBoxes, 17);
        if (box == null) return;

        Bitmap cropped = cropToRegion(frame, box);
        if (cropped == null) {
            return;
        }

        // State, lineup and stage are captured now, so the async result is judged against the
        // frame that triggered it.
        PlayerState snapshotState = teamInfo != null ? teamInfo : gameState.getTeamInfo();
        LineupContext snapshotRuntime = gameState.getCurrentLineup();
        active = true;
        final String snapshotStage = range;

        int dispatchGeneration = generation.get();
        AppLogger.info(TAG, "[主动触发][星神推荐] OCR start: detection=" + box);

        engine.recognize(cropped, new TextRecognizer.RecognitionCallback() {
            @Override
            public void onResult(RecognitionResult result, String text) {
                cropped.recycle();
                callRunIfGenerationCurrent(TftFrameOrchestrator.this, dispatchGeneration,
                        () -> runUpdate(text, snapshotRuntime, snapshotState, snapshotStage));
            }

            public final void runUpdate(String text, LineupContext runtimeSnap, PlayerState stateSnap, String stageSnap) {
                setActive(TftFrameOrchestrator.this, false);
                updateFrame(TftFrameOrchestrator.this, text, runtimeSnap, stateSnap, stageSnap);
            }

            @Override
            public void onError(Exception e) {
                cropped.recycle();
                callRunIfGenerationCurrent(TftFrameOrchestrator.this, dispatchGeneration, () -> deactivate());
                AppLogger.warning(TAG, "[主动触发][星神推荐] OCR failed: " + e.getMessage());
            }

            private void deactivate() {
                setActive(TftFrameOrchestrator.this, false);
            }
        });
    }

    /** 延迟启动前的等待时长。 */
    private static final long ACK_CALLBACK_TIMEOUT_MS = 15_000L;

    /** 播报进行中时只做标记；否则延迟 15 秒后通知投影启动。 */
    public void scheduleDeferredStart() {
        // Each call clears the earlier outcome. While speech is playing, it only marks cancelled
        // and posts nothing.
        cancelled = false;
        deferredStartMillis = 0L;
        if (speaker.isPlaybackActive()) {
            cancelled = true;
            return;
        }
        TftFrameOrchestrator ref = this;
        // Runs on the main handler 15000 ms later.
        AppExecutors.mainHandler.postDelayed(() -> ref.warmUpSpeaker(), ACK_CALLBACK_TIMEOUT_MS);
    }

    /**
     * 获取阵容攻略：同一阶段只提交一次，满足条件后交给 speaker 空闲时执行。
     */
    public final void adviseStrategy(PlayerState teamInfo) {
        // The reset count is read before any early return and passed through, so the idle-time
        // task can tell whether a reset happened meanwhile.
        long gen = gameState.getResetCount();
        if (teamInfo == null) return;
        if (gameState.isJoinPending()) return;
        String stage = teamInfo.getStage();
        clearStaleOpeningTask(stage);
        String stageText = normalizeHyphens(stage);
        if (stageText.isEmpty()) return;

        boolean isS18 = "s18".equals(AppConfig.currentBuildInfo().mode);

        String displayName = snapshotSignature(teamInfo, isS18);
        if (displayName == null || displayName.trim().isEmpty()) {
            return;
        }

        if (gameState.hasPendingLineup()) {
            // Marking the stage here makes later frames of the same stage stop at the activeSet
            // check below.
            activeSet.add(stageText);
            AppLogger.info(TAG, "StrategyAdvisor skipped: lineup locked by user, stage=" + stageText);
            return;
        }

        Candidate cachedMeta = activeAdvice;
        if (cachedMeta != null && !isAdviceStillValid(cachedMeta)) {
            clearActiveAdvice(cachedMeta, "current lineup context changed");
        }

        boolean finishedSnapshot = finished;
        if (isUnresolved(finishedSnapshot, teamInfo)) {
            return;
        }

        // S18 下需等待棋子快照稳定后再触发。
        if (isS18 && !finishedSnapshot && !pieceSnapshot.isStable(teamInfo, isTrackedEarlyStage(stageText))) {
            AppLogger.info(TAG, "StrategyAdvisor waiting for stable S18 piece snapshot: stage="
                    + stageText + ", pieces=" + RequestQueue.describePieces(teamInfo));
            return;
        }

        if (matchesActiveLineup(stageText, displayName)) {
            return;
        }
        if (sendRtcPrompt(stageText, displayName)) {
            return;
        }

        if (activeSet.contains(stageText)) {
            return;
        }
        // add returns false when the stage is already present, so a stage is submitted at most
        // once. The synchronized set makes the check and insert one step.
        if (!activeSet2.add(stageText)) {
            return;
        }

        int hpKey = parseRangeKey(stage);
        int maxRange = extractLevelFromText(teamInfo.getLevel(), stage, gameState.getLineupId());
        if (teamInfo.getLevel() == null) {
            AppLogger.info(TAG, "StrategyAdvisor lineup level fallback: stage="
                + stage + ", resolvedLevel=" + maxRange);
        }

        int gen2 = generation.get();

        // 取走待处理的阵容快照。
        LineupSwitchPreference preparationSnapshot = takeLineupSwitchPreference();
        // The switch flag is consumed here, so it applies only to this submission.
        boolean resumeConfirmed = consumeLineupSwitchPending();
        boolean autoAdvice = isS18 && !resumeConfirmed && hasNoPendingState();
        // 策略分析交给 speaker 在空闲时执行。
        TftFrameOrchestrator ref = this;
        // Every value is captured now. The task runs later, when the speaker is idle.
        speaker.runWhenCurrent(() -> ref.runStrategyOnThread(gen2, gen, stageText, teamInfo, preparationSnapshot, resumeConfirmed, autoAdvice, isS18, displayName, maxRange, hpKey, stage));
    }

    public final void handleRankSettlement(String stage, PlayerState teamInfo, String stageText) {
        Integer rank = TextNumberParser.parseNumber(stage);
        if (rank == null) {
            AppLogger.info(TAG, "[主动触发][结算名次] OCR did not parse rank: " + stage);
            return;
        }
        Integer previousRank = lastLevel;
        // intValue is compared because != on two Integer objects compares references.
        if (previousRank == null || previousRank.intValue() != rank.intValue()) {
            lastLevel = rank;
            stateStore.clear();
            speaker.submitFinalRank(rank);
        }

        // null means this rank was already consumed.
        ProactiveHistory.Entry dedup = dedupFilter.tryConsume(rank);
        if (dedup == null) {
            AppLogger.info(TAG, "[主动触发][结算名次] duplicate consumed, rank=" + rank);
            return;
        }

        // 第一名只记录，情绪播报交给胜利庆祝。
        if (isSingleTrigger(rank, checking, fromCache)) {
            // While checking, the consumed entry is handed back, so the rank can be handled again.
            if (checking) {
                dedupFilter.restore(dedup);
            }
            AppLogger.info(TAG, "[主动触发][结算名次] rank=1 recorded, victory celebration owns emotion");
            return;
        }

        // 距上次记录时间不足 8 秒时跳过，避免重叠。
        if (adviceTimestampMs > 0
                && SystemClock.elapsedRealtime() - adviceTimestampMs < 8000L) {
            return;
        }

        // 播报进行中时跳过，避免 TTS 叠音
        if (isVoiceInteractionBlocking("[结算名次]")) {
            return;
        }

        if (!speaker.isSceneEnabled("rank-settlement-emotion")) {
            return;
        }

        if (speaker.isSpeechBusy()) {
            AppLogger.info(TAG, "rank settlement emotion skipped because speaker busy");
            return;
        }

        int rankValue = rank;
        String prompt = SettlementPromptBuilder.buildPrompt(
                rankValue, teamInfo, stageText, isEnabled());
        // Cleared here when the speaker turns the prompt away, else by the listener when the
        // request ends.
        dispatchBlocked = true;
        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] dispatching cloud LLM prompt:\n" + prompt);

        if (!speaker.requestReply(prompt,
                new FrameData.SpeechListener() {
                    public boolean emotionSaved;
                    public boolean emotionStarted;
                    public String reply = "";

                    @Override
                    public UnaryOperator<String> textTransform() {
                        return ReplyText::forSpeech;
                    }

                    @Override
                    public void onReply(String replyText) {
                        reply = replyText == null ? "" : replyText;
                        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] 云端LLM回复: " + reply);
                    }

                    @Override
                    public void onError(String chatId, String errorMsg) {
                        AppLogger.warning(TAG, "[主动触发][结算名次][第" + rankValue + "名] " + chatId + ": " + errorMsg);
                        setAdviceTimestamp(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                        setOcrEnabled(TftFrameOrchestrator.this, false);
                        TftFrameOrchestrator.this.dispatchBlocked = false;
                    }

                    @Override
                    public void onChunk(String event) {
                        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] " + event);
                        if (isTtsPlaybackStart(event)) {
                            // The flags make the restore and the event record happen at most once
                            // per reply. Recording needs a non-empty reply to have come in before
                            // the advice event.
                            if (!emotionStarted) {
                                emotionStarted = true;
                                getDedupFilter(TftFrameOrchestrator.this).restore(dedup);
                            }
                            if (!emotionSaved && !TextUtils.isEmpty(reply)) {
                                emotionSaved = true;
                                getSpeaker(TftFrameOrchestrator.this)
                                        .saveProactiveText("rank_settlement_emotion", reply);
                            }
                        }
                        if ("melo_tts_playback_complete".equals(event) || "request_queued".equals(event)) {
                            // Only request_queued starts the 8 s cooldown. Playback completion
                            // does not.
                            boolean matchEnded = "request_queued".equals(event);
                            if (matchEnded) {
                                setAdviceTimestamp(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            }
                            setOcrEnabled(TftFrameOrchestrator.this, false);
                            TftFrameOrchestrator.this.dispatchBlocked = false;
                        }
                    }
                })) {
            AppLogger.warning(TAG, "[主动触发][结算名次] cloud speaker not accepted");
            // A rejected prompt also starts the 8 s cooldown, so the next frame does not retry at
            // once.
            adviceTimestampMs = SystemClock.elapsedRealtime();
            dispatchBlocked = false;
        }
    }

    /**
     * Drives per-frame reactions: cloud celebrations for streaks and high-cost three-stars, and
     * confirmation plus announcement of rune choices. Each celebration kind keeps its own in-flight
     * flag and its own 8000 ms retry cooldown.
     */
    /**
     * Asks the cloud speaker to celebrate a win or lose streak of at least 7, once per streak kind.
     */
    public final void dispatchStreakCelebration(PlayerState playerState, String fallbackStage) {
        if (playerState == null || this.cancelled2) {
            return;
        }
        Integer winStreak = playerState.getWinStreak();
        Integer loseStreak = playerState.getLoseStreak();
        StreakPromptBuilder.StreakType streakType = null;
        int streakCount;
        // When both streaks are 7 or more, win is tried first. Once the win streak is celebrated,
        // a lose streak of 7 or more can still go through.
        if (winStreak != null && winStreak >= 7 && !this.busy2) {
            streakType = StreakPromptBuilder.StreakType.WIN_STREAK;
            streakCount = winStreak;
        } else if (loseStreak != null && loseStreak >= 7 && !this.loseStreakMuted) {
            streakType = StreakPromptBuilder.StreakType.LOSE_STREAK;
            streakCount = loseStreak;
        } else {
            // The count is 0 only when no kind qualifies, and then it is not used.
            streakCount = 0;
        }
        if (streakType != null) {
            String stage;
            // The stage reported by the player state wins. The caller's stage is used only when
            // that one is blank.
            if (!isBlank(playerState.getStage())) {
                stage = playerState.getStage();
            } else {
                stage = fallbackStage;
            }
            // A rejection returns without setting cloudLastMillis, so no cooldown starts and the
            // next frame is checked again.
            if (!StreakGate.accepts(stage, streakCount)) {
                AppLogger.error("TftFrameOrchestrator", "streak celebration rejected: stage=" + stage + ", count=" + streakCount + ", kind=" + streakType);
                return;
            }
            // A value of zero or less means no rejection or failure has been recorded. For
            // example, a failure at 100000 ms allows a retry from 108000 ms.
            if (cloudLastMillis <= 0L || SystemClock.elapsedRealtime() - cloudLastMillis >= 8000L) {
                String taskKey2;
                if (streakType == StreakPromptBuilder.StreakType.WIN_STREAK) {
                    taskKey2 = "[7\u8fde\u80dc]";
                } else {
                    taskKey2 = "[7\u8fde\u8d25]";
                }
                // The claim key is per streak kind, so win and lose claims are separate.
                if (!isVoiceInteractionBlocking(taskKey2) && speaker.isSceneEnabled("streak-celebration:" + streakType.name())) {
                    // This returns with the in-flight flag still false and no cooldown set, so a
                    // later frame can try again.
                    if (speaker.isSpeechBusy()) {
                        AppLogger.info("TftFrameOrchestrator", "streak celebration skipped because speaker busy: kind=" + streakType);
                        return;
                    }
                    String prompt = StreakPromptBuilder.buildPrompt(streakType, streakCount, playerState, fallbackStage);
                    // Set before submit, so calls made while this request is pending stop at the
                    // guard at the top. It is cleared only by "request_queued",
                    // "melo_tts_playback_complete", onError or a refused submit.
                    this.cancelled2 = true;
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + taskKey2 + " dispatching cloud LLM prompt:\n" + prompt);
                    final StreakPromptBuilder.StreakType kind = streakType;
                    final String label = taskKey2;
                    if (speaker.requestReply(prompt, new FrameData.SpeechListener() {
                        public String reply = "";
                        public boolean startHandled;
                        public boolean replyHandled;

                        @Override
                        public void onChunk(String taskId) {
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + taskId);
                            // The kind is marked as celebrated on the first advice status, not on
                            // submit. An error before that status leaves the kind open to retry
                            // once the cooldown has passed.
                            if (TftFrameOrchestrator.isTtsPlaybackStart(taskId)) {
                                if (!startHandled) {
                                    startHandled = true;
                                    if (kind == StreakPromptBuilder.StreakType.WIN_STREAK) {
                                        TftFrameOrchestrator.setBusy2(TftFrameOrchestrator.this, true);
                                    } else {
                                        TftFrameOrchestrator.setLoseStreakCelebrated(TftFrameOrchestrator.this, true);
                                    }
                                }
                                // The reply may come before or after the advice status. It is
                                // recorded at most once, by the first advice status that sees a
                                // non-empty reply. A reply that arrives after the last advice
                                // status is never recorded.
                                if (!replyHandled && !TextUtils.isEmpty(reply)) {
                                    replyHandled = true;
                                    String eventType = kind == StreakPromptBuilder.StreakType.WIN_STREAK ? "win_streak_celebration" : "lose_streak_celebration";
                                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText(eventType, this.reply);
                                }
                            }
                            // Either status ends the in-flight state. A queued request therefore
                            // frees the flag before playback.
                            if ("melo_tts_playback_complete".equals(taskId) || "request_queued".equals(taskId)) {
                                TftFrameOrchestrator.setCancelled(TftFrameOrchestrator.this, false);
                            }
                        }

                        @Override
                        public void onError(String error, String detail) {
                            AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + error + ": " + detail);
                            // An error starts the same 8000 ms cooldown as a refused submit.
                            TftFrameOrchestrator.setStreakRetryAt(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            TftFrameOrchestrator.setCancelled(TftFrameOrchestrator.this, false);
                        }

                        @Override
                        public void onReply(String reply) {
                            this.reply = reply == null ? "" : reply;
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " \u4e91\u7aefLLM\u56de\u590d: " + this.reply);
                        }
                    })) {
                        return;
                    }
                    AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " cloud speaker not accepted");
                    this.cloudLastMillis = SystemClock.elapsedRealtime();
                    this.cancelled2 = false;
                }
            }
        }
    }

    /**
     * Matches the recognized rune titles against the dictionary and, once the observation is stable,
     * announces a pick.
     */
    public final void selectRuneCandidate(String[] rawTitles, LineupContext lineup, String stage, int generationId, long timestamp) {
        // The whole method holds the instance lock, so dictionaryIndex sees frames one at a time.
        synchronized (this) {
            DictionaryLoader loader = DictionaryLoader.getDefaultInstance(this.appContext);
            List obsList = resolveAugmentSlots(rawTitles, loader.getHexes(), loader.getDescriptions(), loader.getAliases(), loader.getIds());
            List keys = new ArrayList();
            List hexNames = new ArrayList();
            for (AugmentSlot slot : (List<AugmentSlot>) obsList) {
                keys.add(slot.augmentKey);
                if (slot.isKnown()) {
                    hexNames.add(slot.canonicalName);
                }
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] slot=" + slot.index + ", title=" + slot.ocrText + ", canonical=" + slot.canonicalName + ", id=" + slot.displayName + ", status=" + slot.source + ", generation=" + generationId);
            }
            // This is checked after the per-slot logging but before dictionaryIndex is touched. A
            // stale frame neither resets nor advances stability.
            if (generationId != this.cloudGeneration.get()) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: stale_generation=" + generationId + ", currentGeneration=" + this.cloudGeneration.get() + ", stage=" + stage + ", raw=" + Arrays.toString(rawTitles));
                return;
            }
            // A failed triple resets dictionaryIndex, so stability has to be built up again from
            // later frames.
            if (!hasDistinctAugments(obsList)) {
                this.dictionaryIndex.reset();
                this.recordRuneObservationAt(RecognitionSnapshot.RecognitionState.OCR_FAILED, obsList, stage, generationId, timestamp);
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u5019\u9009\u6821\u9a8c\u672a\u901a\u8fc7: known=" + hexNames.size() + "/3, slots=" + obsList.size() + ", raw=" + Arrays.toString(rawTitles) + ", stage=" + stage);
                return;
            }
            // The lineup key and the stage are passed to observe together with the slot keys.
            String signature = buildCardKey(lineup) + "|stage=" + stage;
            if (!this.dictionaryIndex.observe(keys, signature)) {
                this.recordRuneObservationAt(RecognitionSnapshot.RecognitionState.UNSTABLE, obsList, stage, generationId, timestamp);
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: observation_not_stable, keys=" + keys + ", known=" + hexNames + ", stage=" + stage);
                return;
            }
            // Confirmed runes are stored before the cooldown and voice-gate checks. Game state
            // holds them even when nothing is announced.
            this.gameState.updateRecognition(new RecognitionSnapshot("rune", hexNames, ListJoiner.join("\u001f", keys), timestamp, obsList));
            RecognitionDiagnostics.logRuneChoiceContext("confirmed", this.gameState.getRecognition(), stage, generationId);
            if (!this.dictionaryIndex.canEvaluate(SystemClock.elapsedRealtime())) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: evaluation_cooldown, known=" + hexNames + ", stage=" + stage + ", observationCount=" + this.dictionaryIndex.getObservationCount() + ", reason=" + this.dictionaryIndex.getCooldownReason(SystemClock.elapsedRealtime()));
                return;
            }
            if (this.isVoiceInteractionBlocking("[\u7b26\u6587\u9009\u62e9] \u64ad\u62a5")) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: voice_gate, known=" + hexNames + ", stage=" + stage + ", observationCount=" + this.dictionaryIndex.getObservationCount());
                return;
            }
            AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u7b2c" + this.dictionaryIndex.getObservationCount() + "\u6b21\u7a33\u5b9a\u89c2\u5bdf: known=" + hexNames.size() + "/3, stage=" + stage + ", names=" + hexNames);
            // Decision order: lineup-listed matches, then waiting while fewer than three are
            // known, then filtered selection, then most-mentioned title, then rank fallback. The
            // last step is a free-choice message.
            List matches = filterMatchingEntries(obsList, lineup == null ? null : lineup.hexNames);
            AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u51b3\u7b56\u8f93\u5165: known=" + hexNames + ", hitHexNames=" + (lineup == null ? null : lineup.hexNames) + ", matched=" + matches + ", observationCount=" + this.dictionaryIndex.getObservationCount());
            if (!matches.isEmpty()) {
                // A single match is passed as the picked title, and several matches pass null.
                // isEnabled() selects the English message, otherwise the Chinese one.
                this.speakRuneRecommendation((isEnabled() ? "Pick " + ListJoiner.join(" or ", matches) + "." : "\u63a8\u8350\u9009" + ListJoiner.join("\u6216", matches)), matches.size() == 1 ? (String) matches.get(0) : null, hexNames, stage, "\u9635\u5bb9\u63a8\u8350\u540d\u5355\u547d\u4e2d");
            } else if (hexNames.size() < 3) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bcd\u5178\u7f3a\u9879\uff0c\u7b49\u5f85\u540e\u7eed\u5e27\u8865\u5168\uff1bknown=" + hexNames.size() + "/3, raw=" + Arrays.toString(rawTitles));
            } else if (isFilterSelectionValid(stage, lineup, hexNames)) {
                this.requestCloudRuneFallback(hexNames, lineup, stage);
            } else if (lineup != null && lineup.hexNames != null && !lineup.hexNames.isEmpty()) {
                String bestTitle = pickBestName(hexNames, lineup);
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u9891\u6b21\u5019\u9009: " + bestTitle);
                if (!isBlank(bestTitle)) {
                    String message = isEnabled() ? "Pick " + bestTitle + "." : "\u63a8\u8350\u9009" + bestTitle;
                    this.speakRuneRecommendation(message, bestTitle, hexNames, stage, "\u9635\u5bb9\u77e5\u8bc6\u63d0\u53ca\u9891\u6b21\u6700\u9ad8");
                } else if (hexNames.size() == 3) {
                    String rankedTitle = pickLowestRanked(hexNames, loader.getAugmentRanks());
                    AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u65e0\u5339\u914d\u515c\u5e95: \u6309rank\u9009\u62e9 " + rankedTitle + ", observationCount=" + this.dictionaryIndex.getObservationCount() + ", candidates=" + hexNames);
                    String message = isEnabled() ? "Pick " + rankedTitle + "." : "\u63a8\u8350\u9009" + rankedTitle;
                    this.speakRuneRecommendation(message, rankedTitle, hexNames, stage, "\u5f53\u524d\u5019\u9009\u5f3a\u5316\u8bc4\u7ea7\u515c\u5e95");
                } else {
                    String message = isEnabled() ? "No clear comp match. Choose based on economy and combat strength." : "\u8fd9\u8f6e\u6ca1\u6709\u660e\u663e\u9002\u914d\u7684\uff0c\u6309\u7ecf\u6d4e\u548c\u6218\u529b\u81ea\u7531\u9009";
                    this.speakRuneRecommendation(message, null, hexNames, stage, "");
                }
            } else {
                // No lineup knowledge about these hexes: only keep the candidates for later frames.
                this.dictionaryIndex.cacheCandidates();
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u65e0\u547d\u4e2d\u9635\u5bb9\u6d77\u514b\u65af\u77e5\u8bc6\uff0c\u4ec5\u7f13\u5b58\u5019\u9009");
            }
        }
    }

    /**
     * Asks the cloud speaker to celebrate a three-star champion costing 4 or more.
     */
    public final void dispatchThreeStarCelebration(PlayerState playerState, String stage) {
        // Only one three-star request is pending at a time.
        if (playerState == null || this.retrying) {
            return;
        }
        List star23_synergies = playerState.getBenchUnits();

        // The synergy list is searched first, and the champion list only when that yields no name.
        String starChampionName = findThreeStarCandidate(star23_synergies);
        if (starChampionName == null) {
            List star23_champions = playerState.getBoardUnits();
            starChampionName = findThreeStarCandidate(star23_champions);
        }
        if (starChampionName != null) {
            int cost = eventBus.getHeroCost(starChampionName);
            // Champions costing less than 4 are never celebrated.
            if (cost >= 4) {
                // This waits 8000 ms after the last refused submit or error.
                if (this.lastPauseTime > 0L && SystemClock.elapsedRealtime() - this.lastPauseTime < 8000L) {
                    return;
                }
                final String label = "[\u9ad8\u8d39\u4e09\u661f][" + starChampionName + "]";
                // The claim key is per hero name.
                if (!this.isVoiceInteractionBlocking(label) && speaker.isSceneEnabled("three-star-celebration:" + starChampionName)) {
                    if (speaker.isSpeechBusy()) {
                        AppLogger.info("TftFrameOrchestrator", "three-star celebration skipped because speaker busy: hero=" + starChampionName);
                        return;
                    }
                    String prompt = CelebrationPromptBuilder.buildCelebrationPrompt(starChampionName, cost, playerState, stage);
                    // Set before submit for the same reason as the streak flag. Callbacks and a
                    // refused submit clear it.
                    this.retrying = true;
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u9ad8\u8d39\u4e09\u661f][" + cost + "\u8d39 " + starChampionName + "] dispatching cloud LLM prompt:\n" + prompt);
                    final String heroName = starChampionName;
                    if (speaker.requestReply(prompt, new FrameData.SpeechListener() {
                        public String reply = "";
                        public boolean startHandled;
                        public boolean replyHandled;

                        @Override
                        public void onChunk(String taskId) {
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + taskId);
                            if (TftFrameOrchestrator.isTtsPlaybackStart(taskId)) {
                                if (!startHandled) {
                                    startHandled = true;
                                    // The hero is added on the first advice status only, so an
                                    // error before it does not add the hero.
                                    TftFrameOrchestrator.getPendingKeys(TftFrameOrchestrator.this).add(heroName);
                                }
                                if (!replyHandled && !TextUtils.isEmpty(reply)) {
                                    replyHandled = true;
                                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).saveProactiveText("three_star_celebration", this.reply);
                                }
                            }
                            if ("melo_tts_playback_complete".equals(taskId) || "request_queued".equals(taskId)) {
                                TftFrameOrchestrator.setStopped(TftFrameOrchestrator.this, false);
                            }
                        }

                        @Override
                        public void onError(String error, String detail) {
                            AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + error + ": " + detail);
                            TftFrameOrchestrator.setStartTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            TftFrameOrchestrator.setStopped(TftFrameOrchestrator.this, false);
                        }

                        @Override
                        public void onReply(String reply) {
                            this.reply = reply == null ? "" : reply;
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " \u4e91\u7aefLLM\u56de\u590d: " + this.reply);
                        }
                    })) {
                        return;
                    }
                    AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " cloud speaker not accepted");
                    this.lastPauseTime = SystemClock.elapsedRealtime();
                    this.retrying = false;
                }
            }
        }
    }

    public static final class Candidate {
        private final int index;
        private final String title;
        private final LineupContext context;
        private final String canonical;
        private final String id;
        private final int status;
        private final Integer level;
        private final long startedAt;
        private final long updatedAt;
        private final int score;
        private final boolean flagged;

        private Candidate(
                int index,
                String title,
                LineupContext context,
                String canonical,
                String id,
                int status,
                Integer level,
                int score,
                boolean flagged,
                long startedAt,
                long updatedAt) {
            this.index = index;
            this.title = title;
            this.context = context;
            this.canonical = canonical;
            this.id = id;
            this.status = status;
            this.level = level;
            this.score = score;
            this.flagged = flagged;
            this.startedAt = startedAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Higher score wins, then higher status, then higher index.
         */
        private boolean isBetterThan(Candidate other) {
            if (this.score != other.score) {
                return this.score > other.score;
            }
            if (this.status != other.status) {
                return this.status > other.status;
            }
            // Equal candidates return false, so neither is better than the other.
            return this.index > other.index;
        }

        private boolean isSameIndex(Candidate other) {
            // A null argument returns false.
            return other != null && this.index == other.index;
        }

        /**
         * This candidate's canonical and id must be non-null. The arguments may be null and then
         * simply do not match.
         */
        private boolean matchesKey(String otherCanonical, String otherId) {
            return this.canonical.equals(otherCanonical) && this.id.equals(otherId);
        }

        /*
         * Accessors for the advice paths. index is the attempt id, title the prompt, context the
         * lineup, canonical the normalized stage, id the snapshot signature, status the round index,
         * score the generation, flagged the RTC flag, startedAt the reset count the task was built
         * under and updatedAt its deadline on the elapsedRealtime clock.
         */
        public static int getAttempt(Candidate candidate) {
            return candidate.index;
        }

        public static String getPrompt(Candidate candidate) {
            return candidate.title;
        }

        public static LineupContext getLineup(Candidate candidate) {
            return candidate.context;
        }

        public static String getStage(Candidate candidate) {
            return candidate.canonical;
        }

        public static String getSignature(Candidate candidate) {
            return candidate.id;
        }

        public static int getRoundIndex(Candidate candidate) {
            return candidate.status;
        }

        public static int getGeneration(Candidate candidate) {
            return candidate.score;
        }

        public static boolean isRtc(Candidate candidate) {
            return candidate.flagged;
        }

        public static long getVersion(Candidate candidate) {
            return candidate.startedAt;
        }

        public static long getDeadlineMs(Candidate candidate) {
            return candidate.updatedAt;
        }

        public static boolean isSame(Candidate candidate, Candidate other) {
            return candidate != null && candidate.isSameIndex(other);
        }

        public static boolean supersedes(Candidate candidate, Candidate other) {
            return candidate.isBetterThan(other);
        }

        /** The lineup id and line name the task speaks for. */
        public static NamePair namePair(Candidate candidate) {
            return new NamePair(candidate.context.lineupId, candidate.context.lineName);
        }
    }
}
