package unnamed;

import android.content.Context;

import com.cyrato.gameskill.modeldownload.DeviceSupport;

/**
 * Picks the backend for a model key: the serialized QNN model on a supported SoC when its asset is
 * packaged, else the CPU ONNX copy when one is registered and packaged, else none.
 */
public final class ModelKindResolver {

    public enum ModelKind {
        UNSUPPORTED,
        ONNX_CPU,
        QNN_SERIALIZED
    }

    private ModelKindResolver() {
    }

    public static ModelKind resolve(Context context, String modelAssetName) {
        if (context == null || modelAssetName == null || modelAssetName.isEmpty()) {
            return ModelKind.UNSUPPORTED;
        }
        if (DeviceSupport.isSupported() && QnnDiagnostics.assetExists(context, modelAssetName)) {
            return ModelKind.QNN_SERIALIZED;
        }
        if (CpuYoloInference.isModelAvailable(context, modelAssetName)) {
            return ModelKind.ONNX_CPU;
        }
        return ModelKind.UNSUPPORTED;
    }
}
