package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives per-frame reactions: cloud celebrations for streaks and high-cost three-stars, and
 * confirmation plus announcement of rune choices. Each celebration kind keeps its own in-flight
 * flag and its own 8000 ms retry cooldown.
 */
public final class TftFrameOrchestrator implements Closeable {

    private final FrameData speaker;
    private final PreparePhaseAdvisor eventBus;
    private final TftRuntimeContext gameState;
    private final Context appContext;
    private final CacheStore stateStore = new CacheStore();
    private final Set<String> activeSet =
            Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> activeSet2 =
            Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger generation = new AtomicInteger(1);
    private final AtomicInteger cloudGeneration = new AtomicInteger(1);
    private final DictionaryIndex dictionaryIndex = new DictionaryIndex();
    private final ProactiveHistory dedupFilter = new ProactiveHistory();

    private final Runnable cleanupTask;
    // Last time a three-star celebration was rejected or failed.
    private volatile long lastPauseTime;
    private volatile boolean active2;
    private volatile Integer lastLevel;

    // A three-star celebration is in flight.
    private volatile boolean retrying;
    private volatile boolean closed2;
    // A streak celebration is in flight.
    private volatile boolean cancelled2;
    private volatile boolean closed3;
    // The win streak has already been celebrated.
    private volatile boolean busy2;
    // The lose streak has already been celebrated.
    private volatile boolean loseStreakMuted;
    private int attemptCount;

    private volatile LineupContext currentCard;
    // Last time a streak celebration was rejected or failed.
    private volatile long cloudLastMillis;

    private OcrRecognizer ocrEngine;

    /**
     * Asks the cloud speaker to celebrate a win or lose streak of at least 7, once per streak kind.
     */
    public final void dispatchStreakCelebration(PlayerState playerState, String fallbackStage) {
        if (playerState == null || this.cancelled2) {
            return;
        }
        Integer winStreak = playerState.getWinStreak();
        Integer loseStreak = playerState.getLoseStreak();
        PromptBuilder3.StreakType streakType = null;
        int streakCount;
        // When both streaks are 7 or more, win is tried first. Once the win streak is celebrated,
        // a lose streak of 7 or more can still go through.
        if (winStreak != null && winStreak >= 7 && !this.busy2) {
            streakType = PromptBuilder3.StreakType.WIN_STREAK;
            streakCount = winStreak;
        } else if (loseStreak != null && loseStreak >= 7 && !this.loseStreakMuted) {
            streakType = PromptBuilder3.StreakType.LOSE_STREAK;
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
                if (streakType == PromptBuilder3.StreakType.WIN_STREAK) {
                    taskKey2 = "[7\u8fde\u80dc]";
                } else {
                    taskKey2 = "[7\u8fde\u8d25]";
                }
                // The claim key is per streak kind, so win and lose claims are separate.
                if (!deferIfVoiceBusy(taskKey2) && speaker.tryClaim("streak-celebration:" + streakType.name())) {
                    // This returns with the in-flight flag still false and no cooldown set, so a
                    // later frame can try again.
                    if (speaker.isBusy()) {
                        AppLogger.info("TftFrameOrchestrator", "streak celebration skipped because speaker busy: kind=" + streakType);
                        return;
                    }
                    String prompt = PromptBuilder3.buildPrompt(streakType, streakCount, playerState, fallbackStage);
                    // Set before submit, so calls made while this request is pending stop at the
                    // guard at the top. It is cleared only by "request_queued",
                    // "melo_tts_playback_complete", onError or a refused submit.
                    this.cancelled2 = true;
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + taskKey2 + " dispatching cloud LLM prompt:\n" + prompt);
                    final PromptBuilder3.StreakType kind = streakType;
                    final String label = taskKey2;
                    if (speaker.submit(prompt, new FrameData.SpeechListener() {
                        public String reply = "";
                        public boolean startHandled;
                        public boolean replyHandled;

                        @Override
                        public void onStatus(String taskId) {
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + taskId);
                            // The kind is marked as celebrated on the first advice status, not on
                            // submit. An error before that status leaves the kind open to retry
                            // once the cooldown has passed.
                            if (TftFrameOrchestrator.isAdviceResponse(taskId)) {
                                if (!startHandled) {
                                    startHandled = true;
                                    if (kind == PromptBuilder3.StreakType.WIN_STREAK) {
                                        TftFrameOrchestrator.setWinStreakCelebrated(TftFrameOrchestrator.this, true);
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
                                    String eventType = kind == PromptBuilder3.StreakType.WIN_STREAK ? "win_streak_celebration" : "lose_streak_celebration";
                                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).recordCelebration(eventType, this.reply);
                                }
                            }
                            // Either status ends the in-flight state. A queued request therefore
                            // frees the flag before playback.
                            if ("melo_tts_playback_complete".equals(taskId) || "request_queued".equals(taskId)) {
                                TftFrameOrchestrator.setStreakPending(TftFrameOrchestrator.this, false);
                            }
                        }

                        @Override
                        public void onError(String error, String detail) {
                            AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + error + ": " + detail);
                            // An error starts the same 8000 ms cooldown as a refused submit.
                            TftFrameOrchestrator.setStreakRetryAt(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            TftFrameOrchestrator.setStreakPending(TftFrameOrchestrator.this, false);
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
            List obsList = buildWordResults(rawTitles, loader.getHexes(), loader.getDescriptions(), loader.getAliases(), loader.getIds());
            List keys = new ArrayList();
            List hexNames = new ArrayList();
            for (RuneSlot slot : (List<RuneSlot>) obsList) {
                keys.add(slot.key);
                if (slot.isKnown()) {
                    hexNames.add(slot.canonical);
                }
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] slot=" + slot.slot + ", title=" + slot.title + ", canonical=" + slot.canonical + ", id=" + slot.id + ", status=" + slot.status + ", generation=" + generationId);
            }
            // This is checked after the per-slot logging but before dictionaryIndex is touched. A
            // stale frame neither resets nor advances stability.
            if (generationId != this.cloudGeneration.get()) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: stale_generation=" + generationId + ", currentGeneration=" + this.cloudGeneration.get() + ", stage=" + stage + ", raw=" + Arrays.toString(rawTitles));
                return;
            }
            // A failed triple resets dictionaryIndex, so stability has to be built up again from
            // later frames.
            if (!isValidTriple(obsList)) {
                this.dictionaryIndex.reset();
                this.emitObservation(RecognitionSnapshot.RecognitionState.OCR_FAILED, obsList, stage, generationId, timestamp);
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u5019\u9009\u6821\u9a8c\u672a\u901a\u8fc7: known=" + hexNames.size() + "/3, slots=" + obsList.size() + ", raw=" + Arrays.toString(rawTitles) + ", stage=" + stage);
                return;
            }
            // The lineup key and the stage are passed to observe together with the slot keys.
            String signature = buildKey(lineup) + "|stage=" + stage;
            if (!this.dictionaryIndex.observe(keys, signature)) {
                this.emitObservation(RecognitionSnapshot.RecognitionState.UNSTABLE, obsList, stage, generationId, timestamp);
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
            if (this.deferIfVoiceBusy("[\u7b26\u6587\u9009\u62e9] \u64ad\u62a5")) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bca\u65ad\u9000\u51fa: voice_gate, known=" + hexNames + ", stage=" + stage + ", observationCount=" + this.dictionaryIndex.getObservationCount());
                return;
            }
            AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u7b2c" + this.dictionaryIndex.getObservationCount() + "\u6b21\u7a33\u5b9a\u89c2\u5bdf: known=" + hexNames.size() + "/3, stage=" + stage + ", names=" + hexNames);
            // Decision order: lineup-listed matches, then waiting while fewer than three are
            // known, then filtered selection, then most-mentioned title, then rank fallback. The
            // last step is a free-choice message.
            List matches = filterMatchingEntries(obsList, lineup == null ? null : lineup.hitHexNames);
            AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u51b3\u7b56\u8f93\u5165: known=" + hexNames + ", hitHexNames=" + (lineup == null ? null : lineup.hitHexNames) + ", matched=" + matches + ", observationCount=" + this.dictionaryIndex.getObservationCount());
            if (!matches.isEmpty()) {
                // A single match is passed as the picked title, and several matches pass null.
                // isEnabled() selects the English message, otherwise the Chinese one.
                this.dispatchS18Decision((isEnabled() ? "Pick " + ListJoiner.join(" or ", matches) + "." : "\u63a8\u8350\u9009" + ListJoiner.join("\u6216", matches)), matches.size() == 1 ? (String) matches.get(0) : null, hexNames, stage, "\u9635\u5bb9\u63a8\u8350\u540d\u5355\u547d\u4e2d");
            } else if (hexNames.size() < 3) {
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u8bcd\u5178\u7f3a\u9879\uff0c\u7b49\u5f85\u540e\u7eed\u5e27\u8865\u5168\uff1bknown=" + hexNames.size() + "/3, raw=" + Arrays.toString(rawTitles));
            } else if (isFilterSelectionValid(stage, lineup, hexNames)) {
                this.dispatchFilteredSelection(hexNames, lineup, stage);
            } else if (lineup != null && lineup.hitHexNames != null && !lineup.hitHexNames.isEmpty()) {
                String bestTitle = findBestTitle(hexNames, lineup);
                AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u9891\u6b21\u5019\u9009: " + bestTitle);
                if (!isBlank(bestTitle)) {
                    String message = isEnabled() ? "Pick " + bestTitle + "." : "\u63a8\u8350\u9009" + bestTitle;
                    this.dispatchS18Decision(message, bestTitle, hexNames, stage, "\u9635\u5bb9\u77e5\u8bc6\u63d0\u53ca\u9891\u6b21\u6700\u9ad8");
                } else if (hexNames.size() == 3) {
                    String rankedTitle = findLowestRankedItem(hexNames, loader.getAugmentRanks());
                    AppLogger.info("TftFrameOrchestrator", "[\u7b26\u6587\u9009\u62e9][S18] \u65e0\u5339\u914d\u515c\u5e95: \u6309rank\u9009\u62e9 " + rankedTitle + ", observationCount=" + this.dictionaryIndex.getObservationCount() + ", candidates=" + hexNames);
                    String message = isEnabled() ? "Pick " + rankedTitle + "." : "\u63a8\u8350\u9009" + rankedTitle;
                    this.dispatchS18Decision(message, rankedTitle, hexNames, stage, "\u5f53\u524d\u5019\u9009\u5f3a\u5316\u8bc4\u7ea7\u515c\u5e95");
                } else {
                    String message = isEnabled() ? "No clear comp match. Choose based on economy and combat strength." : "\u8fd9\u8f6e\u6ca1\u6709\u660e\u663e\u9002\u914d\u7684\uff0c\u6309\u7ecf\u6d4e\u548c\u6218\u529b\u81ea\u7531\u9009";
                    this.dispatchS18Decision(message, null, hexNames, stage, "");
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
        List star23_synergies = playerState.getStarSynergies();

        // The synergy list is searched first, and the champion list only when that yields no name.
        String starChampionName = pickStarUnit(star23_synergies);
        if (starChampionName == null) {
            List star23_champions = playerState.getStarChampions();
            starChampionName = pickStarUnit(star23_champions);
        }
        if (starChampionName != null) {
            int cost = eventBus.getCost(starChampionName);
            // Champions costing less than 4 are never celebrated.
            if (cost >= 4) {
                // This waits 8000 ms after the last refused submit or error.
                if (this.lastPauseTime > 0L && SystemClock.elapsedRealtime() - this.lastPauseTime < 8000L) {
                    return;
                }
                final String label = "[\u9ad8\u8d39\u4e09\u661f][" + starChampionName + "]";
                // The claim key is per hero name.
                if (!this.deferIfVoiceBusy(label) && speaker.tryClaim("three-star-celebration:" + starChampionName)) {
                    if (speaker.isBusy()) {
                        AppLogger.info("TftFrameOrchestrator", "three-star celebration skipped because speaker busy: hero=" + starChampionName);
                        return;
                    }
                    String prompt = PromptBuilder2.buildPrompt(starChampionName, cost, playerState, stage);
                    // Set before submit for the same reason as the streak flag. Callbacks and a
                    // refused submit clear it.
                    this.retrying = true;
                    AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1][\u9ad8\u8d39\u4e09\u661f][" + cost + "\u8d39 " + starChampionName + "] dispatching cloud LLM prompt:\n" + prompt);
                    final String heroName = starChampionName;
                    if (speaker.submit(prompt, new FrameData.SpeechListener() {
                        public String reply = "";
                        public boolean startHandled;
                        public boolean replyHandled;

                        @Override
                        public void onStatus(String taskId) {
                            AppLogger.info("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + taskId);
                            if (TftFrameOrchestrator.isAdviceResponse(taskId)) {
                                if (!startHandled) {
                                    startHandled = true;
                                    // The hero is added on the first advice status only, so an
                                    // error before it does not add the hero.
                                    TftFrameOrchestrator.getCelebratedHeroes(TftFrameOrchestrator.this).add(heroName);
                                }
                                if (!replyHandled && !TextUtils.isEmpty(reply)) {
                                    replyHandled = true;
                                    TftFrameOrchestrator.getSpeaker(TftFrameOrchestrator.this).recordCelebration("three_star_celebration", this.reply);
                                }
                            }
                            if ("melo_tts_playback_complete".equals(taskId) || "request_queued".equals(taskId)) {
                                TftFrameOrchestrator.setThreeStarPending(TftFrameOrchestrator.this, false);
                            }
                        }

                        @Override
                        public void onError(String error, String detail) {
                            AppLogger.error("TftFrameOrchestrator", "[\u4e3b\u52a8\u89e6\u53d1]" + label + " " + error + ": " + detail);
                            TftFrameOrchestrator.setThreeStarRetryAt(TftFrameOrchestrator.this, SystemClock.elapsedRealtime());
                            TftFrameOrchestrator.setThreeStarPending(TftFrameOrchestrator.this, false);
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
