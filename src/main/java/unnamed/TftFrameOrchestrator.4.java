package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class TftFrameOrchestrator implements Closeable {
    public volatile boolean streakActive;
    public volatile long cloudLastMillis;
    public volatile Candidate pendingRequest;
    public volatile LineupSwitchPreference switchPreference;
    public volatile Candidate activeAdvice;
    public volatile boolean switchPreferenceSet;
    public Candidate openingAdvice;
    public volatile long lastVoiceBusyLogMs;
    public volatile boolean runeActive;
    public volatile boolean runeSpoken;
    public volatile boolean cloudRuneInFlight;
    public volatile long cloudFailureTime;
    public String currentScenario;
    public int runeAttempts;
    public int runeMisses;
    public volatile boolean advancePending;
    public volatile boolean fallbackArmed;
    public volatile long lastLineupChangeTime;
    public volatile boolean ocrResultReady;
    public volatile boolean retrying;
    public volatile long cloudRequestTimeMs;
    public volatile Integer lastLevel;
    public volatile boolean checking;
    public int observationCount;
    public int emptyFrameCount;
    public volatile boolean loseStreakMuted;
    public volatile boolean fromCache;
    public volatile boolean debugMode;
    public volatile long lastCheckTime;
    public FrameCapture frameCapture;
    public volatile boolean ocrEnabled;
    public volatile boolean closed;
    public volatile long lastAccessTime;
    public volatile boolean busy;
    public volatile long lastPauseTime;
    public volatile String confirmedName;
    public volatile boolean active;
    public volatile String confirmedTag;
    public volatile boolean ready;
    public volatile boolean dispatchBlocked;
    public volatile boolean cancelled;
    public volatile boolean attemptActive;
    public volatile long endTime;
    public volatile int activeAttemptId;
    public volatile LineupContext currentCard;
    public volatile boolean celebrating;
    public volatile long lastDuration;
    public final RequestQueue requestQueue = new RequestQueue();
    public final Set advisedStages = Collections.synchronizedSet(new HashSet<>());
    public final Set dispatchingStages = Collections.synchronizedSet(new HashSet<>());
    /**
     * This set is not synchronized; the shown accesses happen inside synchronized deliverAdvice
     * and close.
     */
    public final Set spokenRounds = new HashSet<>();
    /**
     * Starts at 1 and is bumped by close. Work tagged with an older value is treated as stale.
     */
    public final AtomicInteger sessionGeneration = new AtomicInteger(1);
    public final LineupSwitchGate switchGate = new LineupSwitchGate();
    public final List runeOptions = new ArrayList<>();
    public final AtomicInteger runeGeneration = new AtomicInteger(1);
    public final RuneSelectionTracker runeTracker = new RuneSelectionTracker();
    public final CorrectionCache correctionCache = new CorrectionCache();
    public final ProactiveHistory dedupFilter = new ProactiveHistory();
    public final List lastAdvisedSet = new ArrayList<>();
    public final List lastFullShop = new ArrayList<>();
    public final List frames = new ArrayList<>();
    public final EventGate eventGate = new EventGate();
    public final Set excludedNames = Collections.synchronizedSet(new HashSet<>());
    public final ThresholdTracker limiter = new ThresholdTracker(7);
    public final Set blockedNames = Collections.synchronizedSet(new HashSet<>());
    public final Context appContext;
    public final FrameData speaker;
    public final Runnable stateCallback;
    public final TftRuntimeContext gameState;
    public final StrategyAdvisor configStore;
    public final PreparePhaseAdvisor prepareAdvisor;
    public final PreparePhaseAdvisor.Callback callback;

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
                    && (speaking || Candidate.isSameRequest(candidate, getActiveRequest(TftFrameOrchestrator.this))
                    && isFrameReady(TftFrameOrchestrator.this, candidate));
        }

        @Override
        public void onStatus(String text) {
            runIfGeneration(TftFrameOrchestrator.this, generation, () -> handleStatus(signature, candidate, text));
        }

        @Override
        public void onError(String text, String text2) {
            runIfGeneration(TftFrameOrchestrator.this, generation, () -> handleError(candidate, text, text2, signature));
        }

        @Override
        public void onReply(String text) {
            runIfGeneration(TftFrameOrchestrator.this, generation, () -> handleReply(text, signature));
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
                    getListener(TftFrameOrchestrator.this).recordEntry("proactive_local_llm", latestResponse);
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
                boolean adviceResponse = isAdviceResponse(text2);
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
        if (current != null && !Candidate.isSameRequest(candidate, current) && !Candidate.supersedes(candidate, current)) {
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
        if (version == gameState.getResetCount() && !gameState.isJoinPending() && gameState.isLineupLocked()) {
            markConfirmedText(stage);
        }
    }

    /**
     * Applied only if no reset or pending join happened since the run started. Each early return
     * leaves the stage unspoken.
     */
    public final void publishStrategyAdvice(long version, boolean initialAdvice, String stage, boolean pieceCheck,
            boolean rtc, String signature, PlayerState snapshot, StrategyAdvisor.Advice advice,
            LineupSwitchPreference preference, int level, int rank, int generation, String roundStage) {
        StrategyAdvisor.Advice resolved = advice;
        if (version == gameState.getResetCount() && !gameState.isJoinPending()) {
            // Initial-policy advice is dropped when hasNoPendingState is false.
            if (initialAdvice && !hasNoPendingState()) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor discarded initial-policy result after recommendation changed: stage=" + stage);
                return;
            }
            if (pieceCheck && !rtc && !matchesCurrentAdvice(signature, true)) {
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor discarded stale S18 piece snapshot: stage=" + stage + ", signature=" + signature);
                return;
            }
            clearOpeningDelivery(snapshot.getStageName());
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
                    resolved = configStore.recoverOpeningAdvice(current, Candidate.getLineup(opening));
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
                // switchPreferenceSet stops it from being overwritten.
                if (rtc && !switchPreferenceSet) {
                    switchPreference = preference;
                    switchPreferenceSet = true;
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
                markConfirmedText(stage);
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor S18 lineup switch blocked: decision=" + decision + ", stage=" + stage
                        + ", candidate=" + lineup.lineupId + ", score=" + lineup.score + ", matched=" + lineup.matched);
                return;
            }
            if (rtc) {
                // For RTC the lineup is published before speech. If publishing fails, nothing is
                // spoken.
                if (!gameState.publishLineup(lineup, level, "rtc_switch_recommendation", version, () -> {})) {
                    return;
                }
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor published RTC switch lineup before speech: stage=" + stage + ", lineupId="
                        + lineup.lineupId + ", level=" + level);
            }
            Candidate created = createAdvice(text, lineup, stage, signature, rank,
                    computeLevel(current.getLevel(), current.getStageName(), level), generation, rtc, version);
            // Only initial advice for the round-two stage is kept as openingAdvice for later
            // recovery.
            if (initialAdvice && isRoundTwoStage(roundStage)) {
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
            dispatchingStages.remove(stage);
        }
    }

    /**
     * Synchronized, so spokenRounds and the active/deferred slots change under the lock. Returns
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
                && Candidate.getVersion(candidate) == gameState.getResetCount() && !isCooldownElapsed(candidate)) {
            if (gameState.isLineupLocked()) {
                clearDeferredIfMatch(candidate, "lineup locked");
                clearActiveAdvice(candidate, "lineup locked");
                markConfirmedText(Candidate.getStage(candidate));
                AppLogger.info("TftFrameOrchestrator",
                        "StrategyAdvisor skipped deliver: lineup locked, stage=" + Candidate.getStage(candidate));
                return true;
            }
            if (!isDeferredAdviceReady(candidate)) {
                clearDeferredIfMatch(candidate, "current lineup context changed");
                clearActiveAdvice(candidate, "current lineup context changed");
                return false;
            }
            // The grouping is (non-RTC and round already spoken) or lineup already confirmed. A
            // confirmed lineup match therefore skips RTC candidates too.
            if (!Candidate.isRtc(candidate) && spokenRounds.contains(Candidate.getRoundIndex(candidate))
                    || matchesConfirmed(Candidate.getLineup(candidate))) {
                clearDeferredIfMatch(candidate, "same lineup as previous stage");
                clearActiveAdvice(candidate, "same lineup as previous stage");
                markConfirmedText(Candidate.getStage(candidate));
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
            if (!speakWithCallback(Candidate.getPrompt(candidate), new AdviceListener(candidate, generation, signature))) {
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
                if (gameState.isLineupLocked()) {
                    runIfCurrentGeneration(generation, () -> markConfirmedIfLocked(version, stage));
                    AppLogger.info("TftFrameOrchestrator",
                            "StrategyAdvisor skipped before run: lineup locked, stage=" + stage);
                    return;
                }
                // Runs outside the lock. The result is re-validated by publishStrategyAdvice,
                // which checks the reset count and join state again.
                StrategyAdvisor.Advice advice = configStore.advise(snapshot, preference, rtc, initialAdvice);
                runIfCurrentGeneration(generation, () -> publishStrategyAdvice(version, initialAdvice, stage, pieceCheck,
                        rtc, signature, snapshot, advice, preference, level, rank, generation, roundStage));
                return;
            }
            AppLogger.info("TftFrameOrchestrator", "StrategyAdvisor skipped: stale generation before run, stage=" + stage);
        } finally {
            // The stage's dispatch slot is released on every path.
            runIfCurrentGeneration(generation, () -> finishStageDispatch(version, stage));
        }
    }

    /**
     * Returns true for as long as voice interaction is active. Only the logging is throttled.
     */
    public final boolean isVoiceInteractionBlocking(String label) {
        if (!speaker.isVoiceInteractionActive()) {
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
            if (!speaker.isFeatureEnabled("rune-2-1-cloud-fallback")) {
                currentScenario = null;
                return;
            }
            if (speaker.isSpeakerBusy()) {
                currentScenario = null;
                AppLogger.info("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] skipped because speaker busy");
                return;
            }
            String prompt = RunePromptBuilder.build(stage, options, lineup, gameState.getTeamInfo(), isEnabled());
            int requestId = runeGeneration.get();
            String mode = AppConfig.getInstance().appContext;
            // The in-flight flag is set before speakCloud. Apart from a refused request here, only
            // close and the sixth-miss branch of the rune resets clear it; none of the listener
            // callbacks do. Until one of those runs, later calls return at once.
            cloudRuneInFlight = true;
            AppLogger.info("TftFrameOrchestrator",
                    "[\u7b26\u6587\u9009\u62e9][2-1\u4e91\u7aef\u515c\u5e95] dispatching cloud LLM prompt:\n" + prompt);
            if (!speaker.speakCloud(prompt, new FrameData.SpeechListener() {
                public boolean recorded;
                public boolean playing;
                public String reply = "";

                @Override
                public boolean isActive() {
                    // requestId is captured when the request is dispatched, so any later bump of
                    // the counter makes every callback below a no-op.
                    return requestId == getIdCounter(TftFrameOrchestrator.this).get();
                }

                @Override
                public void onStatus(String text) {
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
                                setDispatchTimeMs(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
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
                        setDispatchTimeMs(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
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
                    if (isActive() && playing && !recorded && !isBlankOrNull(reply)) {
                        recorded = true;
                        getListener(TftFrameOrchestrator.this).recordEntry("proactive_rune_advice", reply);
                        RuneAdviceLog.getInstance().record(mode, findMatchingWord(reply, options), options, stage,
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
     * Marks the object closed first. Bumping sessionGeneration turns any queued generation-checked
     * work stale. configStore failures are swallowed so the rest of the reset still runs, and
     * gameState is reset last.
     */
    @Override
    public synchronized void close() {
        closed = true;
        RuneAdviceLog.getInstance().clear();
        runeTracker.reset();
        try {
            configStore.close();
        } catch (Throwable ignored) {}
        FrameCapture capture = frameCapture;
        if (capture != null) {
            capture.release();
            frameCapture = null;
        }
        speaker.release();
        sessionGeneration.incrementAndGet();
        advisedStages.clear();
        dispatchingStages.clear();
        spokenRounds.clear();
        pendingRequest = null;
        activeAdvice = null;
        openingAdvice = null;
        runeOptions.clear();
        currentScenario = null;
        runeGeneration.incrementAndGet();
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
        correctionCache.clear();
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
        eventGate.reset();
        debugMode = false;
        lastCheckTime = 0L;
        ocrEnabled = false;
        lastAccessTime = 0L;
        switchPreference = null;
        switchPreferenceSet = false;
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
        clearOpeningDelivery(snapshot != null && !isBlank(snapshot.getStageName()) ? snapshot.getStageName() : fallbackStage);
        Candidate pending = pendingRequest;
        if (pending != null) {
            if (isCooldownElapsed(pending) || Candidate.getVersion(pending) != gameState.getResetCount()) {
                clearDeferredIfMatch(pending, "expired request");
                return;
            }
            PlayerState current = pickFallbackResult(Candidate.isRtc(pending), snapshot, gameState.getTeamInfo());
            if (current != null) {
                if (!Candidate.isRtc(pending) && !current.isPreparationPhase()) {
                    clearDeferredAdvice("left preparation phase");
                    return;
                }
                if (!isGenerationCurrent(Candidate.getGeneration(pending))) {
                    clearDeferredAdvice("stale generation");
                    return;
                }
                if (gameState.isLineupLocked()) {
                    clearDeferredAdvice("lineup locked");
                    markConfirmedText(Candidate.getStage(pending));
                    return;
                }
                // Integer.MAX_VALUE from parseRangeKey is treated as "unknown round", which
                // disables the stage-advance check.
                int roundIndex = parseRangeKey(!isBlank(current.getStageName()) ? current.getStageName() : fallbackStage);
                if (!Candidate.isRtc(pending) && roundIndex != Integer.MAX_VALUE && roundIndex > Candidate.getRoundIndex(pending)) {
                    clearDeferredAdvice("stage advanced");
                    return;
                }
                String stage = normalizeHyphens(current.getStageName());
                if (!Candidate.isRtc(pending) && !isBlank(stage) && stage.equals(Candidate.getStage(pending))) {
                    String signature = buildAdviceKey(current, "s18".equals(AppConfig.getInstance().appContext));
                    if (!isBlank(signature) && !signature.equals(Candidate.getSignature(pending))) {
                        clearDeferredAdvice("snapshot changed");
                        return;
                    }
                }
                if (!Candidate.isRtc(pending) && advisedStages.contains(Candidate.getStage(pending))) {
                    clearDeferredAdvice("stage already advised");
                    return;
                }
                // sendRtcPrompt is evaluated first on every pass, so it runs even when voice is
                // busy or the stage is already dispatching. When it returns true, nothing is
                // dispatched and the pending request stays in place.
                if (!sendRtcPrompt(Candidate.getStage(pending), Candidate.getSignature(pending))
                        && !isVoiceInteractionBlocking("[strategy-deferred][" + Candidate.getStage(pending) + "]")
                        && dispatchingStages.add(Candidate.getStage(pending))) {
                    // If the deferred slot no longer holds this request, the claim just taken is
                    // released so the stage is not left blocked.
                    if (!clearDeferredIfMatch(pending, "dispatch deferred")) {
                        dispatchingStages.remove(Candidate.getStage(pending));
                        return;
                    }
                    speaker.post(() -> dispatchDeferredAdvice(pending));
                    return;
                }
            }
        }
    }

    /**
     * Bumping runeGeneration silences listeners tied to the old rune request. The test is >=
     * rather than ==, so after the sixth miss every further call repeats the full clear until
     * runeMisses is zeroed.
     */
    public final void resetRuneRequest() {
        runeActive = false;
        runeGeneration.incrementAndGet();
        gameState.setRuneSelection(null);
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
        if (joinResult != null && joinResult.version == gameState.getResetCount()) {
            switchPreference = joinResult.preference;
            switchPreferenceSet = true;
            openingAdvice = null;
            String stage = normalizeHyphens(snapshot != null && !isBlank(snapshot.getStageName())
                    ? snapshot.getStageName() : fallbackStage);
            if (!isBlank(stage)) {
                advisedStages.remove(stage);
                dispatchingStages.remove(stage);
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
                    "lineup switch drained: stage=" + stage + ", preference=" + switchPreference);
        }
    }

    /**
     * The ABSENT observation is recorded with the freshly bumped generation. The miss threshold
     * works as in resetRuneRequest.
     */
    public final void resetRuneObservation() {
        runeTracker.clear();
        runeActive = false;
        runeGeneration.incrementAndGet();
        recordObservation(RecognitionSnapshot.RecognitionState.ABSENT, Collections.EMPTY_LIST, "", runeGeneration.get());
        if (++runeMisses >= 6) {
            runeTracker.reset();
            runeSpoken = false;
            cloudRuneInFlight = false;
            cloudFailureTime = 0L;
            runeOptions.clear();
            runeAttempts = 0;
        }
    }
}
