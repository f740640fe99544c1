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

/**
 * Holds per-match state for advice delivery, rune broadcasts, shop OCR and carry-arrival prompts.
 * Each path is guarded by a generation or token, so late callbacks from an older match or request
 * can be told apart.
 */
public final class TftFrameOrchestrator implements Closeable {
    public volatile boolean carryArrivalInFlight;
    public volatile long lastCarryArrivalRejectMs;
    public volatile Candidate activeAdvice;
    public Candidate openingDeliveryTask;
    public volatile boolean localLlmWarm;
    public volatile long lastLocalLlmPrewarmMs;
    public volatile boolean pendingReset;
    public int retryCount;
    public volatile boolean rtcActive;
    public volatile long lastRtcSwitchMs;
    public volatile boolean lineupLocked;
    public volatile boolean shopOcrInFlight;
    public int shopResultStreak;
    public int emptyShopFrames;
    public volatile long lastFrameMs;
    public OcrEngine ocrEngine;
    public volatile boolean openingHandled;
    public volatile int currentRound;
    public final NewMatchDetector matchDetector = new NewMatchDetector();
    public final Set activeSet = Collections.synchronizedSet(new HashSet<>());
    public final Set activeSet2 = Collections.synchronizedSet(new HashSet<>());
    public final Set activeStages = new HashSet<>();
    public final AtomicInteger generation = new AtomicInteger(1);
    public final AtomicInteger attemptCounter = new AtomicInteger(1);
    public final List recentFrames = new ArrayList<>();
    /**
     * Both generation counters start at 1. Callbacks capture a value and compare it with the
     * current one.
     */
    public final AtomicInteger cloudGeneration = new AtomicInteger(1);
    public final RuneBroadcastTracker runeBroadcastTracker = new RuneBroadcastTracker();
    public final Set handledKeys = new HashSet<>();
    public final RoundTracker roundTracker = new RoundTracker();
    public final List recentShopResults = new ArrayList<>();
    public final Context appContext;
    public final SpeechCoordinator speaker;
    public final Runnable cleanupTask;
    public final AdviceBoard adviceBoard;
    public final FrameRecorder frameRecorder;
    public final ScreenClassifier screenClassifier;

    /**
     * Delivers only a task from the current match that is still the active advice. Otherwise it
     * returns false and nothing is posted.
     */
    public final boolean deliverAdvice(Candidate task) {
        if (isCurrentMatch(Candidate.getGeneration(task)) && Candidate.isSame(task, activeAdvice)) {
            return adviceBoard.deliver(Candidate.getText(task), Candidate.getLineup(task), "strategy_advice_delivered",
                    Candidate.getRound(task), () -> onAdviceDelivered(task));
        }
        return false;
    }

    public final void clearStaleOpeningTask(String stage) {
        Candidate task = openingDeliveryTask;
        // The opening task stays only while it still belongs to this match, round and an opening stage.
        if (task == null
                || Candidate.getGeneration(task) == generation.get() && Candidate.getRound(task) == adviceBoard.getRound()
                && !adviceBoard.isBusy() && activeStages.isEmpty() && !isAdviceBlocked(task)
                && (isBlank(stage) || isOpeningStage(stage))) {
            return;
        }
        // Reached when any condition fails: a newer match or round, a busy board, an active stage,
        // blocked advice, or a non-blank stage that is not an opening stage.
        openingDeliveryTask = null;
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

    public final void announceFrequencyFallback(List candidates, Lineup lineup, String stage) {
        // Null or empty candidates speak nothing.
        if (candidates != null && !candidates.isEmpty()) {
            String choice = pickMostMentionedCandidate(candidates, lineup);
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

    public final boolean matchesLineup(Lineup lineup, String lineupId, String lineupName) {
        if (lineup == null) {
            return false;
        }
        // Ids are compared trimmed first. If they differ or either is blank, the names still get a
        // chance: ids "a" and "b" with equal names give true.
        if (!isBlank(lineup.id) && !isBlank(lineupId) && lineup.id.trim().equals(lineupId.trim())) {
            return true;
        }
        return !isBlank(lineup.name) && !isBlank(lineupName) && lineup.name.trim().equals(lineupName.trim());
    }

    public final void speakRuneAdvice(String text, String choice, List candidates, String stage, String reason,
            boolean fromFallback) {
        int adviceGeneration = cloudGeneration.get();
        String sessionId = AppSession.current().sessionId;
        SpeechCoordinator.SpeakCallback callback = new SpeechCoordinator.SpeakCallback() {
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
                    if (TftFrameOrchestrator.isTerminalStatus(status) && !delivered) {
                        TftFrameOrchestrator.setPendingRuneAdvice(TftFrameOrchestrator.this, null);
                    }
                    if (TftFrameOrchestrator.isDeliveredStatus(status)) {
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
                                    .appendHistory("proactive_rune_advice", spokenText);
                            RuneHistoryStore.getInstance().record(sessionId, choice, candidates, stage,
                                    System.currentTimeMillis(), reason);
                        }
                    }
                }
            }

            @Override
            public void onError(String step, String detail) {
                if (isActive() && !delivered) {
                    TftFrameOrchestrator.setPendingRuneAdvice(TftFrameOrchestrator.this, null);
                }
                // The error is logged even when the callback is no longer active.
                AppLog.e("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9] " + step + ": " + detail);
            }

            @Override
            public void onText(String reply) {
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
            if (!speaker.speak(text, callback)) {
                callback.onError("rejected", "not accepted");
            }
        } catch (RuntimeException e) {
            callback.onError("tts", e.toString());
        }
    }

    public final void requestCloudRuneFallback(List candidates, Lineup lineup, String stage) {
        if (speaker.tryAcquire("rune-2-1-cloud-fallback") && !speaker.isBusy()) {
            long token = runeBroadcastTracker.acquireToken(SystemClock.elapsedRealtime());
            // A zero token means the tracker handed out none, and nothing is sent.
            if (token != 0L) {
                String sessionId = AppSession.current().sessionId;
                String prompt = RunePromptBuilder.build(stage, candidates, lineup, adviceBoard.getSnapshot(),
                        isExtendedPromptEnabled());
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18][2-1\u4e91\u7aef\u515c\u5e95] candidates=" + candidates
                        + ", token=" + token);
                try {
                    if (!speaker.askCloud(prompt, new SpeechCoordinator.PromptCallback() {
                        public boolean playbackStarted;
                        public String reply = "";

                        @Override
                        public boolean isActive() {
                            // Only the newest token's callbacks count; statuses from an older
                            // request are dropped.
                            return TftFrameOrchestrator.getRuneBroadcastTracker(TftFrameOrchestrator.this).isCurrent(token);
                        }

                        @Override
                        public void onStatus(String status) {
                            // Once playback has started the latch stays set, so every later status
                            // is also held back until reply text exists.
                            if (TftFrameOrchestrator.isDeliveredStatus(status)) {
                                playbackStarted = true;
                            }
                            // Wait for the reply text before recording once playback has started.
                            if (playbackStarted && TftFrameOrchestrator.isEmptyReply(reply)) {
                                return;
                            }
                            recordIfAccepted(status);
                        }

                        @Override
                        public void onError(String step, String detail) {
                            TftFrameOrchestrator.onRuneBroadcastError(TftFrameOrchestrator.this, token, step + ": " + detail);
                        }

                        @Override
                        public void onText(String text) {
                            reply = text == null ? "" : text;
                            if (playbackStarted) {
                                // Replays the record step that was held back while the reply was
                                // empty, passing a playback-start status in its place.
                                recordIfAccepted("melo_tts_playback_start");
                            }
                        }

                        public final void recordIfAccepted(String status) {
                            if (TftFrameOrchestrator.handleRuneBroadcastStatus(TftFrameOrchestrator.this, token, status, reply)) {
                                // The store gets the candidate matched in the reply text, not a
                                // choice made here.
                                RuneHistoryStore.getInstance().record(sessionId,
                                        TftFrameOrchestrator.matchCandidateInText(reply, candidates), candidates, stage,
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
        if (!localLlmWarm && !speaker.isLocalLlmWarm()) {
            long now = SystemClock.elapsedRealtime();
            // Throttled to one attempt per 10000 ms. The timestamp is set before the voice check,
            // so a skip at 5000 ms blocks further tries until 15000 ms.
            if (now - lastLocalLlmPrewarmMs >= 10000L) {
                lastLocalLlmPrewarmMs = now;
                if (speaker.isVoiceActive()) {
                    AppLog.d("TftFrameOrchestrator",
                            "[\u4e3b\u52a8\u89e6\u53d1][\u672c\u5730LLM\u9884\u70ed] skipped: voice active, reason="
                            + reason);
                    return;
                }
                // localLlmWarm turns true only when a prewarm was actually started.
                if (speaker.startLocalLlmPrewarm(reason)) {
                    localLlmWarm = true;
                }
            }
            return;
        }
        localLlmWarm = true;
    }

    public final void speakRuneRecommendation(String text, String choice, List candidates, String stage, String reason) {
        if (speaker.tryAcquire("s18-rune") && !speaker.isBusy()) {
            long token = runeBroadcastTracker.acquireToken(SystemClock.elapsedRealtime());
            if (token != 0L) {
                String sessionId = AppSession.current().sessionId;
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18] \u63a8\u8350\u51b3\u7b56: " + text + ", token=" + token);
                SpeechCoordinator.SpeakCallback callback = new SpeechCoordinator.SpeakCallback() {
                    public String spokenText = text;

                    @Override
                    public boolean isActive() {
                        return TftFrameOrchestrator.getRuneBroadcastTracker(TftFrameOrchestrator.this).isCurrent(token);
                    }

                    @Override
                    public void onStatus(String status) {
                        if (TftFrameOrchestrator.handleRuneBroadcastStatus(TftFrameOrchestrator.this, token, status, spokenText)) {
                            RuneHistoryStore.getInstance().record(sessionId, choice, candidates, stage,
                                    System.currentTimeMillis(), reason);
                        }
                    }

                    @Override
                    public void onError(String step, String detail) {
                        TftFrameOrchestrator.onRuneBroadcastError(TftFrameOrchestrator.this, token, step + ": " + detail);
                    }

                    @Override
                    public void onText(String reply) {
                        // The reply replaces the spoken text only when it is not empty, so history
                        // holds what was said.
                        if (!TftFrameOrchestrator.isEmptyReply(reply)) {
                            spokenText = reply;
                        }
                    }
                };
                try {
                    if (!speaker.speak(text, callback)) {
                        // A refused speak is retried under the same token.
                        scheduleRuneRetry(token, "not accepted");
                    }
                } catch (RuntimeException e) {
                    scheduleRuneRetry(token, e.toString());
                }
            }
        }
    }

    public final boolean confirmNewMatch(FrameInfo frame, boolean force) {
        if (frame == null) {
            return false;
        }
        int stageIndex = parseStageIndex(frame.getStageText());
        if (!matchDetector.confirm(stageIndex, frame.getLevel(), frame.getGold(), frame.getHealth(), force)) {
            return false;
        }
        String reason = "confirmed-new-match: " + frame.getStageText();
        // The speaker session is reset before local state, and the cleanup task runs last.
        speaker.resetSession(reason);
        resetForNewMatch(reason);
        cleanupTask.run();
        return true;
    }

    public final boolean dispatchSpeech(String prompt, SpeechCoordinator.PromptCallback callback) {
        try {
            boolean accepted = speaker.dispatch(prompt, callback);
            // A refusal reaches the callback as the "request_rejected" status, not through
            // onError. Exceptions go through onError and return false.
            if (!accepted) {
                callback.onStatus("request_rejected");
            }
            return accepted;
        } catch (RuntimeException e) {
            callback.onError("speech_dispatch", e.toString());
            return false;
        }
    }

    public final SpeechCoordinator.SpeakCallback createHistoryCallback(String text, String intent, String logPrefix,
            Runnable onStarted, Runnable onFailed) {
        return new SpeechCoordinator.SpeakCallback() {
            public boolean started;
            public String spokenText = text;

            @Override
            public void onStatus(String status) {
                // History is appended once, at the first playback start, with the text known at
                // that moment. A reply arriving later changes nothing.
                if (!started && TftFrameOrchestrator.isPlaybackStarted(status)) {
                    started = true;
                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).appendHistory(intent, spokenText);
                    if (onStarted != null) {
                        onStarted.run();
                    }
                }
            }

            @Override
            public void onError(String step, String detail) {
                // onFailed runs on every error, not just the first.
                if (onFailed != null) {
                    onFailed.run();
                }
                AppLog.e("TftFrameOrchestrator", logPrefix + step + ": " + detail);
            }

            @Override
            public void onText(String reply) {
                if (!TextUtils.isEmpty(reply)) {
                    spokenText = reply.trim();
                }
            }
        };
    }

    public final Candidate createAdviceTask(String text, Lineup lineup, String intent, String detail, int round,
            Integer extra, int stage, boolean urgent, long timestampMs) {
        // attemptCounter starts at 1 and increments before use, so the first id is 2.
        int id = attemptCounter.incrementAndGet();
        // A new task shares the deadline of the pending opening task, or gets two minutes from now.
        Candidate opening = openingDeliveryTask;
        long deadlineMs = opening == null ? SystemClock.elapsedRealtime() + 120000L : Candidate.getDeadlineMs(opening);
        return new Candidate(id, text, lineup, intent, detail, round, extra, stage, urgent, timestampMs, deadlineMs);
    }

    public final Lineup currentAdviceLineup() {
        AdviceBoard.Entry entry = adviceBoard.getCurrentEntry();
        if (entry == null) {
            return null;
        }
        String intent = entry.getIntent();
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
            emptyShopFrames = 0;
            // While a batch is in flight, frames with boxes start no new OCR.
            if (!isProactiveBlocked("[\u8d2d\u4e70\u68cb\u5b50]") && !shopOcrInFlight) {
                OcrEngine engine = obtainOcrEngine("[\u8d2d\u4e70\u68cb\u5b50]");
                if (engine == null) {
                    adviceBoard.setShopPieces(null);
                    return;
                }
                // Set before cropping so a frame arriving meanwhile starts no second batch.
                shopOcrInFlight = true;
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
                            Bitmap prepared = preprocessForOcr(nameStrip);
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
                    shopOcrInFlight = false;
                    return;
                }
                Lineup lineup = adviceBoard.getCurrentLineup();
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
                        // runForMatch on the calling thread rather than being posted.
                        if (finished.incrementAndGet() == total) {
                            runForMatch(matchGeneration, () -> handleShopOcrResults(names, lineup));
                        }
                    } else {
                        // slot copies i for use in the callback, and each result writes only its
                        // own index.
                        int slot = i;
                        engine.recognize(crop, new OcrEngine.Callback() {
                            @Override
                            public void onSuccess(OcrResult result, String text) {
                                // The crop is recycled in both callbacks, so the engine holds it
                                // until it reports back.
                                crop.recycle();
                                names[slot] = TftFrameOrchestrator.normalizeOcrText(text);
                                if (finished.incrementAndGet() == total) {
                                    TftFrameOrchestrator.postForMatch(TftFrameOrchestrator.this, matchGeneration,
                                            () -> finishAfterSuccess(names, lineup));
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                crop.recycle();
                                AppLog.e("TftFrameOrchestrator",
                                        "[\u8d2d\u4e70\u68cb\u5b50] OCR slot \u5931\u8d25: " + e.getMessage());
                                // A failed slot leaves its name null, and the batch still
                                // completes.
                                if (finished.incrementAndGet() == total) {
                                    TftFrameOrchestrator.postForMatch(TftFrameOrchestrator.this, matchGeneration,
                                            () -> finishAfterFailure(names, lineup));
                                }
                            }

                            public final void finishAfterFailure(String[] results, Lineup current) {
                                TftFrameOrchestrator.onShopOcrFinished(TftFrameOrchestrator.this, results, current);
                            }

                            public final void finishAfterSuccess(String[] results, Lineup current) {
                                TftFrameOrchestrator.onShopOcrFinished(TftFrameOrchestrator.this, results, current);
                            }
                        });
                    }
                }
            }
        } else {
            shopOcrInFlight = false;
            adviceBoard.setShopPieces(null);
            // Six consecutive empty frames clear the shop history and the streak. A single empty
            // frame only clears the shown pieces.
            if (++emptyShopFrames >= 6) {
                recentShopResults.clear();
                shopResultStreak = 0;
            }
        }
    }

    public final OcrEngine obtainOcrEngine(String logPrefix) {
        // The disabled setting is read here and again under the lock, so a setting turned off in
        // between leaves no engine created.
        if (shouldSkipOcr(!OcrSettings.isEnabled(appContext))) {
            AppLog.d("TftFrameOrchestrator", logPrefix + " proactive OCR skipped because global OCR disabled");
            return null;
        }
        // Fast path without locking. The block below re-checks under the lock so only one engine
        // is created.
        OcrEngine engine = ocrEngine;
        if (engine != null) {
            return engine;
        }
        OcrEngine created;
        synchronized (this) {
            if (ocrEngine == null && OcrSettings.isEnabled(appContext)) {
                ocrEngine = new OcrEngine(appContext, AppSession.getExecutor());
            }
            created = ocrEngine;
        }
        return created;
    }

    public final void checkCarryArrival(FrameInfo frame, String stage) {
        if (frame != null && !carryArrivalInFlight) {
            Lineup lineup = adviceBoard.getCurrentLineup();
            if (lineup != null) {
                List carries = lineup.carries;
                // An empty or null carries list falls back to the lineup's core heroes. With
                // neither, nothing is announced.
                if (carries == null || carries.isEmpty()) {
                    carries = lineup.coreHeroes;
                }
                if (carries != null && !carries.isEmpty()) {
                    String hero = findArrivedCarry(carries, frame.getBoardHeroes());
                    // A lastCarryArrivalRejectMs of 0 means no rejection yet. After a rejection at
                    // 100000 ms elapsed time, the next prompt may go out at 108000 ms or later.
                    if (hero != null && (lastCarryArrivalRejectMs <= 0L
                            || SystemClock.elapsedRealtime() - lastCarryArrivalRejectMs >= 8000L)
                            && !isProactiveBlocked("[\u4e3bC\u5230\u4f4d][" + hero + "]")
                            && speaker.tryAcquire("carry-arrival:".concat(hero))) {
                        // A busy speaker ends the attempt without setting the in-flight flag, so
                        // the next frame may try again.
                        if (speaker.isBusy()) {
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
                        if (!speaker.askCloud(prompt, new SpeechCoordinator.PromptCallback() {
                            public boolean historyAppended;
                            public boolean announced;
                            public String reply = "";

                            @Override
                            public void onStatus(String status) {
                                AppLog.d("TftFrameOrchestrator",
                                        "[\u4e3b\u52a8\u89e6\u53d1][\u4e3bC\u5230\u4f4d][" + hero + "] " + status);
                                if (TftFrameOrchestrator.isPlaybackStarted(status)) {
                                    if (!announced) {
                                        announced = true;
                                        TftFrameOrchestrator.getAnnouncedCarries(TftFrameOrchestrator.this).add(hero);
                                    }
                                    // History is appended on the first playback-start status that
                                    // finds reply text. If no reply ever arrives, no history entry
                                    // is made.
                                    if (!historyAppended && !TextUtils.isEmpty(reply)) {
                                        historyAppended = true;
                                        TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this)
                                                .appendHistory("carry_arrival", reply);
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
                            public void onText(String text) {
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
        if (isFailureStatus(status)) {
            scheduleRuneRetry(token, status);
            return false;
        }
        // Returns true only when this call appended history. Blank text or a repeated token falls
        // through to the suppressed logs and returns false.
        if (isDeliveredStatus(status) && runeBroadcastTracker.markDelivered(token)) {
            // Each token appends to the history at most once.
            if (!isBlank(text) && handledKeys.add(token)) {
                AppLog.d("TftFrameOrchestrator",
                        "[\u7b26\u6587\u9009\u62e9][S18] history event: intent=proactive_rune_advice, token=" + token
                        + ", text=" + text + ", status=" + status + ", append=accepted");
                speaker.appendHistory("proactive_rune_advice", text);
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
}
