package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Runs a Delta detector model (QNN, or its ONNX fallback) on a frame letterboxed to the model's
 * input size. The boxes are in the letterboxed input's pixels.
 */
public final class ObjectDetector {
    public static final QnnInferenceProvider PROVIDER = new QnnInferenceProvider();

    private ObjectDetector() {
    }

    public static DetectionResult detect(Context context, Bitmap bitmap, String fileName, String dirName, int width, int height) {
        BitmapTransformer.TransformResult input = BitmapTransformer.transform(context, bitmap, width, height);
        try {
            return PROVIDER.detectObjects(context, input.bitmap, fileName, dirName);
        } finally {
            if (input.bitmap != bitmap && !input.bitmap.isRecycled()) {
                input.bitmap.recycle();
            }
        }
    }
}
