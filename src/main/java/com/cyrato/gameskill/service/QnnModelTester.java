/*
 * Wraps JNI calls into the native vision library for batch ROI classification, object detection,
 * whole-image classification and clearing cached serialized sessions. Each inference entry point
 * and clearSession first checks DeviceSupport. The native work then runs inside a
 * QnnSerialCoordinator lambda under the "qnn_model1" key. Inside that lambda, initPaths fills the
 * static path fields before they are passed to native code. Failures are logged, passed to
 * reportFailure where a context exists, and returned as null. Every inference lambda ends in
 * releaseSessionAfterUse, which clears the model's session only while releaseAfterUse is set.
 */
package com.cyrato.gameskill.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.cyrato.gameskill.modeldownload.DeviceSupport;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppLogger;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.ImageResult;
import unnamed.PerfTracer;
import unnamed.QnnDiagnostics;
import unnamed.QnnSerialCoordinator;
import unnamed.ThreadSnapshots;

/** 视觉模型 QNN 推理封装。 */
public abstract class QnnModelTester {
    /**
     * Read by releaseSessionAfterUse on coordinator threads and written through
     * setReleaseAfterUse, hence volatile; the default false keeps sessions cached between calls.
     */
    public static volatile boolean releaseAfterUse = false;
    static {
        // Runs once at class initialization; every native method declared below binds against this
        // library.
        System.loadLibrary("gameskill_qnn");
    }

    /**
     * Absolute app files directory, filled once by initPaths and passed to every native inference
     * and single-session clear call.
     */
    public static String filesDir;
    public static String nativeLibraryDir;

    /**
     * Unlike the other entry points, this skips the DeviceSupport check and returns silently on a
     * null context; the reason is only used in the log line after normalizeReason.
     */
    public static void clearAllSessions(Context context, String reason) {
        if (context == null) return;
        try {
            // Runs as a coordinator action under the same "qnn_model1" key as the inference calls,
            // rather than through runNormal.
            QnnSerialCoordinator.runAction("qnn_model1", "vision-clear-all",
                    () -> {
                        initPaths(context);
                        nativeClearAllSerializedSessions();
                        AppLogger.info("QnnModelTester", "Cleared all vision QNN sessions, reason=" + normalizeReason(reason));
                    });
        } catch (UnsatisfiedLinkError e) {
            AppLogger.error("QnnModelTester", "clear all vision sessions failed: native library", e);
        } catch (Exception e) {
            AppLogger.error("QnnModelTester", "clear all vision sessions failed", e);
        }
    }

    /**
     * On an unsupported device this returns before touching the coordinator, so no native code is
     * reached.
     */
    public static void clearSession(Context context, String modelName, String modelSuffix) {
        if (!DeviceSupport.isSupported()) {
            AppLogger.info("QnnModelTester", "Skip serialized QNN session clear on unsupported device, soc=" + DeviceSupport.socModel());
            return;
        }
        try {
            QnnSerialCoordinator.runAction("qnn_model1",
                    "vision-clear:" + modelName,
                    () -> {
                        initPaths(context);
                        // The before/after analytics events bracket the native clear, so a missing
                        // "after" event marks a clear that threw.
                        AnalyticsLogger.logEvent("vision_qnn", "session.clear.before", "model="
                                + AnalyticsLogger.modelLabel(modelName, modelSuffix));
                        nativeClearSerializedSession(filesDir, nativeLibraryDir, modelName, modelSuffix);
                        AnalyticsLogger.logEvent("vision_qnn", "session.clear.after", "model="
                                + AnalyticsLogger.modelLabel(modelName, modelSuffix));
                        AppLogger.info("QnnModelTester", "Cleared cached serialized session: "
                                + "model=" + modelName + ", graph=" + modelSuffix);
                    });
        } catch (UnsatisfiedLinkError e) {
            AppLogger.error("QnnModelTester", "clear serialized session failed: native library", e);
        } catch (Exception e) {
            AppLogger.error("QnnModelTester", "clear serialized session failed", e);
        }
    }

    /** 用完后释放视觉模型会话（仅在开启 releaseAfterUse 时）。 */
    public static void releaseSessionAfterUse(String modelName, String modelSuffix) {
        // Callers invoke this unconditionally from finally blocks, so this flag check is what
        // keeps sessions cached by default.
        if (!releaseAfterUse) {
            return;
        }
        // This relies on initPaths having already run earlier in the same coordinator lambda,
        // because filesDir and nativeLibraryDir are used as they are.
        try {
            nativeClearSerializedSession(filesDir, nativeLibraryDir, modelName, modelSuffix);
            AppLogger.info("QnnModelTester", "Released vision QNN session after use: "
                    + "model=" + modelName + ", graph=" + modelSuffix);
        } catch (Throwable t) {
            AppLogger.warning("QnnModelTester", "release vision session after use failed: "
                    + modelName + "/" + modelSuffix + ": " + describeError(t));
        }
    }

    /** 初始化文件路径 */
    public static void initPaths(Context context) {
        // Each field is written only while null, so the first context passed wins; a null context
        // throws NullPointerException only while a field is still unset.
        if (filesDir == null) {
            filesDir = context.getFilesDir().getAbsolutePath();
        }
        if (nativeLibraryDir == null) {
            nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        }
    }

    /**
     * 批量分类推理：对 ROI 列表批量推理
     *
     * @param context Android Context
     * @param bitmap  输入图片
     * @param rois    ROI 坐标数组
     * @param roiCount ROI 数量
     * @return 返回 float 数组：[totalMs, npuMs, returnedRoi, ...] 或 null
     */
    public static float[] batchClassify(Context context, Bitmap bitmap, float[] rois, int roiCount, String modelName, String modelSuffix) {
        // Returns null without tracing or reporting, so callers cannot tell an unsupported device
        // from a failed inference.
        if (!DeviceSupport.isSupported()) {
            AppLogger.info("QnnModelTester", "Skip serialized QNN batch classification on unsupported device, soc=" + DeviceSupport.socModel());
            return null;
        }
        // The trace starts before the coordinator call, so its timing includes any wait inside
        // QnnSerialCoordinator as well as native time.
        PerfTracer.Trace trace = PerfTracer.start("qnn_serialized_batch", "batch_classify",
                "model=" + modelName + ", graph=" + modelSuffix + ", roiCount=" + roiCount);
        try {
            float[] raw = QnnSerialCoordinator.runNormal("qnn_model1",
                    "vision-batch:" + modelName,
                    () -> {
                        initPaths(context);
                        AssetManager mgr = context.getAssets();
                        try {
                            ThreadSnapshots.logThreadSnapshot("vision-batch.native.before",
                                    "qnn_model1", modelName, Thread.currentThread());
                            float[] result = nativeInferSerializedBatchClassify(
                                    mgr, filesDir, nativeLibraryDir,
                                    bitmap, rois, roiCount, modelName, modelSuffix);
                            ThreadSnapshots.logThreadSnapshot("vision-batch.native.after",
                                    "qnn_model1", modelName, Thread.currentThread());
                            // At least three floats are needed so that indices 0 to 2 can be read
                            // safely when the trace is finished below; anything after index 2 is
                            // returned to the caller untouched.
                            if (result == null || result.length < 3) {
                                AppLogger.error("QnnModelTester", "batch classify failed: native returned null, model=" + modelName);
                                reportFailure(context, modelName, modelSuffix, "batch-null");
                                return null;
                            }
                            return result;
                        } finally {
                            // Runs whether the native call returns, fails the length check or
                            // throws.
                            releaseSessionAfterUse(modelName, modelSuffix);
                        }
                    });
            // The lambda's failure branch has already logged and reported, so only the trace is
            // closed here.
            if (raw == null) {
                trace.finishEmpty("native returned null");
                return null;
            }
            // raw[2] holds the returned ROI count as a float and is cast to an int only for the
            // trace text.
            trace.finish("totalMs=" + raw[0] + ", npuMs=" + raw[1] + ", returnedRoi=" + (int) raw[2]);
            return raw;
        } catch (UnsatisfiedLinkError e) {
            trace.fail(e);
            AppLogger.error("QnnModelTester", "batch classify failed: native library", e);
            reportFailure(context, modelName, modelSuffix, "batch-native-lib");
            return null;
        } catch (Exception e) {
            trace.fail(e);
            AppLogger.error("QnnModelTester", "batch classify failed", e);
            reportFailure(context, modelName, modelSuffix, "batch-exception");
            return null;
        }
    }

    /**
     * 检测推理：运行序列化 QNN 检测引擎，返回检测框列表。
     *
     * @param context      Android Context
     * @param bitmap       输入图片
     * @param modelName    模型名
     * @param modelSuffix  图名
     * @return 检测结果，或 null 表示推理失败
     */
    public static DetectionResult detect(Context context, Bitmap bitmap,
                                          String modelName, String modelSuffix) {
        // Passes false for useRgbInput, the default input format for the native detector.
        return detectWithInputFormat(context, bitmap, modelName, modelSuffix, false);
    }

    public static DetectionResult detectWithInputFormat(Context context, Bitmap bitmap,
                                                         String modelName, String modelSuffix,
                                                         boolean useRgbInput) {
        if (!DeviceSupport.isSupported()) {
            AppLogger.info("QnnModelTester", "Skip serialized QNN detection on unsupported device, soc=" + DeviceSupport.socModel());
            return null;
        }
        // The size text tolerates a null bitmap, so tracing itself cannot throw before the
        // coordinator call.
        PerfTracer.Trace trace = PerfTracer.start("qnn_serialized_detection", "detect",
                "model=" + modelName + ", graph=" + modelSuffix
                        + ", size=" + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight())
                        + ", rgbInput=" + useRgbInput);
        try {
            DetectionResult result = QnnSerialCoordinator.runNormal("qnn_model1",
                    "vision-detection:" + modelName,
                    () -> {
                        initPaths(context);
                        AssetManager mgr = context.getAssets();
                        try {
                            ThreadSnapshots.logThreadSnapshot("vision-detection.native.before",
                                    "qnn_model1", modelName, Thread.currentThread());
                            float[] detResult = nativeInferSerializedDetectionsForModel(
                                    mgr, filesDir, nativeLibraryDir, bitmap,
                                    modelName, modelSuffix, useRgbInput);
                            ThreadSnapshots.logThreadSnapshot("vision-detection.native.after",
                                    "qnn_model1", modelName, Thread.currentThread());
                            // The native array is [inferMs, detCount, then 8 floats per box], so
                            // fewer than 2 floats means even the header is missing.
                            if (detResult == null || detResult.length < 2) {
                                AppLogger.error("QnnModelTester", "serialized detection inference failed: native returned null, model=" + modelName);
                                reportFailure(context, modelName, modelSuffix, "detect-null");
                                return null;
                            }

                            // The native timing is rounded to whole milliseconds; it excludes any
                            // coordinator wait, which only the trace measures.
                            long inferMs = Math.round(detResult[0]);
                            int detCount = Math.round(detResult[1]);
                            List<DetectionBox> dets = new ArrayList<>();
                            // Boxes start right after the two header floats. In each box the first
                            // float is rounded to an int and the next seven go to DetectionBox
                            // unchanged.
                            int off = 2;
                            for (int i = 0; i < detCount; i++) {
                                // Stops once a box's last slot (off + 7) would lie past the end of
                                // the array. For example, with length 18: off=2 reads 2..9, off=10
                                // reads 10..17, and off=18 breaks. An overstated detCount
                                // therefore yields fewer boxes instead of an index exception.
                                if (off + 7 >= detResult.length) {
                                    break;
                                }
                                dets.add(new DetectionBox(
                                        Math.round(detResult[off]),
                                        detResult[off + 1], detResult[off + 2],
                                        detResult[off + 3], detResult[off + 4],
                                        detResult[off + 5], detResult[off + 6],
                                        detResult[off + 7]));
                                off += 8;
                            }
                            return new DetectionResult(inferMs, dets);
                        } finally {
                            releaseSessionAfterUse(modelName, modelSuffix);
                        }
                    });
            // A null result comes from the lambda's failure branch, which has already reported, so
            // only the trace is closed here.
            if (result == null) {
                trace.finishEmpty("native returned null");
                return null;
            }
            trace.finish("detections=" + result.detections.size() + ", nativeMs=" + result.nativeMs);
            return result;
        } catch (UnsatisfiedLinkError e) {
            trace.fail(e);
            AppLogger.error("QnnModelTester", "serialized detection inference failed: native library", e);
            reportFailure(context, modelName, modelSuffix, "detect-native-lib");
            return null;
        } catch (Exception e) {
            trace.fail(e);
            AppLogger.error("QnnModelTester", "serialized detection inference failed", e);
            reportFailure(context, modelName, modelSuffix, "detect-exception");
            return null;
        }
    }

    public static ImageResult inferImage(Context context, Bitmap bitmap,
                                          String modelName, String modelSuffix) {
        // Passes false, so the non-ImageNet native entry point is used.
        return inferImageWithMode(context, bitmap, modelName, modelSuffix, false);
    }

    public static ImageResult inferImageWithMode(Context context, Bitmap bitmap,
                                                  String modelName, String modelSuffix,
                                                  boolean useImageNet) {
        // Unlike detection and batch classification, this path starts no PerfTracer trace, so the
        // only timing is the inferMs logged from the native result.
        if (!DeviceSupport.isSupported()) {
            AppLogger.info("QnnModelTester", "Skip serialized QNN image inference on unsupported device, soc=" + DeviceSupport.socModel());
            return null;
        }
        try {
            return QnnSerialCoordinator.runNormal("qnn_model1",
                    "vision-image:" + modelName,
                    () -> {
                        initPaths(context);
                        AssetManager mgr = context.getAssets();
                        try {
                            ThreadSnapshots.logThreadSnapshot("vision-image.native.before",
                                    "qnn_model1", modelName, Thread.currentThread());
                            // The flag selects between two native entry points that take the same
                            // arguments; any difference between them lies entirely in native code.
                            float[] raw = useImageNet
                                    ? nativeInferSerializedImageForModelImageNet(
                                    mgr, filesDir, nativeLibraryDir, bitmap,
                                    modelName, modelSuffix)
                                    : nativeInferSerializedImageForModel(
                                    mgr, filesDir, nativeLibraryDir, bitmap,
                                    modelName, modelSuffix);
                            ThreadSnapshots.logThreadSnapshot("vision-image.native.after",
                                    "qnn_model1", modelName, Thread.currentThread());
                            // Six floats is the minimum layout: index 0 is rounded to the class
                            // id, index 1 is the calibrated confidence, and indices 2 to 5 are
                            // rounded and passed to ImageResult in order.
                            if (raw == null || raw.length < 6) {
                                AppLogger.error("QnnModelTester", "serialized image inference failed: native returned null, model=" + modelName);
                                reportFailure(context, modelName, modelSuffix, "image-null");
                                return null;
                            }
                            float calibratedConfidence = raw[1];
                            // Index 7 is optional. For example, a 6-float array gives
                            // rawConfidence = raw[1] and -1 for the index-6 argument, while an
                            // 8-float array uses both raw[6] and raw[7].
                            float rawConfidence = raw.length >= 8 ? raw[7] : calibratedConfidence;
                            ImageResult result = new ImageResult(
                                    Math.round(raw[0]),
                                    calibratedConfidence,
                                    Math.round(raw[2]),
                                    Math.round(raw[3]),
                                    Math.round(raw[4]),
                                    Math.round(raw[5]),
                                    raw.length >= 7 ? Math.round(raw[6]) : -1,
                                    rawConfidence);
                            AppLogger.info("QnnModelTester", "serialized image inference result: model=" + modelName
                                    + ", graph=" + modelSuffix + ", classId=" + result.classId
                                    + ", conf=" + result.confidence + ", rawConf=" + result.rawConfidence
                                    + ", attrs=" + result.attrs
                                    + ", anchors=" + result.anchors + ", classes=" + result.classes
                                    + ", infer=" + result.inferMs + "ms");
                            return result;
                        } finally {
                            releaseSessionAfterUse(modelName, modelSuffix);
                        }
                    });
        } catch (UnsatisfiedLinkError e) {
            AppLogger.error("QnnModelTester", "serialized image inference failed: native library", e);
            reportFailure(context, modelName, modelSuffix, "image-native-lib");
            return null;
        } catch (Exception e) {
            AppLogger.error("QnnModelTester", "serialized image inference failed", e);
            reportFailure(context, modelName, modelSuffix, "image-exception");
            return null;
        }
    }

    public static void reportFailure(Context context, String modelName, String modelSuffix, String case_) {
        // With a null context no diagnostics can be built, so nothing is logged.
        if (context == null) {
            return;
        }
        // Output depends on QnnDiagnostics.allowLog for a key made of model and case, such as
        // "vision:<model>:detect-null", so each failure case per model is gated separately.
        if (!QnnDiagnostics.allowLog("vision:" + modelName + ":" + case_)) {
            return;
        }
        List<String> lines = QnnDiagnostics.buildVisionDiagnostics(context, modelName, modelSuffix, case_);
        for (String line : lines) {
            AppLogger.error("QnnModelTester", line);
        }
    }

    public static String describeError(Throwable error) {
        // A null error gives a null message, and String.valueOf then turns it into the text
        // "null".
        String message = error == null ? null : error.getMessage();
        // Falls back to the throwable's toString when the message is missing or blank, so the log
        // never shows an empty reason.
        return message == null || message.trim().isEmpty() ? String.valueOf(error) : message;
    }

    public static String normalizeReason(String reason) {
        // Blank or null reasons become "unspecified"; other reasons are trimmed.
        return reason == null || reason.trim().isEmpty()
                ? "unspecified"
                : reason.trim();
    }

    public static void setReleaseAfterUse(boolean enabled, String reason) {
        // Returning early on an unchanged value means only real on/off transitions are logged.
        if (releaseAfterUse == enabled) {
            return;
        }
        releaseAfterUse = enabled;
        AppLogger.info("QnnModelTester", "Vision serialized sessions after-use release "
                + (enabled ? "enabled" : "disabled") + ", reason=" + normalizeReason(reason));
    }

    /**
     * The Java side reads this array as [totalMs, npuMs, returnedRoi, ...] and treats null or
     * fewer than 3 floats as failure.
     */
    private static native float[] nativeInferSerializedBatchClassify(
            android.content.res.AssetManager assetManager,
            String filesDir,
            String nativeLibraryDir,
            Bitmap bitmap,
            float[] rois,
            int roiCount,
            String modelName,
            String modelSuffix);

    private static native float[] nativeInferSerializedImageForModel(
            android.content.res.AssetManager assetManager,
            String filesDir,
            String nativeLibraryDir,
            Bitmap bitmap,
            String modelName,
            String modelSuffix);

    private static native float[] nativeInferSerializedImageForModelImageNet(
            android.content.res.AssetManager assetManager,
            String filesDir,
            String nativeLibraryDir,
            Bitmap bitmap,
            String modelName,
            String modelSuffix);

    private static native float[] nativeInferSerializedDetectionsForModel(
            android.content.res.AssetManager assetManager,
            String filesDir,
            String nativeLibraryDir,
            Bitmap bitmap,
            String modelName,
            String modelSuffix,
            boolean useRgbInput);

    /**
     * Drops the cached serialized session for one model and graph pair; it is called both by
     * clearSession and by releaseSessionAfterUse.
     */
    private static native void nativeClearSerializedSession(
            String filesDir,
            String nativeLibraryDir,
            String modelName,
            String modelSuffix);

    /**
     * Takes no paths or model name, unlike the single-session clear.
     */
    private static native void nativeClearAllSerializedSessions();
}
