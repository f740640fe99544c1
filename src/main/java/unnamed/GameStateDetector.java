/*
 * Turns each captured game frame into piece detections plus a set of game-state fields that
 * callers read through the accessors. detect letterboxes the bitmap and runInference runs the
 * stage-1 native detector. It maps and filters the boxes back into frame coordinates, then updates
 * flags, the victory and final-circle counters, rune slots, HP and the stage text read by OCR from
 * class 0 boxes. From those flags it derives a phase: three phases commit the stage OCR pieces and
 * return early. The prep phase refreshes level, gold, streak and augments through pooled tasks
 * behind a refresh gate, and sends class 2 and class 9 boxes to the stage-2 batch classifier,
 * whose kept results flow through PieceCache and PieceTracker before commitResults publishes them.
 * Fields are plain mutable state written by the thread calling detect; pool tasks return values
 * that the calling thread joins before it applies them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detection project entry point: Stage1, Stage2, OCR, and state aggregation.
 */
public class GameStateDetector {
    /**
     * Log tag passed to AppLogger throughout the class.
     */
    private static final String TAG = "SerializedQnnDetector";
    /**
     * Minimum spacing handed to the RefreshGate that throttles the prep-phase rune matching and
     * stats OCR in runInference.
     */
    private static final long PREP_REFRESH_INTERVAL_MS = 1500L;
    /**
     * Largest age of lastStage, measured on the elapsedRealtime clock from stageTimeMs, for
     * final-circle sightings to count as backed by game evidence; a stage read 3001 ms ago no
     * longer qualifies.
     */
    private static final long FINAL_CIRCLE_STAGE_MAX_AGE_MS = 3000L;
    /**
     * Minimum class 20 score that updateFinalCircleState treats as a sighting; a box scoring 0.44
     * is ignored as if absent.
     */
    private static final float FINAL_CIRCLE_SCORE_THRESHOLD = 0.45f;
    /**
     * Consecutive qualifying frames needed before finalCircle turns true; the counter never climbs
     * above this value, so one miss drops it straight back to zero.
     */
    private static final int FINAL_CIRCLE_MIN_FRAMES = 2;
    /**
     * Rounding step used by computeStreakGap: a positive gap is rounded up to the next multiple of
     * 4, so a gap of 5 becomes 8 while a gap of 4 stays 4.
     */
    private static final int EXP_GAP_ROUND_BASE = 4;
    /**
     * Captures runs of ASCII digits for all the number parsers; each parser builds its own Matcher
     * from this shared Pattern, and values too large for int are dropped through the caught
     * NumberFormatException.
     */
    public static final Pattern DIGITS_PATTERN = Pattern.compile("(\\d+)");

    /**
     * Package name given to RecognitionDiagnostics, QnnModelCatalog and TextRecognizer; it selects
     * which stage-1 model spec is built.
     */
    public final String modelPackage;
    /**
     * Stage-2 configuration: modelFile, assetPrefix and labelFor drive batch classification, and
     * its mode string switches the S18 fallbacks for rune slots, gold and HP.
     */
    public final BuildInfo modelConfig;
    public final RuneAugmentMatcher runeMatcher;
    /**
     * Last committed result list. Frames skipped because the QNN runtime is busy return a copy of
     * it instead of fresh detections, so callers keep seeing the previous frame.
     */
    public final List<PieceDetection> cachedResults = new ArrayList<>();
    public final ResultTemplateMatcher streakMatcher;

    /**
     * Holds zero or one box, the best class 10 detection picked by updateRuneState; matchRunes
     * crops from it.
     */
    public final List<DetectionBox> runeDetections = new ArrayList<>();
    /**
     * Copy of the mapped and suppressed stage-1 boxes of the latest frame that reached mapping.
     */
    public final List<DetectionBox> lastRawDetections = new ArrayList<>();
    public final AugmentConfirmer augmentConfirmer = new AugmentConfirmer();
    /**
     * Augment names accepted by augmentConfirmer, replaced as a whole by confirmAugments every
     * time it runs.
     */
    public final List<String> confirmedAugments = new ArrayList<>();
    /**
     * Rune slot rectangles from BitmapRegionUtils.cropSortedRegions, built from class 15 boxes or,
     * in S18 mode, from three evenly spaced class 10 boxes.
     */
    public final List<Rect> runeSlotRects = new ArrayList<>();
    /**
     * Class 1 boxes of the latest frame, sorted by left edge in updateBasicFlags.
     */
    public final List<DetectionBox> boardPieces = new ArrayList<>();
    /**
     * Class 17 boxes of the latest frame, rebuilt by updateBasicFlags.
     */
    public final List<DetectionBox> detections17 = new ArrayList<>();
    /**
     * Class 19 boxes of the latest frame, rebuilt by updateBasicFlags.
     */
    public final List<DetectionBox> detections19 = new ArrayList<>();

    /**
     * Set when detect gets a null bitmap or resetState runs; commitResults clears it again.
     */
    public boolean detectionSkipped;
    /**
     * False from the start of detect until commitResults runs; resetState forces it back to false
     * after committing its empty list.
     */
    public boolean resultReady;
    /**
     * Pool for star counting and prep OCR tasks; sized and bounded in the constructor.
     */
    public final ThreadPoolExecutor executor;
    public final Context appContext;
    /**
     * Volatile because getOcrHelper reads it outside its lock before doing a locked lazy creation;
     * null while OCR is disabled or after release.
     */
    public volatile TextRecognizer ocrHelper;
    /**
     * Stage-1 model description from QnnModelCatalog; its inputSize sets the letterbox size and
     * its modelFile decides isS18Model.
     */
    public final QnnModelCatalog.ModelInfo modelSpec;
    public final RecognitionDiagnostics telemetry;
    /**
     * True when the derived phase is the combat label, which trace.finish records as "combat".
     */
    public boolean inWar = false;
    /**
     * Set by updateBasicFlags when any class 1 box is present; feeds describeGameState.
     */
    public boolean canBuy = false;
    /**
     * Set by updateBasicFlags when any class 15 box is present.
     */
    public boolean runeSelection = false;
    /**
     * Set by updateBasicFlags when any class 11 box is present.
     */
    public boolean store = false;
    /**
     * Phase label written by runInference on every path that reaches the phase decision; null
     * after resetState.
     */
    public String phase = null;
    /**
     * Resolves stable piece keys across frames; beginFrame, resolveKey and endFrame are called in
     * that order for each processed frame.
     */
    public final PieceTracker pieceTracker = new PieceTracker();
    /**
     * Merges stage-2 detections across frames; trackPiece adds this frame's pieces between
     * startFrame and endFrame.
     */
    public final PieceCache pieceCache = new PieceCache();
    public final RefreshGate refreshGate = new RefreshGate(PREP_REFRESH_INTERVAL_MS);
    /**
     * Turns the OCR level into the stored level in updatePrepStats; reset together with the other
     * cross-frame state.
     */
    public final ExpTable expTable = new ExpTable();
    /**
     * Latest parsed stage in "chapter-stage" form, such as "3-2"; it survives frames where no
     * stage is read.
     */
    public String stageText = null;
    /**
     * Wall-clock time of the last successful stage parse, exposed through getStageSeenMs.
     */
    public long stageSeenMs;
    /**
     * Same stage string as stageText but paired with the elapsedRealtime stamp used by the
     * final-circle age check.
     */
    public String lastStage;
    /**
     * elapsedRealtime when lastStage was set; zero means no stage yet, which makes the stage age
     * Long.MAX_VALUE.
     */
    public long stageTimeMs = 0L;

    // ── prepState: cleared by clearState() ──
    public String levelText = "";
    public String goldText = "";
    public String winText = "";
    public String loseText = "";
    public String levelStatus = "";
    public String extraText = "";
    public Integer level;
    public Integer exp;
    public Integer goldToLevel;
    public Integer gold;
    public Integer win;
    public Integer lose;
    /**
     * Streak smoothing state: a streak value is published into win or lose only after recordStreak
     * sees the same type and value on two consecutive calls.
     */
    public ResultTemplateMatcher.MatchResult streakState = ResultTemplateMatcher.MatchResult.NONE;
    public Integer streakValue;
    public int streakCount;

    /**
     * Smooths raw per-frame HP readings over elapsedRealtime; hp is its latest output.
     */
    public final HpTracker hpTracker = new HpTracker();
    /**
     * Volatile since getHp also writes it when called.
     */
    public volatile Integer hp;
    public boolean victory = false;
    /**
     * Consecutive frames with a class 18 box scoring at least 0.45, capped at 2.
     */
    public int victoryFrames = 0;
    public boolean finalCircle = false;
    /**
     * Consecutive frames with a qualifying final-circle sighting, capped at
     * FINAL_CIRCLE_MIN_FRAMES.
     */
    public int finalCircleFrames = 0;

    /**
     * Whether the latest frame had game evidence, a fresh stage and a stage within range, which is
     * the gate applied to final-circle sightings.
     */
    public boolean validEvidence = false;

    /**
     * Stage-2 result kept at confidence 0.55 or above: its box is clamped to the bitmap in integer
     * pixels, key is the stable key from PieceCache.trackPiece and positionKey is the 24-step grid
     * cell of its center.
     */
    public static final class Detection {
        public final int classId;
        public final float score;
        public final String label;
        public final String group;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final String key;
        public final String positionKey;

        public Detection(int classId, float score, String label, String group,
                         int left, int top, int right, int bottom, String key, String positionKey) {
            this.classId = classId;
            this.score = score;
            this.label = label;
            this.group = group;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.key = key;
            this.positionKey = positionKey;
        }
    }

    /**
     * Level OCR outcome: a level parsed within 1 to 10, current exp and the rounded gold needed to
     * level, plus the OCR text and log line; EMPTY stands in when there is no level box or its
     * task fails.
     */
    public static final class LevelResult {
        public static final LevelResult EMPTY = new LevelResult(null, null, null);
        public final Integer level;
        public final Integer exp;
        public final Integer goldToLevel;
        public final String text;
        public final String status;

        public LevelResult(Integer level, Integer exp, Integer goldToLevel) {
            this(level, exp, goldToLevel, "", "");
        }

        /**
         * Null strings are stored as "" so applyLevelResult can copy them into fields without null
         * checks.
         */
        public LevelResult(Integer level, Integer exp, Integer goldToLevel, String text, String status) {
            this.level = level;
            this.exp = exp;
            this.goldToLevel = goldToLevel;
            this.text = text == null ? "" : text;
            this.status = status == null ? "" : status;
        }
    }

    /**
     * Gold OCR outcome with a value parsed within 0 to 200; goldText and ocrText both carry the
     * same OCR text from recognizeGoldPanel.
     */
    public static final class GoldResult {
        public static final GoldResult EMPTY = new GoldResult(null, "", "", "");
        public final Integer gold;
        public final String goldText;
        public final String ocrText;
        public final String status;

        public GoldResult(Integer gold, String goldText, String ocrText, String status) {
            this.gold = gold;
            this.goldText = goldText == null ? "" : goldText;
            this.ocrText = ocrText == null ? "" : ocrText;
            this.status = status == null ? "" : status;
        }
    }

    /**
     * Streak outcome from recognizeStreakFromTop: at most one of win and lose is set, and text is
     * "victory", "defeat" or empty.
     */
    public static final class StreakResult {
        public static final StreakResult EMPTY = new StreakResult(null, null, "");
        public final Integer win;
        public final Integer lose;
        public final String text;

        public StreakResult(Integer win, Integer lose, String text) {
            this.win = win;
            this.lose = lose;
            this.text = text == null ? "" : text;
        }
    }

    /**
     * Merge of a GoldResult and a StreakResult produced by buildPrepResult; its texts feed
     * applyPrepResult.
     */
    public static final class PrepResult {
        public static final PrepResult EMPTY = new PrepResult(null, null, null);
        public final Integer gold;
        public final Integer win;
        public final Integer lose;
        public final String goldText;
        public final String streakText;
        public final String shopText;
        public final String extraText;

        public PrepResult(Integer gold, Integer win, Integer lose) {
            this(gold, win, lose, "", "", "", "");
        }

        public PrepResult(Integer gold, Integer win, Integer lose,
                          String goldText, String streakText, String shopText, String extraText) {
            this.gold = gold;
            this.win = win;
            this.lose = lose;
            this.goldText = goldText == null ? "" : goldText;
            this.streakText = streakText == null ? "" : streakText;
            this.shopText = shopText == null ? "" : shopText;
            this.extraText = extraText == null ? "" : extraText;
        }
    }

    /**
     * Outcome of one synchronous runOcr call. raw stays null when OCR is disabled, the input is
     * invalid, the call timed out or failed, so callers check raw before extracting boxes.
     */
    public static final class OcrResult {
        public final RecognitionResult raw;
        public final String rawText;
        public final String errorMessage;
        public final boolean timedOut;

        public OcrResult(RecognitionResult raw, String rawText, String errorMessage, boolean timedOut) {
            this.raw = raw;
            this.rawText = rawText == null ? "" : rawText;
            this.errorMessage = errorMessage;
            this.timedOut = timedOut;
        }

        /**
         * Returned when OCR is disabled, there is no helper or the bitmap is unusable.
         */
        public static OcrResult empty() {
            return new OcrResult(null, "", null, false);
        }

        /**
         * runOcr uses this with "interrupted"; runOcrStage compares against that exact message.
         */
        public static OcrResult withError(String errorMessage) {
            return new OcrResult(null, "", errorMessage, false);
        }

        /**
         * Marks a latch wait that ran past its timeout; rawText is empty.
         */
        public static OcrResult timeout() {
            return new OcrResult(null, "", null, true);
        }
    }

    /**
     * One recognized word or line, with trimmed text and its bounds in the coordinates of the
     * bitmap that was sent to OCR.
     */
    public static final class TextBox {
        public final String text;
        public final Rect bounds;

        public TextBox(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }
    }

    /**
     * Model input bitmap plus the scale, padding and crop offsets that transformDetection needs to
     * map model coordinates back into the source frame.
     */
    public static final class Letterbox {
        public final Bitmap bitmap;
        public final float scale;
        public final float padLeft;
        public final float padTop;
        public final float cropLeft;
        public final float cropTop;

        public Letterbox(Bitmap bitmap, float scale, float padLeft, float padTop, float cropLeft, float cropTop) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.padLeft = padLeft;
            this.padTop = padTop;
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
        }
    }

    /**
     * Uses the default build from ModelPathResolver and the package from AppConfig.
     */
    public GameStateDetector(Context context) {
        this(context, ModelPathResolver.defaultBuild(), AppConfig.currentPackage());
    }

    /**
     * Builds telemetry, the stage-1 spec, matchers and the pool; modelConfig must be set before
     * the calls that read this.modelConfig.
     */
    public GameStateDetector(Context context, BuildInfo modelConfig, String modelPackage) {
        appContext = context.getApplicationContext();
        // A null configuration falls back to the default build, so modelConfig is never null
        // afterwards.
        if (modelConfig == null) {
            modelConfig = ModelPathResolver.defaultBuild();
        }
        this.modelConfig = modelConfig;
        this.modelPackage = modelPackage;
        telemetry = RecognitionDiagnostics.create(
                appContext,
                this.modelConfig,
                modelPackage);
        modelSpec = QnnModelCatalog.buildModelInfo(appContext, modelPackage, this.modelConfig.mode);
        // The OCR helper is only created here when OCR is enabled now; otherwise getOcrHelper
        // creates it later on first use.
        if (OcrSettings.isEnabled(appContext)) {
            ocrHelper = new TextRecognizer(appContext, modelPackage);
        }
        runeMatcher = new RuneAugmentMatcher(appContext, this.modelConfig);
        streakMatcher = new ResultTemplateMatcher(appContext);
        // Pool size is processors minus one, clamped to 2..3: eight cores give 3 threads, two
        // cores give 2.
        int p = Math.max(2, Math.min(3, Runtime.getRuntime().availableProcessors() - 1));
        // The queue holds at most twice the pool size; once it is full, CallerRunsPolicy runs the
        // task on the submitting thread instead of rejecting it.
        executor = new ThreadPoolExecutor(p, p, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(p * 2),
                runnable -> {
                    // Daemon threads keep the pool from holding the process open.
                    Thread t = new Thread(runnable, "tft-detector-parallel");
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Lets idle core threads exit after 30 seconds, so a detector that stops being used frees
        // its threads.
        executor.allowCoreThreadTimeOut(true);
        AppLogger.info(TAG, "init detector mode=" + this.modelConfig.mode
                + ", package=" + modelPackage
                + ", stage1=" + modelSpec.modelFile
                + ", stage2=" + this.modelConfig.modelFile + "/" + this.modelConfig.assetPrefix
                + ", inputSize=" + this.modelConfig.inputSize
                + ", parallelPool=" + p);
    }

    // ========== Core detection entry point ==========

    public List<PieceDetection> detect(Bitmap bitmap) {
        // Clears the result flags so hasResults reads false until this call commits. A null bitmap
        // marks the frame skipped and returns an empty list without touching tracker state.
        resultReady = false;
        detectionSkipped = false;
        if (bitmap == null) {
            detectionSkipped = true;
            AppLogger.error(TAG, "Provided Bitmap is null");
            return new ArrayList<>();
        }

        // Wall-clock frame time used for telemetry, piece tracking and the refresh gate; stage age
        // uses elapsedRealtime instead.
        long frameNowMs = System.currentTimeMillis();
        telemetry.startFrame(frameNowMs);
        PerfLogger.incrementCounter("detector.detect");

        // Checked before beginFrame, so a frame skipped while another model owns the QNN runtime
        // leaves the tracker and cache untouched and returns the previous results.
        if (isQnnBusy("stage1.skipQnnBusy")) return new ArrayList<>(cachedResults);

        pieceTracker.beginFrame();
        pieceCache.startFrame();

        Letterbox letterbox;
        long startedNs = PerfLogger.elapsedNanos();
        // Letterboxes the frame to the stage-1 input size; the result may be a new bitmap, which
        // is why it is recycled later.
        letterbox = letterbox(bitmap, modelSpec.inputSize);
        PerfLogger.addTiming("stage1.letterbox", PerfLogger.elapsedMillis(startedNs),
                bitmap.getWidth() + "x" + bitmap.getHeight() + " -> "
                + modelSpec.inputSize + "x" + modelSpec.inputSize
                + ", scale=" + letterbox.scale
                + ", padLeft=" + letterbox.padLeft
                + ", padTop=" + letterbox.padTop
                + ", cropLeft=" + letterbox.cropLeft
                + ", cropTop=" + letterbox.cropTop);

        Bitmap inferBitmap = letterbox.bitmap;
        // Starts a trace that records both bitmaps and the letterbox geometry; it is closed in the
        // finally block on every exit.
        InferenceTracer.InferenceTrace trace = InferenceTracer.start(
                appContext,
                bitmap,
                inferBitmap,
                modelConfig,
                modelSpec,
                modelPackage,
                letterbox.scale,
                letterbox.padLeft,
                letterbox.padTop,
                letterbox.cropLeft,
                letterbox.cropTop);

        // Any exception or error is recorded on the trace and then rethrown unchanged.
        try {
            return runInference(bitmap, frameNowMs, letterbox, trace);
        } catch (RuntimeException e) {
            trace.fail(e.getClass().getSimpleName() + ": " + e.getMessage());
            throw e;
        } catch (Error e) {
            trace.fail(e.getClass().getSimpleName() + ": " + e.getMessage());
            throw e;
        } finally {
            trace.close();
            // runInference may already have recycled the letterboxed bitmap, so the isRecycled
            // check keeps it from being recycled twice; the caller's bitmap is never recycled
            // here.
            if (inferBitmap != bitmap && !inferBitmap.isRecycled()) inferBitmap.recycle();
        }
    }

    /**
     * Runs one frame after letterboxing: stage 1, mapping, flag updates, stage OCR, phase
     * selection, then prep stats and stage-2 classification when in the prep phase. The tracker
     * and cache frame begun in detect is closed on each path before returning.
     */
    public final List<PieceDetection> runInference(
            Bitmap bitmap,
            long frameNowMs,
            Letterbox letterbox,
            InferenceTracer.InferenceTrace trace) {
        Bitmap inferBitmap = letterbox.bitmap;
        PerfLogger.incrementCounter("stage1.infer");
        long startedNs = PerfLogger.elapsedNanos();
        // Stage-1 inference on the letterboxed bitmap with the stage-1 model file and asset prefix
        // from modelSpec.
        DetectionResult nativeResult = NativeDetector.detect(
                appContext,
                inferBitmap,
                modelSpec.modelFile,
                modelSpec.assetPrefix);
        PerfLogger.addTiming("stage1.infer", PerfLogger.elapsedMillis(startedNs),
                nativeResult == null
                        ? "result=null"
                        : "nativeMs=" + nativeResult.nativeMs
                          + ", raw=" + (nativeResult.detections == null ? 0 : nativeResult.detections.size()));
        telemetry.logLatencyAnomaly("stage1", PerfLogger.elapsedMillis(startedNs));
        // Frees the letterboxed bitmap as soon as stage 1 is done so it is not held through OCR
        // and stage 2; everything later crops from the source bitmap.
        if (inferBitmap != bitmap && !inferBitmap.isRecycled()) inferBitmap.recycle();

        // A null native result resets all per-frame state. resetState commits an empty list, so
        // the copy returned here is empty as well.
        if (nativeResult == null) {
            trace.markNullResult();
            PerfLogger.incrementCounter("stage1.nullResult");
            AppLogger.error(TAG, "Stage1 QNN detection returned null");
            resetState(frameNowMs);
            return new ArrayList<>(cachedResults);
        }

        // Counts raw native boxes before thresholds and suppression, for telemetry next to the
        // filtered count.
        int rawCount = nativeResult.detections == null ? 0 : nativeResult.detections.size();
        long mapStartedNs = PerfLogger.elapsedNanos();
        // Applies per-class thresholds, maps boxes into frame pixels, drops tiny boxes and runs
        // per-class NMS.
        List<DetectionBox> baseRaw = mapDetectionsToImage(
                nativeResult.detections,
                letterbox,
                bitmap.getWidth(),
                bitmap.getHeight());
        trace.recordStage1(bitmap, nativeResult.detections, baseRaw);
        int filteredCount = baseRaw.size();
        PerfLogger.addCounter("stage1.rawDetections", rawCount);
        PerfLogger.addCounter("stage1.filteredDetections", filteredCount);
        telemetry.logStage1Anomaly(PerfLogger.elapsedMillis(startedNs), rawCount, filteredCount);
        PerfLogger.addTiming("stage1.mapFilterNms", PerfLogger.elapsedMillis(mapStartedNs),
                "raw=" + rawCount + ", filtered=" + filteredCount);

        if (nativeResult.detections != null && !nativeResult.detections.isEmpty()) {
            StringBuilder sb = new StringBuilder("stage1 raw=");
            for (DetectionBox b : nativeResult.detections) {
                // Class ids outside DetectionBox.CLASS_NAMES are logged as "class<id>" instead of
                // indexing out of range.
                String name = (b.classId >= 0 && b.classId < DetectionBox.CLASS_NAMES.length)
                        ? DetectionBox.CLASS_NAMES[b.classId] : "class" + b.classId;
                float bw = b.right - b.left;
                float bh = b.bottom - b.top;
                sb.append(name).append('(')
                        .append(String.format(Locale.US, "%.2f,%.0fx%.0f", b.score, bw, bh))
                        .append(") ");
            }
            AppLogger.info(TAG, sb.toString());
        }
        if (!baseRaw.isEmpty()) {
            StringBuilder sb = new StringBuilder("stage1 detections=");
            for (DetectionBox b : baseRaw) {
                String name = (b.classId >= 0 && b.classId < DetectionBox.CLASS_NAMES.length)
                        ? DetectionBox.CLASS_NAMES[b.classId] : "class" + b.classId;
                sb.append(name).append('(')
                        .append(String.format(Locale.US, "%.2f", b.score))
                        .append(") ");
            }
            AppLogger.info(TAG, sb.toString());
        } else {
            AppLogger.info(TAG, "stage1 detections=<empty>");
        }

        List<PieceDetection> pieces = new ArrayList<>();
        // Replaced rather than appended, so getLastRawDetections always describes the latest
        // mapped frame.
        lastRawDetections.clear();
        lastRawDetections.addAll(baseRaw);

        // ── data extraction (independent of gate) ──
        startedNs = PerfLogger.elapsedNanos();
        // These updates run in every phase. updateBasicFlags sets canBuy and runeSelection, which
        // describeGameState reads further down, and updateRuneState fills runeDetections for
        // matchRunes.
        updateBasicFlags(baseRaw);
        updateVictoryState(baseRaw);
        updateRuneState(baseRaw);
        updateRuneSlotRects(bitmap, baseRaw);
        telemetry.logRuneSelectionState(
                rawCount,
                baseRaw.size(),
                countDetections(baseRaw, 10),
                countDetections(baseRaw, 15),
                runeSlotRects.size(),
                stageText);
        PerfLogger.addTiming("stage1.updateBasicFlags", PerfLogger.elapsedMillis(startedNs), "canBuy=" + canBuy + ", runeSelection=" + runeSelection + ", store=" + store + ", victory=" + victory + ", runeDetections=" + runeDetections.size() + ", runeSlots=" + runeSlotRects.size());

        startedNs = PerfLogger.elapsedNanos();
        int stageCandidateCount = 0;
        String parsedStageThisFrame = null;
        // Every class 0 box is read by OCR; a later box that also parses overwrites the stage
        // taken from an earlier one.
        for (DetectionBox raw : baseRaw) {
            if (raw.classId != 0) continue;
            stageCandidateCount++;
            // Returns null only when the crop fails; every other outcome yields a class 0 text
            // piece that is committed with the frame results.
            PieceDetection piece = runOcrStage(bitmap, raw);
            if (piece != null) {
                pieces.add(piece);
                String labelText = piece.label;
                // Only labels with the "class0 " prefix carry OCR text; the failure labels contain
                // no pair of digit groups, so parseStageRange rejects them.
                if (labelText != null && labelText.startsWith("class0 ")) {
                    String stageSnippet = parseStageRange(labelText.substring("class0 ".length()).trim());
                    if (stageSnippet != null) {
                        stageText = stageSnippet;
                        // Wall-clock stamp for getStageSeenMs, kept apart from the elapsedRealtime
                        // stamp below.
                        stageSeenMs = System.currentTimeMillis();
                        parsedStageThisFrame = stageSnippet;
                    }
                }
            }
        }
        PerfLogger.addCounter("ocr.stageCandidates", stageCandidateCount);
        PerfLogger.addTiming("ocr.stageLoop", PerfLogger.elapsedMillis(startedNs),
                "candidates=" + stageCandidateCount + ", parsed=" + parsedStageThisFrame);

        // ── stage binding ──
        if (parsedStageThisFrame != null) {
            // Binds the stage to the monotonic clock only on frames where a stage was parsed this
            // frame, so stage age keeps growing across frames without one.
            lastStage = parsedStageThisFrame;
            stageTimeMs = SystemClock.elapsedRealtime();
        }

        // ── FinalCircle: evidence computation + stability counter + gate ──
        boolean hasGameEvidence = containsClass(baseRaw, 3)
                || containsClass(baseRaw, 13)
                || containsClass(baseRaw, 16)
                || containsClass(baseRaw, 2)
                || containsClass(baseRaw, 9);
        // With no stage ever bound the age is Long.MAX_VALUE and fails the 3000 ms limit; Math.max
        // guards against a negative difference.
        long stageAgeMs = stageTimeMs <= 0L
                ? Long.MAX_VALUE
                : Math.max(0L, SystemClock.elapsedRealtime() - stageTimeMs);
        // Final-circle sightings count only with at least one of classes 3, 13, 16, 2 or 9
        // present, a stage at most 3000 ms old and a stage of chapter 3 or later with stage number
        // 1 to 7.
        boolean canUseFinalCircleEvidence = hasGameEvidence
                && stageAgeMs <= FINAL_CIRCLE_STAGE_MAX_AGE_MS
                && isStageInRange(lastStage);
        validEvidence = canUseFinalCircleEvidence;
        updateFinalCircleState(baseRaw, canUseFinalCircleEvidence);
        PerfLogger.addTiming("stage1.finalCircleGate", 0L,
                "detected=" + finalCircle
                        + ", validGameEvidence=" + validEvidence
                        + ", stage=" + lastStage
                        + ", stageAgeMs=" + stageAgeMs);

        // Class 2 and class 9 boxes become stage-2 inputs; source keeps their order so result i
        // maps back to roiBoxes i with its "board" or "bench" tag.
        List<DetectionBox> roiBoxes = new ArrayList<>();
        List<String> source = new ArrayList<>();
        for (DetectionBox raw : baseRaw) {
            if (raw.classId == 2 || raw.classId == 9) {
                roiBoxes.add(raw);
                source.add(raw.classId == 9 ? "bench" : "board");
            }
        }

        // Phase decision from class 16 presence, class 2 presence and the two flags; see
        // describeGameState for the precedence.
        String gameState = describeGameState(containsClass(baseRaw, 16), containsClass(baseRaw, 2), canBuy, runeSelection);
        // HP is read before branching so it updates in every phase, not only in the prep phase.
        updateHpFrame(bitmap, baseRaw, gameState);

        // Combat branch: prep fields are cleared while HP is kept, augment confirmation gets an
        // empty observation and only the stage OCR pieces are committed.
        inWar = "对局中".equals(gameState);
        if (inWar) {
            trace.finish("combat");
            PerfLogger.incrementCounter("detector.return.inWar");
            // Passing false keeps hp and the HP tracker, which clearAll would wipe.
            clearState(false);
            confirmAugments(Collections.emptyList());
            pieceTracker.endFrame(frameNowMs);
            phase = "对局中";
            commitResults(pieces);
            return new ArrayList<>(cachedResults);
        }

        // Purchase branch, traced as "purchase_choice"; same clearing and commit as combat.
        if ("购买棋子".equals(gameState)) {
            trace.finish("purchase_choice");
            PerfLogger.incrementCounter("detector.return.canBePurchased");
            clearState(false);
            confirmAugments(Collections.emptyList());
            pieceTracker.endFrame(frameNowMs);
            phase = "购买棋子";
            commitResults(pieces);
            return new ArrayList<>(cachedResults);
        }

        // Rune choice branch, traced as "rune_choice"; same clearing and commit as combat.
        if ("购买符文".equals(gameState)) {
            trace.finish("rune_choice");
            PerfLogger.incrementCounter("detector.return.runeSelection");
            clearState(false);
            confirmAugments(Collections.emptyList());
            pieceTracker.endFrame(frameNowMs);
            phase = "购买符文";
            commitResults(pieces);
            return new ArrayList<>(cachedResults);
        }

        // Every remaining frame is the prep phase.
        phase = "备战中";
        // Falls back to the last known stage when this frame parsed none, so the gate and stage
        // checks still have a stage to compare.
        String effectiveStage = parsedStageThisFrame != null ? parsedStageThisFrame : stageText;
        // Rune matching and stats OCR run only when the gate allows it for this time and stage;
        // skipped frames keep the previous stats.
        if (refreshGate.shouldRefresh(frameNowMs, effectiveStage)) {
            PerfLogger.incrementCounter("prep.refresh");
            startedNs = PerfLogger.elapsedNanos();
            // Uses the rune box chosen by updateRuneState earlier in this frame.
            List<String> nextAugments = matchRunes(bitmap);
            confirmAugments(nextAugments);
            PerfLogger.addTiming("prep.matchRuneAugments", PerfLogger.elapsedMillis(startedNs), "matched=" + confirmedAugments.size());
            startedNs = PerfLogger.elapsedNanos();
            updatePrepStats(bitmap, baseRaw, effectiveStage);
            PerfLogger.addTiming("prep.updateStats", PerfLogger.elapsedMillis(startedNs),
                    "stage=" + effectiveStage
                            + ", level=" + formatNullable(level)
                            + ", gold=" + formatNullable(gold)
                            + ", win=" + formatNullable(win)
                            + ", lose=" + formatNullable(lose)
                            + ", hp=" + formatNullable(hp));
            // Marked after the stats finish so the next interval is measured from this refresh.
            refreshGate.markRefreshed(frameNowMs, effectiveStage);
        } else {
            PerfLogger.incrementCounter("prep.refreshSkipped");
        }

        // Star counts keyed by group and stable key, filled only when stage 2 returns results and
        // read when building pieces from the merged cache.
        Map<String, Integer> stableStarByKey = new HashMap<>();
        if (!roiBoxes.isEmpty()) {
            PerfLogger.addCounter("stage2.inputRoi", roiBoxes.size());
            startedNs = PerfLogger.elapsedNanos();
            // Four floats per box, with the bottom extended 10 px, in the order of roiBoxes.
            float[] rois = buildRoiCoords(bitmap, roiBoxes);
            PerfLogger.addTiming("stage2.buildRoiCoords", PerfLogger.elapsedMillis(startedNs), "roiCount=" + roiBoxes.size());
            // Second busy check just before stage 2. This returns the previous results without
            // committing, and pieceCache.endFrame is not reached on this path.
            if (isQnnBusy("stage2.skipQnnBusy")) {
                trace.finish("qnn_busy");
                pieceTracker.endFrame(frameNowMs);
                return new ArrayList<>(cachedResults);
            }
            trace.recordStage2Input(bitmap, roiBoxes, source, rois);
            PerfLogger.incrementCounter("stage2.batchClassify");
            startedNs = PerfLogger.elapsedNanos();
            // Returns a flat array: index 0 total native ms, 1 NPU ms, 2 returned count, then a
            // class and a confidence per ROI starting at index 3.
            float[] classResults = NativeDetector.classifyBatch(
                    appContext,
                    bitmap,
                    rois,
                    roiBoxes.size(),
                    modelConfig.modelFile,
                    modelConfig.assetPrefix);
            trace.recordStage2Output(bitmap, classResults, 0.55f, modelConfig::labelFor);
            PerfLogger.addTiming("stage2.batchClassify", PerfLogger.elapsedMillis(startedNs),
                    classResults == null || classResults.length < 3
                            ? "result=null, inputRoi=" + roiBoxes.size()
                            : "inputRoi=" + roiBoxes.size()
                              + ", totalNativeMs=" + classResults[0]
                              + ", npuMs=" + classResults[1]
                              + ", returned=" + (int) classResults[2]);
            telemetry.logLatencyAnomaly("stage2_batch", PerfLogger.elapsedMillis(startedNs));
            // Arrays shorter than 3 carry no count, so parsing is skipped and only merged cache
            // pieces are committed.
            if (classResults != null && classResults.length >= 3) {
                long parseStartedNs = PerfLogger.elapsedNanos();
                int rc = (int) classResults[2];
                PerfLogger.addCounter("stage2.returnedRoi", rc);
                StringBuilder classSummary = new StringBuilder(
                        "stage2 results returnedCount=" + rc + ", inputRoi=" + roiBoxes.size() + ", threshold=0.55: ");
                int sc = 0;
                // Bounded by both the returned count and the input count; for i = 2 the pair sits
                // at indexes 7 and 8.
                for (int i = 0; i < rc && i < roiBoxes.size(); i++) {
                    int base = 3 + i * 2;
                    int cls = (int) classResults[base];
                    float conf = classResults[base + 1];
                    String name = cls >= 0 ? modelConfig.labelFor(cls) : "class" + cls;
                    // A negative class or a confidence under 0.55 is logged as rejected and
                    // skipped in the second pass.
                    boolean ok = cls >= 0 && conf >= 0.55f;
                    String icon = source.get(i).startsWith("bench") ? "[B]" : "[O]";
                    classSummary.append(icon).append(name).append('(')
                            .append(String.format(Locale.US, "%.2f", conf))
                            .append(ok ? ")✓ " : ")✗ ");
                    if (ok) sc++;
                }
                AppLogger.info(TAG, classSummary.append("kept=").append(sc).toString());
                PerfLogger.addCounter("stage2.kept", sc);
                // Second pass over the same pairs builds the kept detections, so the summary log
                // above and this list use the same threshold.
                List<Detection> keptRaw = new ArrayList<>(sc);
                for (int i = 0; i < rc && i < roiBoxes.size(); i++) {
                    int base = 3 + i * 2;
                    int cls = (int) classResults[base];
                    float conf = classResults[base + 1];
                    if (cls < 0 || conf < 0.55f) continue;
                    String label = modelConfig.labelFor(cls);
                    String src = source.get(i);
                    DetectionBox box = roiBoxes.get(i);
                    // Box edges are clamped to the frame in integer pixels before being cached and
                    // cropped for stars.
                    int l = Math.max(0, (int) box.left);
                    int t = Math.max(0, (int) box.top);
                    int r = Math.min(bitmap.getWidth(), (int) box.right);
                    int bo = Math.min(bitmap.getHeight(), (int) box.bottom);
                    // Position grid of 24 steps per axis: a center at 960,540 in a 1920x1080 frame
                    // gives "12:12". Math.max(1, ...) avoids dividing by zero width.
                    String posKey = Math.round(box.centerX / Math.max(1, bitmap.getWidth()) * 24f)
                            + ":" + Math.round(box.centerY / Math.max(1, bitmap.getHeight()) * 24f);
                    // PieceCache returns the stable key for this piece, which is also the lookup
                    // key for its star count.
                    String stableKey = pieceCache.trackPiece(
                            src,
                            posKey,
                            cls,
                            label,
                            conf,
                            l,
                            t,
                            r,
                            bo,
                            frameNowMs);
                    keptRaw.add(new Detection(cls, conf, label, src, l, t, r, bo, stableKey, posKey));
                    telemetry.recordStage2(src, stableKey, posKey, cls, conf);
                }
                // Captured on the calling thread so that pool tasks log their timings into this
                // frame's record.
                PerfLogger.FrameRecord parallelFrame = PerfLogger.getCurrentFrame();
                startedNs = PerfLogger.elapsedNanos();
                List<Future<Integer>> starFutures = new ArrayList<>(keptRaw.size());
                for (Detection keptItem : keptRaw) {
                    // Star counting reads the shared source bitmap from pool threads; each task
                    // crops its own copy and recycles it.
                    starFutures.add(submitParallel(parallelFrame, () -> detectStarForPieceResult(bitmap, keptItem)));
                }
                // Joined in submit order; a failed task yields 0 stars. All joins finish before
                // runInference returns and the caller may release the bitmap.
                for (int i = 0; i < keptRaw.size(); i++) {
                    Integer star = joinParallelTask(starFutures.get(i), 0, "star.detectRaw");
                    Detection keptItem = keptRaw.get(i);
                    stableStarByKey.put(keptItem.group + "|" + keptItem.key, star == null ? 0 : star);
                }
                PerfLogger.addTiming("star.parallel", PerfLogger.elapsedMillis(startedNs), "pieces=" + keptRaw.size());
                PerfLogger.addTiming("stage2.parseResultsAndStars", PerfLogger.elapsedMillis(parseStartedNs), "returned=" + rc + ", rawKept=" + sc);
            }
        } else {
            trace.finish("no_piece_rois");
            PerfLogger.incrementCounter("stage2.noPieceRoi");
        }

        // Closes the cache frame and returns the merged pieces, which can include pieces carried
        // from earlier frames.
        List<PieceCache.CachedPiece> mergedCache = pieceCache.endFrame(frameNowMs);
        telemetry.trackPieces(mergedCache);
        for (PieceCache.CachedPiece cachedPiece : mergedCache) {
            // Only cached pieces flagged needsStarCount look up a star; others, and pieces with no
            // star this frame, pass 0 to resolveKey.
            Integer stableStar = cachedPiece.needsStarCount
                    ? stableStarByKey.get(cachedPiece.group + "|" + cachedPiece.key)
                    : null;
            PieceDetection piece = new PieceDetection(
                    cachedPiece.score,
                    cachedPiece.classId,
                    cachedPiece.label,
                    cachedPiece.group);
            // The tracker combines group, label, cache key and star count into the key exposed on
            // the piece.
            piece.stableKey = pieceTracker.resolveKey(
                    cachedPiece.group,
                    cachedPiece.label,
                    cachedPiece.key,
                    stableStar == null ? 0 : stableStar,
                    frameNowMs);
            pieces.add(piece);
        }
        PerfLogger.addCounter("stage2.stablePieces", mergedCache.size());

        // Commits before closing the tracker frame; the early-return branches close it first, and
        // neither order reads the other's output.
        commitResults(pieces);
        pieceTracker.endFrame(frameNowMs);
        return pieces;
    }

    /**
     * Boxes the int so the call fits a Callable returning Integer for submitParallel.
     */
    public final Integer detectStarForPieceResult(Bitmap bitmap, Detection piece) {
        return detectStarForPiece(bitmap, piece);
    }

    /**
     * Returns 0 for an empty box or a recycled bitmap. Otherwise crops the piece, lets
     * StarCounter.count read the crop, and recycles the crop even when counting throws.
     */
    public final int detectStarForPiece(Bitmap bitmap, Detection piece) {
        if (piece.right <= piece.left || piece.bottom <= piece.top) {
            return 0;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        PerfLogger.incrementCounter("star.crop");
        long startedNs = PerfLogger.elapsedNanos();
        Bitmap pieceBitmap = Bitmap.createBitmap(
                bitmap,
                piece.left,
                piece.top,
                piece.right - piece.left,
                piece.bottom - piece.top);
        PerfLogger.addTiming("star.cropPieceBitmap", PerfLogger.elapsedMillis(startedNs), piece.label + ", size=" + pieceBitmap.getWidth() + "x" + pieceBitmap.getHeight());
        try {
            PerfLogger.incrementCounter("star.detectRaw");
            startedNs = PerfLogger.elapsedNanos();
            int rawStar = StarCounter.count(pieceBitmap);
            PerfLogger.addTiming("star.detectRaw", PerfLogger.elapsedMillis(startedNs), piece.label + ", rawStar=" + rawStar);
            return rawStar;
        } finally {
            pieceBitmap.recycle();
        }
    }

    /**
     * Waits for a pool result and turns a null future, a task failure or a runtime error into the
     * fallback. Interrupts do not abort the wait; the interrupt flag is restored after the task
     * finishes.
     */
    public final <T> T joinParallelTask(Future<T> future, T fallback, String scope) {
        if (future == null) {
            return fallback;
        }
        // Records an interrupt so it can be reasserted once future.get finally returns or fails.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    // keep waiting so the worker is drained before its inputs are released
                    interrupted = true;
                    AppLogger.warning(TAG, scope + " parallel join interrupted; draining worker before release");
                } catch (ExecutionException executionException) {
                    Throwable cause = executionException.getCause();
                    AppLogger.error(TAG, scope + " parallel task failed", cause != null ? cause : executionException);
                    return fallback;
                } catch (RuntimeException runtimeException) {
                    AppLogger.error(TAG, scope + " parallel join error", runtimeException);
                    return fallback;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the task on the pool with the given perf frame record swapped in, then restores
     * whatever record the worker thread had before.
     */
    public final <T> Future<T> submitParallel(PerfLogger.FrameRecord frame, Callable<T> task) {
        return executor.submit(() -> {
            PerfLogger.FrameRecord attached = PerfLogger.swapCurrentFrame(frame);
            try {
                return task.call();
            } finally {
                PerfLogger.restoreCurrentFrame(attached);
            }
        });
    }

    /**
     * Reports busy when the QNN serial coordinator's current owner is a non-blank package other
     * than "qnn_model1", logging the owner and task under the given counter name.
     */
    public final boolean isQnnBusy(String counter) {
        String owner = QnnSerialCoordinator.getCurrentOwner();
        if (!isCustomModel(owner)) {
            return false;
        }
        String task = QnnSerialCoordinator.getCurrentTask();
        PerfLogger.incrementCounter(counter);
        PerfLogger.addTiming(counter, 0L, "owner=" + owner + ", task=" + (task == null ? "" : task));
        return true;
    }

    /**
     * Replaces cachedResults with the given list, treating null as empty, and marks a result as
     * ready.
     */
    public final void commitResults(List<PieceDetection> results) {
        long startedNs = PerfLogger.elapsedNanos();
        cachedResults.clear();
        if (results != null && !results.isEmpty()) cachedResults.addAll(results);
        resultReady = true;
        detectionSkipped = false;
        PerfLogger.addTiming("detector.commitResults", PerfLogger.elapsedMillis(startedNs),
                "input=" + (results == null ? 0 : results.size()) + ", cached=" + cachedResults.size());
    }

    // ========== OCR / classification ==========

    public final float[] buildRoiCoords(Bitmap bitmap, List<DetectionBox> boxes) {
        // Flattens boxes into left, top, right, bottom per box, clamped to the bitmap, with the
        // bottom extended 10 px. A box ending at y 500 in a 1080-high frame yields 510; one ending
        // at 1075 stays at 1080.
        if (bitmap == null || boxes == null || boxes.isEmpty()) return new float[0];
        float[] rois = new float[boxes.size() * 4];
        for (int i = 0; i < boxes.size(); i++) {
            DetectionBox box = boxes.get(i);
            int left = Math.max(0, (int) box.left);
            int top = Math.max(0, (int) box.top);
            int right = Math.min(bitmap.getWidth(), (int) box.right);
            int bottom = Math.min(bitmap.getHeight(), (int) box.bottom + 10);
            bottom = Math.min(bitmap.getHeight(), bottom);
            int base = i * 4;
            rois[base] = left;
            rois[base + 1] = top;
            rois[base + 2] = right;
            rois[base + 3] = bottom;
        }
        return rois;
    }

    /**
     * Crops a class 0 box (bottom padded 10 px), keeps its left 30 %, and runs OCR with a 1200 ms
     * limit; every OCR outcome becomes a "class0 " text piece carrying the stage-1 score.
     */
    public final PieceDetection runOcrStage(Bitmap bitmap, DetectionBox raw) {
        PerfLogger.incrementCounter("ocr.stage");
        long startedNs = PerfLogger.elapsedNanos();
        String outcome = "unknown";
        Bitmap roi = cropDetection(bitmap, raw);
        if (roi == null) {
            PerfLogger.addTiming("ocr.stage.total", PerfLogger.elapsedMillis(startedNs), "outcome=roi_null");
            return null;
        }
        // For a crop 200 px wide this keeps the left 60 px; when the ratio would not shrink the
        // crop, the same bitmap comes back.
        Bitmap leftRoi = cropLeftRegion(roi, 0.30f);
        if (leftRoi == null) {
            roi.recycle();
            PerfLogger.addTiming("ocr.stage.total", PerfLogger.elapsedMillis(startedNs), "outcome=left_roi_null");
            return null;
        }
        // The full crop is recycled only when a separate left crop was made; otherwise leftRoi is
        // that crop and is recycled in the finally block.
        if (leftRoi != roi) {
            roi.recycle();
        }

        float score = raw.score;
        try {
            OcrResult ocr = runOcr(leftRoi, 1200L);
            if (ocr.timedOut) {
                outcome = "timeout";
                return new PieceDetection(score, 0, "class0 OCR超时", "text");
            }
            if ("interrupted".equals(ocr.errorMessage)) {
                outcome = "interrupted";
                return new PieceDetection(score, 0, "class0 OCR中断", "text");
            }
            if (!ocr.rawText.isEmpty()) {
                outcome = "text:" + ocr.rawText;
                return new PieceDetection(score, 0, "class0 " + ocr.rawText, "text");
            }
            if (ocr.errorMessage != null && !ocr.errorMessage.isEmpty()) {
                outcome = "failed:" + ocr.errorMessage;
                return new PieceDetection(score, 0, "class0 OCR失败", "text");
            }
            outcome = "empty";
            return new PieceDetection(score, 0, "class0 未识别文字", "text");
        } finally {
            leftRoi.recycle();
            PerfLogger.addTiming("ocr.stage.total", PerfLogger.elapsedMillis(startedNs), "outcome=" + outcome);
        }
    }

    /**
     * OCRs the top 30 % of the given bitmap with an 800 ms limit and picks a streak number valid
     * for the stage; a 100 px high input gives a 30 px strip.
     */
    public final Integer recognizeStreakOcr(Bitmap bitmap, String stageText) {
        PerfLogger.incrementCounter("streak.topOcr");
        long startedNs = PerfLogger.elapsedNanos();
        int cropHeight = Math.max(1, (bitmap.getHeight() * 3) / 10);
        Bitmap topHalf = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), cropHeight);
        PerfLogger.addTiming("streak.cropTopOcr", PerfLogger.elapsedMillis(startedNs), topHalf.getWidth() + "x" + topHalf.getHeight() + ", stage=" + stageText);
        try {
            OcrResult ocr = runOcr(topHalf, 800L);
            Integer value = pickStreakNumber(ocr, topHalf.getWidth(), topHalf.getHeight(), stageText);
            // A rejection is only logged when OCR read some text, so empty reads stay quiet.
            if (value == null && ocr.rawText != null && !ocr.rawText.trim().isEmpty()) {
                AppLogger.warning(TAG, "streak OCR rejected: stage=" + stageText + ", text=" + normalizeWhitespace(ocr.rawText));
            }
            return value;
        } finally {
            topHalf.recycle();
        }
    }

    // ========== Data flags ==========

    public final void updateBasicFlags(List<DetectionBox> raw) {
        // Resets and rebuilds the per-frame flags and class lists from scratch, so a class missing
        // this frame clears its flag.
        canBuy = false;
        runeSelection = false;
        store = false;
        boardPieces.clear();
        detections17.clear();
        detections19.clear();
        if (raw == null || raw.isEmpty()) return;
        detections17.addAll(filterByClass(raw, 17));
        detections19.addAll(filterByClass(raw, 19));
        for (DetectionBox b : raw) {
            if (b == null) continue;
            if (b.classId == 1) {
                canBuy = true;
                boardPieces.add(b);
            } else if (b.classId == 15) {
                runeSelection = true;
            } else if (b.classId == 11) {
                store = true;
            }
        }
        // Left-to-right order of class 1 boxes, as getBoardPieces returns them.
        boardPieces.sort(Comparator.comparingDouble(p -> p.left));
    }

    /**
     * Victory needs a class 18 box scoring at least 0.45 on two consecutive calls; a single miss
     * resets both the counter and the flag.
     */
    public final void updateVictoryState(List<DetectionBox> raw) {
        boolean detected = false;
        if (raw != null) {
            for (DetectionBox b : raw) {
                if (b != null && b.classId == 18 && b.score >= 0.45f) {
                    detected = true;
                    break;
                }
            }
        }
        if (detected) {
            if (victoryFrames < 2) victoryFrames++;
            if (victoryFrames >= 2) {
                if (!victory) AppLogger.info(TAG, "Victory confirmed after 2 frames");
                victory = true;
            }
        } else {
            victoryFrames = 0;
            victory = false;
        }
    }

    /**
     * Same two-frame rule as victory, for class 20, but a sighting only counts when
     * canUseGameEvidence is true; rejected sightings are logged and reset the counter.
     */
    public final void updateFinalCircleState(List<DetectionBox> raw, boolean canUseGameEvidence) {
        boolean detected = false;
        if (raw != null) {
            for (DetectionBox b : raw) {
                if (b != null && b.classId == 20 && b.score >= FINAL_CIRCLE_SCORE_THRESHOLD) {
                    detected = true;
                    break;
                }
            }
        }
        if (detected && canUseGameEvidence) {
            if (finalCircleFrames < FINAL_CIRCLE_MIN_FRAMES) finalCircleFrames++;
            if (finalCircleFrames >= FINAL_CIRCLE_MIN_FRAMES) {
                if (!finalCircle) {
                    AppLogger.info(TAG, "Final_Circle confirmed after 2 frames");
                }
                finalCircle = true;
            }
        } else {
            if (detected) {
                AppLogger.warning(TAG, "Final_Circle rejected: missing valid game evidence, stage=" + lastStage);
            }
            finalCircleFrames = 0;
            finalCircle = false;
        }
    }

    /**
     * Linear scan for any box of the class; null entries are skipped.
     */
    public final boolean containsClass(List<DetectionBox> raw, int classId) {
        if (raw == null || raw.isEmpty()) return false;
        for (DetectionBox box : raw) {
            if (box != null && box.classId == classId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the highest-scoring class 10 box, with the larger area winning ties, so runeDetections
     * ends with zero or one entry.
     */
    public final void updateRuneState(List<DetectionBox> raw) {
        runeDetections.clear();
        if (raw == null || raw.isEmpty()) return;

        // keep the highest-scoring rune, larger area wins ties
        DetectionBox best = null;
        for (DetectionBox b : raw) {
            if (b == null || b.classId != 10) continue;
            if (best == null
                    || b.score > best.score
                    || (b.score == best.score && boxArea(b) > boxArea(best))) {
                best = b;
            }
        }
        if (best != null) {
            runeDetections.add(best);
        }
    }

    /**
     * Builds rune slot rectangles from class 15 boxes; in S18 mode with none, it tries class 10
     * boxes as slots. Clears the previous rectangles first, so an empty frame leaves none.
     */
    public final void updateRuneSlotRects(Bitmap bitmap, List<DetectionBox> raw) {
        runeSlotRects.clear();
        if (bitmap == null || bitmap.isRecycled() || raw == null || raw.isEmpty()) {
            PerfLogger.incrementCounter("runeSelection.slotRectsSkipped");
            return;
        }
        List<DetectionBox> slotBoxes = new ArrayList<>();
        for (DetectionBox box : raw) {
            if (box != null && box.classId == 15) {
                slotBoxes.add(box);
            }
        }
        String slotSource = "rune_selection";
        // The fallback needs class 10 boxes scoring at least 0.35, of a plausible slot size,
        // forming exactly three evenly spaced boxes in a row.
        if (slotBoxes.isEmpty() && "s18".equals(modelConfig.mode)) {
            List<DetectionBox> fallbackRuneBoxes = new ArrayList<>();
            for (DetectionBox box : raw) {
                if (box == null || box.classId != 10 || box.score < 0.35f) continue;
                if (isPlausibleSlotBox(box, bitmap.getWidth(), bitmap.getHeight())) {
                    fallbackRuneBoxes.add(box);
                }
            }
            if (isEvenlySpacedRow(fallbackRuneBoxes)) {
                slotBoxes.addAll(fallbackRuneBoxes);
                slotSource = "s18_rune_fallback";
                AppLogger.warning(TAG, "S18 rune slot fallback: using Rune detections as selection slots, count="
                        + fallbackRuneBoxes.size());
            }
        }
        if (slotBoxes.isEmpty()) {
            PerfLogger.incrementCounter("runeSelection.slotRectsSkipped");
            return;
        }
        PerfLogger.addCounter("runeSelection.slotRectDetections", slotBoxes.size());
        long startedNs = PerfLogger.elapsedNanos();
        // Asks BitmapRegionUtils for up to three sorted slot regions from the chosen boxes.
        runeSlotRects.addAll(BitmapRegionUtils.cropSortedRegions(bitmap, slotBoxes, 3));
        PerfLogger.addTiming("runeSelection.computeSlotRects", PerfLogger.elapsedMillis(startedNs),
                "detections=" + slotBoxes.size() + ", slots=" + runeSlotRects.size() + ", source=" + slotSource);
    }

    /**
     * True only for exactly three boxes laid out left to right without horizontal overlap, each
     * neighbour sharing at least half of the smaller height vertically, with widths and heights
     * within a factor of two.
     */
    public static boolean isEvenlySpacedRow(List<DetectionBox> boxes) {
        if (boxes.size() != 3) return false;
        // Sorts the caller's list in place, so fallbackRuneBoxes ends up ordered by left edge
        // before being added to slotBoxes.
        boxes.sort(Comparator.comparingDouble(b -> Math.min(b.left, b.right)));
        for (int i = 1; i < boxes.size(); i++) {
            DetectionBox prev = boxes.get(i - 1);
            DetectionBox cur = boxes.get(i);
            float prevWidth = Math.abs(prev.right - prev.left);
            float curWidth = Math.abs(cur.right - cur.left);
            float prevHeight = Math.abs(prev.bottom - prev.top);
            float curHeight = Math.abs(cur.bottom - cur.top);
            float verticalOverlap = Math.min(Math.max(prev.top, prev.bottom), Math.max(cur.top, cur.bottom))
                    - Math.max(Math.min(prev.top, prev.bottom), Math.min(cur.top, cur.bottom));
            // Boxes 100 and 45 px wide fail the width test, since 45 is under half of 100.
            if (Math.min(cur.left, cur.right) < Math.max(prev.left, prev.right)
                    || verticalOverlap < Math.min(prevHeight, curHeight) * 0.5f
                    || Math.min(prevWidth, curWidth) < Math.max(prevWidth, curWidth) * 0.5f
                    || Math.min(prevHeight, curHeight) < Math.max(prevHeight, curHeight) * 0.5f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clips the box to the image, then requires a width of 10 to 40 % and a height of 20 to 95 %;
     * in a 1920x1080 frame that is 192 to 768 px wide and 216 to 1026 px high.
     */
    public static boolean isPlausibleSlotBox(DetectionBox box, int imageWidth, int imageHeight) {
        float left = Math.max(0f, Math.min(box.left, box.right));
        float right = Math.min(imageWidth, Math.max(box.left, box.right));
        float top = Math.max(0f, Math.min(box.top, box.bottom));
        float bottom = Math.min(imageHeight, Math.max(box.top, box.bottom));
        float width = right - left;
        float height = bottom - top;
        return width >= imageWidth * 0.10f
                && width <= imageWidth * 0.40f
                && height >= imageHeight * 0.20f
                && height <= imageHeight * 0.95f;
    }

    /**
     * Any non-blank package other than "qnn_model1" counts, which is what makes isQnnBusy report
     * busy.
     */
    public static boolean isCustomModel(String packageName) {
        return packageName != null
                && !packageName.trim().isEmpty()
                && !"qnn_model1".equals(packageName);
    }

    /**
     * Absolute width times height, so boxes with swapped edges still get a positive area.
     */
    public final float boxArea(DetectionBox box) {
        if (box == null) return 0f;
        float width = Math.max(0f, Math.abs(box.right - box.left));
        float height = Math.max(0f, Math.abs(box.bottom - box.top));
        return width * height;
    }

    /**
     * Refreshes gold, streak and level stats from the frame. Gold and streak OCR share one crop of
     * the class 13 box and run on the pool next to the level task; the shared crop is recycled
     * only after both uses are joined.
     */
    public final void updatePrepStats(Bitmap bitmap, List<DetectionBox> raw, String stageText) {
        PerfLogger.incrementCounter("prep.updateStats.calls");
        long startedNs = PerfLogger.elapsedNanos();
        // Clears the values this refresh recomputes; level, win and lose keep their old values
        // until they are set again below.
        exp = null;
        goldToLevel = null;
        gold = null;
        levelText = "";
        goldText = "";
        winText = "";
        loseText = "";
        levelStatus = "";
        extraText = "";
        // With nothing to read, recordStreak is called with two nulls, which returns at once, so
        // the smoothing state and published streak stay as they were.
        if (bitmap == null || bitmap.isRecycled() || raw == null || raw.isEmpty()) {
            recordStreak(null, null, stageText);
            PerfLogger.addTiming("prep.updateStats.inner", PerfLogger.elapsedMillis(startedNs), "skip=empty");
            return;
        }

        // Highest-scoring class 12 and class 13 boxes; either may be null.
        DetectionBox levelBox = firstOfClass(raw, 12);
        DetectionBox goldShopBox = firstOfClass(raw, 13);
        PerfLogger.FrameRecord parallelFrame = PerfLogger.getCurrentFrame();
        long parallelStartedNs = PerfLogger.elapsedNanos();
        Future<LevelResult> levelFuture;
        if (levelBox != null) {
            PerfLogger.incrementCounter("prep.level.detected");
            // The level task makes its own crop, which recognizeLevelBlock recycles, so it is
            // independent of the gold crop's lifetime.
            levelFuture = submitParallel(parallelFrame, () -> recognizeLevel(bitmap, levelBox));
        } else {
            PerfLogger.incrementCounter("prep.level.missing");
            levelFuture = null;
        }
        Future<GoldResult> goldBottomFuture = null;
        Future<StreakResult> streakTopFuture = null;
        Bitmap goldShopCrop = null;
        long cropStartedNs = 0L;
        if (goldShopBox != null) {
            PerfLogger.incrementCounter("prep.goldShop.detected");
            cropStartedNs = PerfLogger.elapsedNanos();
            goldShopCrop = cropDetection(bitmap, goldShopBox);
            if (goldShopCrop != null) {
                // Both gold and streak tasks read this same crop; it must outlive both joins
                // below, which the finally block preserves.
                Bitmap goldShopCopy = goldShopCrop;
                goldBottomFuture = submitParallel(parallelFrame, () -> recognizeGoldBottom(goldShopCopy));
                // Streak reading starts only from stage 2-2 on; earlier stages leave
                // streakTopFuture null and its result empty.
                if (isStageAtLeast22(stageText)) {
                    streakTopFuture = submitParallel(parallelFrame, () -> recognizeStreakTop(goldShopCopy, stageText));
                }
            }
        } else {
            PerfLogger.incrementCounter("prep.goldShop.missing");
        }
        // For the S18 model the gold result is wrapped so a missing value falls back to OCR of a
        // fixed region of the full frame.
        if (isS18Model()) {
            Future<GoldResult> goldBottomFromDetection = goldBottomFuture;
            goldBottomFuture = submitParallel(parallelFrame,
                    () -> resolveGoldBottom(goldBottomFromDetection, bitmap));
        }
        final PrepResult prepResult;
        try {
            // A null future returns the EMPTY fallback, so missing boxes need no separate branch.
            GoldResult goldBottom = joinParallelTask(goldBottomFuture, GoldResult.EMPTY, "prep.goldBottom");
            StreakResult streakTop = joinParallelTask(streakTopFuture, StreakResult.EMPTY, "prep.streakTop");
            prepResult = buildPrepResult(goldBottom, streakTop);
            if (goldShopBox != null) {
                PerfLogger.addTiming("prep.recognizeGoldShop", PerfLogger.elapsedMillis(cropStartedNs),
                        "gold=" + formatNullable(prepResult.gold)
                                + ", win=" + formatNullable(prepResult.win)
                                + ", lose=" + formatNullable(prepResult.lose)
                                + ", bottom=" + (goldBottomFuture != null)
                                + ", streakTop=" + (streakTopFuture != null));
            }
        } finally {
            // Runs after the gold and streak joins, so no task is still reading the crop when it
            // is recycled.
            if (goldShopCrop != null && !goldShopCrop.isRecycled()) {
                goldShopCrop.recycle();
            }
        }
        // Copies the texts first; the numeric streak values are held until recordStreak smooths
        // them.
        applyPrepResult(prepResult);
        gold = prepResult.gold;
        Integer streakWin = prepResult.win;
        Integer streakLose = prepResult.lose;
        // Joined last; its crop is owned and recycled inside recognizeLevelBlock.
        LevelResult levelResult = joinParallelTask(levelFuture, LevelResult.EMPTY, "prep.level");
        applyLevelResult(levelResult);
        // The stored level is whatever expTable maps the raw OCR level to, which can differ from
        // the raw read sent to telemetry below.
        level = expTable.lookupLevel(levelResult.level);
        telemetry.trackLevel(levelResult.level, level);
        PerfLogger.addTiming("prep.parallel", PerfLogger.elapsedMillis(parallelStartedNs),
                "level=" + (levelFuture != null)
                        + ", goldBottom=" + (goldBottomFuture != null)
                        + ", streakTop=" + (streakTopFuture != null));
        // The streak reaches win or lose only through the two-call smoothing in recordStreak.
        recordStreak(streakWin, streakLose, stageText);
        AppLogger.info(TAG, "prep stats: level=" + formatNullable(level)
                + ", exp=" + formatNullable(exp)
                + ", goldToLevel=" + formatNullable(goldToLevel)
                + ", gold=" + formatNullable(gold)
                + ", win=" + formatNullable(win)
                + ", lose=" + formatNullable(lose)
                + ", hp=" + formatNullable(hp)
        );
        PerfLogger.addTiming("prep.updateStats.inner", PerfLogger.elapsedMillis(startedNs), "stage=" + stageText);
    }

    /**
     * Timed wrapper around recognizeGold for the pool.
     */
    public final GoldResult recognizeGoldBottom(Bitmap bitmap) {
        long startedNs = PerfLogger.elapsedNanos();
        GoldResult result = recognizeGold(bitmap);
        PerfLogger.addTiming("prep.recognizeGoldBottom", PerfLogger.elapsedMillis(startedNs),
                "gold=" + formatNullable(result.gold));
        return result;
    }

    /**
     * Timed wrapper around recognizeStreakFromTop for the pool.
     */
    public final StreakResult recognizeStreakTop(Bitmap bitmap, String stageText) {
        long startedNs = PerfLogger.elapsedNanos();
        StreakResult result = recognizeStreakFromTop(bitmap, stageText);
        PerfLogger.addTiming("prep.recognizeStreakTop", PerfLogger.elapsedMillis(startedNs),
                "top=" + result.text
                        + ", win=" + formatNullable(result.win)
                        + ", lose=" + formatNullable(result.lose));
        return result;
    }

    /**
     * Waits on the crop-based gold result and, when it has no value, reads gold from the fixed
     * region of the full frame instead.
     */
    public final GoldResult resolveGoldBottom(Future<GoldResult> detectedGold, Bitmap bitmap) {
        GoldResult result = joinParallelTask(detectedGold, GoldResult.EMPTY, "prep.detectedGold");
        if (result.gold != null) {
            return result;
        }
        return recognizeGoldRegion(bitmap);
    }

    /**
     * Copies the texts into the text fields; winText takes the streak text and loseText takes the
     * gold OCR text, as assigned here.
     */
    public final void applyPrepResult(PrepResult result) {
        if (result == null) {
            result = PrepResult.EMPTY;
        }
        goldText = result.goldText;
        winText = result.streakText;
        loseText = result.shopText;
        extraText = result.extraText;
    }

    /**
     * Copies exp, goldToLevel and the level texts; the level value itself is set by the caller
     * through expTable.
     */
    public final void applyLevelResult(LevelResult result) {
        if (result == null) {
            result = LevelResult.EMPTY;
        }
        exp = result.exp;
        goldToLevel = result.goldToLevel;
        levelText = result.text;
        levelStatus = result.status;
    }

    /**
     * A win value wins over a lose value in recordStreak, but the two never both come from
     * recognizeStreakFromTop.
     */
    public static PrepResult buildPrepResult(GoldResult gold, StreakResult streak) {
        if (gold == null) {
            gold = GoldResult.EMPTY;
        }
        if (streak == null) {
            streak = StreakResult.EMPTY;
        }
        return new PrepResult(
                gold.gold,
                streak.win,
                streak.lose,
                gold.goldText,
                streak.text,
                gold.ocrText,
                gold.status);
    }

    /**
     * Smooths streak readings: a win value is taken over a lose value; both null leaves everything
     * unchanged. Two consecutive equal readings publish the value and clear the opposite side.
     */
    public final void recordStreak(Integer win, Integer lose, String stageText) {
        ResultTemplateMatcher.MatchResult nextState;
        Integer value;
        if (win != null) {
            nextState = ResultTemplateMatcher.MatchResult.VICTORY;
            value = win;
        } else if (lose != null) {
            nextState = ResultTemplateMatcher.MatchResult.DEFEAT;
            value = lose;
        } else {
            return;
        }
        // A value StageValidator rejects for the stage resets the smoothing counter but leaves the
        // last published win or lose in place.
        if (!StageValidator.isValidForStage(stageText, value)) {
            AppLogger.warning(TAG, "streak rejected before smoothing: stage=" + stageText + ", type=" + nextState + ", value=" + value);
            streakState = ResultTemplateMatcher.MatchResult.NONE;
            streakValue = null;
            streakCount = 0;
            return;
        }
        // Example: VICTORY 3 then VICTORY 3 sets win to 3; VICTORY 3 then DEFEAT 3 restarts the
        // count at 1 and publishes nothing.
        if (nextState == streakState && value.equals(streakValue)) {
            streakCount++;
        } else {
            streakState = nextState;
            streakValue = value;
            streakCount = 1;
        }
        if (streakCount >= 2) {
            if (streakState == ResultTemplateMatcher.MatchResult.VICTORY) {
                this.win = streakValue;
                this.lose = null;
            } else if (streakState == ResultTemplateMatcher.MatchResult.DEFEAT) {
                this.lose = streakValue;
                this.win = null;
            }
        }
    }

    /**
     * Crops the top 40 % of the chosen rune box, splits it into up to three cards and matches each
     * against the rune templates. Names are trimmed and deduplicated in first-seen order; every
     * card and the crop are recycled here.
     */
    public final List<String> matchRunes(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || runeDetections.isEmpty()) {
            PerfLogger.incrementCounter("rune.matchSkipped");
            return Collections.emptyList();
        }
        DetectionBox rune = runeDetections.get(0);
        if (rune == null) {
            PerfLogger.incrementCounter("rune.matchSkipped");
            return Collections.emptyList();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Bitmap topRegion = cropRuneTop(bitmap, rune);
        if (topRegion == null) {
            PerfLogger.incrementCounter("rune.matchSkipped");
            return Collections.emptyList();
        }
        try {
            PerfLogger.incrementCounter("rune.splitByColor");
            long startedNs = PerfLogger.elapsedNanos();
            // FrameDetector splits the strip into card bitmaps; their count is logged and any null
            // or recycled card is skipped.
            List<Bitmap> cards = FrameDetector.cropBoxes(topRegion, 3);
            PerfLogger.addTiming("rune.splitByColor", PerfLogger.elapsedMillis(startedNs), "slots=" + cards.size());
            PerfLogger.addCounter("rune.slots", cards.size());
            AppLogger.info(TAG, "Rune slot count=" + cards.size());
            for (Bitmap card : cards) {
                if (card == null || card.isRecycled()) continue;
                try {
                    PerfLogger.incrementCounter("rune.matchSlot");
                    startedNs = PerfLogger.elapsedNanos();
                    RuneAugmentMatcher.MatchResult match = runeMatcher.match(card);
                    PerfLogger.addTiming("rune.matchSlot", PerfLogger.elapsedMillis(startedNs),
                            "size=" + card.getWidth() + "x" + card.getHeight()
                                    + ", match=" + (match == null ? "null" : match.name));
                    if (match == null || match.name == null || match.name.trim().isEmpty()) {
                        continue;
                    }
                    result.add(match.name.trim());
                    AppLogger.info(TAG, "Rune matched: " + match.name + " score=" + String.format(Locale.US, "%.4f", match.score));
                } finally {
                    card.recycle();
                }
            }
        } finally {
            topRegion.recycle();
        }
        // An empty result is returned as the shared empty list, so callers must not modify it.
        return result.isEmpty() ? Collections.emptyList() : new ArrayList<>(result);
    }

    /**
     * Normalizes swapped edges, clamps the box to the bitmap and crops its top 40 %; returns null
     * for invalid input or an empty box, with the reason in the timing log.
     */
    public final Bitmap cropRuneTop(Bitmap bitmap, DetectionBox rune) {
        PerfLogger.incrementCounter("rune.cropTopBitmap");
        long startedNs = PerfLogger.elapsedNanos();
        String detail;
        Bitmap cropped = null;
        try {
            if (bitmap == null || bitmap.isRecycled() || rune == null) {
                detail = "invalidInput";
            } else {
                int left = Math.max(0, Math.min(bitmap.getWidth(), Math.round(Math.min(rune.left, rune.right))));
                int top = Math.max(0, Math.min(bitmap.getHeight(), Math.round(Math.min(rune.top, rune.bottom))));
                int right = Math.max(0, Math.min(bitmap.getWidth(), Math.round(Math.max(rune.left, rune.right))));
                int bottom = Math.max(0, Math.min(bitmap.getHeight(), Math.round(Math.max(rune.top, rune.bottom))));
                if (right <= left || bottom <= top) {
                    detail = "invalidBox=" + left + "," + top + "," + right + "," + bottom;
                } else {
                    int height = bottom - top;
                    // A 250 px high box gives a 100 px crop; at least one row is always kept.
                    int cropHeight = Math.max(1, Math.round(height * 0.40f));
                    cropHeight = Math.min(cropHeight, height);
                    if (cropHeight <= 0) {
                        detail = "invalidHeight=" + cropHeight;
                    } else {
                        cropped = Bitmap.createBitmap(bitmap, left, top, right - left, cropHeight);
                        detail = "ok=" + cropped.getWidth() + "x" + cropped.getHeight();
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            PerfLogger.addTiming("rune.cropTopBitmap", PerfLogger.elapsedMillis(startedNs), "unknown");
            throw e;
        }
        PerfLogger.addTiming("rune.cropTopBitmap", PerfLogger.elapsedMillis(startedNs), detail);
        return cropped;
    }

    // ========== Individual OCR recognition ==========

    public final LevelResult recognizeLevel(Bitmap bitmap, DetectionBox levelBox) {
        // Crops the level box with the 10 px bottom padding and hands ownership of the crop to
        // recognizeLevelBlock.
        long startedNs = PerfLogger.elapsedNanos();
        LevelResult result = recognizeLevelBlock(cropDetection(bitmap, levelBox));
        PerfLogger.addTiming("prep.recognizeLevel", PerfLogger.elapsedMillis(startedNs),
                "level=" + formatNullable(result.level)
                        + ", exp=" + formatNullable(result.exp)
                        + ", goldToLevel=" + formatNullable(result.goldToLevel));
        return result;
    }

    /**
     * Owns its input and recycles it. Reads the level and an exp pair by OCR on the
     * experience-filtered image, or on the input when filtering returns null.
     */
    public final LevelResult recognizeLevelBlock(Bitmap bitmap) {
        if (bitmap == null) return new LevelResult(null, null, null, "", "");
        try {
            PerfLogger.incrementCounter("ocr.filterExperience");
            long startedNs = PerfLogger.elapsedNanos();
            Bitmap filtered = ImageFilters.filterExperience(bitmap);
            PerfLogger.addTiming("ocr.filterExperience", PerfLogger.elapsedMillis(startedNs), filtered == null ? "filtered=null" : "size=" + filtered.getWidth() + "x" + filtered.getHeight());
            Bitmap ocrInput = filtered != null ? filtered : bitmap;
            try {
                OcrResult ocr = runOcr(ocrInput, 1000L);
                String ocrText = ocr.rawText;
                String logResult = logOcrResult("level", ocr);
                RecognitionResult raw = ocr.raw;
                if (raw != null) {
                    List<TextBox> boxes = extractTextBoxes(raw);
                    // The number box furthest toward the bottom-right is taken as the level; with
                    // no such box the whole text is parsed instead.
                    TextBox scoreBox = findScoreBox(boxes, Math.max(1, ocrInput.getWidth()), Math.max(1, ocrInput.getHeight()));
                    Integer levelCandidate = scoreBox == null
                            ? parseNumberInRange(ocr.rawText, 1, 10)
                            : parseNumberInRange(scoreBox.text, 1, 10);
                    // The exp pair is looked for in rows whose centers lie in the top 45 % first,
                    // then in the whole text.
                    Integer[] pair = parseStreakPair(joinTextRows(boxes, Math.max(1, ocrInput.getHeight()), true));
                    if (pair == null) {
                        pair = parseStreakPair(ocr.rawText);
                    }
                    Integer parsedExp = pair == null ? null : pair[0];
                    // The pair gives exp and the rounded gap: 4/6 gives exp 4 and goldToLevel 4.
                    Integer parsedGoldToLevel = pair == null ? null : computeStreakGap(pair[0], pair[1]);
                    return new LevelResult(levelCandidate, parsedExp, parsedGoldToLevel, ocrText, logResult);
                }
                // Without box geometry, level and exp pair come from the raw text alone.
                Integer levelCandidate = parseNumberInRange(ocr.rawText, 1, 10);
                Integer[] pair = parseStreakPair(ocr.rawText);
                Integer parsedExp = pair == null ? null : pair[0];
                Integer parsedGoldToLevel = pair == null ? null : computeStreakGap(pair[0], pair[1]);
                return new LevelResult(levelCandidate, parsedExp, parsedGoldToLevel, ocrText, logResult);
            } finally {
                if (filtered != null) filtered.recycle();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Gold OCR on the bottom part of the crop with the gold color filter applied.
     */
    public final GoldResult recognizeGold(Bitmap bitmap) {
        return recognizeGoldPanel(bitmap, true);
    }

    /**
     * Cuts the region from 95.4 % to 99.5 % of the width and 82 % to 98 % of the height, then
     * reads gold without the color filter; in a 1920 px frame that spans x 1832 to 1910.
     */
    public final GoldResult recognizeGoldRegion(Bitmap goldRegion) {
        Bitmap ocrInput = cropRelativeRegion(goldRegion, 0.954f, 0.82f, 0.995f, 0.98f);
        if (ocrInput == null) {
            return GoldResult.EMPTY;
        }
        try {
            return recognizeGoldPanel(ocrInput, false);
        } finally {
            ocrInput.recycle();
        }
    }

    /**
     * Drops the top 30 % of the input, optionally filters it, and OCRs it with a 1000 ms limit.
     * The largest number in 0 to 200 in the whole text wins; only when none is found is the
     * bottom-right number box tried.
     */
    public final GoldResult recognizeGoldPanel(Bitmap bitmap, boolean applyGoldFilter) {
        if (bitmap == null) return GoldResult.EMPTY;
        long startedNs = PerfLogger.elapsedNanos();
        // For a 100 px high input the crop starts at y 30 and is 70 px high.
        int cropTop = bitmap.getHeight() * 3 / 10;
        Bitmap bottomHalf = Bitmap.createBitmap(bitmap, 0, cropTop, bitmap.getWidth(), bitmap.getHeight() - cropTop);
        PerfLogger.addTiming("gold.cropBottomHalf", PerfLogger.elapsedMillis(startedNs), bottomHalf.getWidth() + "x" + bottomHalf.getHeight());
        try {
            PerfLogger.incrementCounter("ocr.filterGold");
            startedNs = PerfLogger.elapsedNanos();
            Bitmap filtered = applyGoldFilter ? ImageFilters.goldFilter(bottomHalf) : null;
            PerfLogger.addTiming("ocr.filterGold", PerfLogger.elapsedMillis(startedNs), filtered == null ? "filtered=null" : "size=" + filtered.getWidth() + "x" + filtered.getHeight());
            Bitmap ocrInput = filtered != null ? filtered : bottomHalf;
            try {
                OcrResult ocr = runOcr(ocrInput, 1000L);
                String ocrText = ocr.rawText;
                String logResult = logOcrResult("gold", ocr);
                Integer parsedGold = parseNumberInRange(ocr.rawText, 0, 200);
                if (parsedGold == null && ocr.raw != null) {
                    List<TextBox> boxes = extractTextBoxes(ocr.raw);
                    TextBox target = findScoreBox(boxes, Math.max(1, ocrInput.getWidth()), Math.max(1, ocrInput.getHeight()));
                    if (target != null) {
                        parsedGold = parseNumberInRange(target.text, 0, 200);
                    }
                }
                return new GoldResult(parsedGold, ocrText, ocrText, logResult);
            } finally {
                if (filtered != null) filtered.recycle();
            }
        } finally {
            bottomHalf.recycle();
        }
    }

    // ========== OCR text processing ==========

    public final Integer parseNumberInRange(String ocrText, int min, int max) {
        // Returns the largest number within min..max in the text, or null: "Gold 37 / 250" with
        // 0..200 gives 37, since 250 is out of range.
        if (ocrText == null || ocrText.trim().isEmpty()) return null;
        Matcher matcher = DIGITS_PATTERN.matcher(ocrText);
        Integer best = null;
        while (matcher.find()) {
            try {
                int value = Integer.parseInt(matcher.group(1));
                if (value >= min && value <= max && (best == null || value > best)) {
                    best = value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /**
     * Scans adjacent number pairs where the second is 1 to 100 and not below the first, preferring
     * the larger second, then the larger first: "4/6 exp 2" yields 4 and 6, because 6 then 2
     * fails.
     */
    public final Integer[] parseStreakPair(String ocrText) {
        List<Integer> nums = parseAllNumbers(ocrText);
        if (nums.size() < 2) return null;
        Integer[] best = null;
        for (int i = 0; i < nums.size() - 1; i++) {
            int first = nums.get(i);
            int second = nums.get(i + 1);
            if (first >= 0 && second > 0 && second >= first && second <= 100) {
                if (best == null || second > best[1] || (second == best[1] && first > best[0])) {
                    best = new Integer[]{first, second};
                }
            }
        }
        return best;
    }

    /**
     * Returns null for a missing value or when current exceeds max, 0 when they are equal, and
     * otherwise the gap rounded up to a multiple of 4: 6 of 10 gives 4, 5 of 10 gives 8.
     */
    public final Integer computeStreakGap(Integer currentExp, Integer maxExp) {
        if (currentExp == null || maxExp == null || maxExp < currentExp) {
            return null;
        }
        int gap = maxExp - currentExp;
        if (gap <= 0) {
            return 0;
        }
        return ((gap + (EXP_GAP_ROUND_BASE - 1)) / EXP_GAP_ROUND_BASE) * EXP_GAP_ROUND_BASE;
    }

    /**
     * All digit runs in order; runs too long for int are skipped.
     */
    public final List<Integer> parseAllNumbers(String ocrText) {
        List<Integer> values = new ArrayList<>();
        if (ocrText == null || ocrText.trim().isEmpty()) return values;
        Matcher matcher = DIGITS_PATTERN.matcher(ocrText);
        while (matcher.find()) {
            try {
                values.add(Integer.parseInt(matcher.group(1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    /**
     * Last digit run in the text, or null when there is none.
     */
    public final Integer parseLastNumber(String ocrText) {
        if (ocrText == null || ocrText.trim().isEmpty()) return null;
        Matcher matcher = DIGITS_PATTERN.matcher(ocrText);
        Integer last = null;
        while (matcher.find()) {
            try {
                last = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        return last;
    }

    /**
     * Finds the first "digits separator digits" and returns it as "a-b", so "3 — 2" becomes "3-2";
     * text without such a pair gives null.
     */
    public static String parseStageRange(String text) {
        if (text == null || text.isEmpty()) return null;
        // '-', the CJK character for "one" and an em dash are all read as the separator
        Matcher matcher = Pattern.compile("(\\d+)\\s*[-\u4e00\u2014]\\s*(\\d+)").matcher(text);
        if (matcher.find()) {
            return matcher.group(1) + "-" + matcher.group(2);
        }
        return null;
    }

    /**
     * Joins the texts of boxes whose vertical centers lie in the top 45 % (or from 45 % down when
     * topHalf is false), ordered by rows and then left to right.
     */
    public final String joinTextRows(List<TextBox> boxes, int imageHeight, boolean topHalf) {
        if (boxes == null || boxes.isEmpty() || imageHeight <= 0) return "";
        List<TextBox> selected = new ArrayList<>();
        for (TextBox box : boxes) {
            if (box == null || box.bounds == null) continue;
            int centerY = (box.bounds.top + box.bounds.bottom) / 2;
            if (topHalf ? centerY <= imageHeight * 0.45f : centerY >= imageHeight * 0.45f) {
                selected.add(box);
            }
        }
        selected.sort((a, b) -> {
            int rowDiff = Integer.compare(a.bounds.top, b.bounds.top);
            // Tops within 6 px count as one row, so boxes at y 10 and 15 are ordered by left edge.
            if (Math.abs(a.bounds.top - b.bounds.top) <= 6) rowDiff = 0;
            return rowDiff != 0 ? rowDiff : Integer.compare(a.bounds.left, b.bounds.left);
        });
        if (selected.isEmpty()) return "";
        List<String> texts = new ArrayList<>();
        for (TextBox box : selected) {
            texts.add(box.text);
        }
        return normalizeWhitespace(ListJoiner.join(" ", texts));
    }

    /**
     * Turns newlines and runs of whitespace into single spaces and trims; null gives "".
     */
    public final String normalizeWhitespace(String text) {
        if (text == null) return "";
        return text.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Builds and logs one summary line for an OCR call and returns it so it can be stored as a
     * status text.
     */
    public final String logOcrResult(String scene, OcrResult ocr) {
        if (ocr == null) {
            String line = "scene=" + scene + " result=null";
            AppLogger.info(TAG, "ocr[" + scene + "] " + line);
            return line;
        }
        if (ocr.timedOut) {
            String line = "scene=" + scene + " timeout=true";
            AppLogger.info(TAG, "ocr[" + scene + "] " + line);
            return line;
        }
        String text = normalizeWhitespace(ocr.rawText);
        String error = normalizeWhitespace(ocr.errorMessage);
        String line = "scene=" + scene
                + " text=" + text
                + (error.isEmpty() ? "" : " error=" + error);
        AppLogger.info(TAG, "ocr[" + scene + "] " + line);
        return line;
    }

    /**
     * Collects word boxes where a line has words, and the line box itself otherwise, skipping
     * blank text or missing bounds; the result is sorted in the same row order as joinTextRows.
     */
    public final List<TextBox> extractTextBoxes(RecognitionResult result) {
        List<TextBox> texts = new ArrayList<>();
        if (result == null) return texts;
        for (RecognitionResult.TextBlock block : result.blocks()) {
            for (RecognitionResult.TextLine line : block.lines()) {
                if (line.words() != null && !line.words().isEmpty()) {
                    for (RecognitionResult.TextWord word : line.words()) {
                        Rect bounds = word.bounds();
                        String text = word.text();
                        if (bounds == null || text == null || text.trim().isEmpty()) continue;
                        texts.add(new TextBox(text.trim(), bounds));
                    }
                    continue;
                }
                Rect bounds = line.bounds();
                if (bounds == null || line.text() == null || line.text().trim().isEmpty()) continue;
                texts.add(new TextBox(line.text().trim(), bounds));
            }
        }
        texts.sort((a, b) -> {
            int rowDiff = Integer.compare(a.bounds.top, b.bounds.top);
            if (Math.abs(a.bounds.top - b.bounds.top) <= 6) rowDiff = 0;
            return rowDiff != 0 ? rowDiff : Integer.compare(a.bounds.left, b.bounds.left);
        });
        return texts;
    }

    /**
     * True for "chapter-stage" with chapter 3 or more and stage 1 to 7: "3-7" passes, "2-5" and
     * "4-8" fail, and text that does not split into two numbers fails.
     */
    public static boolean isStageInRange(String stageText) {
        if (stageText == null || stageText.trim().isEmpty()) return false;
        String[] parts = stageText.trim().split("-");
        if (parts.length != 2) return false;
        try {
            int chapter = Integer.parseInt(parts[0]);
            int stage = Integer.parseInt(parts[1]);
            return chapter >= 3 && stage >= 1 && stage <= 7;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * True from 2-2 on: "2-1" fails, "2-2" and "3-1" pass; malformed text fails.
     */
    public static boolean isStageAtLeast22(String stageText) {
        if (stageText == null || stageText.trim().isEmpty()) return false;
        String[] parts = stageText.trim().split("-");
        if (parts.length != 2) return false;
        try {
            int chapter = Integer.parseInt(parts[0]);
            int stage = Integer.parseInt(parts[1]);
            return chapter > 2 || (chapter == 2 && stage >= 2);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Picks the numeric box furthest toward the bottom-right, scored by its center x plus center
     * y, plus 30 for each axis beyond 55 %. In a 100x40 image a center at 50,10 scores 60 and one
     * at 80,30 scores 170.
     */
    public final TextBox findScoreBox(List<TextBox> boxes, int imageWidth, int imageHeight) {
        if (boxes == null || boxes.isEmpty()) return null;
        TextBox best = null;
        int bestScore = Integer.MIN_VALUE;
        for (TextBox box : boxes) {
            if (box == null || box.bounds == null) continue;
            if (parseLastNumber(box.text) == null) continue;
            int centerX = (box.bounds.left + box.bounds.right) / 2;
            int centerY = (box.bounds.top + box.bounds.bottom) / 2;
            int score = centerX + centerY;
            if (centerX > imageWidth * 0.55f) score += 30;
            if (centerY > imageHeight * 0.55f) score += 30;
            if (best == null || score > bestScore) {
                best = box;
                bestScore = score;
            }
        }
        return best;
    }

    // ========== Accessors ==========

    public boolean isVictoryConfirmed() {
        // Plain accessors follow; list getters return copies so callers cannot alter the
        // detector's lists.
        return victory;
    }

    public boolean isFinalCircleConfirmed() {
        return finalCircle;
    }

    public boolean hasValidEvidence() {
        return validEvidence;
    }

    public boolean isInWar() {
        return inWar;
    }

    public boolean canBuyFlag() {
        return canBuy;
    }

    public boolean isRuneSelection() {
        return runeSelection;
    }

    public boolean isStore() {
        return store;
    }

    public String getPhase() {
        return phase;
    }

    public List<DetectionBox> getRuneDetections() {
        return new ArrayList<>(runeDetections);
    }

    public List<DetectionBox> getLastRawDetections() {
        return new ArrayList<>(lastRawDetections);
    }

    public List<String> getConfirmedAugments() {
        return new ArrayList<>(confirmedAugments);
    }

    public List<Rect> getRuneSlotRects() {
        // Copies each Rect as well, since Rect is mutable; null entries are dropped.
        List<Rect> copies = new ArrayList<>(runeSlotRects.size());
        for (Rect rect : runeSlotRects) {
            if (rect != null) {
                copies.add(new Rect(rect));
            }
        }
        return copies;
    }

    public List<DetectionBox> getBoardPieces() {
        return new ArrayList<>(boardPieces);
    }

    public List<DetectionBox> getClass17Detections() {
        return new ArrayList<>(detections17);
    }

    public List<DetectionBox> getClass19Detections() {
        return new ArrayList<>(detections19);
    }

    public String getStageText() {
        return stageText;
    }

    public long getStageSeenMs() {
        return stageSeenMs;
    }

    public Integer getLevel() {
        return level;
    }

    public String getLevelText() {
        return levelText;
    }

    public Integer getExp() {
        return exp;
    }

    public Integer getGoldToLevel() {
        return goldToLevel;
    }

    public Integer getGold() {
        return gold;
    }

    public String getGoldText() {
        return goldText;
    }

    public Integer getWin() {
        return win;
    }

    public String getWinText() {
        return winText;
    }

    public Integer getLose() {
        return lose;
    }

    public String getLoseText() {
        return loseText;
    }

    public Integer getHp() {
        // Not a pure read: asks the tracker for its value at the current elapsedRealtime and
        // stores it in hp.
        hp = hpTracker.current(SystemClock.elapsedRealtime());
        return hp;
    }

    /**
     * Clears cross-frame tracking, caches, stage binding and all game state while keeping the
     * pool, OCR helper and matchers alive for further frames.
     */
    public void reset() {
        augmentConfirmer.reset();
        resetState(System.currentTimeMillis());
        lastRawDetections.clear();
        boardPieces.clear();
        pieceTracker.clear();
        pieceCache.clear();
        expTable.reset();
        refreshGate.reset();
        stageText = null;
        stageSeenMs = 0L;
        lastStage = null;
        stageTimeMs = 0L;
    }

    /**
     * Final shutdown: waits up to two seconds for pool tasks before forcing them, releases the OCR
     * helper and matchers, then clears all state including HP.
     */
    public void release() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        if (ocrHelper != null) {
            ocrHelper.release();
            ocrHelper = null;
        }
        runeMatcher.releaseTemplates();
        streakMatcher.release();
        cachedResults.clear();
        resultReady = false;
        runeDetections.clear();
        lastRawDetections.clear();
        augmentConfirmer.reset();
        confirmedAugments.clear();
        runeSlotRects.clear();
        detections17.clear();
        detections19.clear();
        pieceTracker.clear();
        pieceCache.clear();
        expTable.reset();
        telemetry.finishSession();
        victory = false;
        victoryFrames = 0;
        finalCircle = false;
        finalCircleFrames = 0;
        stageText = null;
        stageSeenMs = 0L;
        clearAll();
    }

    public boolean isDetectionSkipped() {
        return detectionSkipped;
    }

    public boolean hasResults() {
        return resultReady;
    }

    /**
     * Asks PieceCache whether it holds a piece for the given position grid key.
     */
    public boolean isPieceKnown(String positionKey) {
        return pieceCache.contains(positionKey);
    }

    public RecognitionDiagnostics getTelemetry() {
        return telemetry;
    }

    /**
     * Reports "disabled" when OCR is off, "ocr_helper_null" when no helper exists yet, and
     * otherwise the helper's own status.
     */
    public String getOcrStatus() {
        if (!isOcrEnabled()) {
            return "disabled";
        }
        TextRecognizer helper = ocrHelper;
        return helper == null ? "ocr_helper_null" : helper.status();
    }

    // ========== State maintenance ==========

    public final void updateHp(Integer rawHp) {
        // Passes the frame reading, null included, to the tracker and stores its smoothed output.
        hp = hpTracker.update(rawHp, SystemClock.elapsedRealtime());
    }

    public final void clearAll() {
        clearState(true);
    }

    /**
     * Clears prep stats and streak smoothing; HP and its tracker are cleared only when asked, so
     * phase changes keep the last HP.
     */
    public final void clearState(boolean clearHp) {
        level = null;
        exp = null;
        goldToLevel = null;
        gold = null;
        win = null;
        lose = null;
        levelText = "";
        goldText = "";
        winText = "";
        loseText = "";
        levelStatus = "";
        extraText = "";
        streakState = ResultTemplateMatcher.MatchResult.NONE;
        streakValue = null;
        streakCount = 0;
        if (clearHp) {
            hp = null;
            hpTracker.reset();
        }
    }

    /**
     * Counts boxes of one class, skipping null entries.
     */
    public final int countDetections(List<DetectionBox> raw, int classId) {
        int count = 0;
        if (raw == null || raw.isEmpty()) return count;
        for (DetectionBox box : raw) {
            if (box != null && box.classId == classId) count++;
        }
        return count;
    }

    /**
     * Drops all per-frame state after a failed stage-1 call. commitResults empties cachedResults
     * and sets the flags one way; the two lines after it must come last so the frame reads as
     * skipped with no result.
     */
    public final void resetState(long detectorTimeMs) {
        inWar = false;
        canBuy = false;
        runeSelection = false;
        store = false;
        victory = false;
        victoryFrames = 0;
        finalCircle = false;
        finalCircleFrames = 0;
        validEvidence = false;
        phase = null;
        runeDetections.clear();
        confirmAugments(Collections.emptyList());
        runeSlotRects.clear();
        detections17.clear();
        detections19.clear();
        pieceTracker.endFrame(detectorTimeMs);
        clearAll();
        commitResults(Collections.emptyList());
        resultReady = false;
        detectionSkipped = true;
    }

    /**
     * Feeds the observed rune names to augmentConfirmer with the monotonic clock and replaces
     * confirmedAugments with its answer; empty observations are not logged.
     */
    public final void confirmAugments(List<String> currentRunes) {
        long nowMs = SystemClock.elapsedRealtime();
        List<String> nextConfirmed = augmentConfirmer.confirm(currentRunes, nowMs);
        confirmedAugments.clear();
        confirmedAugments.addAll(nextConfirmed);
        if (currentRunes != null && !currentRunes.isEmpty()) {
            AppLogger.info(TAG, "Owned augment confirmation: observed=" + currentRunes + ", confirmed=" + nextConfirmed);
        }
    }

    /**
     * Reads HP from the highest-scoring class 3 box. In the prep phase on the S18 model, a missing
     * reading falls back to the player row and roster OCR; the tracker is updated even when every
     * source gives null.
     */
    public final void updateHpFrame(Bitmap bitmap, List<DetectionBox> raw, String gameState) {
        long startedNs = PerfLogger.elapsedNanos();
        DetectionBox hpBox = firstOfClass(raw, 3);
        Integer frameHp = null;
        boolean useRosterFallback = isS18Model() && "备战中".equals(gameState);
        if (hpBox != null) {
            frameHp = recognizeHp(bitmap, hpBox);
        }
        if (frameHp == null && useRosterFallback) {
            frameHp = recognizeHpByPlayerRow(bitmap, raw);
        }
        updateHp(frameHp);
        PerfLogger.addTiming("hp.observeFrame", PerfLogger.elapsedMillis(startedNs),
                "stage=" + gameState
                        + ", detected=" + (hpBox != null)
                        + ", rosterFallback=" + useRosterFallback
                        + ", frameHp=" + formatNullable(frameHp)
                        + ", hp=" + formatNullable(hp));
        AppLogger.info(TAG, "hp frame: stage=" + gameState
                + ", detected=" + (hpBox != null)
                + ", frameHp=" + formatNullable(frameHp)
                + ", hp=" + formatNullable(hp));
    }

    /**
     * Renders null as "-" for logs.
     */
    public final String formatNullable(Integer value) {
        if (value == null) {
            return "-";
        }
        return String.valueOf(value);
    }

    /**
     * Highest-scoring box of the class; equal scores keep the earlier box.
     */
    public final DetectionBox firstOfClass(List<DetectionBox> raw, int classId) {
        DetectionBox target = null;
        if (raw == null || raw.isEmpty()) return target;
        for (DetectionBox box : raw) {
            if (box == null || box.classId != classId) continue;
            if (target == null || box.score > target.score) {
                target = box;
            }
        }
        return target;
    }

    /**
     * Returns a new list, or the shared empty list for null or empty input.
     */
    public static List<DetectionBox> filterByClass(List<DetectionBox> boxes, int classId) {
        if (boxes == null || boxes.isEmpty()) return Collections.emptyList();
        List<DetectionBox> filtered = new ArrayList<>();
        for (DetectionBox box : boxes) {
            if (box != null && box.classId == classId) {
                filtered.add(box);
            }
        }
        return filtered;
    }

    /**
     * Precedence: class 16 or a class 2 box together with canBuy gives the prep label; otherwise
     * canBuy alone gives the purchase label, then runeSelection gives the rune label, and anything
     * else is combat.
     */
    public static String describeGameState(boolean hasClass16, boolean hasBoardPiece, boolean canBuy, boolean runeSelection) {
        if (hasClass16 || (hasBoardPiece && canBuy)) return "备战中";
        if (canBuy) return "购买棋子";
        if (runeSelection) return "购买符文";
        return "对局中";
    }

    /**
     * Crops a box clamped to the bitmap, extending the bottom by 10 px after the empty-box check;
     * returns null for an empty box. The caller owns and must recycle the crop.
     */
    public final Bitmap cropDetection(Bitmap bitmap, DetectionBox det) {
        PerfLogger.incrementCounter("crop.detection");
        long startedNs = PerfLogger.elapsedNanos();
        String detail;
        Bitmap cropped = null;
        try {
            int left = Math.max(0, (int) det.left);
            int top = Math.max(0, (int) det.top);
            int right = Math.min(bitmap.getWidth(), (int) det.right);
            int bottom = Math.min(bitmap.getHeight(), (int) det.bottom);
            if (right <= left || bottom <= top) {
                detail = "invalid=" + left + "," + top + "," + right + "," + bottom;
            } else {
                // The padding is applied only after the box passed the empty check, and is clamped
                // again to the image height.
                bottom = Math.min(bitmap.getHeight(), bottom + 10);
                if (bottom <= top) {
                    detail = "invalidPadding=" + left + "," + top + "," + right + "," + bottom;
                } else {
                    cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
                    detail = "ok=" + cropped.getWidth() + "x" + cropped.getHeight() + ", classId=" + det.classId;
                }
            }
        } catch (RuntimeException | Error e) {
            PerfLogger.addTiming("crop.detection", PerfLogger.elapsedMillis(startedNs), "unknown");
            throw e;
        }
        PerfLogger.addTiming("crop.detection", PerfLogger.elapsedMillis(startedNs), detail);
        return cropped;
    }

    /**
     * Crops an enlarged area around a box: three box widths to the left, a quarter width to the
     * right, 40 % of the height above and below. A 100x20 box at 500,200 gives 200,192 to 625,228;
     * clamps keep at least one pixel each way.
     */
    public final Bitmap cropPieceRegion(Bitmap bitmap, DetectionBox det) {
        if (bitmap == null || bitmap.isRecycled() || det == null) {
            return null;
        }
        float width = Math.max(1f, det.right - det.left);
        float height = Math.max(1f, det.bottom - det.top);
        float leftMargin = width * 3.0f;
        float topMargin = height * 0.40f;
        int left = clamp((int) (det.left - leftMargin), 0, bitmap.getWidth() - 1);
        int top = clamp((int) (det.top - topMargin), 0, bitmap.getHeight() - 1);
        int right = clamp((int) (det.right + width * 0.25f), left + 1, bitmap.getWidth());
        int bottom = clamp((int) (det.bottom + topMargin), top + 1, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * Returns the left part of the bitmap at the given width ratio, or the bitmap itself when the
     * ratio is 1 or more or rounding keeps the full width; callers must check identity before
     * recycling both.
     */
    public final Bitmap cropLeftRegion(Bitmap bitmap, float widthRatio) {
        PerfLogger.incrementCounter("crop.leftRegion");
        long startedNs = PerfLogger.elapsedNanos();
        String detail;
        Bitmap result = null;
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                detail = "invalidBitmap";
            } else if (widthRatio <= 0f) {
                detail = "invalidRatio=" + widthRatio;
            } else if (widthRatio >= 1f) {
                detail = "sameBitmap ratio=" + widthRatio;
                result = bitmap;
            } else {
                int cropWidth = Math.min(Math.max(1, Math.round(bitmap.getWidth() * widthRatio)), bitmap.getWidth());
                if (cropWidth == bitmap.getWidth()) {
                    detail = "sameWidth=" + bitmap.getWidth();
                    result = bitmap;
                } else {
                    result = Bitmap.createBitmap(bitmap, 0, 0, cropWidth, bitmap.getHeight());
                    detail = "ok=" + result.getWidth() + "x" + result.getHeight() + ", ratio=" + widthRatio;
                }
            }
        } catch (RuntimeException | Error e) {
            PerfLogger.addTiming("crop.leftRegion", PerfLogger.elapsedMillis(startedNs), "unknown");
            throw e;
        }
        PerfLogger.addTiming("crop.leftRegion", PerfLogger.elapsedMillis(startedNs), detail);
        return result;
    }

    /**
     * Crops a region given as fractions of the bitmap size, rounding and clamping so the result is
     * at least one pixel wide and high; returns null only for an unusable bitmap.
     */
    public final Bitmap cropRelativeRegion(Bitmap bitmap, float left, float top, float right, float bottom) {
        PerfLogger.incrementCounter("crop.relativeRegion");
        long startedNs = PerfLogger.elapsedNanos();
        String detail;
        Bitmap cropped = null;
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                detail = "invalidBitmap";
            } else {
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                if (imageWidth <= 0 || imageHeight <= 0) {
                    detail = "invalidSize=" + imageWidth + "x" + imageHeight;
                } else {
                    int cropLeft = clamp(Math.round(imageWidth * left), 0, imageWidth - 1);
                    int cropTop = clamp(Math.round(imageHeight * top), 0, imageHeight - 1);
                    int cropRight = clamp(Math.round(imageWidth * right), cropLeft + 1, imageWidth);
                    int cropBottom = clamp(Math.round(imageHeight * bottom), cropTop + 1, imageHeight);
                    if (cropRight <= cropLeft || cropBottom <= cropTop) {
                        detail = "invalid=" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
                    } else {
                        cropped = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop);
                        detail = "ok=" + cropped.getWidth() + "x" + cropped.getHeight() + ", ratios=" + left + "," + top + "," + right + "," + bottom;
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            PerfLogger.addTiming("crop.relativeRegion", PerfLogger.elapsedMillis(startedNs), "unknown");
            throw e;
        }
        PerfLogger.addTiming("crop.relativeRegion", PerfLogger.elapsedMillis(startedNs), detail);
        return cropped;
    }

    /**
     * Crops the icon area that ZeroAnchor computes for this bitmap size; returns null when the
     * bounds are empty.
     */
    public final Bitmap cropStreakIcon(Bitmap bitmap) {
        PerfLogger.incrementCounter("streak.cropIconRoi");
        long startedNs = PerfLogger.elapsedNanos();
        String detail;
        Bitmap cropped = null;
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                detail = "invalidBitmap";
            } else {
                ZeroAnchor.IconBounds bounds = ZeroAnchor.compute(bitmap.getWidth(), bitmap.getHeight());
                if (bounds.width() > 0 && bounds.height() > 0) {
                    cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
                    detail = "ok=" + cropped.getWidth() + "x" + cropped.getHeight();
                } else {
                    detail = "invalidBounds";
                }
            }
        } catch (RuntimeException | Error e) {
            PerfLogger.addTiming("streak.cropIconRoi", PerfLogger.elapsedMillis(startedNs), "unknown");
            throw e;
        }
        PerfLogger.addTiming("streak.cropIconRoi", PerfLogger.elapsedMillis(startedNs), detail);
        return cropped;
    }

    /**
     * Lower-cases and keeps only ASCII letters, so player names can be compared regardless of
     * spacing, digits and punctuation.
     */
    public final String normalizeLetters(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
    }

    /**
     * From stage 2-2 on, matches the streak icon in the top 30 % of the crop against templates; a
     * victory or defeat match then reads the number by OCR from the full input.
     */
    public final StreakResult recognizeStreakFromTop(Bitmap bitmap, String stageText) {
        if (bitmap == null || !isStageAtLeast22(stageText)) return StreakResult.EMPTY;
        AppLogger.info(TAG, "recognizeStreakFromTop: stageText=" + stageText + ", matcherNull=" + (streakMatcher == null) + ", isAtLeast22=true");
        if (streakMatcher == null) return StreakResult.EMPTY;

        PerfLogger.incrementCounter("streak.templateSection");
        long startedNs = PerfLogger.elapsedNanos();
        int cropHeight = Math.max(1, (bitmap.getHeight() * 3) / 10);
        Bitmap top = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), cropHeight);
        PerfLogger.addTiming("streak.cropTopHalf", PerfLogger.elapsedMillis(startedNs), top.getWidth() + "x" + top.getHeight());
        try {
            Bitmap firstRegion = cropStreakIcon(top);
            ResultTemplateMatcher.MatchResult imageResult;
            try {
                PerfLogger.incrementCounter("streak.templateMatch");
                startedNs = PerfLogger.elapsedNanos();
                imageResult = streakMatcher.match(firstRegion);
                PerfLogger.addTiming("streak.templateMatch", PerfLogger.elapsedMillis(startedNs),
                        "result=" + imageResult + ", iconSize=" + (firstRegion == null ? "null" : firstRegion.getWidth() + "x" + firstRegion.getHeight()));
            } finally {
                if (firstRegion != null) {
                    firstRegion.recycle();
                }
            }
            String text = "";
            if (imageResult == ResultTemplateMatcher.MatchResult.VICTORY) {
                text = "victory";
            } else if (imageResult == ResultTemplateMatcher.MatchResult.DEFEAT) {
                text = "defeat";
            }
            AppLogger.info(TAG, "result template match: " + imageResult + ", stage=" + stageText);
            if (text.isEmpty()) {
                return new StreakResult(null, null, text);
            }
            // OCR of the number runs on the uncropped input, which recognizeStreakOcr crops to its
            // top 30 % again.
            Integer value = recognizeStreakOcr(bitmap, stageText);
            if ("victory".equals(text)) {
                return new StreakResult(value, null, text);
            }
            return new StreakResult(null, value, text);
        } finally {
            top.recycle();
        }
    }

    /**
     * Reads the player name from a fixed region, finds it among the roster texts on the right
     * edge, and returns the nearest number 0 to 100 to the right of that row.
     */
    public final Integer recognizeHpFromRoster(Bitmap bitmap) {
        Bitmap nameCrop = cropRelativeRegion(bitmap, 0.18f, 0.50f, 0.42f, 0.72f);
        Bitmap rosterCrop = cropRelativeRegion(bitmap, 0.84f, 0.04f, 1.0f, 0.99f);
        // Either crop may exist without the other, so both are released through the null-safe
        // helper before giving up.
        if (nameCrop == null || rosterCrop == null) {
            recycleBitmap(nameCrop);
            recycleBitmap(rosterCrop);
            return null;
        }
        try {
            OcrResult nameOcr = runOcr(nameCrop, 700L);
            String normalizedName = normalizeLetters(nameOcr.rawText);
            // Names shorter than three letters after normalizing are too weak to match and end the
            // search.
            if (normalizedName.length() < 3) {
                return null;
            }

            OcrResult rosterOcr = runOcr(rosterCrop, 900L);
            if (rosterOcr.raw == null) {
                return null;
            }

            List<TextBox> boxes = extractTextBoxes(rosterOcr.raw);
            TextBox matchedBox = null;
            for (TextBox box : boxes) {
                String normalizedText = normalizeLetters(box.text);
                if (normalizedText.length() < 3) {
                    continue;
                }
                // Containment either way lets a partial read still match, so "player" matches
                // "playerone".
                if (normalizedText.contains(normalizedName) || normalizedName.contains(normalizedText)) {
                    matchedBox = box;
                    break;
                }
            }
            if (matchedBox == null) {
                return null;
            }

            TextBox bestBox = null;
            int bestScore = Integer.MAX_VALUE;
            int rowCenterY = (matchedBox.bounds.top + matchedBox.bounds.bottom) / 2;
            // Numbers may sit at most twice the name height away vertically, and never less than
            // 16 px.
            int maxVerticalDelta = Math.max(16, matchedBox.bounds.height() * 2);
            for (TextBox box : boxes) {
                Integer value = parseLastNumber(box.text);
                if (value == null || value < 0 || value > 100) {
                    continue;
                }
                int centerY = (box.bounds.top + box.bounds.bottom) / 2;
                int deltaY = centerY - rowCenterY;
                if (Math.abs(deltaY) > maxVerticalDelta) {
                    continue;
                }
                if (box.bounds.left < matchedBox.bounds.right) {
                    continue;
                }
                // Score is vertical offset plus the horizontal gap to the name; boxes starting
                // left of the name's right edge are skipped before this.
                int score = Math.abs(deltaY) + Math.max(0, box.bounds.left - matchedBox.bounds.right);
                if (bestBox == null || score < bestScore) {
                    bestScore = score;
                    bestBox = box;
                }
            }
            Integer bestValue = bestBox == null ? null : parseLastNumber(bestBox.text);
            AppLogger.info(TAG, "S18 roster hp: player=" + normalizedName + ", value=" + formatNullable(bestValue));
            return bestValue;
        } finally {
            nameCrop.recycle();
            rosterCrop.recycle();
        }
    }

    /**
     * First tries class 5 row crops whose text contains the player name, returning the first
     * number 0 to 100 found in such a row; when the name is unreadable or no row yields a value,
     * it falls back to the roster.
     */
    public final Integer recognizeHpByPlayerRow(Bitmap bitmap, List<DetectionBox> raw) {
        Bitmap nameCrop = cropRelativeRegion(bitmap, 0.18f, 0.50f, 0.42f, 0.72f);
        if (nameCrop == null) {
            return null;
        }
        try {
            OcrResult nameOcr = runOcr(nameCrop, 700L);
            String normalizedName = normalizeLetters(nameOcr.rawText);
            if (normalizedName.length() < 3) {
                // The roster path reads the name again with its own crop.
                return recognizeHpFromRoster(bitmap);
            }
            // Class 5 boxes are tried in detection order, and each row crop is recycled after its
            // OCR.
            List<DetectionBox> rows = filterByClass(raw, 5);
            for (DetectionBox row : rows) {
                Bitmap rowCrop = cropPieceRegion(bitmap, row);
                if (rowCrop == null) continue;
                try {
                    OcrResult rowOcr = runOcr(rowCrop, 600L);
                    String rowName = normalizeLetters(rowOcr.rawText);
                    if (rowName.length() < 3
                            || (!rowName.contains(normalizedName) && !normalizedName.contains(rowName))) {
                        continue;
                    }
                    Integer value = parseNumberInRange(rowOcr.rawText, 0, 100);
                    AppLogger.info(TAG, "S18 player row hp: player=" + normalizedName + ", value=" + formatNullable(value));
                    if (value != null) {
                        return value;
                    }
                } finally {
                    rowCrop.recycle();
                }
            }
            return recognizeHpFromRoster(bitmap);
        } finally {
            nameCrop.recycle();
        }
    }

    /**
     * Null-safe recycle that also skips already recycled bitmaps.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Picks the streak number nearest to a point just right of the ZeroAnchor icon, weighting
     * vertical distance double. More than one numeric box gives null; with none, the raw text must
     * hold exactly one distinct stage-valid number.
     */
    public final Integer pickStreakNumber(OcrResult ocr, int width, int height, String stageText) {
        if (ocr == null) return null;
        List<TextBox> boxes = extractTextBoxes(ocr.raw);
        Integer bestValue = null;
        int bestScore = Integer.MAX_VALUE;
        int numericCount = 0;
        boolean hasText = false;

        ZeroAnchor.IconBounds zero = ZeroAnchor.compute(width, height);
        // The anchor sits 8 % of the width right of the icon, clamped to the width.
        int anchorX = Math.min(width, zero.right + Math.round(width * 0.08f));
        int anchorY = (zero.top + zero.bottom) / 2;

        for (TextBox box : boxes) {
            if (box == null || box.bounds == null) continue;
            Integer value = parseLastNumber(box.text);
            if (value == null) continue;
            numericCount++;
            hasText = true;
            if (!StageValidator.isValidForStage(stageText, value)) continue;
            int centerX = (box.bounds.left + box.bounds.right) / 2;
            int centerY = (box.bounds.top + box.bounds.bottom) / 2;
            // Example: a box 10 px off horizontally and 5 px off vertically scores 10 + 10 = 20.
            int score = Math.abs(centerX - anchorX) + Math.abs(centerY - anchorY) * 2;
            if (bestValue == null || score < bestScore) {
                bestValue = value;
                bestScore = score;
            }
        }

        // Any numeric box also sets hasText, so with exactly one numeric box its value is
        // returned, or null when it failed stage validation.
        if (numericCount > 1) return null;
        if (bestValue != null || hasText) return bestValue;

        // Only reached when no box held a number; duplicates of one value count as one candidate.
        LinkedHashSet<Integer> validFallback = new LinkedHashSet<>();
        Matcher matcher = DIGITS_PATTERN.matcher(normalizeWhitespace(ocr.rawText));
        while (matcher.find()) {
            try {
                int value = Integer.parseInt(matcher.group(1));
                if (StageValidator.isValidForStage(stageText, value)) {
                    validFallback.add(value);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return validFallback.size() == 1 ? validFallback.iterator().next() : null;
    }

    /**
     * Runs asynchronous text recognition and waits up to timeoutMs on a latch. Disabled OCR, a
     * missing helper or an unusable bitmap return an empty result without calling the recognizer.
     */
    public final OcrResult runOcr(Bitmap bitmap, long timeoutMs) {
        if (!isOcrEnabled()) {
            PerfLogger.incrementCounter("ocr.sync.disabled");
            return OcrResult.empty();
        }
        TextRecognizer helper = getOcrHelper();
        if (helper == null) {
            PerfLogger.incrementCounter("ocr.sync.helperNull");
            return OcrResult.empty();
        }
        if (bitmap == null || bitmap.isRecycled()) {
            PerfLogger.incrementCounter("ocr.sync.invalidBitmap");
            return OcrResult.empty();
        }
        PerfLogger.incrementCounter("ocr.sync");
        long startedNs = PerfLogger.elapsedNanos();
        CountDownLatch latch = new CountDownLatch(1);
        final RecognitionResult[] rawHolder = new RecognitionResult[1];
        final String[] textHolder = new String[1];
        final String[] errorHolder = new String[1];
        // "unknown" means the reported status is derived from the collected text
        String status = "unknown";
        try {
            helper.recognize(bitmap, new TextRecognizer.RecognitionCallback() {
                @Override
                public void onResult(RecognitionResult result, String rawText) {
                    rawHolder[0] = result;
                    // Holder arrays carry callback values to the waiting thread; the latch release
                    // makes them visible once await returns.
                    textHolder[0] = normalizeWhitespace(rawText);
                    latch.countDown();
                }

                @Override
                public void onError(Exception error) {
                    // An error with a null message leaves errorHolder null, so it is reported like
                    // an empty read rather than a failure.
                    errorHolder[0] = error.getMessage();
                    latch.countDown();
                }
            });
            // On timeout the recognizer may still call back later; its values then land in holders
            // that nobody reads.
            if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                status = "timeout";
                return OcrResult.timeout();
            }
            return new OcrResult(rawHolder[0], textHolder[0], errorHolder[0], false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = "interrupted";
            return OcrResult.withError("interrupted");
        } finally {
            // The status reported to the perf log prefers a recorded error, then timeout or
            // interrupt, then "ok" or "empty" from the text.
            String text = textHolder[0] == null ? "" : textHolder[0];
            String reportedStatus;
            if (errorHolder[0] != null && !errorHolder[0].isEmpty()) {
                reportedStatus = "failed";
            } else if ("unknown".equals(status)) {
                reportedStatus = text.isEmpty() ? "empty" : "ok";
            } else {
                reportedStatus = status;
            }
            PerfLogger.addTiming("ocr.sync", PerfLogger.elapsedMillis(startedNs),
                    "size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                            + ", timeoutMs=" + timeoutMs
                            + ", status=" + reportedStatus
                            + ", textLen=" + text.length()
                            + (errorHolder[0] == null ? "" : ", error=" + errorHolder[0]));
        }
    }

    /**
     * Creates the helper lazily under the detector's lock, checking again inside so two threads
     * cannot both create one.
     */
    public final TextRecognizer getOcrHelper() {
        if (!isOcrEnabled()) {
            return null;
        }
        TextRecognizer helper = ocrHelper;
        if (helper != null) return helper;
        synchronized (this) {
            if (ocrHelper == null && isOcrEnabled()) {
                ocrHelper = new TextRecognizer(appContext, modelPackage);
            }
            return ocrHelper;
        }
    }

    /**
     * Read on every call, so OCR can be switched on or off while the detector runs.
     */
    public final boolean isOcrEnabled() {
        return OcrSettings.isEnabled(appContext);
    }

    /**
     * Copies LetterboxCalculator's result into this class's Letterbox type.
     */
    public final Letterbox letterbox(Bitmap bmp, int size) {
        Letterbox result = LetterboxCalculator.compute(bmp, size);
        return new Letterbox(result.bitmap, result.scale, result.padLeft, result.padTop, result.cropLeft, result.cropTop);
    }

    /**
     * Greedy NMS within each class: boxes are sorted by score, and each kept box suppresses later
     * boxes of the same class whose IoU reaches the threshold.
     */
    public final List<DetectionBox> applyNms(List<DetectionBox> detections, float iouThreshold) {
        if (detections == null || detections.isEmpty()) return Collections.emptyList();
        List<DetectionBox> sorted = new ArrayList<>(detections);
        sorted.sort(Comparator.comparingDouble((DetectionBox d) -> d.score).reversed());
        List<DetectionBox> kept = new ArrayList<>();
        boolean[] suppressed = new boolean[sorted.size()];
        for (int i = 0; i < sorted.size(); ++i) {
            if (suppressed[i]) continue;
            DetectionBox keep = sorted.get(i);
            kept.add(keep);
            for (int j = i + 1; j < sorted.size(); ++j) {
                if (suppressed[j]) continue;
                DetectionBox other = sorted.get(j);
                if (other.classId != keep.classId) continue;
                // Boxes of different classes never suppress each other, even when they overlap
                // completely.
                if (getIoU(keep, other) < iouThreshold) continue;
                suppressed[j] = true;
            }
        }
        return kept;
    }

    /**
     * Undoes the letterbox: subtracts the padding, divides by the scale, adds the crop offset,
     * then clamps to the image; returns null for a null box or a scale of zero or less.
     */
    public static DetectionBox transformDetection(
            DetectionBox box,
            float scale,
            float padLeft,
            float padTop,
            float cropLeft,
            float cropTop,
            int imageWidth,
            int imageHeight) {
        if (box == null || scale <= 0f) return null;
        // With scale 0.5, padTop 40 and cropTop 0, a model top of 140 maps to (140 - 40) / 0.5 =
        // 200.
        float left = ((box.left - padLeft) / scale) + cropLeft;
        float top = ((box.top - padTop) / scale) + cropTop;
        float right = ((box.right - padLeft) / scale) + cropLeft;
        float bottom = ((box.bottom - padTop) / scale) + cropTop;
        float centerX = ((box.centerX - padLeft) / scale) + cropLeft;
        float centerY = ((box.centerY - padTop) / scale) + cropTop;

        left = Math.max(0f, Math.min(imageWidth, left));
        top = Math.max(0f, Math.min(imageHeight, top));
        right = Math.max(0f, Math.min(imageWidth, right));
        bottom = Math.max(0f, Math.min(imageHeight, bottom));
        centerX = Math.max(0f, Math.min(imageWidth, centerX));
        centerY = Math.max(0f, Math.min(imageHeight, centerY));

        return new DetectionBox(box.classId, box.score, left, top, right, bottom, centerX, centerY);
    }

    /**
     * Drops boxes at or under their class threshold, maps the rest into frame pixels, then applies
     * filterAndSuppress.
     */
    public final List<DetectionBox> mapDetectionsToImage(
            List<DetectionBox> detections,
            Letterbox letterbox,
            int imageWidth,
            int imageHeight) {
        List<DetectionBox> mapped = new ArrayList<>();
        if (detections == null || detections.isEmpty() || letterbox == null || letterbox.scale <= 0f) {
            return mapped;
        }
        for (DetectionBox detection : detections) {
            float threshold = confidenceThreshold(detection.classId);
            // Class 0 keeps scores equal to its 0.30 threshold, while other classes need to exceed
            // theirs: a class 5 box at exactly 0.35 is dropped.
            if ((detection.classId == 0 && detection.score < threshold)
                    || (detection.classId != 0 && detection.score <= threshold)) {
                continue;
            }
            DetectionBox transformed = transformDetection(
                    detection,
                    letterbox.scale,
                    letterbox.padLeft,
                    letterbox.padTop,
                    letterbox.cropLeft,
                    letterbox.cropTop,
                    imageWidth,
                    imageHeight);
            if (transformed != null) {
                mapped.add(transformed);
            }
        }
        return filterAndSuppress(mapped, imageWidth, imageHeight);
    }

    /**
     * Normalizes edge order, clips to the image, drops boxes smaller than the minimum side except
     * classes 0 and 16, recomputes centers and runs NMS at IoU 0.45.
     */
    public final List<DetectionBox> filterAndSuppress(List<DetectionBox> detections, int imageWidth, int imageHeight) {
        List<DetectionBox> candidates = new ArrayList<>();
        if (detections == null || detections.isEmpty() || imageWidth <= 0 || imageHeight <= 0) {
            return candidates;
        }
        // The minimum side is 1/120 of the shorter image side but at least 6 px: 9 px for
        // 1920x1080, 6 px for 640x360.
        float minDimension = Math.max(6f, Math.min(imageWidth, imageHeight) / 120f);
        for (DetectionBox detection : detections) {
            float left = Math.max(0f, Math.min(imageWidth, Math.min(detection.left, detection.right)));
            float top = Math.max(0f, Math.min(imageHeight, Math.min(detection.top, detection.bottom)));
            float right = Math.max(0f, Math.min(imageWidth, Math.max(detection.left, detection.right)));
            float bottom = Math.max(0f, Math.min(imageHeight, Math.max(detection.top, detection.bottom)));
            float width = right - left;
            float height = bottom - top;
            if (width < minDimension || height < minDimension) {
                if (detection.classId != 0 && detection.classId != 16) {
                    continue;
                }
            }
            candidates.add(new DetectionBox(
                    detection.classId,
                    detection.score,
                    left,
                    top,
                    right,
                    bottom,
                    (left + right) / 2f,
                    (top + bottom) / 2f));
        }
        return applyNms(candidates, 0.45f);
    }

    /**
     * Intersection over union of two boxes; zero when they do not overlap or the union is empty.
     */
    public final float getIoU(DetectionBox a, DetectionBox b) {
        RectF rect1 = new RectF(a.left, a.top, a.right, a.bottom);
        RectF rect2 = new RectF(b.left, b.top, b.right, b.bottom);
        float left = Math.max(rect1.left, rect2.left);
        float top = Math.max(rect1.top, rect2.top);
        float right = Math.min(rect1.right, rect2.right);
        float bottom = Math.min(rect1.bottom, rect2.bottom);
        float intersection = Math.max(0f, right - left) * Math.max(0f, bottom - top);
        if (intersection <= 0f) return 0f;
        float union = (Math.max(0f, rect1.width()) * Math.max(0f, rect1.height()))
                + (Math.max(0f, rect2.width()) * Math.max(0f, rect2.height()))
                - intersection;
        return union <= 0f ? 0f : intersection / union;
    }

    /**
     * Per-class stage-1 score thresholds, with classes 12, 13 and 16 given lower ones than the
     * 0.35 default.
     */
    public static float confidenceThreshold(int classId) {
        if (classId == 0) return 0.30f;
        if (classId == 12) return 0.22f;
        if (classId == 13) return 0.20f;
        if (classId == 16) return 0.20f;
        return 0.35f;
    }

    /**
     * Clamps into min..max; if min exceeds max the result is min.
     */
    public final int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True only when the mode is "s18" and the stage-1 model file is the S18 serialized model.
     */
    public final boolean isS18Model() {
        return "s18".equals(modelConfig.mode)
                && "qnn_model1_en_s18.serialized.bin".equals(modelSpec.modelFile);
    }

    /**
     * On the S18 model, first reads the enlarged area around the HP box and falls back to the
     * plain box crop; other models use the plain crop alone.
     */
    public final Integer recognizeHp(Bitmap bitmap, DetectionBox hpBox) {
        if (!isS18Model()) {
            return recognizeHpRaw(bitmap, hpBox);
        }
        Bitmap hpCrop = cropPieceRegion(bitmap, hpBox);
        Integer value = recognizeHpFromBitmap(hpCrop);
        if (value != null) {
            return value;
        }
        return recognizeHpRaw(bitmap, hpBox);
    }

    /**
     * Crops the HP box clamped to the bitmap and hands the crop to recognizeHpFromBitmap, which
     * recycles it; an empty box gives null.
     */
    public final Integer recognizeHpRaw(Bitmap bitmap, DetectionBox hpBox) {
        if (bitmap == null || bitmap.isRecycled() || hpBox == null) {
            return null;
        }
        int left = Math.max(0, (int) hpBox.left);
        int top = Math.max(0, (int) hpBox.top);
        int right = Math.min(bitmap.getWidth(), (int) hpBox.right);
        int bottom = Math.min(bitmap.getHeight(), (int) hpBox.bottom);
        if (right <= left || bottom <= top) {
            return null;
        }
        Bitmap hpCrop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        // the crop is recycled after OCR, so never hand over the source bitmap itself
        return recognizeHpFromBitmap(hpCrop == bitmap
                ? bitmap.copy(Bitmap.Config.ARGB_8888, false)
                : hpCrop);
    }

    /**
     * Owns hpCrop and recycles it on every path. In mode "s18" with a different stage-1 model, it
     * reads only a label cut out by LabelImageUtils; otherwise it parses a number 0 to 200 from
     * the whole text, then box by box.
     */
    public final Integer recognizeHpFromBitmap(Bitmap hpCrop) {
        if (hpCrop == null) {
            return null;
        }
        Bitmap labelCrop = null;
        try {
            // A null label crop means LabelImageUtils found no usable label, so the reading is
            // rejected without OCR.
            if ("s18".equals(modelConfig.mode) && !isS18Model()) {
                labelCrop = LabelImageUtils.extractLabelBitmap(hpCrop);
                if (labelCrop == null) {
                    AppLogger.info(TAG,
                            "hp OCR: source=domestic_current_player, rejected=geometry_or_cream_glyphs"
                                    + ", size=" + hpCrop.getWidth() + "x" + hpCrop.getHeight());
                    return null;
                }
                OcrResult ocr = runOcr(labelCrop, 1000L);
                Integer labelValue = LabelImageUtils.parseCount(ocr.rawText);
                AppLogger.info(TAG,
                        "hp OCR: source=domestic_current_player, input=orientation_anchor"
                                + ", text=" + ocr.rawText
                                + ", parsed=" + formatNullable(labelValue)
                                + (labelValue == null ? ", rejected=unanchored_invalid_or_negative_number" : ""));
                return labelValue;
            }
            // The whole text is tried first; the largest value in 0..200 wins there, while the box
            // loop returns the first box holding one.
            OcrResult ocr = runOcr(hpCrop, 1000L);
            Integer value = parseNumberInRange(ocr.rawText, 0, 200);
            if (value != null) {
                return value;
            }
            if (ocr.raw == null) return null;
            for (TextBox box : extractTextBoxes(ocr.raw)) {
                value = parseNumberInRange(box.text, 0, 200);
                if (value != null) return value;
            }
            return null;
        } finally {
            if (labelCrop != null) {
                labelCrop.recycle();
            }
            hpCrop.recycle();
        }
    }
}
