/*
 * Runs ONNX Runtime models on the CPU to classify or detect objects in bitmaps, choosing each
 * model by key from a fixed registry. Each public entry point checks the model kind and the
 * bitmap, converts pixels to planar RGB floats, and passes them to runModel. runModel gets a
 * cached session, runs a single batch and flattens the first output. On first use a session copies
 * its model asset into app storage, then stays in a concurrent map keyed by asset path, and all
 * sessions share one lazily created environment. Detection output is decoded either as
 * channel-major raw anchors or as post-NMS rows, and both decoders keep only scores at or above a
 * fixed threshold.
 */
package unnamed;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CpuYoloInference {
    private static final String MODEL_DIR = "cpu_yolo";
    /**
     * Floats per post-NMS row: four corner coordinates, then score, then class.
     * decodeNmsDetections reads score and class from the last two slots of each row.
     */
    private static final int NMS_DECODE_STRIDE = 6;
    private static final String TAG = "CpuYoloInference";
    /**
     * Lowest score either detection decoder keeps. The comparison is >=, so a score of exactly
     * 0.15 passes.
     */
    private static final float CONFIDENCE_THRESHOLD = 0.15f;

    /**
     * Volatile so the unlocked fast path in getEnvironment sees a fully assigned environment
     * without taking the lock.
     */
    public static volatile OrtEnvironment environment;
    /**
     * Read-only once the class is initialized. registerModel only fills the mutable map inside
     * buildModelRegistry; passing this map to it would throw UnsupportedOperationException.
     */
    public static final Map<String, ModelSpec> modelRegistry = buildModelRegistry();
    /**
     * Keyed by asset path, not by model key, so keys that share an asset (the two s18 stage2
     * entries) also share one session.
     */
    public static final Map<String, OrtSession> sessionCache = new ConcurrentHashMap<>();

    /**
     * Uses put, so a repeated key replaces the earlier spec.
     */
    public static void registerModel(Map<String, ModelSpec> map, String key, String assetPath, ModelKind modelKind, int width, int height, int channels) {
        map.put(key, new ModelSpec(assetPath, modelKind, width, height, channels));
    }

    /**
     * Classifies each ROI given as (left, top, right, bottom) quadruples. The result holds the elapsed
     * milliseconds in slots 0 and 1, the ROI count in slot 2, then a (class, confidence) pair per ROI.
     */
    public static float[] classifyRois(Context context, Bitmap bitmap, float[] rois, int roiCount, String modelKey) {
        ModelSpec modelSpec = modelRegistry.get(modelKey);
        // Returns null for an unknown key, a non-classification model, a null or recycled bitmap,
        // no ROIs, or too few floats. For example, roiCount 2 needs rois.length of at least 8.
        if (modelSpec != null && modelSpec.kind == ModelKind.CLASSIFICATION && isUsable(bitmap) && rois != null && roiCount > 0 && rois.length >= roiCount * 4) {
            long startNanos = System.nanoTime();
            // Layout for roiCount 2: length 7, where slots 0 to 2 are the header, ROI 0 uses slots
            // 3 and 4, and ROI 1 uses slots 5 and 6.
            float[] results = new float[(roiCount * 2) + 3];
            results[2] = roiCount;
            for (int index = 0; index < roiCount; index++) {
                int pairOffset = index * 2;
                int classSlot = pairOffset + 3;

                try {
                    // Any exception from cropping, inference or decoding reaches the catch below.
                    // That catch writes class -1 and confidence 0 for this ROI only, so one bad
                    // ROI does not stop the others.
                    Bitmap roiBitmap = cropRoi(bitmap, rois, index * 4, modelSpec.inputWidth, modelSpec.inputHeight);

                    try {
                        Prediction prediction = argmax(runModel(context, modelSpec, bitmapToChw(roiBitmap, modelSpec.inputWidth, modelSpec.inputHeight)));
                        results[classSlot] = prediction.classIndex;
                        results[pairOffset + 4] = prediction.confidence;
                    } finally {
                        // The scaled crop is a new bitmap owned here. It is recycled even when
                        // inference throws, and the caller's bitmap is left alone.
                        roiBitmap.recycle();
                    }
                } catch (Exception e) {
                    AppLogger.warning(TAG, "CPU YOLO ROI classification failed at index=" + index + ": " + errorMessage(e));
                    results[classSlot] = -1.0f;
                    results[pairOffset + 4] = 0.0f;
                }
            }
            // Slots 0 and 1 get the same value: the total time for all ROIs together, not the time
            // per ROI.
            results[1] = results[0] = elapsedMillis(startNanos);
            return results;
        }
        return null;
    }

    /** Converts an ARGB bitmap into planar RGB floats in [0, 1]. */
    public static float[] bitmapToChw(Bitmap bitmap, int width, int height) {
        // The bitmap must already match the model input exactly. cropRoi scales ROIs to this size,
        // but classify and detect pass the caller's bitmap unscaled, so a wrong size there ends in
        // their catch and a null result.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Unexpected bitmap size " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", expected " + width + "x" + height);
        }
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        // The stride equals the width, so pixels are row-major with index y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] chw = new float[pixelCount * 3];

        // Alpha is dropped. Pixel 0xFF804020 gives R 128/255 ≈ 0.502 at chw[i], G 64/255 ≈ 0.251
        // at chw[pixelCount + i] and B 32/255 ≈ 0.125 at chw[2 * pixelCount + i].
        for (int index = 0; index < pixelCount; index++) {
            int pixel = pixels[index];
            chw[index] = ((pixel >> 16) & 255) / 255.0f;
            chw[pixelCount + index] = ((pixel >> 8) & 255) / 255.0f;
            chw[(pixelCount * 2) + index] = (pixel & 255) / 255.0f;
        }
        return chw;
    }

    /**
     * Returns null for an unknown key, a non-classification model, an unusable bitmap, or any
     * failure. The elapsed time on the first call for a model also covers asset extraction and
     * session creation.
     */
    public static ClassificationResult classify(Context context, Bitmap bitmap, String modelKey) {
        ModelSpec modelSpec = modelRegistry.get(modelKey);
        if (modelSpec == null || modelSpec.kind != ModelKind.CLASSIFICATION || !isUsable(bitmap)) {
            return null;
        }

        long startNanos = System.nanoTime();

        try {
            // The confidence is the raw output at the best index, with no softmax applied here.
            Prediction prediction = argmax(runModel(context, modelSpec, bitmapToChw(bitmap, modelSpec.inputWidth, modelSpec.inputHeight)));
            return new ClassificationResult(prediction.classIndex, prediction.confidence, elapsedMillis(startNanos));
        } catch (Exception e) {
            AppLogger.error(TAG, "CPU YOLO classification failed for " + modelKey, e);
            return null;
        }
    }

    /**
     * The last number means output rows for DETECTION_RAW (four box rows plus class rows) and is 0
     * for DETECTION_NMS, which ignores it. For CLASSIFICATION it is stored but not read, because
     * argmax takes the class count from the output length.
     */
    public static Map<String, ModelSpec> buildModelRegistry() {
        HashMap map = new HashMap();
        registerModel(map, "qnn_model1_zh.serialized.bin", MODEL_DIR + "/s17_stage1_zh.onnx", ModelKind.DETECTION_RAW, 960, 960, 25);
        registerModel(map, "qnn_model1_en.serialized.bin", MODEL_DIR + "/s17_stage1_en.onnx", ModelKind.DETECTION_RAW, 960, 960, 25);
        registerModel(map, "qnn_model1_zh_s18.serialized.bin", MODEL_DIR + "/s18_stage1_zh.onnx", ModelKind.DETECTION_RAW, 960, 960, 26);
        registerModel(map, "qnn_model1_en_s18.serialized.bin", MODEL_DIR + "/s18_stage1_en.onnx", ModelKind.DETECTION_RAW, 960, 960, 26);
        registerModel(map, "qnn_model2_s18.serialized.bin", MODEL_DIR + "/s18_stage2.onnx", ModelKind.CLASSIFICATION, 320, 320, 76);
        registerModel(map, "qnn_model2_s18_zh.serialized.bin", MODEL_DIR + "/s18_stage2.onnx", ModelKind.CLASSIFICATION, 320, 320, 76);
        registerModel(map, "qnn_model2_s16.serialized.bin", MODEL_DIR + "/s16_stage2.onnx", ModelKind.CLASSIFICATION, 320, 320, 100);
        registerModel(map, "qnn_model2_s17.serialized.bin", MODEL_DIR + "/s17_stage2.onnx", ModelKind.CLASSIFICATION, 320, 320, 65);
        registerModel(map, "delta_birth.serialized.bin", "cpu_delta/delta_birth.onnx", ModelKind.DETECTION_NMS, 640, 640, 0);
        registerModel(map, "delta_goods.serialized.bin", "cpu_delta/delta_goods.onnx", ModelKind.DETECTION_NMS, 640, 640, 0);
        // Width comes before height here, so the tensor shape is {1, 3, 216, 384} and bitmaps must
        // be 384 wide and 216 tall.
        registerModel(map, "zerodam.bin", "cpu_delta/zerodam.onnx", ModelKind.CLASSIFICATION, 384, 216, 34);
        registerModel(map, "space_city.bin", "cpu_delta/space_city.onnx", ModelKind.CLASSIFICATION, 384, 216, 46);
        registerModel(map, "long_valley.bin", "cpu_delta/long_valley.onnx", ModelKind.CLASSIFICATION, 384, 216, 33);
        registerModel(map, "bks.bin", "cpu_delta/bks.onnx", ModelKind.CLASSIFICATION, 384, 216, 33);
        registerModel(map, "nuclear.bin", "cpu_delta/nuclear.onnx", ModelKind.CLASSIFICATION, 384, 216, 31);
        return Collections.unmodifiableMap(map);
    }

    /** Crops the ROI at {@code offset} (clamped to the bitmap) and scales it to the given size. */
    public static Bitmap cropRoi(Bitmap bitmap, float[] rois, int offset, int width, int height) {
        // Each coordinate is truncated toward zero by the int cast, then clamped to the bitmap. On
        // a bitmap 100 wide, left -5.7 becomes -5 and then 0, and right 130.2 becomes 130 and then
        // 100.
        int left = Math.max(0, Math.min(bitmap.getWidth(), (int) rois[offset]));
        int top = Math.max(0, Math.min(bitmap.getHeight(), (int) rois[offset + 1]));
        int right = Math.max(0, Math.min(bitmap.getWidth(), (int) rois[offset + 2]));
        int bottom = Math.max(0, Math.min(bitmap.getHeight(), (int) rois[offset + 3]));
        // Catches ROIs that are empty after clamping, such as one lying entirely left of the
        // bitmap, where left and right both clamp to 0.
        if (right <= left || bottom <= top) {
            Precondition.fail("Invalid ROI");
            return null;
        }

        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Paint flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, so scaling is filtered. The ROI is
        // stretched to width × height without keeping its aspect ratio.
        new Canvas(scaled).drawBitmap(bitmap, new Rect(left, top, right, bottom), new Rect(0, 0, width, height), new Paint(3));
        return scaled;
    }

    public static DetectionResult detect(Context context, Bitmap bitmap, String modelKey) {
        ModelSpec modelSpec = modelRegistry.get(modelKey);
        // Both detection kinds pass this check. The kind then picks the decoder below.
        if (modelSpec == null || !(modelSpec.kind == ModelKind.DETECTION_RAW || modelSpec.kind == ModelKind.DETECTION_NMS) || !isUsable(bitmap)) {
            return null;
        }

        long startNanos = System.nanoTime();

        try {
            float[] output = runModel(context, modelSpec, bitmapToChw(bitmap, modelSpec.inputWidth, modelSpec.inputHeight));
            // Arguments are evaluated left to right, so the elapsed time is taken before decoding
            // and does not include it.
            return new DetectionResult(elapsedMillis(startNanos), modelSpec.kind == ModelKind.DETECTION_NMS ? decodeNmsDetections(output) : decodeRawDetections(output, modelSpec.channels));
        } catch (Exception e) {
            AppLogger.error(TAG, "CPU YOLO detection failed for " + modelKey, e);
            return null;
        }
    }

    public static long elapsedMillis(long startNanos) {
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return (System.nanoTime() - startNanos) / 1000000;
    }

    /** Copies the model asset into app storage once and returns the local file. */
    public static File extractModelFile(Context context, String assetPath) {
        try {
            if (context == null) {
                AppLog.error("context is null");
                return null;
            }

            // Every asset, including those under cpu_delta, is copied into this one directory
            // under its last path segment. File names must therefore be unique across asset
            // folders for each model to get its own copy.
            File dir = new File(context.getFilesDir(), MODEL_DIR);

            if (!dir.exists() && !dir.mkdirs()) {
                ValueLogger.warning("Cannot create CPU YOLO directory: ", dir);
                return null;
            }

            // 47 is the code of '/'. "cpu_delta/bks.onnx" gives "bks.onnx", and a path with no
            // slash gives lastIndexOf -1, which keeps the whole path.
            String fileName = assetPath.substring(assetPath.lastIndexOf(47) + 1);
            File modelFile = new File(dir, fileName);
            // An existing non-empty file is reused without checking its content, so a changed
            // asset is not copied again while the old file remains.
            if (modelFile.isFile()) {
                long length = modelFile.length();
                if (length > 0) {
                    return modelFile;
                }
            }

            // The copy goes to a .tmp file and is renamed only after both streams close. An
            // interrupted copy therefore never leaves a partial file under the final name for
            // later calls to reuse.
            File tempFile = new File(dir, fileName + ".tmp");

            try (InputStream input = context.getAssets().open(assetPath)) {
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    // Copies in 1 MiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1048576];

                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        } else {
                            output.write(buffer, 0, read);
                        }
                    }

                    output.flush();
                }
            }

            // If the rename fails, the method returns null instead of the temp file.
            if (!tempFile.renameTo(modelFile)) {
                ValueLogger.warning("Cannot finalize CPU YOLO model: ", modelFile);
                return null;
            }
            return modelFile;
        } catch (IOException e) {
            // An IOException from opening or copying leaves unchecked through rethrow. A leftover
            // .tmp file is truncated by FileOutputStream on the next attempt.
            throw rethrow(e);
        }
    }

    public static OrtEnvironment getEnvironment() {
        // Reads the volatile field once into a local, so later calls take no lock.
        OrtEnvironment current = environment;
        if (current != null) {
            return current;
        } else {
            synchronized (CpuYoloInference.class) {
                if (environment == null) {
                    environment = OrtEnvironment.getEnvironment();
                }
                return environment;
            }
        }
    }

    /**
     * Skips NaN and infinite scores. Returns -1 with confidence 0 for null, empty or all
     * non-finite input. The comparison is strict, so ties keep the first index: {0.2, NaN, 0.7,
     * 0.7} gives index 2 with 0.7.
     */
    public static Prediction argmax(float[] scores) {
        if (scores == null || scores.length == 0) {
            return new Prediction(-1, 0.0f);
        }

        float best = -Float.MAX_VALUE;
        int bestIndex = -1;

        for (int index = 0; index < scores.length; index++) {
            if (Float.isFinite(scores[index]) && scores[index] > best) {
                best = scores[index];
                bestIndex = index;
            }
        }

        return new Prediction(bestIndex, bestIndex >= 0 ? best : 0.0f);
    }

    /**
     * Double-checked on the cache. Cache hits skip the lock, and locking on the map makes
     * concurrent misses for the same asset path create only one session.
     */
    public static OrtSession getSession(Context context, ModelSpec modelSpec) {
        OrtSession cached = sessionCache.get(modelSpec.assetPath);
        if (cached != null) {
            return cached;
        } else {
            synchronized (sessionCache) {
                OrtSession existing = sessionCache.get(modelSpec.assetPath);
                if (existing != null) {
                    return existing;
                } else {
                    // The session options are closed by try-with-resources once the session is
                    // created.
                    try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
                        OrtSession created = getEnvironment().createSession(extractModelFile(context, modelSpec.assetPath).getAbsolutePath(), options);
                        sessionCache.put(modelSpec.assetPath, created);
                        return created;
                    } catch (OrtException e) {
                        // An OrtException from session creation leaves unchecked.
                        throw rethrow(e);
                    }
                }
            }
        }
    }

    public static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Decodes channel-major YOLO output: rows 0-3 hold cx, cy, w, h for each anchor, the remaining
     * rows hold per-class scores.
     */
    public static List<DetectionBox> decodeRawDetections(float[] output, int channels) {
        // channels must exceed 4 so at least one class row exists. Output shorter than one column
        // gives an empty list.
        if (output == null || channels <= 4 || output.length < channels) {
            return Collections.emptyList();
        }

        // With s17 stage1 (channels 25), anchorCount is output.length / 25 and there are 21
        // classes. Any floats left over by the integer division are ignored.
        int anchorCount = output.length / channels;
        int classCount = channels - 4;
        ArrayList detections = new ArrayList();

        for (int anchor = 0; anchor < anchorCount; anchor++) {
            // bestScore starts at 0 and the comparison is strict, so only a positive score can win
            // and ties keep the lower class.
            int bestClass = -1;
            float bestScore = 0.0f;

            for (int cls = 0; cls < classCount; cls++) {
                // Channel-major indexing: for class 2 of anchor 7 with anchorCount 100, the score
                // is at (2 + 4) * 100 + 7 = 607.
                float score = output[((cls + 4) * anchorCount) + anchor];
                if (Float.isFinite(score) && score > bestScore) {
                    bestClass = cls;
                    bestScore = score;
                }
            }

            // An anchor whose best score is 0.14 is dropped here.
            if (bestClass >= 0 && bestScore >= CONFIDENCE_THRESHOLD) {
                float centerX = output[anchor];
                float centerY = output[anchorCount + anchor];
                float boxWidth = output[(anchorCount * 2) + anchor];
                float boxHeight = output[(anchorCount * 3) + anchor];
                if (Float.isFinite(centerX) && Float.isFinite(centerY) && Float.isFinite(boxWidth) && Float.isFinite(boxHeight)) {
                    float halfWidth = boxWidth / 2.0f;
                    float halfHeight = boxHeight / 2.0f;
                    // Coordinates pass through unscaled. cx 100, cy 50, w 20, h 10 give the box
                    // (90, 45, 110, 55) with center (100, 50). No overlap suppression happens
                    // here, so every anchor that passes is returned.
                    detections.add(new DetectionBox(bestClass, bestScore, centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, centerX, centerY));
                }
            }
        }

        return detections;
    }

    /** Decodes rows of (x1, y1, x2, y2, score, class) produced by a model with built-in NMS. */
    public static List<DetectionBox> decodeNmsDetections(float[] output) {
        if (output == null || output.length < NMS_DECODE_STRIDE) {
            return Collections.emptyList();
        }

        ArrayList detections = new ArrayList();
        // Floats after the last whole row are ignored: a length of 14 gives 2 rows and leaves 2
        // floats unread.
        int rowCount = output.length / NMS_DECODE_STRIDE;

        for (int row = 0; row < rowCount; row++) {
            int base = row * NMS_DECODE_STRIDE;
            float x1 = output[base];
            float y1 = output[base + 1];
            float x2 = output[base + 2];
            float y2 = output[base + 3];
            float score = output[base + NMS_DECODE_STRIDE - 2];
            float classValue = output[base + NMS_DECODE_STRIDE - 1];
            // A row is kept only if all six values are finite and the score meets the threshold.
            if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2) && Float.isFinite(score) && Float.isFinite(classValue) && score >= CONFIDENCE_THRESHOLD) {
                // The class value is rounded (2.6 becomes 3), and the center is the midpoint of
                // the corners.
                detections.add(new DetectionBox(Math.round(classValue), score, x1, y1, x2, y2, (x1 + x2) / 2.0f, (y1 + y2) / 2.0f));
            }
        }

        return detections;
    }

    public static float[] runModel(Context context, ModelSpec modelSpec, float[] input) {
        OrtSession session = getSession(context, modelSpec);
        // Takes whichever name the input set yields first. For a single-input model, that is its
        // only input.
        String inputName = session.getInputNames().iterator().next();

        // The shape is NCHW with height before width, so input.length must be 3 * inputHeight *
        // inputWidth. The tensor and the result are both closed at the end of the block.
        try (OnnxTensor tensor = OnnxTensor.createTensor(getEnvironment(), FloatBuffer.wrap(input), new long[]{1L, 3L, modelSpec.inputHeight, modelSpec.inputWidth});
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor))) {
            // Only the first output is read. getValue returns Java arrays, which stay usable after
            // the result is closed.
            Object value = result.get(0).getValue();
            // For a batch × rows × columns output, the first batch is flattened row by row. With
            // equal rows, element [r][c] lands at r * rowLength + c, which is the channel *
            // anchorCount + anchor layout that decodeRawDetections reads.
            if (value instanceof float[][][]) {
                // Flatten the first batch entry row by row
                float[][][] batches = (float[][][]) value;
                if (batches.length == 0 || batches[0] == null) {
                    throw new IllegalStateException("ONNX YOLO output is empty");
                }

                int length = 0;

                // The first pass sums the row lengths, counting null rows as 0, so the flat array
                // is sized exactly before copying.
                for (float[] row : batches[0]) {
                    length += row == null ? 0 : row.length;
                }

                float[] flat = new float[length];
                int position = 0;

                for (float[] row : batches[0]) {
                    if (row != null) {
                        System.arraycopy(row, 0, flat, position, row.length);
                        position += row.length;
                    }
                }

                return flat;
            }

            if (value instanceof float[][]) {
                // For a two-dimensional output, the first batch row is returned as it is, for
                // example the class scores of a classifier.
                return ((float[][]) value)[0];
            }

            // Any other output type, including a null value, throws. classify and detect catch it
            // and return null.
            throw new IllegalStateException("Unexpected ONNX YOLO output: " + (value == null ? "null" : value.getClass().getName()));
        } catch (OrtException e) {
            throw rethrow(e);
        }
    }

    public static String errorMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();

        // Falls back to toString when the message is null or blank. A null throwable gives "null".
        return message == null || message.trim().isEmpty() ? String.valueOf(throwable) : message;
    }

    /**
     * Only opens the asset to test that it exists. It does not extract the file or create a
     * session.
     */
    public static boolean isModelAvailable(Context context, String modelKey) {
        ModelSpec modelSpec = modelRegistry.get(modelKey);
        if (context == null || modelSpec == null) {
            return false;
        }

        try {
            InputStream input = context.getAssets().open(modelSpec.assetPath);
            if (input != null) {
                input.close();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The declared return type lets callers write throw rethrow(e) so the compiler treats the
        // branch as ending. The erased cast means the checked exception is thrown as it is.
        throw (T) throwable;
    }

    /**
     * The constructor takes width before height, while runModel builds the tensor shape with
     * height before width.
     */
    public static final class ModelSpec {
        public final String assetPath;
        public final int channels;
        public final ModelKind kind;
        public final int inputHeight;
        public final int inputWidth;

        public ModelSpec(String assetPath, ModelKind modelKind, int width, int height, int channels) {
            this.assetPath = assetPath;
            kind = modelKind;
            inputWidth = width;
            inputHeight = height;
            this.channels = channels;
        }
    }

    public enum ModelKind {
        DETECTION_RAW,
        DETECTION_NMS,
        CLASSIFICATION;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static ModelKind[] all() {
            return new ModelKind[]{DETECTION_RAW, DETECTION_NMS, CLASSIFICATION};
        }
    }

    /**
     * classIndex -1 with confidence 0 means no finite score was found.
     */
    public static final class Prediction {
        public final int classIndex;
        public final float confidence;

        public Prediction(int classIndex, float confidence) {
            this.classIndex = classIndex;
            this.confidence = confidence;
        }
    }
}
