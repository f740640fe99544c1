package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

/**
 * TFT 帧数据调度器：按帧分发阵容、商店、符文、星神等识别与播报逻辑。
 */
public final class TftFrameOrchestrator implements Closeable {

    private static final String TAG = "TftFrameOrchestrator";

    // ── 依赖 ──
    public final Context appContext;
    public final TftRuntimeContext gameState;
    public final StrategyAdvisor configStore;
    public final PreparePhaseAdvisor eventBus;
    public final FrameData speaker;
    public final PreparePhaseAdvisor.RoundState callback;
    public final Runnable cleanupTask;

    // ── 内部状态 ──
    public final CacheStore stateStore = new CacheStore();
    public final Set<String> activeSet = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> activeSet2 = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> activeStages = new HashSet<>();
    public final AtomicInteger generation = new AtomicInteger(1);
    public final RequestQueue pieceSnapshot = new RequestQueue();
    public final AtomicInteger cloudGeneration = new AtomicInteger(1);
    public final ProactiveHistory dedupFilter = new ProactiveHistory();

    public volatile Integer lastLevel;
    public volatile long cloudFailureTime;
    public volatile long cloudLastMillis;
    public volatile long lastLineupChangeTime;
    public volatile long adviceTimestampMs;
    public volatile boolean ready;
    public volatile Candidate activeAdvice;
    public volatile boolean active, active2, closed, closed2;
    public volatile boolean checking, fromCache, finished;
    public volatile boolean runePending, runeAdvised, runeCloudInFlight;
    public volatile boolean dispatchBlocked;
    public int runeRetryCount;

    public TextRecognizer ocrEngine;

    // ── 商店识别状态 ──
    public final List<String> lastFullShop = new ArrayList<>();

    public final List<String> lastAdvisedSet = new ArrayList<>();
    public final List<String> frames = new ArrayList<>();
    public int attemptCount2;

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
        List<String> slots = toNonEmptyList(hits);
        closed = false;

        // The matched-word text is published as pending recognition for every frame, including
        // ones rejected below.
        String text = joinMatchedWords(hits, rt != null ? rt.candidates : null);
        gameState.setPendingRecognition(buildSearchResult("shop", slots, text));

        // 槽位归一化后与英雄词典匹配。
        List<String> parsed = new ArrayList<>();
        List<String> allHeroes = DictionaryLoader.getDefaultInstance(appContext).getHeroes();
        boolean allSlotsKnown = true;
        for (String hit : hits) {
            String s = normalizeCreatureName(firstCleanLine(hit));
            if (!isBlank(s)) {
                String word = resolveWord(s, rt != null ? rt.candidates : null, allHeroes);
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
        boolean isS18 = "s18".equals(AppConfig.getInstance().setName);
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
        if (!deferIfVoiceBusy("[购买棋子] 播报")) {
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

            if (rt == null || rt.candidates == null || rt.candidates.isEmpty()) {
                return;
            }

            List<String> allMatches = matchAllOcrCandidates(rt.candidates, parsed, "[购买棋子]");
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
                if (!speaker.speak(reason, createSpeechCallback(reason, "proactive_purchase_advice",
                        "[购买棋子] 本地播报失败: ", () -> recordAdvisedSet(sortedMatches),
                        () -> clearShopBaseline(shownShop)))) {
                    onShopAdviceRejected(parsed);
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
        boolean isS18 = isS18Mode();
        if (slotRects != null && !slotRects.isEmpty()) {
            String stage;
            if (!isBlank(stageText)) {
                stage = stageText;
            } else {
                stage = gameState.getStageText();
            }
            // In S18 a panel that fails the completeness check resets the selection rather than
            // waiting on a partial panel.
            if (isS18 && !isRunePanelComplete(stage, slotRects.size())) {
                AppLogger.info(TAG, "[符文选择] gate rejected: stage=" + stage + ", slots=" + slotRects.size()
                        + ", incompletePanel=true");
                resetRuneSelection();
                return;
            }
            // The retry counter resets on every frame with slots, even when the frame is then
            // turned away as pending.
            runeRetryCount = 0;
            if (runePending) {
                AppLogger.info(TAG, "[符文选择] gate rejected: advised=" + runeAdvised + ", pending=" + runePending
                        + ", cloudInFlight=" + runeCloudInFlight);
                return;
            }
            TextRecognizer engine = getOcrEngine("[符文选择]");
            if (engine == null) {
                reportRuneResult(SearchResult.Status.OCR_DISABLED, Collections.EMPTY_LIST, stage, cloudGeneration.get());
                return;
            }
            // Pending is set before cropping, so every early return after this point has to clear
            // it. The crop-failure path does so.
            runePending = true;
            // Callbacks compare this against the live cloud generation and drop their result if it
            // has moved on.
            int dispatchGeneration = cloudGeneration.get();
            long startedAt = System.currentTimeMillis();
            SearchResult recognizing = new SearchResult("rune", Collections.EMPTY_LIST, "", startedAt,
                    Collections.EMPTY_LIST, SearchResult.Status.RECOGNIZING);
            gameState.setRuneRecognition(recognizing);
            OcrTrace.record("ocr_start", recognizing, stage, dispatchGeneration);
            List<Bitmap> crops = isS18 ? RuneSlotCropper.cropS18Slots(frame, slotRects)
                    : RuneSlotCropper.cropSlots(frame, slotRects);
            // && binds tighter than ||. S18 needs exactly 3 crops, other modes need at least one.
            // The crops are recycled here because no OCR will consume them.
            if (isS18 && crops.size() != 3 || crops.isEmpty()) {
                AppLogger.info(TAG, "[符文选择] gate rejected: croppedSlots=" + crops.size() + ", expected=3");
                for (Bitmap crop : crops) {
                    crop.recycle();
                }
                runePending = false;
                reportRuneResult(SearchResult.Status.OCR_FAILED, Collections.EMPTY_LIST, stage, dispatchGeneration);
                return;
            }
            LineupContext current = gameState.getCurrentLineup();
            // Falls back to the fallback lineup when no current lineup is set.
            LineupContext lineup = current != null ? gameState.getCurrentLineup() : gameState.getFallbackLineup();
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
                            texts[slot] = isS18 ? text : normalizeRuneText(text);
                            if (isS18) {
                                AppLogger.info(TAG, "[符文选择][S18] OCR slot " + (slot + 1) + ": "
                                        + describeOcrText(text));
                            }
                            int done = completed.incrementAndGet();
                            AppLogger.info(TAG, "[符文选择] OCR slot 完成: slot=" + (slot + 1) + ", completed="
                                    + done + "/" + slotCount + ", generation=" + dispatchGeneration);
                            if (done == slotCount) {
                                // Exceptions from finishing are only logged, so they never escape
                                // into the recognizer's callback thread.
                                try {
                                    finishRuneOcr(TftFrameOrchestrator.this, texts, lineup, slotCount, stage,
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
                                    finishRuneOcr(TftFrameOrchestrator.this, texts, lineup, slotCount, stage,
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
            resetRuneSelection();
            return;
        }
        clearRuneSelection();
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
        dispatchDeferredStrategy(state, stageText);

        checkEarlyStage(state);

        triggerLineupOpening(state, stageText);

        adviseStrategy(resolvePreparationSnapshot(state));

        sendToBoard(state);

        triggerOperationAdvice(state, stageText);

        runRuneSelection(frame, runeBoxes, stageText);

        recognizeShopSlots(frame, shopBoxes);

        adviseStarGod(frame, state, stageText, starBoxes);

        triggerNameOcr(frame, state, stageText, nameBoxes);

        dispatchVictoryCelebration(isVictory, state, stageText);
        triggerFinalCircle(isFinalCircle, isComeback, state, stageText);
        dispatchThreeStarCelebration(state, stageText);

        dispatchStreakCelebration(state, stageText);

        dispatchWinStreakComfort(state, stageText);

        dispatchCarryArrival(state, stageText);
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
        // cleared only in the callbacks, through runIfGeneration.
        if (active || active2) {
            return;
        }

        // 距上次记录时间不足 8 秒时不触发。
        if (lastLineupChangeTime > 0 && SystemClock.elapsedRealtime() - lastLineupChangeTime < 8000) {
            return;
        }

        if (deferIfVoiceBusy("[星神推荐]")) {
            return;
        }

        if (!speaker.isFeatureEnabled("star-god-advice")) {
            return;
        }

        if (speaker.isBusy()) {
            AppLogger.info(TAG, "star god advice skipped because speaker busy");
            return;
        }

        TextRecognizer engine = getOcrEngine("[星神推荐]");
        if (engine == null) return;

        DetectionBox box = findLargestBox(candidateBoxes, 17);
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
                runIfGeneration(TftFrameOrchestrator.this, dispatchGeneration,
                        () -> runUpdate(text, snapshotRuntime, snapshotState, snapshotStage));
            }

            public final void runUpdate(String text, LineupContext runtimeSnap, PlayerState stateSnap, String stageSnap) {
                setActive(TftFrameOrchestrator.this, false);
                updateFrame(TftFrameOrchestrator.this, text, runtimeSnap, stateSnap, stageSnap);
            }

            @Override
            public void onError(Exception e) {
                cropped.recycle();
                runIfGeneration(TftFrameOrchestrator.this, dispatchGeneration, () -> deactivate());
                AppLogger.warning(TAG, "[主动触发][星神推荐] OCR failed: " + e.getMessage());
            }

            private void deactivate() {
                setActive(TftFrameOrchestrator.this, false);
            }
        });
    }

    /** 延迟启动前的等待时长。 */
    private static final long ACK_CALLBACK_TIMEOUT_MS = 15_000L;

    public volatile long deferredStartMillis;
    public volatile boolean cancelled;

    /** 播报进行中时只做标记；否则延迟 15 秒后通知投影启动。 */
    public void scheduleDeferredStart() {
        // Each call clears the earlier outcome. While speech is playing, it only marks cancelled
        // and posts nothing.
        cancelled = false;
        deferredStartMillis = 0L;
        if (speaker.isSpeaking()) {
            cancelled = true;
            return;
        }
        TftFrameOrchestrator ref = this;
        // Runs on the main handler 15000 ms later.
        AppExecutors.mainHandler.postDelayed(() -> ref.notifyProjectionStartup(), ACK_CALLBACK_TIMEOUT_MS);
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
        clearOpeningDelivery(stage);
        String stageText = normalizeHyphens(stage);
        if (stageText.isEmpty()) return;

        boolean isS18 = "s18".equals(AppConfig.getInstance().setName);

        String displayName = buildAdviceKey(teamInfo, isS18);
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
        if (cachedMeta != null && !isDeferredAdviceReady(cachedMeta)) {
            clearActiveAdvice(cachedMeta, "current lineup context changed");
        }

        boolean finishedSnapshot = finished;
        if (isUnresolved(finishedSnapshot, teamInfo)) {
            return;
        }

        // S18 下需等待棋子快照稳定后再触发。
        if (isS18 && !finishedSnapshot && !pieceSnapshot.isStable(teamInfo, isEligibleStage(stageText))) {
            AppLogger.info(TAG, "StrategyAdvisor waiting for stable S18 piece snapshot: stage="
                    + stageText + ", pieces=" + RequestQueue.describe(teamInfo));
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
        int maxRange = computeLevel(teamInfo.getLevel(), stage, gameState.getLineupId());
        if (teamInfo.getLevel() == null) {
            AppLogger.info(TAG, "StrategyAdvisor lineup level fallback: stage="
                + stage + ", resolvedLevel=" + maxRange);
        }

        int gen2 = generation.get();

        // 取走待处理的阵容快照。
        LineupSwitchPreference preparationSnapshot = takePendingSnapshot();
        // The switch flag is consumed here, so it applies only to this submission.
        boolean resumeConfirmed = consumeLineupSwitch();
        boolean autoAdvice = isS18 && !resumeConfirmed && hasNoPendingState();
        // 策略分析交给 speaker 在空闲时执行。
        TftFrameOrchestrator ref = this;
        // Every value is captured now. The task runs later, when the speaker is idle.
        speaker.runWhenIdle(() -> ref.runStrategyOnThread(gen2, gen, stageText, teamInfo, preparationSnapshot, resumeConfirmed, autoAdvice, isS18, displayName, maxRange, hpKey, stage));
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
            speaker.onRankChanged(rank);
        }

        // null means this rank was already consumed.
        ProactiveHistory.Entry dedup = dedupFilter.tryConsume(rank);
        if (dedup == null) {
            AppLogger.info(TAG, "[主动触发][结算名次] duplicate consumed, rank=" + rank);
            return;
        }

        // 第一名只记录，情绪播报交给胜利庆祝。
        if (isVictoryRank(rank, checking, fromCache)) {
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
        if (deferIfVoiceBusy("[结算名次]")) {
            return;
        }

        if (!speaker.isFeatureEnabled("rank-settlement-emotion")) {
            return;
        }

        if (speaker.isBusy()) {
            AppLogger.info(TAG, "rank settlement emotion skipped because speaker busy");
            return;
        }

        int rankValue = rank;
        String prompt = SettlementPromptBuilder.buildPrompt(
                rankValue, teamInfo, stageText, isEnabled());
        // Cleared here only when the speaker turns the prompt away.
        dispatchBlocked = true;
        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] dispatching cloud LLM prompt:\n" + prompt);

        if (!speaker.speakCloud(prompt,
                new FrameData.SpeechListener() {
                    public boolean emotionSaved;
                    public boolean emotionStarted;
                    public String reply = "";

                    @Override
                    public UnaryOperator<String> getTextFilter() {
                        return SettlementReplyFilter::sanitize;
                    }

                    @Override
                    public void onReply(String replyText) {
                        reply = replyText == null ? "" : replyText;
                        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] 云端LLM回复: " + reply);
                    }

                    @Override
                    public void onError(String chatId, String errorMsg) {
                        AppLogger.warning(TAG, "[主动触发][结算名次][第" + rankValue + "名] " + chatId + ": " + errorMsg);
                        setAdviceTimestampMs(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                        setOcrEnabled(TftFrameOrchestrator.this, false);
                    }

                    @Override
                    public void onEvent(String event) {
                        AppLogger.info(TAG, "[主动触发][结算名次][第" + rankValue + "名] " + event);
                        if (isAdviceResponse(event)) {
                            // The flags make the restore and the event record happen at most once
                            // per reply. Recording needs a non-empty reply to have come in before
                            // the advice event.
                            if (!emotionStarted) {
                                emotionStarted = true;
                                getStats(TftFrameOrchestrator.this).restore(dedup);
                            }
                            if (!emotionSaved && !TextUtils.isEmpty(reply)) {
                                emotionSaved = true;
                                getListener(TftFrameOrchestrator.this)
                                        .recordEvent("rank_settlement_emotion", reply);
                            }
                        }
                        if ("melo_tts_playback_complete".equals(event) || "request_queued".equals(event)) {
                            // Only request_queued starts the 8 s cooldown. Playback completion
                            // does not.
                            boolean matchEnded = "request_queued".equals(event);
                            if (matchEnded) {
                                setAdviceTimestampMs(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            }
                            setOcrEnabled(TftFrameOrchestrator.this, false);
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
}
