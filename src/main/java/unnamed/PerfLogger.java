/*
 * Collects per-frame timing and counter data on the calling thread and writes it as multi-line
 * text reports, together with system metric lines and a session summary. A caller starts a frame
 * with beginFrame, which stores a FrameRecord in a thread-local. While sEnabled is true, addTiming
 * and addCounter feed that record, and FrameRecord.finish builds the report, passes it through
 * reportFrame to writeFrameReport, and clears the thread-local. File output goes through the
 * shared static logWriter, and the class-level synchronized methods take turns on it. Enable and
 * disable side effects run on one daemon worker, so persistence and session teardown happen in
 * submission order.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 性能日志。
 *
 * 按帧汇总步骤耗时和计数，并用单线程 controller worker 串行化
 * 开关的持久化和清理动作。
 */
public abstract class PerfLogger {

    /**
     * Tag passed to every AppLogger call in this class except the switch message in
     * disableLogging, which spells the same text inline.
     */
    private static final String TAG = "PerfLogger";

    // ==================== 内部状态 ====================

    private static final String PREF_NAME = "gameskill_perf_logger";
    /**
     * Boolean key inside the PREF_NAME preferences file; persistEnabled is the only writer shown.
     */
    private static final String PREF_ENABLED = "enabled";

    /**
     * SimpleDateFormat is not thread-safe, so timestamp() locks this instance before formatting.
     * The pattern yields time of day with milliseconds, such as 14:03:07.125.
     */
    public static final SimpleDateFormat TIME_FMT =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Frame id source shared by all threads; incrementAndGet makes the first frame id 1 and keeps
     * ids unique across concurrent pipelines.
     */
    public static final AtomicLong FRAME_ID_SEQ = new AtomicLong(0);
    /**
     * Each thread that calls beginFrame gets its own current record, so steps from concurrent
     * pipelines never land in the same frame.
     */
    public static final ThreadLocal<FrameRecord> CURRENT_FRAME = new ThreadLocal<>();
    /**
     * A single thread runs queued tasks one at a time in submission order; marking it daemon keeps
     * it from holding the process open.
     */
    public static final ExecutorService CONTROL_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "gameskill-perf-logger-control");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile so a switch written on the caller or control worker is seen by frame threads
     * without locking; addTiming, addCounter, beginFrame, swapCurrentFrame and logEvent check it
     * first.
     */
    public static volatile boolean sEnabled = false;
    /**
     * Three states: null means untested, TRUE means elapsedRealtimeNanos worked once, FALSE means
     * it threw and elapsedNanos goes straight to System.nanoTime.
     */
    public static volatile Boolean sElapsedRealtimeSupported = null;
    /**
     * Battery and PSS helpers return -1 while this is null; endSession resets it to null.
     */
    public static Context sAppContext = null;

    /**
     * Null means no open session. Every writing method checks it first, except writeLine, which
     * relies on its callers having done so.
     */
    public static BufferedWriter logWriter = null;
    public static String logPath = null;
    public static Timer timer = null;
    /**
     * Wall-clock start in milliseconds; endSession divides the elapsed time by 1000 to get whole
     * seconds.
     */
    public static long sessionStartMs = 0;
    public static int totalFrameCount = 0;
    /**
     * -1 means unknown; endSession reports a drop only when both the start and end readings are
     * non-negative.
     */
    public static int batteryStart = -1;

    // CPU采样辅助
    public static long lastCpuTotal = 0;
    /**
     * Previous /proc snapshot for cpuUsagePercent; lastCpuTotal staying 0 marks that no earlier
     * sample exists, so the first reading yields 0.
     */
    public static long lastCpuProcess = 0;
    /**
     * Frame count and wall-clock time at the last sampleSystemMetrics call, which give the FPS
     * over each interval.
     */
    public static int lastFrameCount = 0;
    public static long lastFrameTimestamp = 0;

    /**
     * @return 性能日志是否开启
     */
    public static boolean isEnabledFor(Context context) {
        // With a usable application context the answer comes from isSupported, which returns
        // false; sEnabled decides only when the context or its application context is null.
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext != null) {
            return isSupported(appContext);
        }
        return sEnabled;
    }

    /**
     * 切换记录状态，并通过 controller worker 串行化开关副作用。
     *
     * @param context  Activity context（用于保存状态）
     * @param enabled  目标状态
     * @param trigger  触发来源
     */
    public static void setEnabledAsync(Context context, boolean enabled, String trigger) {
        final boolean target = enabled;
        // Written at once on the caller thread so frame threads see the new state immediately,
        // before the queued work runs.
        sEnabled = target;
        final Context appContext = context == null ? null : context.getApplicationContext();
        // Clears only the calling thread's frame; other threads stop recording through their
        // sEnabled checks.
        if (!target) CURRENT_FRAME.remove();
        // With no context nothing is queued, so sEnabled keeps the target value.
        if (appContext == null) return;
        // The queued disableLogging ignores target and sets sEnabled to false, so once the worker
        // runs the state ends disabled. Queuing keeps the caller from blocking on the class lock
        // and file closing.
        CONTROL_EXECUTOR.execute(() -> disableLogging(appContext, target, trigger));
    }

    /**
     * 性能日志是否可用。
     */
    public static boolean isSupported(Context context) {
        // 永久禁用
        return false;
    }

    // ==================== 内部方法 ====================

    /**
     * 单帧记录。
     *
     * 在单帧内部按名称汇总多个步骤的耗时和计数，结束时整体写入日志。
     */
    public static final class FrameRecord {

        public final long frameId;
        public final long startNanos;
        public final String source;
        public final int width;
        public final int height;
        /**
         * Insertion order keeps the report's step lines in the order each step name first
         * appeared; keys are cleaned names, so names that differ only in surrounding spaces merge.
         */
        public final LinkedHashMap<String, StepStat> steps = new LinkedHashMap<>();
        public final LinkedHashMap<String, Integer> counters = new LinkedHashMap<>();
        /**
         * One line per addStep call, capped at 200 so a busy frame cannot grow its report without
         * bound.
         */
        public final List<String> notes = new ArrayList<>();
        /**
         * Once true, every add is ignored and finish does nothing; read and written only under
         * this record's monitor.
         */
        public boolean finished = false;

        public FrameRecord(long frameId, String source, int width, int height, long startNanos) {
            this.frameId = frameId;
            // beginFrame already sanitized the source, and cleaning again is harmless because
            // sanitizeLine gives the same result for an already clean string.
            this.source = cleanLabel(source);
            this.width = width;
            this.height = height;
            this.startNanos = startNanos;
        }

        /**
         * Synchronized because a record handed to another thread through swapCurrentFrame may be
         * updated from more than one thread.
         */
        public synchronized void addCounter(String name, int value) {
            if (finished) return;
            String clean = cleanLabel(name);
            // Values accumulate per cleaned name; for example adding 2 then 3 to "hits" gives
            // hits=5. Negative values subtract.
            counters.put(clean, counters.getOrDefault(clean, 0) + value);
        }

        public synchronized void addStep(String name, long costMs, String detail) {
            if (finished) return;

            String safeName = cleanLabel(name);
            // Negative durations are clamped to 0 so totals and maxima cannot shrink.
            long safeCost = Math.max(0L, costMs);
            StepStat stat = steps.computeIfAbsent(safeName, key -> new StepStat());
            // record returns the 1-based sample number, giving note lines such as
            // "stage1.infer(...)#2 cost=15ms".
            int sample = stat.record(safeCost, detail);
            StringBuilder sb = new StringBuilder(96);
            sb.append(stepLabel(safeName))
                    .append('#').append(sample)
                    .append(" cost=").append(safeCost).append("ms");
            if (detail != null && !detail.trim().isEmpty()) {
                sb.append(" detail=").append(cleanLabel(detail));
            }
            // Past the cap only the aggregate StepStat keeps growing; the per-call detail lines
            // are dropped.
            if (notes.size() < 200) {
                notes.add(sb.toString());
            }
        }

        public synchronized void finish(String statusName, String detail) {
            if (finished) return;
            // Set before building the report so a second or nested call returns at once instead of
            // writing the frame twice.
            finished = true;
            try {
                // Measured with the same clock helper that produced startNanos in beginFrame.
                long totalCost = elapsedMillis(startNanos);
                String finalStatus = cleanLabel(statusName);
                String report = buildReport(totalCost, finalStatus, detail);
                reportFrame(this, report, totalCost, finalStatus);
            } finally {
                // Clears the holder only when this record is the current frame, so finishing a
                // record swapped in elsewhere leaves that thread's context alone.
                if (currentFrameHolder().get() == this) {
                    currentFrameHolder().remove();
                }
            }
        }

        /**
         * Header line first, then one line per StepStat, then the notes. Every line carries the
         * frame id prefix because writeFrameReport splits the text on newlines and writes each
         * line separately.
         */
        public final String buildReport(long totalCost, String statusName, String detail) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("[帧#").append(frameId).append("] ")
                    .append(formatNow())
                    .append(" | source=").append(source)
                    .append(" | size=").append(width).append('x').append(height)
                    .append(" | total=").append(Math.max(0L, totalCost)).append("ms")
                    .append(" | status=").append(cleanLabel(statusName))
                    .append(" | counters=").append(countersText());
            // A null or blank detail leaves the header without a detail field.
            if (detail != null && !detail.trim().isEmpty()) {
                sb.append(" | detail=").append(cleanLabel(detail));
            }
            for (Map.Entry<String, StepStat> entry : steps.entrySet()) {
                sb.append('\n').append("[帧#").append(frameId).append("][步骤] ")
                        .append(stepLabel(entry.getKey())).append(' ')
                        .append(entry.getValue().describe());
            }
            for (String note : notes) {
                sb.append('\n').append("[帧#").append(frameId).append("][明细] ").append(note);
            }
            return sb.toString();
        }

        /**
         * Compact one-line form sent to AppLogger, while the full report goes to the file.
         */
        public final String summaryLine(long totalCost, String statusName) {
            return "[帧#" + frameId + "] total=" + Math.max(0L, totalCost) + "ms"
                    + " status=" + cleanLabel(statusName)
                    + " slow=" + slowestSteps(4)
                    + " counters=" + countersText();
        }

        /**
         * Sorts a copy by totalMs, largest first, and treats a limit below 1 as 1. Steps a=5,
         * b=12, c=3 with limit 2 give {b=12ms, a=5ms}. List.sort is stable, so ties keep insertion
         * order.
         */
        public final String slowestSteps(int limit) {
            if (steps.isEmpty()) return "{}";
            List<Map.Entry<String, StepStat>> values = new ArrayList<>(steps.entrySet());
            values.sort((left, right) -> Long.compare(right.getValue().totalMs, left.getValue().totalMs));
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            int max = Math.min(Math.max(1, limit), values.size());
            for (int i = 0; i < max; i++) {
                if (i > 0) sb.append(", ");
                Map.Entry<String, StepStat> entry = values.get(i);
                sb.append(stepLabel(entry.getKey()))
                        .append('=')
                        .append(entry.getValue().totalMs)
                        .append("ms");
            }
            sb.append('}');
            return sb.toString();
        }

        public final String countersText() {
            // An empty map prints "{}", matching slowestSteps, so the summary format stays the
            // same.
            if (counters.isEmpty()) return "{}";
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Integer> entry : counters.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * Static entry used by writeFrameReport to build the AppLogger line.
         */
        public static String summaryOf(FrameRecord frame, long totalCost, String statusName) {
            return frame.summaryLine(totalCost, statusName);
        }
    }

    /**
     * 单个步骤在一帧内的累计统计。
     */
    public static final class StepStat {

        /**
         * Fields are updated without their own lock; FrameRecord calls record only while holding
         * its monitor.
         */
        public int count;
        public long totalMs;
        public long maxMs;
        public String lastDetail;

        public String describe() {
            int samples = count;
            // Integer division truncates: a total of 10 ms over 3 samples gives avg=3ms, and zero
            // samples give 0.
            long avgMs = samples <= 0 ? 0L : totalMs / samples;
            StringBuilder sb = new StringBuilder(96);
            sb.append("count=").append(count)
                    .append(" total=").append(totalMs).append("ms")
                    .append(" avg=").append(avgMs).append("ms")
                    .append(" max=").append(maxMs).append("ms");
            String last = lastDetail;
            if (last != null && !last.isEmpty()) {
                sb.append(" last=").append(lastDetail);
            }
            return sb.toString();
        }

        /**
         * Only a non-blank detail replaces lastDetail, so an earlier detail survives later calls
         * without one.
         */
        public int record(long costMs, String detail) {
            count++;
            totalMs += costMs;
            maxMs = Math.max(maxMs, costMs);
            if (detail != null && !detail.trim().isEmpty()) {
                lastDetail = cleanLabel(detail);
            }
            return count;
        }
    }

    public static String sanitizeLine(String value) {
        // Null or blank input becomes "unknown". CR and LF become spaces so a label cannot break a
        // report line, which matters because writeFrameReport splits reports on newlines.
        if (value == null || value.trim().isEmpty()) return "unknown";
        return value.trim().replace('\n', ' ').replace('\r', ' ');
    }
    /**
     * 给步骤名补充友好说明；name 本身是聚合 key。
     */
    public static String labelStep(String name) {
        // The raw name remains the aggregation key; a known name gets its description in
        // parentheses, such as "ocr.sync(...)", and an unknown name is returned cleaned but
        // otherwise unchanged.
        String cleanName = sanitizeLine(name);
        String description = stageDescription(cleanName);
        if (description == null || description.isEmpty()) {
            return cleanName;
        }
        return cleanName + "(" + description + ")";
    }

    public static String stageDescription(String name) {
        // String switch matches exactly and is case-sensitive. The argument is already cleaned and
        // never null here, and the default null means no description is added.
        switch (name) {
            case "imageToBitmap.total":
                return "截图帧转Bitmap总耗时";
            case "imageToBitmap.cropRealSize":
                return "裁掉行对齐padding";
            case "imageToBitmap.copyPixels":
                return "Image像素拷贝到Bitmap";

            case "crop.detection":
                return "检测框ROI裁切";
            case "crop.verticalFraction":
                return "纵向比例区域裁切";
            case "crop.leftRegion":
                return "左侧区域裁切";
            case "crop.relativeRegion":
                return "相对区域裁切";
            case "imageToBitmap.createPaddedBitmap":
                return "创建带行对齐的临时Bitmap";

            case "stage1.infer":
                return "stage1 YOLO推理";
            case "stage1.letterbox":
                return "整图缩放补边到960";
            case "stage1.mapFilterNms":
                return "检测框映射过滤NMS";
            case "stage1.updateFlags":
                return "更新局内状态标记";

            case "stage2.batchClassify":
                return "stage2棋子批量分类";
            case "stage2.buildRoiCoords":
                return "构建棋子ROI坐标";
            case "stage2.parseResultsAndStars":
                return "解析棋子分类和星级";

            case "star.cropPieceBitmap":
                return "裁切棋子星级区域";
            case "star.detectRaw":
                return "星级颜色识别";

            case "detector.commitResults":
                return "提交检测结果";

            case "rune.cropTopBitmap":
                return "裁切顶部符文区域";
            case "rune.splitByColor":
                return "符文区域按颜色拆槽";
            case "rune.matchSlot":
                return "符文槽位匹配";

            case "prep.recognizeHp":
                return "识别血量";
            case "prep.recognizeLevel":
                return "识别等级";
            case "prep.recognizeGoldShop":
                return "识别金币和商店状态";
            case "prep.matchRuneAugments":
                return "备战符文识别";
            case "prep.updateStats":
                return "更新备战统计";
            case "prep.updateStats.inner":
                return "备战统计内部识别";
            case "streak.templateMatch":
                return "连胜连败模板匹配";
            case "ocr.stage.total":
                return "阶段OCR总耗时";
            case "ocr.stageLoop":
                return "阶段OCR候选循环";
            case "ocr.filterExperience":
                return "经验区域OCR预处理";
            case "ocr.filterGold":
                return "金币区域OCR预处理";
            case "ocr.sync":
                return "同步OCR等待";

            case "streak.cropTopHalf":
                return "裁切顶部连胜区域";
            case "streak.cropIconRoi":
                return "裁切连胜连败图标";
            case "streak.cropTopOcr":
                return "裁切顶部OCR区域";

            case "gold.cropBottomHalf":
                return "裁切底部金币区域";

            case "orchestrator.onFrame":
                return "业务状态整理和主动触发";

            case "plugin.readLatestState":
                return "读取插件最新识别状态";
            case "plugin.processFrame":
                return "插件处理整帧";

            case "runeSelection.computeSlotRects":
                return "计算符文选择槽位";

            case "tftPlugin.visionAnalyze":
                return "金铲铲视觉分析";
            case "tftPlugin.readSummary":
                return "读取视觉摘要";
            case "tftPlugin.collectOrchestratorInputs":
                return "收集业务状态输入";

            case "visionAnalyzer.detectorDetect":
                return "检测器分析整帧";
            case "visionAnalyzer.readDetectorState":
                return "读取检测器状态";
            case "visionAnalyzer.phaseAndMemory":
                return "阶段判断和记忆更新";
            case "visionAnalyzer.buildPrepareSnapshot":
                return "构装备战快照";
            case "visionAnalyzer.commitLatest":
                return "提交最新视觉快照";

            case "projection.imageToBitmap":
                return "投屏帧转Bitmap";
            case "projection.bitmapRecycle":
                return "回收本帧Bitmap";
            case "projection.notifyTtsReady":
                return "通知语音链路可用";

            case "preview.total":
                return "投屏预览绘制总耗时";
            case "preview.lockCanvas":
                return "锁定预览画布";
            case "preview.drawDisplayImage":
                return "绘制投屏预览";
            case "preview.unlockCanvasAndPost":
                return "提交预览画布";

            default:
                return null;
        }
    }

    public static synchronized void writeFrameReport(FrameRecord frame, String report,
                                                     long totalCostMs, String statusName) {
        // Does nothing without an open session, so finished frames are dropped silently when no
        // writer exists.
        if (logWriter == null || frame == null || report == null) return;
        try {
            // Each line goes through writeLine so the platform line separator is used; the writer
            // is flushed once per frame.
            String[] lines = report.split("\\n");
            for (String line : lines) {
                writeLine(line);
            }
            logWriter.flush();
            // After the file write, a one-line summary also goes to the app log; an IOException
            // from the flush skips it.
            AppLogger.info(TAG, FrameRecord.summaryOf(frame, totalCostMs, statusName));
        } catch (IOException e) {
            AppLogger.error(TAG, "写入帧级性能日志失败", e);
        }
    }

    /**
     * Thin indirections that FrameRecord calls instead of touching the statics directly.
     */
    public static ThreadLocal<FrameRecord> currentFrameHolder() {
        return CURRENT_FRAME;
    }

    public static String stepLabel(String name) {
        return labelStep(name);
    }

    public static String cleanLabel(String value) {
        return sanitizeLine(value);
    }

    public static String formatNow() {
        return timestamp();
    }

    public static void reportFrame(FrameRecord frame, String report, long totalCostMs, String statusName) {
        writeFrameReport(frame, report, totalCostMs, statusName);
    }

    /**
     * 给当前帧的计数器加 1。
     */
    public static void incrementCounter(String name) {
        addCounter(name, 1);
    }

    /**
     * 给当前帧的计数器加 value。
     */
    public static void addCounter(String name, int value) {
        // Does nothing when logging is off or this thread has no current frame.
        if (!sEnabled) return;
        FrameRecord frame = CURRENT_FRAME.get();
        if (frame != null) {
            frame.addCounter(name, value);
        }
    }

    /**
     * 记录当前帧某个步骤的耗时。
     *
     * @param name   步骤名称
     * @param costMs 耗时（ms）
     * @param detail 详情字符串
     */
    public static void addTiming(String name, long costMs, String detail) {
        if (!sEnabled) return;
        FrameRecord frame = CURRENT_FRAME.get();
        if (frame != null) {
            frame.addStep(name, costMs, detail);
        }
    }

    /**
     * 开始一帧推理记录。
     *
     * 创建后会放入 ThreadLocal，后续耗时统计会通过 addTiming 写入这里。
     */
    public static FrameRecord beginFrame(String source, int width, int height) {
        // When disabled, a stale frame left on this thread is dropped and null is returned, so
        // callers must handle a null record.
        if (!sEnabled) {
            CURRENT_FRAME.remove();
            return null;
        }
        // Ids are used up only for frames that are actually recorded.
        long frameId = FRAME_ID_SEQ.incrementAndGet();
        String cleanSource = sanitizeLine(source);
        FrameRecord frame = new FrameRecord(frameId, cleanSource,
                width, height, elapsedNanos());
        // Replaces any earlier frame on this thread without finishing it; that record is never
        // reported unless someone calls finish on it.
        CURRENT_FRAME.set(frame);
        return frame;
    }

    /**
     * 临时切换当前线程的帧上下文。
     *
     * 关闭状态下不改 ThreadLocal。
     *
     * @param rebuildFrame 切换期间用作上下文的帧；为 null 时不切换
     * @return 原有帧（可能为 null），调用结束后传给 restoreCurrentFrame 还原
     */
    public static FrameRecord swapCurrentFrame(FrameRecord rebuildFrame) {
        // When disabled, the current frame is returned without any change, so a paired
        // restoreCurrentFrame puts back the same value.
        if (!sEnabled) return CURRENT_FRAME.get();
        ThreadLocal<FrameRecord> holder = CURRENT_FRAME;
        FrameRecord previous = holder.get();
        // A null argument keeps the current frame in place but still returns it for the restore.
        if (rebuildFrame != null) {
            holder.set(rebuildFrame);
        }
        return previous;
    }

    /**
     * 还原当前线程的帧上下文；为 null 时清除。
     */
    public static void restoreCurrentFrame(FrameRecord frame) {
        // Pass the value returned by swapCurrentFrame, ideally in a finally block; null means the
        // thread had no frame, so the holder is cleared.
        if (frame != null) {
            CURRENT_FRAME.set(frame);
            return;
        }
        CURRENT_FRAME.remove();
    }

    public static FrameRecord getCurrentFrame() {
        return CURRENT_FRAME.get();
    }

    public static long elapsedNanos() {
        Boolean supported = sElapsedRealtimeSupported;
        // After one failure, later calls skip the try block and use System.nanoTime directly.
        if (Boolean.FALSE.equals(supported)) {
            return System.nanoTime();
        }
        try {
            long value = SystemClock.elapsedRealtimeNanos();
            // Written only on the first success, which avoids repeated volatile writes.
            if (supported == null) sElapsedRealtimeSupported = Boolean.TRUE;
            return value;
        } catch (RuntimeException e) {
            // Any RuntimeException from the platform clock switches this and all later calls to
            // System.nanoTime.
            sElapsedRealtimeSupported = Boolean.FALSE;
            return System.nanoTime();
        }
    }

    public static long elapsedMillis(long startNanos) {
        // Truncates toward zero and clamps at 0; 2,999,999 ns gives 2 ms.
        return Math.max(0L, (elapsedNanos() - startNanos) / 1_000_000L);
    }

    public static synchronized void disableLogging(Context context, boolean enabled, String trigger) {
        // 性能日志永久禁用：无论目标状态如何，都关闭并持久化为关闭
        sEnabled = false;
        if (context != null) {
            persistEnabled(context, false);
        }
        endSession();
        // When run on the control worker, this clears the worker's own thread-local, not the frame
        // threads'.
        CURRENT_FRAME.remove();
        AppLogger.info("PerfLogger", "性能日志开关: ".concat("关闭"));
    }

    public static void persistEnabled(Context context, boolean enabled) {
        // 写入失败时忽略，不打断关闭流程。
        try {
            // apply() writes asynchronously, and any Throwable is swallowed so closing still runs.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_ENABLED, enabled)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 初始化日志。当前永久禁用：只关闭开关并结束已有会话，不创建文件、不开定时器。
     *
     * @param context   Activity context
     * @param component 组件名称
     */
    public static synchronized void initialize(Context context, String component) {
        // Context and component are not used; this only switches off and closes any open session.
        sEnabled = false;
        endSession();
    }

    /**
     * 记录标记事件。
     */
    public static synchronized void logEvent(String eventName) {
        // When enabled, the event always reaches AppLogger; the file line is written only while a
        // session is open.
        if (!sEnabled) {
            return;
        }
        AppLogger.info(TAG, "[事件] " + eventName);
        if (logWriter == null) return;
        writeLine("[事件] " + timestamp() + " | " + eventName);
        try {
            logWriter.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * 记录会话结束信息。
     */
    public static synchronized void endSession() {
        // Returns at once without a writer, so repeated calls do nothing after the first one.
        if (logWriter == null) return;

        // The timer is stopped before the final sample and close.
        cancelTimer();

        // 最后再采一次系统指标
        sampleSystemMetrics();

        // Whole seconds since sessionStartMs, truncated.
        long durationSec = (System.currentTimeMillis() - sessionStartMs) / 1000;
        // Read before sAppContext is cleared below, because batteryLevel needs that context.
        int endBat = batteryLevel();
        // A start of 80 and an end of 73 give 7; if either reading is unknown the result is -1 and
        // the summary prints the unknown text.
        int batDrop = (batteryStart >= 0 && endBat >= 0) ? (batteryStart - endBat) : -1;

        writeLine("");
        writeLine("========================================");
        writeLine("  会话结束");
        writeLine("  总帧数: " + totalFrameCount);
        writeLine("  运行时长: " + durationSec + "秒");
        writeLine("  结束电量: " + endBat + "%");
        writeLine("  耗电量: " + (batDrop >= 0 ? batDrop + "%" : "未知"));
        writeLine("========================================");

        try {
            logWriter.flush();
            logWriter.close();
            AppLogger.info(TAG, "性能日志已保存: " + logPath
                    + " (共 " + totalFrameCount + " 帧, 耗电 " + batDrop + "%)");
        } catch (IOException e) {
            AppLogger.error(TAG, "关闭性能日志失败", e);
        }
        // Reset even when close failed, so the session counts as ended and later writers return
        // early.
        logWriter = null;
        sAppContext = null;
        logPath = null;
    }

    /**
     * 采集系统指标并写入日志。
     */
    public static synchronized void sampleSystemMetrics() {
        if (logWriter == null) return;
        try {
            float cpuPercent = cpuUsagePercent();
            long now = System.currentTimeMillis();
            // Both baselines start at 0, so the first call measures from the epoch and yields an
            // FPS near zero.
            long dt = now - lastFrameTimestamp;
            int df = totalFrameCount - lastFrameCount;
            // For example, 45 frames over 1500 ms gives 30.0; a non-positive interval gives 0.
            float fps = dt > 0 ? (df * 1000f / dt) : 0;
            // Baselines move forward on every call, so each line covers only the time since the
            // previous sample.
            lastFrameCount = totalFrameCount;
            lastFrameTimestamp = now;

            Runtime rt = Runtime.getRuntime();
            // Used Java heap is the allocated total minus its free part, in KB.
            long javaUsedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
            long javaMaxKb = rt.maxMemory() / 1024;
            long nativeKb = Debug.getNativeHeapAllocatedSize() / 1024;
            long psskb = memoryPssKb();
            int bat = batteryLevel();
            float batteryTempCelsius = batteryTemperature();
            float cpuTempCelsius = cpuTemperature();

            // Locale.US fixes '.' as the decimal separator. Helpers that cannot read a value
            // report -1, which is printed as-is.
            String line = String.format(Locale.US,
                    "[系统] %s | 推理FPS=%.1f | CPU占用=%.1f%% | Java堆=%dKB/%dKB | Native堆=%dKB | PSS=%dKB | 电量=%d%% | 电池温度=%.1f℃ | CPU温度=%.1f℃",
                    timestamp(), fps, cpuPercent, javaUsedKb, javaMaxKb, nativeKb, psskb, bat,
                    batteryTempCelsius, cpuTempCelsius);
            writeLine(line);
            logWriter.flush();
        } catch (Exception e) {
            AppLogger.error(TAG, "采集系统指标失败", e);
        }
    }

    // ==================== 工具方法 ====================

    public static void writeLine(String line) {
        // Only IOException is caught; callers must confirm that logWriter is non-null first.
        try {
            logWriter.write(line);
            logWriter.newLine();
        } catch (IOException e) {
            AppLogger.error(TAG, "写入日志失败", e);
        }
    }

    public static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static String timestamp() {
        synchronized (TIME_FMT) {
            return TIME_FMT.format(new Date());
        }
    }

    public static float cpuUsagePercent() {
        try {
            // The first line of /proc/stat holds the aggregate cpu jiffies; fields 1 to 7 are
            // summed as the total.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String line = reader.readLine();
            reader.close();
            String[] parts = line.split("\\s+");
            long total = 0;
            for (int i = 1; i <= 7 && i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            int pid = android.os.Process.myPid();
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            line = reader.readLine();
            reader.close();
            parts = line.split("\\s+");
            // Indices 13 and 14 of the per-process stat line are its user and system times in the
            // same tick units.
            long processTime = Long.parseLong(parts[13]) + Long.parseLong(parts[14]);
            float usage = 0;
            if (lastCpuTotal > 0) {
                long dt = total - lastCpuTotal;
                long dp = processTime - lastCpuProcess;
                // For example, a total delta of 400 ticks with a process delta of 30 gives 7.5%.
                // Any read or parse failure returns -1.
                if (dt > 0) usage = (float) dp / dt * 100f;
            }
            lastCpuTotal = total;
            lastCpuProcess = processTime;
            return usage;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int batteryLevel() {
        try {
            if (sAppContext == null) return -1;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for this sticky broadcast returns the last battery
            // intent without keeping a registration.
            Intent intent = sAppContext.registerReceiver(null, ifilter);
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // The level is scaled to a percentage, so level 45 with scale 50 gives 90.
                    return (int) (level * 100f / scale);
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public static float batteryTemperature() {
        try {
            if (sAppContext == null) return -1;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = sAppContext.registerReceiver(null, ifilter);
            if (intent != null) {
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // The extra is in tenths of a degree, so 312 becomes 31.2.
                if (temperature >= 0) return temperature / 10f;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public static float cpuTemperature() {
        String[] paths = {
                "/sys/class/thermal/thermal_zone0/temp",
                "/sys/class/thermal/thermal_zone1/temp",
                "/sys/devices/virtual/thermal/thermal_zone0/temp"
        };
        // Tries each path in order. Readings above 1000 are treated as millidegrees, so 42000
        // becomes 42.0. Values outside the open range 0 to 150 fall through to the next path, and
        // -1 is returned if none qualifies.
        for (String path : paths) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(path));
                String value = reader.readLine();
                reader.close();
                if (value == null) continue;
                float temperature = Float.parseFloat(value.trim());
                if (temperature > 1000f) temperature = temperature / 1000f;
                if (temperature > 0f && temperature < 150f) return temperature;
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    public static long memoryPssKb() {
        try {
            if (sAppContext == null) return -1;
            ActivityManager am = (ActivityManager) sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
            if (memoryInfo != null && memoryInfo.length > 0) {
                // Total PSS in KB for this process alone, since only its own pid is queried.
                return memoryInfo[0].getTotalPss();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

}
