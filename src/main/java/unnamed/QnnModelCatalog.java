/*
 * Builds ModelInfo descriptors for two QNN models. Model1's file name is chosen from a game
 * variant and a language flag; a device flag read through TftAssistantReplies overrides
 * AppConfig.isEnglish when it can be read. Model2's descriptor is filled from a BuildInfo, which
 * defaults to the current build.
 */
package unnamed;

import android.content.Context;

public abstract class QnnModelCatalog {

    public static final class ModelInfo {
        public final String name;
        public final String title;
        public final String modelFile;
        public final String assetPrefix;
        public final int inputSize;
        public final String[] labels;

        public ModelInfo(String n, String t, String mf, String pfx, int sz, String[] labels) {
            this.name = n;
            this.title = t;
            this.modelFile = mf;
            this.assetPrefix = pfx;
            this.inputSize = sz;
            this.labels = labels;
        }
    }

    public static ModelInfo defaultModelInfo(Context context, String variant) {
        return buildModelInfo(context, variant, AppConfig.currentBuildInfo().mode);
    }

    public static ModelInfo buildModelInfo(Context context, String variant, String game) {
        Boolean enabled = queryDeviceFlag(context);
        // A true flag picks the English file and false the other one; a null flag, from a null
        // context or a failing call, falls back to AppConfig.isEnglish().
        boolean localeFlag = enabled != null ? enabled.booleanValue() : AppConfig.isEnglish();
        String modelFile = modelFileName(game, localeFlag);
        // Name, title, asset prefix, input size 960 and labels are fixed here; only modelFile
        // varies.
        return new ModelInfo("QNN Model1", "QNN Model1 检测结果", modelFile, "qnn_model", 960, DetectionBox.CLASS_NAMES);
    }

    public static ModelInfo buildModel2Info(BuildInfo build) {
        if (build == null) build = AppConfig.currentBuildInfo();
        return new ModelInfo("QNN Model2 \u00b7 " + build.version, "QNN Model2 检测结果 \u00b7 " + build.version, build.modelFile, build.assetPrefix, build.inputSize, build.labels);
    }

    public static String modelFileName(String variant, boolean english) {
        // Only the exact string "s18" picks the s18 pair of files; null or any other value picks
        // the default pair.
        if ("s18".equals(variant)) {
            return english ? "qnn_model1_en_s18.serialized.bin" : "qnn_model1_zh_s18.serialized.bin";
        }
        return english ? "qnn_model1_en.serialized.bin" : "qnn_model1_zh.serialized.bin";
    }

    public static Boolean queryDeviceFlag(Context context) {
        if (context == null) return null;
        try {
            return TftAssistantReplies.isDisabled(context);
        } catch (Throwable t) {
            return null;
        }
    }
}
