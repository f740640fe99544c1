/*
 * Runs classification and detection for a model asset by asking ModelKindResolver for its kind:
 * ONNX_CPU models go to CpuYoloInference, QNN_SERIALIZED models go through QnnModelTester, and any
 * other kind returns null. Each public entry point catches exceptions, logs them through AppLogger
 * and returns null. The QNN paths share the static inFlightSessions set: the call that first adds
 * a model and graph key logs analytics events around its inference. The detection path returns
 * newly built DetectionBox objects rather than the ones QnnModelTester produced.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyrato.gameskill.service.QnnModelTester;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QNN 推理提供者实现，委托给 QnnModelTester。
 */
public class QnnInferenceProvider implements InferenceProvider {
    /**
     * Keys of model and graph pairs that have already run at least once. A pair is only removed
     * after a null result, so after a success its first-inference events are never logged again.
     */
    public static final Set<String> inFlightSessions = ConcurrentHashMap.newKeySet();
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    public boolean isSupported(Context context, String modelAssetName) {
        // Any kind but UNSUPPORTED counts, so ONNX_CPU models are reported as supported too.
        return ModelKindResolver.resolve(context, modelAssetName) != ModelKindResolver.ModelKind.UNSUPPORTED;
    }

    @Override
    public float[] classifyRois(Context context, Bitmap bitmap, float[] normalizedRois,
                                int count, String modelAssetName, String graphName) {
        // The kind is resolved again on every call, and any exception, including one thrown by
        // resolve, ends in a logged null rather than reaching the caller.
        try {
            ModelKindResolver.ModelKind modelKind = ModelKindResolver.resolve(context, modelAssetName);
            if (modelKind == ModelKindResolver.ModelKind.ONNX_CPU) {
                return CpuYoloInference.classifyRois(context, bitmap, normalizedRois, count, modelAssetName);
            }
            if (modelKind != ModelKindResolver.ModelKind.QNN_SERIALIZED) {
                return null;
            }
            return runBatchQnn(context, bitmap, normalizedRois, count, modelAssetName, graphName);
        } catch (Exception e) {
            AppLogger.error("QnnInferenceProvider", "Batch classification failed for " + modelAssetName, e);
            return null;
        }
    }

    @Override
    public ClassificationResult classifyImage(Context context, Bitmap bitmap,
                                              String modelAssetName, String graphName) {
        try {
            ModelKindResolver.ModelKind modelKind = ModelKindResolver.resolve(context, modelAssetName);
            if (modelKind == ModelKindResolver.ModelKind.ONNX_CPU) {
                return CpuYoloInference.classify(context, bitmap, modelAssetName);
            }
            if (modelKind != ModelKindResolver.ModelKind.QNN_SERIALIZED) {
                return null;
            }
            return runImageQnn(context, bitmap, modelAssetName, graphName);
        } catch (Exception e) {
            AppLogger.error("QnnInferenceProvider", "Image classification failed for " + modelAssetName, e);
            return null;
        }
    }

    @Override
    public DetectionResult detectObjects(Context context, Bitmap bitmap,
                                          String modelAssetName, String graphName) {
        try {
            ModelKindResolver.ModelKind modelKind = ModelKindResolver.resolve(context, modelAssetName);
            if (modelKind == ModelKindResolver.ModelKind.ONNX_CPU) {
                return CpuYoloInference.detect(context, bitmap, modelAssetName);
            }
            if (modelKind != ModelKindResolver.ModelKind.QNN_SERIALIZED) {
                return null;
            }
            return runDetectionQnn(context, bitmap, modelAssetName, graphName);
        } catch (Exception e) {
            AppLogger.error("QnnInferenceProvider", "Object detection failed for " + modelAssetName, e);
            return null;
        }
    }

    public final float[] runBatchQnn(Context context, Bitmap bitmap, float[] rois,
                                     int count, String modelAssetName, String graphName) {
        // The key is marked before inference, so when first calls for one key run at the same
        // time, only the one whose set add succeeds logs the before and after events.
        boolean firstInfer = markSessionStarted(modelAssetName, graphName);
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.before",
                    "op=batch, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName) + ", roiCount=" + count);
        }
        float[] scores = QnnModelTester.batchClassify(context, bitmap, rois, count, modelAssetName, graphName);
        // The after event is logged whether or not inference returned null.
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.after",
                    "op=batch, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName) + ", roiCount=" + count);
        }
        if (scores == null) {
            AppLogger.warning("QnnInferenceProvider", "Batch inference returned null; no inference retry: "
                    + modelAssetName + "/" + graphName);
            // The key is removed after the after event, so a failing first call logs both events,
            // and the next call for the same pair logs them again.
            clearInFlight(modelAssetName, graphName);
        }
        return scores;
    }

    public final ClassificationResult runImageQnn(Context context, Bitmap bitmap,
                                                  String modelAssetName, String graphName) {
        boolean firstInfer = markSessionStarted(modelAssetName, graphName);
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.before",
                    "op=image, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName));
        }
        ImageResult result = QnnModelTester.inferImage(context, bitmap, modelAssetName, graphName);
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.after",
                    "op=image, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName));
        }
        if (result == null) {
            AppLogger.warning("QnnInferenceProvider", "Image inference returned null; no inference retry: "
                    + modelAssetName + "/" + graphName);
            clearInFlight(modelAssetName, graphName);
        }
        if (result == null) {
            return null;
        }
        // Only classId, confidence and inferMs carry over from ImageResult into the returned
        // ClassificationResult.
        return new ClassificationResult(result.classId, result.confidence, result.inferMs);
    }

    public final DetectionResult runDetectionQnn(Context context, Bitmap bitmap,
                                                 String modelAssetName, String graphName) {
        boolean firstInfer = markSessionStarted(modelAssetName, graphName);
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.before",
                    "op=detection, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName));
        }
        DetectionResult detection = QnnModelTester.detect(context, bitmap, modelAssetName, graphName);
        if (firstInfer) {
            AnalyticsLogger.logEvent("vision_qnn", "session.first_infer.after",
                    "op=detection, model=" + AnalyticsLogger.modelLabel(modelAssetName, graphName));
        }
        if (detection == null) {
            AppLogger.warning("QnnInferenceProvider", "Detection inference returned null; no inference retry: "
                    + modelAssetName + "/" + graphName);
            clearInFlight(modelAssetName, graphName);
        }
        if (detection == null) {
            return null;
        }
        // Each box is copied field by field into a new DetectionBox, and nativeMs is kept, so the
        // returned result shares no box objects with QnnModelTester's. An empty detection list
        // yields an empty result, not null.
        List<DetectionBox> copiedBoxes = new ArrayList<>(detection.detections.size());
        for (DetectionBox box : (List<DetectionBox>) detection.detections) {
            copiedBoxes.add(new DetectionBox(box.classId, box.score, box.left, box.top,
                    box.right, box.bottom, box.centerX, box.centerY));
        }
        return new DetectionResult(detection.nativeMs, copiedBoxes);
    }

    // Returns true only for the first inference of a model/config pair.
    public static boolean markSessionStarted(String modelAssetName, String graphName) {
        return inFlightSessions.add(sessionKey(modelAssetName, graphName));
    }

    /**
     * Removing an absent key does nothing, so a repeated call or a call for an unseen pair has no
     * effect.
     */
    public static void clearInFlight(String modelAssetName, String graphName) {
        inFlightSessions.remove(sessionKey(modelAssetName, graphName));
    }

    /**
     * Plain concatenation, for example ("m.bin", "k") gives "m.bin|k". A null graph name becomes the
     * text "null".
     */
    public static String sessionKey(String modelAssetName, String graphName) {
        return modelAssetName + "|" + graphName;
    }
}
