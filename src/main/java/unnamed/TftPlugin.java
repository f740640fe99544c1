/*
 * Receives frame events and bitmaps as a DetectionCallback, runs each bitmap through a vision
 * analyzer and forwards the analyzer's findings to a frame orchestrator session. init builds the
 * analyzer only when realtime recognition is supported. onEvent creates the session on the first
 * non-null frame data and closes it on null. The session's completion callback resets the analyzer
 * it was built with, and shutdown releases both. Methods read the volatile fields once into locals
 * and recheck them after slow steps, so they act on consistent objects while another thread swaps
 * or clears them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class TftPlugin implements DetectionCallback {

   public volatile BuildInfo config;

   public Context appContext;

   public volatile String summary;
   public volatile FrameData source;
    public volatile TftVisionAnalyzer analyzer;
    public volatile TftFrameOrchestrator session;
    public TftAssistantReplies host;

    public static boolean isTftPackage(String pkg) {
        return "com.riotgames.league.teamfighttactics".equals(pkg);
    }

    public static boolean isSupportedDevice(Context context) {
        return TftAssistantReplies.isDisabled(context);
    }

    /**
     * Exact match against two fixed package names, one of which isTftPackage also accepts.
     */
    public static boolean isSupportedPackage(String pkg) {
        return "com.tencent.jkchess".equals(pkg) || "com.riotgames.league.teamfighttactics".equals(pkg);
    }

    // 构造函数
   public TftPlugin(Context context) {
      this.init(context);
   }

   /**
    * True only when both are non-null and mode, variant, version and model file are equal; two
    * nulls count as different.
    */
   public static boolean sameConfig(BuildInfo first, BuildInfo second) {
       return first != null
               && second != null
               && Objects.equals(first.mode, second.mode)
               && Objects.equals(first.variant, second.variant)
               && Objects.equals(first.version, second.version)
               && Objects.equals(first.variant, second.variant)
               && Objects.equals(first.modelFile, second.modelFile);
   }

   // 处理帧事件
    @Override
    public void onEvent(FrameData frameData) {
        // Null tears down: the session is detached from the field before close so other threads
        // stop dispatching to it. The analyzer is kept.
        if (frameData == null) {
            source = null;
            TftFrameOrchestrator nextSession = session;
            session = null;
            if (nextSession != null) {
                nextSession.close();
            }
            return;
        }
        source = frameData;
        // Created once and reused, capturing the analyzer current at creation.
        if (session == null) {
            session = createSession(frameData, analyzer);
        }
    }

    @Override
    public void recycle(Bitmap bitmap) {
        // Runs the analyzer on the bitmap, stores its text summary, then hands the collected
        // results to the session, timing each phase.
        TftVisionAnalyzer currentAnalyzer = analyzer;
        TftFrameOrchestrator currentSession = session;
        if (currentAnalyzer == null) {
            return;
        }
        PerfLogger.incrementCounter("tftPlugin.processFrame");
        long analyzeStartNs = PerfLogger.elapsedNanos();
        currentAnalyzer.analyze(bitmap);
        // If the analyzer was swapped or released during analysis, its results are stale and the
        // frame is dropped.
        if (currentAnalyzer != analyzer || currentAnalyzer.isReleased()) {
            return;
        }
        PerfLogger.addTiming("tftPlugin.visionAnalyze",
                PerfLogger.elapsedMillis(analyzeStartNs),
                "phase=" + currentAnalyzer.getPhase());
        long summaryStartNs = PerfLogger.elapsedNanos();
        summary = currentAnalyzer.readSummary();
        PerfLogger.addTiming("tftPlugin.readSummary",
                PerfLogger.elapsedMillis(summaryStartNs),
                summary == null ? "summary=null" : "summaryLen=" + summary.length());
        // The session must be the same before and after analysis; otherwise onEvent closed or
        // replaced it and nothing is dispatched.
        if (currentSession == null || currentSession != session) {
            PerfLogger.incrementCounter("orchestrator.missing");
            return;
        }
        long collectStartNs = PerfLogger.elapsedNanos();
        PlayerState snapshot = currentAnalyzer.getSnapshot();
        String recognizedStage = currentAnalyzer.getStage();
        long bitmapVersion = currentAnalyzer.getBitmapVersion();
        List<DetectionBox> pieces = currentAnalyzer.getPieces();
        List<DetectionBox> spaceGods = currentAnalyzer.getSpaceGods();
        List<DetectionBox> rankSettlements = currentAnalyzer.getRankSettlements();
        List<DetectionBox> runeSlots = currentAnalyzer.getRuneSlots();
        boolean victoryEvidence = currentAnalyzer.hasVictoryEvidence();
        boolean finalCircleEvidence = currentAnalyzer.hasFinalCircleEvidence();
        boolean finalCircleGameEvidence = currentAnalyzer.hasFinalCircleGameEvidence();
        if (runeSlots != null && !runeSlots.isEmpty()) {
            AppLogger.info("TFTPlugin",
                    "rune selection input: slots=" + runeSlots.size()
                            + ", stage=" + recognizedStage
                            + ", phase=" + currentAnalyzer.getPhase());
        }
        // pieces, spaceGods, rankSettlements and runeSlots are dereferenced here, so this path
        // relies on the analyzer returning non-null lists.
        PerfLogger.addTiming("tftPlugin.collectOrchestratorInputs",
                PerfLogger.elapsedMillis(collectStartNs),
                "snapshot=" + (snapshot != null)
                        + "" + pieces.size()
                        + ", spaceGod=" + spaceGods.size()
                        + ", rankSettlement=" + rankSettlements.size()
                        + ", runeSlots=" + runeSlots.size()
                        + ", victory=" + victoryEvidence
                        + ", finalCircle=" + finalCircleEvidence
                        + ", finalCircleGameEvidence=" + finalCircleGameEvidence);
        PerfLogger.incrementCounter("orchestrator.onFrame");
        long orchestratorStartNs = PerfLogger.elapsedNanos();
        currentSession.dispatchFrame(
                bitmap,
                snapshot,
                recognizedStage,
                pieces,
                spaceGods,
                rankSettlements,
                runeSlots,
                victoryEvidence,
                finalCircleEvidence,
                finalCircleGameEvidence,
                bitmapVersion);
        PerfLogger.addTiming("orchestrator.onFrame",
                PerfLogger.elapsedMillis(orchestratorStartNs),
                "stage=" + recognizedStage);
    }

    @Override
    public MarkupFormatter getTelemetry() {
        // Created on first call and cached; stays null while appContext is null.
        if (host == null && appContext != null) {
            host = new TftAssistantReplies(appContext, isSupportedDevice(appContext));
        }
        return host;
    }

    @Override
    public void flush() {
        TftFrameOrchestrator current = session;
        if (current != null) {
            current.scheduleDeferredStart();
        }
    }

   @Override
   public List<DetectionBox> getItems() {
      TftVisionAnalyzer currentAnalyzer = analyzer;
      if (currentAnalyzer == null) {
         return Collections.emptyList();
      } else {
         return currentAnalyzer.getItems();
      }
   }

    @Override
    public String getTitle() {
        // A fixed placeholder until an analyzer exists; afterwards the upper-cased mode followed
        // by the analyzer phase.
        TftVisionAnalyzer currentAnalyzer = analyzer;
        if (currentAnalyzer == null) {
            return "金铲铲识别中";
        } else {
            BuildInfo currentConfig = config;
            StringBuilder title = new StringBuilder();
            title.append(currentConfig == null ? "" : currentConfig.mode.toUpperCase(Locale.US));
            title.append(currentAnalyzer.getPhase());
            return title.toString();
        }
    }

    /**
     * The callback is bound to the analyzer passed in, so a late callback after the analyzer was
     * replaced resets nothing.
     */
    public final TftFrameOrchestrator createSession(FrameData frameData, TftVisionAnalyzer phaseAnalyzer) {
        return new TftFrameOrchestrator(
                appContext,
                frameData,
                () -> onAnalyzerComplete(phaseAnalyzer));
    }

    // 初始化插件
   public void init(Context context) {
      this.appContext = context.getApplicationContext();
      this.config = AppConfig.currentBuildInfo();
      // Applied before the support check, so the build info takes effect even when analyzer stays
      // null.
      AppConfig.apply(this.config);
        if (!this.config.realtimeSupported) {
            analyzer = null;
            AppLogger.warning("TFTPlugin", "init skipped: realtime recognition is unavailable for mode=" + this.config.mode);
            return;
        }
        this.analyzer = new TftVisionAnalyzer(this.appContext, this.config, AppConfig.currentPackage());
        if (this.config.usesFallbackModel) {
            AppLogger.warning(
                    "TFTPlugin",
                    "init uses temporary fallback stage2 model: mode=" + this.config.mode
                            + ", model=" + this.config.modelFile
            );
        }
        AppLogger.info("TFTPlugin", "init plugin mode=" + this.config.mode
                + ", package=" + AppConfig.currentPackage());
    }

    public final void onAnalyzerComplete(TftVisionAnalyzer completedAnalyzer) {
        resetAnalyzer(completedAnalyzer);
    }

    public boolean isSameConfig(BuildInfo config) {
        return sameConfig(this.config, config);
    }

    /**
     * Acts only on the analyzer that is still current and not released.
     */
    public final void resetAnalyzer(TftVisionAnalyzer completedAnalyzer) {
        if (completedAnalyzer == null || completedAnalyzer != analyzer || completedAnalyzer.isReleased()) {
            return;
        }
        completedAnalyzer.reset();
        // Rechecked because shutdown may have replaced the analyzer while reset ran.
        if (completedAnalyzer == analyzer) {
            summary = null;
        }
    }

   @Override
   public void shutdown() {
      // Fields are cleared before release and close so concurrent callers see null rather than
      // released objects.
      DetectionCallback.super.shutdown();
        TftFrameOrchestrator currentSession = session;
        TftVisionAnalyzer currentAnalyzer = analyzer;
        session = null;
        analyzer = null;
        summary = null;
        if (currentAnalyzer != null) {
            currentAnalyzer.release();
        }
        if (currentSession != null) {
            currentSession.close();
        }
   }
}
