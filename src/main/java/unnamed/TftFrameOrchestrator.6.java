package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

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
public final class TftFrameOrchestrator implements Closeable {

    // ======================== 字段 ========================
    public volatile boolean settled;
    public volatile Candidate pendingRequest;
    public volatile SpeechJob activeJob;
    public volatile Candidate adviceState;
    public volatile boolean finished;
    public volatile boolean ocrEnabled;
    public volatile boolean advancePending;
    public volatile boolean busy;
    public volatile boolean runeCloudPending;
    /** 当前符文场景的 key，已播报过的场景不重复播报 */
    public String currentScenario;
    /** 符文候选列表的观察次数（候选列表变化时递增） */
    public int observationCount;
    public int refreshCount;
    public volatile boolean ready;
    public volatile boolean ocrResultReady;
    public volatile boolean dispatchBlocked;
    public volatile long adviceTimestampMs;
    public volatile boolean roundAdviceInFlight;
    /** 决赛圈云端请求是否在途 */
    public volatile boolean checking;
    /** 决赛圈请求失败时间（ms），用于 8 秒冷却 */
    public volatile long lastCheckTime;
    public TextRecognizer ocrEngine;
    /** 运营提醒云端请求是否在途 */
    public volatile boolean cancelled2;
    /** 运营提醒请求失败时间（ms），用于 8 秒冷却 */
    public volatile long lastDuration;
    public volatile long roundAdviceTime;
    public volatile boolean cancelled;
    public volatile boolean stageAdviceInFlight;
    public volatile boolean attemptActive;
    public volatile long stageAdviceTime;
    public volatile int activeAttemptId;
    public volatile LineupContext currentCard;
    public volatile int state;
    public final FrameTracker frameTracker = new FrameTracker();
    public final Set<Integer> activeStages = new HashSet<>();
    /**
     * Callbacks capture this value when they are created. Any change makes runIfGeneration and
     * isGenerationCurrent drop their results.
     */
    public final AtomicInteger generation = new AtomicInteger(1);
    /**
     * Starts at 1, so the first attempt id is 2. activeAttemptId 0 means no attempt is active.
     */
    public final AtomicInteger attemptCounter = new AtomicInteger(1);
    /** 上一次观察到的符文候选列表，用于场景变化判断 */
    public final List<String> history = new ArrayList<>();
    /**
     * 符文场景代数，进入新场景就递增，过期的处理请求据此丢弃。
     */
    public final AtomicInteger cloudGeneration = new AtomicInteger(1);
    public final Set handledKeys = new HashSet<>();
    public final CorrectionCache consumedLedger = new CorrectionCache();
    public final ProactiveHistory dedupFilter = new ProactiveHistory();
    public final LookupTable celebrationGate = new LookupTable();
    public final Context appContext;
    public final FrameData speaker;
    public final Runnable cleanupTask;
    public final TftRuntimeContext gameState;
    public final Callback callback;
    public final PreparePhaseAdvisor eventBus;
    public final PreparePhaseAdvisor.RoundState callback2;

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
            String playerStage = playerInfo == null || isBlank(playerInfo.getStageKey())
                    ? stage : playerInfo.getStageKey();
            // Outside round two, attempt state is cleared unless the opening was already marked as
            // spoken.
            if (!isRoundTwoStage(playerStage)) {
                if (!cancelled) {
                    activeAttemptId = 0;
                    attemptActive = false;
                }
                return;
            }
            final LineupContext current = currentStrategyAdvice();
            // 阶段推进、重置或阵容变化时作废进行中的尝试
            if (attemptActive && (gameState.hasPendingLineup()
                    || parseRangeKey(playerStage) > state
                    || !isSameCard(current, currentCard))) {
                attemptActive = false;
                activeAttemptId = 0;
            }
            // Goes on only when no lineup is pending and shouldSkipCandidate returns true. Every
            // other combination ends the trigger here.
            if (gameState.hasPendingLineup() || !shouldSkipCandidate(
                    playerStage, current, cancelled, attemptActive)) {
                return;
            }

            final int rangeKey = parseRangeKey(playerStage);
            // Marks the opening as done. While cancelled is set, leaving round two or a rejected
            // request no longer clears attempt state.
            if (activeStages.contains(rangeKey) || matchesConfirmed(current)) {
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
            if (deferIfVoiceBusy("[主动触发][开局2-1] 界面阵容推荐")) {
                return;
            }
            final String spokenText = callback.formatLineupOrEmpty(current);
            if (isBlank(spokenText)) {
                return;
            }
            // These fields are written under the lock before speak is called. That way isCurrent,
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
            final boolean accepted = speakWithCallback(
                    spokenText,
                    new FrameData.Listener() {
                        public volatile boolean speaking;
                        public String reply;
                        public boolean displayed;

                        @Override
                        public boolean isCurrent() {
                            // A callback counts only while the generation is unchanged and this
                            // attempt is still the one read through getCount. Once speaking is
                            // set, the reset-count and frame checks are skipped, so a reset after
                            // playback starts no longer cancels it.
                            return TftFrameOrchestrator.isFrameValid(TftFrameOrchestrator.this,
                                    lockedGeneration)
                                    && TftFrameOrchestrator.getCount(TftFrameOrchestrator.this) == attempt
                                    && (speaking || snapshot == TftFrameOrchestrator.getRegistry(
                                    TftFrameOrchestrator.this).getResetCount()
                                    && TftFrameOrchestrator.evaluateFrame(TftFrameOrchestrator.this,
                                    lockedGeneration, currentStage, false, current));
                        }

                        public final void recordDisplayed() {
                            // Records at most once per attempt, and only after speaking has
                            // started and a non-blank reply exists. Both handleReply and
                            // handleAttemptResult call this, so the event is recorded whichever of
                            // the two arrives last.
                            if (isCurrent() && speaking
                                    && !displayed && !isBlankOrNull(reply)) {
                                displayed = true;
                                TftFrameOrchestrator.getListener(TftFrameOrchestrator.this).recordEvent(
                                        "proactive_displayed_lineup_opening", reply.trim());
                            }
                        }

                        @Override
                        public void onReply(String fullReply) {
                            TftFrameOrchestrator.runIfGeneration(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleReply(fullReply));
                        }

                        @Override
                        public void onPartial(String phase) {
                            TftFrameOrchestrator.runIfGeneration(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleAttemptResult(
                                            attempt, phase, snapshot, currentStage, current));
                        }

                        @Override
                        public void onError(String title, String message) {
                            TftFrameOrchestrator.runIfGeneration(TftFrameOrchestrator.this, lockedGeneration,
                                    () -> handleError(title, message));
                        }

                        public final void handleError(String title, String message) {
                            if (!isCurrent()) {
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
                            if (!isCurrent()) {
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
                            if (!isCurrent()) {
                                return;
                            }
                            AppLogger.info("TftFrameOrchestrator", "[主动触发][开局2-1][界面阵容]"
                                    + "[attempt=" + completed + "] " + phase);
                            if (isAdviceResponse(phase)) {
                                // markSpeaking runs only if the reset count still equals the value
                                // captured when the trigger began. If the game was reset in
                                // between, the attempt never becomes speaking and nothing is
                                // recorded.
                                if (speaking || TftFrameOrchestrator.getRegistry(TftFrameOrchestrator.this)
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
                            TftFrameOrchestrator.markSlotOccupied(TftFrameOrchestrator.this, lockedStage);
                            TftFrameOrchestrator.setVoiceId(TftFrameOrchestrator.this, lockedAdvice.lineupId);
                            TftFrameOrchestrator.setText(TftFrameOrchestrator.this, lockedAdvice.lineName);
                            TftFrameOrchestrator.setNextRequest(TftFrameOrchestrator.this, null);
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
        Candidate current = adviceState;
        if (current == null) {
            return false;
        }
        if (!isGenerationCurrent(Candidate.getGeneration(current))) {
            clearActiveAdvice(current, "stale generation");
            return false;
        }
        return Candidate.sendPrompt(current, text, metadata);
    }

    public final void checkEarlyStage(PlayerState info) {
        if (info == null || ocrEnabled || speaker.isMuted()) {
            return;
        }
        String stage = normalizeHyphens(info.getStageKey());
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
        return lineupId.equals(Candidate.getTitle(pending))
                && lineName.equals(Candidate.getContext(pending));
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
        if (deferIfVoiceBusy("[决赛圈]")) return;
        if (!speaker.isEnabled("final-circle-celebration")) return;
        if (speaker.isBusy()) return;

        // 构建发送给云端 LLM 的提示
        String prompt = MatchSummaryBuilder.buildSummary(playerInfo, stageKey);

        // Set before speak so that a frame arriving during dispatch sees the request as in flight.
        checking = true;
        AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] dispatching cloud LLM prompt:\n" + prompt);

        final LookupTable.Match c = celebration;
        boolean accepted = speaker.speak(prompt, new FrameData.Listener() {
            public boolean displayed;
            public String reply = "";

            @Override
            public void onReply(String fullReply) {
                reply = fullReply == null ? "" : fullReply;
                AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] 云端LLM回复: " + reply);
            }

            @Override
            public void onPartial(String phase) {
                AppLogger.info("TftFrameOrchestrator", "[主动触发][决赛圈] " + phase);
                if (isAdviceResponse(phase)) {
                    // The celebration is marked shown on the advice phase, even if the reply text
                    // is still empty.
                    TftFrameOrchestrator.getLookup(TftFrameOrchestrator.this).markShown(c);
                    if (!displayed && !TextUtils.isEmpty(reply)) {
                        displayed = true;
                        TftFrameOrchestrator.getListener(TftFrameOrchestrator.this)
                                .recordEvent("final_circle_celebration", reply);
                    }
                }
                if ("melo_tts_playback_complete".equals(phase)
                        || "request_queued".equals(phase)) {
                    // On request_queued the start time is stamped before the flag below is
                    // cleared. Playback completion only clears the flag.
                    if ("request_queued".equals(phase)) {
                        TftFrameOrchestrator.setStartTime(TftFrameOrchestrator.this,
                                SystemClock.elapsedRealtime());
                    }
                    TftFrameOrchestrator.setDebugMode(TftFrameOrchestrator.this, false);
                }
            }

            @Override
            public void onError(String title, String message) {
                AppLogger.warning("TftFrameOrchestrator", "[主动触发][决赛圈] " + title + ": " + message);
                TftFrameOrchestrator.setStartTime(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                TftFrameOrchestrator.setDebugMode(TftFrameOrchestrator.this, false);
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
        // staleCard is false) or for the same lineup, and it must still pass isAdviceEligible.
        boolean pending = attemptActive
                && currentCard != null
                && (!staleCard && state == rangeKey
                || matchesAdvice(
                current, currentCard.lineupId, currentCard.lineName))
                && isAdviceEligible(
                generation.get(), state, false, currentCard);
        if (pending) {
            return true;
        }
        Candidate active = adviceState;
        // Same rule for stored advice: a matching index or the flag (unless staleCard), or the
        // same lineup. Eligibility is then checked with the advice's own generation.
        return active != null && (!staleCard
                && (Candidate.getIndex(active) == rangeKey
                || Candidate.isFlagged(active))
                || matchesAdvice(
                current,
                Candidate.getLineup(active).lineupId,
                Candidate.getLineup(active).lineName))
                && isAdviceEligible(
                Candidate.getGeneration(active),
                Candidate.getIndex(active),
                Candidate.isFlagged(active),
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
                playerInfo, gameState.getCurrentLineup(), callback2);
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
        if (deferIfVoiceBusy("[运营提醒][" + advice.rule + "]")) {
            return;
        }
        if (!speaker.isEnabled("operation-advice:" + advice.rule)) {
            return;
        }
        if (speaker.isBusy()) {
            AppLogger.info("TftFrameOrchestrator", "prepare decision skipped because speaker busy: rule="
                    + advice.rule);
            return;
        }

        // 构建摘要（用于发送给云端 LLM）
        String summary = SituationSummaryFormatter.buildSummary(
                advice, playerInfo, stageKey);
        // The stage at dispatch time is captured, so recordAdvice stores the round the advice was
        // made for.
        final int rangeKey = parseRangeKey(playerInfo.getStageKey());

        // Marks the request as in flight before speak, so overlapping frames stop at the check
        // above.
        cancelled2 = true;
        AppLogger.info("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                + "] dispatching cloud LLM prompt:\n" + summary);
        boolean accepted = speaker.speak(
                summary,
                new FrameData.Listener() {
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
                    public void onPartial(String phase) {
                        AppLogger.info("TftFrameOrchestrator", "[主动触发][运营提醒][" + advice.rule
                                + "] " + phase);
                        if (isAdviceResponse(phase)) {
                            // The advice is recorded once per request, even if the advice phase is
                            // reported more than once.
                            if (!advised) {
                                advised = true;
                                TftFrameOrchestrator.getOcrHelperState(TftFrameOrchestrator.this)
                                        .recordAdvice(advice, rangeKey);
                            }
                            if (!displayed && !TextUtils.isEmpty(reply)) {
                                displayed = true;
                                TftFrameOrchestrator.getListener(TftFrameOrchestrator.this).recordEvent(
                                        "proactive_prepare_decision", reply);
                            }
                        }
                        if ("melo_tts_playback_complete".equals(phase)
                                || "request_queued".equals(phase)) {
                            TftFrameOrchestrator.setStopping(TftFrameOrchestrator.this, false);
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
                        TftFrameOrchestrator.setStopping(TftFrameOrchestrator.this, false);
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

        if (closedScreen) {
            selectRuneCandidate(normalizedWords, btnRect, stageKey, generation, startTime);
            return;
        }

        // ===== 海克斯（符文）选择 =====

        // 加载符文名称库
        List<String> hexList = DictionaryLoader.getDefaultInstance(appContext).getHexes();

        // 1. 预处理 OCR 词条
        List<String> rawWords = toNonEmptyList(normalizedWords);

        // 上报搜索结果
        String matchedToken = joinMatchedWords(normalizedWords,
                btnRect == null ? null : btnRect.heroes);
        gameState.setLineupAndNotify(
                buildSearchResult("rune", rawWords, matchedToken));

        // 2. 对每个词条清洗并解析为符文名
        List<String> currentObservation = new ArrayList<>();
        for (String raw : normalizedWords) {
            String clean = firstCleanLine(raw);
            if (isBlank(clean)) {
                continue;
            }
            currentObservation.add(resolveWord(clean,
                    btnRect == null ? null : btnRect.heroes, hexList));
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
        String scenarioKey = buildKey(btnRect);

        // 4. 场景变化检测：候选列表与上次观察不同则视为新场景
        boolean isFirstEver = history.isEmpty();
        // The scenario key is cleared whenever the candidate list changes. The same key can
        // therefore be announced again after the screen shows different options.
        boolean scenarioChanged = isFirstEver || !isMostlySameList(currentObservation, history);
        if (scenarioChanged) {
            observationCount++;
            history.clear();
            history.addAll(currentObservation);
            currentScenario = null;
            // 失效已发起但尚未返回的处理，避免旧界面结果落到新场景
            cloudGeneration.incrementAndGet();
            runeCloudPending = false;
        }

        // 5. 场景已处理/正在处理 → 跳过
        if (busy || runeCloudPending || scenarioKey.equals(currentScenario)) {
            return;
        }

        // 6. 播报前检查语音通道
        if (deferIfVoiceBusy("[符文选择] 播报")) {
            return;
        }
        if (!speaker.isEnabled("legacy-rune") || speaker.isBusy()) {
            return;
        }
        // Set before dispatching, so the next frame of the same scenario is skipped even if speech
        // later fails.
        currentScenario = scenarioKey;
        AppLogger.info("TftFrameOrchestrator", "[符文选择] 第" + observationCount + "次观察("
                + (isFirstEver ? "首次进入" : "刷新") + "): " + currentObservation);

        // 7. 按阵容推荐名单匹配候选项
        if (btnRect != null && btnRect.heroes != null && !btnRect.heroes.isEmpty()) {
            List<String> allMatched = matchAllOcrCandidates(
                    btnRect.heroes, currentObservation, "[符文选择]");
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
                dispatchProactiveSpeech(hint,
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
                deliverFrequencyFallback(currentObservation, btnRect, stageKey);
            } else {
                AppLogger.info("TftFrameOrchestrator", "[符文选择] 第" + observationCount + "次无命中，提示刷新");
                String refreshHint = "刷新一下看看";
                dispatchProactiveSpeech(refreshHint, null,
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
        DetectionBox rect = findLargestBox(detections, 19);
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
            public void onSuccess(RecognitionResult result, String rawText) {
                // The cropped bitmap is recycled in both outcomes before the generation check, so
                // stale results still free it.
                regionBitmap.recycle();
                TftFrameOrchestrator.runIfGeneration(TftFrameOrchestrator.this, generation,
                        () -> applyResult(rawText, state, stageKey));
            }

            @Override
            public void onFailure(Exception e) {
                regionBitmap.recycle();
                // On failure the 8-second cooldown is stamped only while the generation is
                // unchanged.
                TftFrameOrchestrator.runIfGeneration(TftFrameOrchestrator.this, generation, this::finishRun);
                AppLogger.warning("TftFrameOrchestrator", "[主动触发][结算名次] OCR failed: "
                        + e.getMessage());
            }

            public final void finishRun() {
                TftFrameOrchestrator.setLastFrameTime(TftFrameOrchestrator.this, false);
                TftFrameOrchestrator.setAdviceTimestampMs(TftFrameOrchestrator.this,
                        SystemClock.elapsedRealtime());
            }

            public final void applyResult(String rawText,
                                          PlayerState state,
                                          String stageKey) {
                TftFrameOrchestrator.setLastFrameTime(TftFrameOrchestrator.this, false);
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

    public static final class NamePair {
        public final String first;
        public final String second;

        public NamePair(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }
}
