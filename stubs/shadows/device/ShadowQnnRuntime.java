/*
 * Stand-in for libgameskill_qnn, the QNN vision runtime behind QnnModelTester (native, device only): it answers as a
 * phone whose QNN runtime can't run the model, every inference giving no result, so the app shows its own failure.
 */
package device;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.cyrato.gameskill.service.QnnModelTester;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QnnModelTester.class)
public class ShadowQnnRuntime {

    @Implementation
    protected static float[] nativeInferSerializedBatchClassify(AssetManager assets, String filesDir,
            String nativeLibraryDir, Bitmap bitmap, float[] rois, int roiCount, String modelName, String modelSuffix) {
        return null;
    }

    @Implementation
    protected static float[] nativeInferSerializedImageForModel(AssetManager assets, String filesDir,
            String nativeLibraryDir, Bitmap bitmap, String modelName, String modelSuffix) {
        return null;
    }

    @Implementation
    protected static float[] nativeInferSerializedImageForModelImageNet(AssetManager assets, String filesDir,
            String nativeLibraryDir, Bitmap bitmap, String modelName, String modelSuffix) {
        return null;
    }

    @Implementation
    protected static float[] nativeInferSerializedDetectionsForModel(AssetManager assets, String filesDir,
            String nativeLibraryDir, Bitmap bitmap, String modelName, String modelSuffix, boolean rgb) {
        return null;
    }

    @Implementation
    protected static void nativeClearSerializedSession(String filesDir, String nativeLibraryDir, String modelName,
            String modelSuffix) {
    }

    @Implementation
    protected static void nativeClearAllSerializedSessions() {
    }
}
