/*
 * A trace is created per frame with a header that describes the letterbox. It then collects counts
 * from each stage into one StringBuilder, along with an outcome string. close writes it all as a
 * single info log line with the elapsed time. The outcome starts as "open", and whichever of
 * finish, fail or markNullResult runs last decides what close reports.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.function.IntFunction;

/**
 * Per-frame trace of one TFT detector run (letterbox, stage-1 and stage-2 counts, outcome), logged
 * as one line when the frame closes.
 */
public final class InferenceTracer {
    public static final String TAG = "InferenceTracer";

    private InferenceTracer() {
    }

    public static InferenceTrace start(Context context, Bitmap bitmap, Bitmap inferBitmap, BuildInfo config,
                                       QnnModelCatalog.ModelInfo modelSpec, String modelPackage, float scale,
                                       float padLeft, float padTop, float cropLeft, float cropTop) {
        // Example header: "1920x1080->640x640, package=p, model=m, scale=0.33, pad=0.0,140.0,
        // crop=0.0,0.0".
        return new InferenceTrace(bitmap.getWidth() + "x" + bitmap.getHeight() + "->" + inferBitmap.getWidth() + "x"
                + inferBitmap.getHeight() + ", package=" + modelPackage + ", model=" + modelSpec.modelFile
                + ", scale=" + scale + ", pad=" + padLeft + "," + padTop + ", crop=" + cropLeft + "," + cropTop);
    }

    public static final class InferenceTrace {
        public final long startedNs = System.nanoTime();
        public final StringBuilder detail;
        public String outcome = "open";

        public InferenceTrace(String header) {
            detail = new StringBuilder(header);
        }

        public void markNullResult() {
            outcome = "null_result";
        }

        public void recordStage1(Bitmap bitmap, List<DetectionBox> raw, List<DetectionBox> mapped) {
            detail.append(", stage1Raw=").append(raw == null ? 0 : raw.size())
                    .append(", stage1Mapped=").append(mapped == null ? 0 : mapped.size());
        }

        public void recordStage2Input(Bitmap bitmap, List<DetectionBox> rois, List<String> sources, float[] coords) {
            detail.append(", stage2Input=").append(rois == null ? 0 : rois.size());
        }

        public void recordStage2Output(Bitmap bitmap, float[] results, float threshold, IntFunction<String> labels) {
            int kept = 0;
            // results[2] holds the pair count and pairs start at index 3; the loop also stops
            // before a pair that would run past the array.
            int count = results == null || results.length < 3 ? 0 : (int) results[2];
            for (int i = 0; i < count && 3 + i * 2 + 1 < results.length; i++) {
                // A pair is kept when its first value is non-negative and its second reaches
                // threshold. Example: [_, _, 2, 5, 0.8, -1, 0.9] at threshold 0.5 returns 2 and
                // keeps 1.
                if (results[3 + i * 2] >= 0 && results[4 + i * 2] >= threshold) kept++;
            }
            detail.append(", stage2Returned=").append(count).append(", stage2Kept=").append(kept);
        }

        public void finish(String result) {
            outcome = result;
        }

        public void fail(String error) {
            outcome = "failed: " + error;
        }

        public void close() {
            // Elapsed time runs from construction of the trace, truncated to whole milliseconds.
            AppLogger.info(TAG, "frame " + outcome + " in " + (System.nanoTime() - startedNs) / 1000000L + " ms: " + detail);
        }
    }
}
