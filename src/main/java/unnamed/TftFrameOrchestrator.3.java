package unnamed;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-match coordinator for frame advice and proactive spoken prompts. resetMatchState clears the
 * match-scoped fields, and the generation counters let late callbacks from an earlier match detect
 * that they are stale.
 */
public final class TftFrameOrchestrator implements Closeable {
    public final CacheStore stateStore = new CacheStore();
    public final Set activeSet = Collections.synchronizedSet(new HashSet());
    public final Set activeSet2 = Collections.synchronizedSet(new HashSet());
    public final Set activeStages = new HashSet();
    /**
     * Starts at 1 and is incremented on every match reset. Work captured under an older value is
     * dropped by runIfGenerationCurrent.
     */
    public final AtomicInteger generation = new AtomicInteger(1);
    public final TftRuntimeContext gameState;
    public final PreparePhaseAdvisor eventBus;
    public final FrameData speaker;
    public final RequestQueue pieceSnapshot = new RequestQueue();
    public final List history = new ArrayList();
    public final AtomicInteger cloudGeneration = new AtomicInteger(1);
    public final PreparePhaseAdvisor.RoundState callback;
    public final DictionaryIndex dictionaryIndex = new DictionaryIndex();
    public final Set handledKeys = new HashSet();
    public final CorrectionCache consumedLedger = new CorrectionCache();
    public final Runnable cleanupTask;
    public final ProactiveHistory dedupFilter = new ProactiveHistory();
    public final List lastFullShop = new ArrayList();
    public final List lastAdvisedSet = new ArrayList();
    public volatile LineupSwitchPreference frameState;
    public final List frames = new ArrayList();
    public final LookupTable celebrationGate = new LookupTable();
    public final Set excludedNames = Collections.synchronizedSet(new HashSet<>());
    public final ThresholdTracker limiter = new ThresholdTracker(7);
    public final Set blockedNames = Collections.synchronizedSet(new HashSet<>());

    public volatile boolean ready;
    public volatile boolean active2;
    public volatile boolean ocrResultReady;
    public volatile boolean ocrEnabled;
    public volatile boolean active;
    public volatile boolean finished;
    public volatile boolean busy;
    public volatile int state;
    public String currentScenario;
    public volatile boolean dispatchBlocked;
    public int observationCount;
    public int attemptCount;
    public int attemptCount2;
    public volatile boolean advancePending;
    public volatile AdviceTask pendingRequest;
    public volatile AdviceTask activeAdvice;
    public AdviceTask lastAdvisedRequest;
    public volatile String confirmedName;
    public volatile String confirmedTag;
    public volatile boolean closed;
    public volatile boolean closed2;
    public volatile boolean closed3;
    public volatile boolean awaitingCallback;
    public volatile boolean cancelled2;
    public int emptyFrameCount;
    public volatile long cloudLastMillis;
    public volatile boolean debugMode;
    public volatile boolean attemptActive;
    public volatile boolean fallbackArmed;
    public volatile long lastAccessTime;
    public volatile long lastLineupChangeTime;
    public volatile boolean loseStreakMuted;
    public volatile LineupContext currentCard;
    public volatile boolean retrying;
    public volatile long cloudRequestTimeMs;
    public volatile long lastCheckTime;
    public volatile boolean busy2;
    public volatile long adviceTimestampMs;
    public volatile long lastPauseTime;
    public volatile Integer lastLevel;
    public volatile boolean checking;
    public volatile boolean fromCache;
    public volatile long lastDuration;
    public volatile long cloudFailureTime;
    public volatile int activeAttemptId;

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
     * Normalizes before comparing, so any form normalizeStage maps to "2_1" or "2_2" counts.
     * isRuneStage also decides whether advice can expire.
     */
    public static boolean isRuneStage(String stage) {
        String normalized = normalizeStage(stage);
        return "2_1".equals(normalized) || "2_2".equals(normalized);
    }

    public static boolean callIsSpeakingEvent(String event) {
        return isSpeakingEvent(event);
    }

    /**
     * Compares the raw string without normalization, unlike isRuneStage, so callers must pass an
     * already normalized stage.
     */
    public static boolean isTrackedEarlyStage(String stage) {
        return "1_4".equals(stage) || "2_1".equals(stage) || "2_2".equals(stage);
    }

    public final boolean hasNoPendingState() {
        return this.activeStages.isEmpty() && currentStrategyAdvice() == null;
    }

    public final void maybeDispatchStarGodAdvice(String rawText, LineupContext lineup, PreparationSnapshot snapshot,
            String extra) {
        String text = cleanOcrText(rawText);
        if (text.isEmpty()) {
            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] OCR empty, skip");
            return;
        }
        String signature = textSignature(text);
        String lineupId = lineupKey(lineup);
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
                && !shouldSkipProactive("[\u661f\u795e\u63a8\u8350] \u64ad\u62a5")
                && speaker.isSceneEnabled("star-god-advice")) {
            // The speaker is checked after the reservation is taken. A busy skip returns without
            // confirming that reservation.
            if (speaker.isBusy()) {
                AppLogger.info("TftFrameOrchestrator", "star god advice skipped because speaker busy after OCR");
                return;
            }
            String prompt = StarGodAdvicePrompt.build(text, lineup, snapshot, extra, isDetailedPromptEnabled());
            // Marked before dispatch so overlapping triggers see it. The listener or the rejection
            // branch below must clear it, or this scene stays blocked.
            active2 = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.dispatch(prompt, new FrameData.Listener() {
                // Per-dispatch flags, so confirm and recordReply run at most once even when
                // several speaking events arrive.
                public boolean recorded;
                public boolean confirmed;
                public String reply = "";

                @Override
                public void onEvent(String event) {
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] " + event);
                    if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                        if (!confirmed) {
                            confirmed = true;
                            TftFrameOrchestrator.consumedLedgerOf(TftFrameOrchestrator.this).confirm(reservation);
                        }
                        // The reply may arrive after the first speaking event. Recording waits for
                        // a non-empty reply, so a later speaking event can still record it.
                        if (!recorded && !TextUtils.isEmpty(reply)) {
                            recorded = true;
                            TftFrameOrchestrator.speakerOf(TftFrameOrchestrator.this).recordReply("star_god_advice", reply);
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
                    TftFrameOrchestrator.setStarGodAdviceBusy(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onError(String code, String message) {
                    AppLogger.error("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u661f\u795e\u63a8\u8350] " + code + ": " + message);
                    // Errors also stamp the time, so the cooldown applies after a failure as well.
                    TftFrameOrchestrator.markStarGodAdviceTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                    TftFrameOrchestrator.setStarGodAdviceBusy(TftFrameOrchestrator.this, false);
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

    public final void maybeDispatchVictoryCelebration(boolean won, PreparationSnapshot snapshot, String extra) {
        // fromCache is set before dispatch and cleared only on rejection or by resetMatchState. At
        // most one celebration goes out per match unless dispatch fails.
        if (won && !checking && !fromCache && !shouldSkipProactive("[\u80dc\u5229\u5e86\u795d]")
                && speaker.isSceneEnabled("victory-celebration") && !speaker.isBusy()) {
            String prompt = VictoryCelebrationPrompt.build(snapshot, extra);
            fromCache = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.dispatch(prompt, new FrameData.Listener() {
                public boolean recorded;
                public String reply = "";

                @Override
                public void onEvent(String event) {
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] " + event);
                    if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                        TftFrameOrchestrator.setVictoryCelebrated(TftFrameOrchestrator.this, true);
                        if (!recorded && !TextUtils.isEmpty(reply)) {
                            recorded = true;
                            TftFrameOrchestrator.speakerOf(TftFrameOrchestrator.this).recordReply("victory_celebration", reply);
                        }
                    }
                    if (!"melo_tts_playback_complete".equals(event) && !"request_queued".equals(event)) {
                        return;
                    }
                    TftFrameOrchestrator.setVictoryCelebrationBusy(TftFrameOrchestrator.this, false);
                }

                @Override
                public void onError(String code, String message) {
                    AppLogger.error("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u80dc\u5229\u5e86\u795d] " + code + ": " + message);
                    TftFrameOrchestrator.setVictoryCelebrationBusy(TftFrameOrchestrator.this, false);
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
        PreparationSnapshot snapshot = gameState.latestSnapshot();
        return snapshot != null && signature.equals(snapshotSignature(snapshot, withPieces));
    }

    public final void maybeDispatchWinStreakBrokenComfort(PreparationSnapshot snapshot, String extra) {
        if (snapshot != null) {
            // Called before the other gates, so the tracker receives every non-null snapshot even
            // when dispatch is suppressed.
            ThresholdTracker.Result result = limiter.detectBrokenStreak(snapshot.streakCount(), snapshot.streakKind());
            // fallbackArmed marks a comfort prompt in flight. lastAccessTime gives the same 8000
            // ms cooldown as the other scenes, with 0 meaning none yet.
            if (result != null && !fallbackArmed
                    && (lastAccessTime <= 0L || SystemClock.elapsedRealtime() - lastAccessTime >= 8000L)
                    && !shouldSkipProactive("[\u8fde\u80dc\u88ab\u65ad]") && speaker.isSceneEnabled("win-streak-broken-comfort")) {
                if (speaker.isBusy()) {
                    AppLogger.info("TftFrameOrchestrator", "win streak broken comfort skipped because speaker busy");
                    return;
                }
                int streak = result.streak();
                String prompt = WinStreakBrokenPrompt.build(streak, snapshot, extra);
                fallbackArmed = true;
                AppLogger.info("TftFrameOrchestrator",
                        "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak
                        + "\u8fde\u80dc] dispatching cloud LLM prompt:\n" + prompt);
                if (!speaker.dispatch(prompt, new FrameData.Listener() {
                    public boolean recorded;
                    public boolean handled;
                    public String reply = "";

                    @Override
                    public void onEvent(String event) {
                        AppLogger.info("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak + "\u8fde\u80dc] " + event);
                        if (TftFrameOrchestrator.callIsSpeakingEvent(event)) {
                            if (!handled) {
                                handled = true;
                                // markHandled runs once per dispatch, on the first speaking event
                                // only.
                                TftFrameOrchestrator.limiterOf(TftFrameOrchestrator.this).markHandled();
                            }
                            if (!recorded && !TextUtils.isEmpty(reply)) {
                                recorded = true;
                                TftFrameOrchestrator.speakerOf(TftFrameOrchestrator.this)
                                        .recordReply("win_streak_broken_comfort", reply);
                            }
                        }
                        if (!"melo_tts_playback_complete".equals(event) && !"request_queued".equals(event)) {
                            return;
                        }
                        TftFrameOrchestrator.setWinStreakComfortBusy(TftFrameOrchestrator.this, false);
                    }

                    @Override
                    public void onError(String code, String message) {
                        AppLogger.error("TftFrameOrchestrator",
                                "[\u4e3b\u52a8\u89e6\u53d1][\u8fde\u80dc\u88ab\u65ad][" + streak + "\u8fde\u80dc] " + code
                                + ": " + message);
                        // Errors stamp the cooldown time before the busy state is released.
                        TftFrameOrchestrator.markWinStreakComfortTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                        TftFrameOrchestrator.setWinStreakComfortBusy(TftFrameOrchestrator.this, false);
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
            for (PreparationSnapshot.Unit unit : (List<PreparationSnapshot.Unit>) units) {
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
        if (isGenerationCurrent(adviceGeneration) && !gameState.isPaused() && !gameState.isClosing()) {
            int currentOrder = parseStageOrder(gameState.currentStage());
            // Advice for an earlier stage is stale once the game has moved past it, unless forced.
            if (!forced && currentOrder != Integer.MAX_VALUE && currentOrder > stageOrder) {
                return false;
            }
            return lineup == null || isSameLineup(gameState.currentLineup(), lineup);
        }
        return false;
    }

    public final boolean isAdviceStillValid(AdviceTask advice) {
        // Same match, not expired, and still dispatchable. The lineup is not compared here.
        if (AdviceTask.matchSerial(advice) == gameState.matchSerial() && !isAdviceExpired(advice)
                && canDispatchAdvice(AdviceTask.generation(advice), AdviceTask.stageOrder(advice),
                        AdviceTask.isForced(advice), null)) {
            // In season "s18", non-forced advice must also match the current preparation board,
            // including pieces. With no snapshot at all it stays valid.
            if (!AdviceTask.isForced(advice) && "s18".equals(SeasonConfig.get().seasonId)) {
                PreparationSnapshot snapshot = gameState.latestSnapshot();
                if (snapshot != null && (!snapshot.isPreparation()
                        || !AdviceTask.signature(advice).equals(snapshotSignature(snapshot, true)))) {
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
            for (PreparationSnapshot.Unit unit : (List<PreparationSnapshot.Unit>) units) {
                if (unit != null && !isBlank(unit.name) && unit.star == 3) {
                    String name = unit.name.trim();
                    if (excludedNames.contains(name) || eventBus.costOf(name) < 4) {
                        continue;
                    }
                    return name;
                }
            }
        }
        return null;
    }

    public final void recordRuneObservation(Observation.Source source, List options, String stage, int index) {
        recordRuneObservationAt(source, options, stage, index, System.currentTimeMillis());
    }

    /**
     * With pieces the form is "stage|pieces=...". Example: stage "2_1" and pieces "X" give
     * "2_1|pieces=X". An empty stage or empty pieces gives "". Without pieces it is the trimmed
     * lineup text, or "" when that is null.
     */
    public final String snapshotSignature(PreparationSnapshot snapshot, boolean withPieces) {
        String empty = "";
        if (withPieces) {
            String stage = normalizeStage(snapshot.stage());
            String pieces = RequestQueue.describePieces(snapshot);
            return !stage.isEmpty() && !pieces.isEmpty() ? stage + "|pieces=" + pieces : empty;
        }
        if (snapshot.lineupText() == null) {
            return "";
        }
        return snapshot.lineupText().trim();
    }

    public final boolean matchesConfirmedLineup(LineupContext lineup) {
        return matchesLineup(lineup, confirmedName, confirmedTag);
    }

    public final void recordRuneObservationAt(Observation.Source source, List options, String stage, int index,
            long timestamp) {
        // Rune observations carry only the options and source; the other fields are empty.
        Observation observation = new Observation("rune", Collections.EMPTY_LIST, "", timestamp, options, source);
        gameState.addObservation(observation);
        ObservationLog.record("observation", observation, stage, index);
    }

    /**
     * Ignores candidates that are stale, from another match, or expired. An existing deferred item
     * survives unless the candidate is the same task or supersedes it.
     */
    public final void deferAdvice(AdviceTask candidate, String reason) {
        if (isGenerationCurrent(AdviceTask.generation(candidate)) && AdviceTask.matchSerial(candidate) == gameState.matchSerial()
                && !isAdviceExpired(candidate)) {
            AdviceTask existing = pendingRequest;
            if (existing != null && !AdviceTask.isSame(candidate, existing) && !AdviceTask.supersedes(candidate, existing)) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor kept existing deferred advice: reason=" + reason + ", existingStage="
                        + AdviceTask.stage(existing) + ", candidateStage=" + AdviceTask.stage(candidate));
                return;
            }
            pendingRequest = candidate;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor deferred: " + reason + ", stage=" + AdviceTask.stage(candidate) + ", signature="
                    + AdviceTask.signature(candidate));
        }
    }

    /**
     * When both names are present, the trimmed names decide. Otherwise matching falls back to the
     * expected name and tag. A null on either side never matches.
     */
    public final boolean isSameLineup(LineupContext current, LineupContext expected) {
        if (current != null && expected != null) {
            if (!isBlank(current.name) && !isBlank(expected.name)) {
                return current.name.trim().equals(expected.name.trim());
            }
            return matchesLineup(current, expected.name, expected.tag);
        }
        return false;
    }

    public final void pushPreparationSnapshot(PreparationSnapshot snapshot) {
        if (snapshot != null && snapshot.isPreparation()) {
            speaker.updateSnapshot(snapshot);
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
        int currentOrder = parseStageOrder(gameState.currentStage());
        if (currentOrder != Integer.MAX_VALUE) {
            activeStages.add(currentOrder);
        }
    }

    /**
     * Only non-forced advice for rune stages expires. expiresAt must use the
     * SystemClock.elapsedRealtime timebase.
     */
    public final boolean isAdviceExpired(AdviceTask advice) {
        return !AdviceTask.isForced(advice) && isRuneStage(AdviceTask.stage(advice))
                && SystemClock.elapsedRealtime() >= AdviceTask.expiresAt(advice);
    }

    /**
     * Shares the monitor with runIfGenerationCurrent, so a guarded runnable never interleaves with
     * a reset. Once the generation is bumped, runnables captured earlier do nothing.
     */
    public final synchronized void resetMatchState(String str) {
        SpectrumMonitor.getInstance().reset();
        this.currentCard = null;
        this.state = 0;
        this.activeAttemptId++;
        this.currentScenario = null;
        this.dictionaryIndex.clear();
        this.handledKeys.clear();
        this.cloudGeneration.incrementAndGet();
        this.speaker.cancelAll();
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

    public final boolean clearActiveAdvice(AdviceTask advice, String reason) {
        AdviceTask current = activeAdvice;
        if (current != null && AdviceTask.isSame(advice, current)) {
            activeAdvice = null;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor cleared active advice: " + reason + ", stage=" + AdviceTask.stage(current));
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
        AdviceTask deferred = pendingRequest;
        if (deferred == null) {
            return;
        }
        pendingRequest = null;
        AppLogger.info("TftFrameOrchestrator",
                "StrategyAdvisor cleared deferred advice: " + reason + ", stage=" + AdviceTask.stage(deferred));
    }

    public final boolean clearDeferredAdviceIfSame(AdviceTask advice, String reason) {
        AdviceTask deferred = pendingRequest;
        if (deferred != null && AdviceTask.isSame(advice, deferred)) {
            pendingRequest = null;
            AppLogger.info("TftFrameOrchestrator",
                    "StrategyAdvisor cleared deferred advice: " + reason + ", stage=" + AdviceTask.stage(deferred));
            return true;
        }
        return false;
    }

    public final void releaseHandledStage(AdviceTask advice) {
        if (AdviceTask.matchSerial(advice) == gameState.matchSerial()) {
            activeSet2.remove(AdviceTask.stage(advice));
        }
    }

    /**
     * The stage is released in finally, even if dispatchAdvice throws. After a reset the
     * generation differs and the release is skipped; the reset has already cleared activeSet2.
     */
    public final void dispatchDeferredAdvice(AdviceTask advice) {
        try {
            if (!isGenerationCurrent(AdviceTask.generation(advice))) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped deferred dispatch: stale generation, stage=" + AdviceTask.stage(advice));
                return;
            }
            dispatchAdvice(advice, true);
        } finally {
            runIfGenerationCurrent(AdviceTask.generation(advice), () -> releaseHandledStage(advice));
        }
    }

    /**
     * A null snapshot is replaced only while a lineup switch is pending (finished). Then the
     * cached snapshot is reused if it is a preparation snapshot, otherwise the result is null.
     */
    public final PreparationSnapshot resolveLineupSwitchSnapshot(PreparationSnapshot snapshot) {
        if (snapshot == null) {
            if (!finished) {
                return snapshot;
            }
            PreparationSnapshot cached = gameState.latestSnapshot();
            if (cached != null && cached.isPreparation()) {
                long capturedAt = cached.capturedAtMillis();
                // ageMs is -1 when the capture time is unknown. It is clamped at 0 because the
                // wall clock can step backwards.
                long ageMs = capturedAt <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - capturedAt);
                AppLogger.info("TftFrameOrchestrator",
                        "RTC lineup switch reuses cached preparation snapshot, stage=" + normalizeStage(cached.stage())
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
    public final void onAdviceDelivered(AdviceTask advice) {
        activeAdvice = null;
        confirmedName = AdviceTask.namePair(advice).first;
        confirmedTag = AdviceTask.namePair(advice).second;
        lastAdvisedRequest = null;
        trackActiveStage(AdviceTask.stageOrder(advice));
        markStageAdvised(AdviceTask.stage(advice));
        if (AdviceTask.isSame(advice, pendingRequest)) {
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
        speaker.warmUp("projection-startup");
    }

    public static final class NamePair {
        public final String first;
        public final String second;

        public NamePair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }
}
