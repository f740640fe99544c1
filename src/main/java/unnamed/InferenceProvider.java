/*
 * Each call names its model by asset name. The three inference calls also take a password for that
 * model, and isSupported answers for one model on the given context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/** A vision backend: batch ROI classification, whole-image classification and detection. */
public interface InferenceProvider {
    boolean isSupported(Context context, String modelAssetName);

    float[] classifyRois(Context context, Bitmap bitmap, float[] normalizedRois, int count,
                         String modelAssetName, String modelPassword);

    ClassificationResult classifyImage(Context context, Bitmap bitmap, String modelAssetName, String modelPassword);

    DetectionResult detectObjects(Context context, Bitmap bitmap, String modelAssetName, String modelPassword);
}
