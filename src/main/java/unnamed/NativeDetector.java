package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The TFT detector's model calls: stage-1 detection and stage-2 batch classification, run by
 * QnnInferenceProvider (QNN serialized model on device, ONNX on the CPU otherwise).
 */
public final class NativeDetector {
    public static final QnnInferenceProvider PROVIDER = new QnnInferenceProvider();

    private NativeDetector() {
    }

    public static DetectionResult detect(Context context, Bitmap bitmap, String modelFile, String assetPrefix) {
        return PROVIDER.detectObjects(context, bitmap, modelFile, assetPrefix);
    }

    /** [totalMs, npuMs, count, (classId, confidence) per ROI], or null. */
    public static float[] classifyBatch(Context context, Bitmap bitmap, float[] rois, int count,
                                        String primaryModel, String secondaryModel) {
        return PROVIDER.classifyRois(context, bitmap, rois, count, primaryModel, secondaryModel);
    }
}
