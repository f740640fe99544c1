package com.cyrato.gameskill.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import com.cyrato.gameskill.service.QnnModelTester;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.BitmapRegionUtils;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.ModelSession;
import unnamed.OcrEngine;

public class PanelsActivity extends BaseActivity {
    private static final String TAG = "PanelsActivity";

    // Stage1 固定目标类别：Rune_Selection
    private static final int STAGE1_TARGET_CLASS_ID = 15;
    private static final float STAGE1_MIN_SCORE = 0.35f;
    private static final int EXPECTED_RUNE_CELL_COUNT = 3;

    /**
     * This supplies the OCR model path, which is separate from the detector model chosen by
     * resolveSelectedModel.
     */
    public ModelSession gameConfig;

    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    /**
     * This holds the bitmap fed to the detector together with the geometry used to map its boxes
     * back onto the original image.
     */
    public static final class Detection {
        public final Bitmap bitmap;
        public final float scale;
        public final float scaleY;
        public final float offsetX;
        public final float offsetY;
        public final float bottom;

        public Detection(Bitmap bitmap, float scale, float scaleY, float offsetX, float offsetY, float bottom) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bottom = bottom;
        }
    }

    /*
     * 符文面板：YOLO 找 Rune_Selection 框 -> 按检测框裁出槽位 -> 每个槽位取上 9/10 做 OCR -> 汇总文字并展示
     */
    public final void runRuneSelectionCrop2(Uri imageUri) {
        Bitmap original = null;
        Bitmap candidate = null;
        Bitmap modelBitmap = null;
        Bitmap preview = null;
        List<LabeledBitmap> roiForLater = new ArrayList<>();
        boolean posted = false;
        try {
            original = loadBitmapFromUri(imageUri);
            if (original == null) {
                showMessage("图片加载失败", null);
                return;
            }

            Detection detection = detectFrame(original, 960);
            candidate = detection.bitmap;
            // The detector is always given an ARGB_8888 bitmap. Other configs are copied, and the
            // copy is recycled in finally.
            if (candidate.getConfig() == Bitmap.Config.ARGB_8888) {
                modelBitmap = candidate;
            } else {
                modelBitmap = candidate.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult detectionResult = QnnModelTester.detect(this, modelBitmap,
                    resolveSelectedModel().modelPath, resolveSelectedModel().modelConfig);
            if (detectionResult == null) {
                preview = original.copy(Bitmap.Config.ARGB_8888, false);
                showMessage("Rune_Selection 检测失败，详见 Logcat", preview);
                // 预览图已交给展示方，这里不再回收
                preview = null;
                return;
            }

            List<DetectionBox> detections = filterDetections(
                    detectionResult,
                    detection,
                    original.getWidth(),
                    original.getHeight(),
                    STAGE1_TARGET_CLASS_ID,
                    STAGE1_MIN_SCORE);

            StringBuilder pipelineInfo = new StringBuilder();
            pipelineInfo.append(String.format(Locale.US,
                    "Stage1 检测耗时: %dms\nRune_Selection 检测框数量: %d\n图片尺寸: %d×%d\n流程: YOLO找多个Rune_Selection -> 按检测框直接裁图",
                    detectionResult.inferenceTimeMs, detections.size(), original.getWidth(), original.getHeight()));

            if (detections.isEmpty()) {
                preview = original.copy(Bitmap.Config.ARGB_8888, false);
                pipelineInfo.append("\n\n未检测到 Rune_Selection 框，请确认上传的是海克斯/强化符文三选一界面截图。");
                showMessage(pipelineInfo.toString(), preview);
                preview = null;
                return;
            }

            List<Rect> rawCellBoxes = BitmapRegionUtils.cropSortedRegions(
                    original, detections, EXPECTED_RUNE_CELL_COUNT);
            preview = drawStage1Boxes(original, detections, rawCellBoxes);

            pipelineInfo.append("\n裁剪槽位数: ").append(rawCellBoxes.size());

            if (!rawCellBoxes.isEmpty()) {
                String modelPath = gameConfig.getModelPath();
                OcrEngine ocrEngine = new OcrEngine(modelPath);
                List<Bitmap> roiBitmaps = BitmapRegionUtils.cropRegions(original, rawCellBoxes);
                for (int roiIndex = 0; roiIndex < roiBitmaps.size(); roiIndex++) {
                    Bitmap roiBitmap = roiBitmaps.get(roiIndex);
                    if (roiBitmap == null || roiBitmap.isRecycled()) {
                        continue;
                    }

                    // OCR 只识别槽位上方 9/10 的区域
                    Bitmap ocrInput = roiBitmap;
                    boolean createdOcrCrop = false;
                    // Integer math rounds down, for example a height of 200 gives 180. A height of
                    // 1 gives 0, and then the whole slot is used for OCR without making a crop.
                    int ocrHeight = roiBitmap.getHeight() * 9 / 10;
                    if (ocrHeight > 0) {
                        ocrInput = Bitmap.createBitmap(roiBitmap, 0, 0, roiBitmap.getWidth(), ocrHeight);
                        createdOcrCrop = true;
                    }

                    String text = recognizeTextSync(ocrEngine, ocrInput);
                    // The identity check keeps roiBitmap alive, because it is stored in
                    // roiForLater and shown later. Only the temporary top crop is recycled.
                    if (createdOcrCrop && ocrInput != roiBitmap) {
                        ocrInput.recycle();
                    }

                    roiForLater.add(new LabeledBitmap(
                            String.format(Locale.US, "符文图%d %d×%d  OCR: %s",
                                    roiIndex + 1,
                                    roiBitmap.getWidth(),
                                    roiBitmap.getHeight(),
                                    text.isEmpty() ? "(无文字)" : text),
                            roiBitmap));
                }
                ocrEngine.release();

                for (int index = 0; index < rawCellBoxes.size(); index++) {
                    Rect crop = rawCellBoxes.get(index);
                    if (crop == null) {
                        continue;
                    }
                    // The slot label built above carries the OCR text, so the summary reads it
                    // back by the same index.
                    String ocrText = roiForLater.size() > index ? roiForLater.get(index).label : "";
                    pipelineInfo.append(String.format(Locale.US,
                            "\n- 子图%d: x=%d..%d y=%d..%d w=%d h=%d",
                            index + 1, crop.left, crop.right, crop.top, crop.bottom, crop.width(), crop.height()));
                    if (ocrText != null && ocrText.contains("OCR:")) {
                        // Skip the 4 characters of "OCR:" so that only the recognized text is
                        // kept. The "(无文字)" placeholder is copied over as well.
                        String ocrPart = ocrText.substring(ocrText.indexOf("OCR:") + 4).trim();
                        pipelineInfo.append("  OCR: ").append(ocrPart);
                    }
                }

                showResultWithImages(pipelineInfo.toString(), preview, roiForLater);
                // 结果图和裁图已交给展示方
                posted = true;
                preview = null;
                // Ownership has passed to showResultWithImages. Emptying the list keeps the
                // finally block from handling these crops again.
                roiForLater = Collections.emptyList();
            } else {
                showMessage(pipelineInfo.append("\n未生成有效的 3 个裁剪槽位。").toString(), preview);
                preview = null;
            }
        } catch (Exception exception) {
            AppLogger.error(TAG, "runRuneSelectionCropTest failed", exception);
            showMessage("识别失败: " + exception.getMessage(), null);
        } finally {
            // The ROI crops go to handleSelectedImages only when they were not handed to the
            // result display. On the success path roiForLater is swapped for an empty list first.
            if (!posted) {
                handleSelectedImages(roiForLater);
            }
            if (preview != null && !preview.isRecycled()) {
                preview.recycle();
            }
            // Recycle each bitmap only if it is a separate object: modelBitmap may be candidate
            // itself, and candidate may be original itself, so recycling an alias would free a
            // bitmap that is still needed or freed again below.
            if (modelBitmap != null && modelBitmap != candidate && !modelBitmap.isRecycled()) {
                modelBitmap.recycle();
            }
            if (candidate != null && candidate != original && !candidate.isRecycled()) {
                candidate.recycle();
            }
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
        }
    }

    /*
     * 在主线程展示识别结果
     */
    public final void postResult(String info, Bitmap preview, List<LabeledBitmap> images, String ocrText) {
        // Dialogs must be shown on the UI thread. ocrText is not passed on.
        runOnUiThread(() -> showOcrDialog(preview, images, info));
    }

    public final List<DetectionBox> filterDetections(DetectionResult detectionResult,
                                                     Detection detection,
                                                     int originalWidth,
                                                     int originalHeight,
                                                     int targetClassId,
                                                     float minScore) {
        // A null or empty result gives an immutable empty list, never null.
        if (detectionResult == null || detectionResult.boxes == null || detectionResult.boxes.isEmpty()) {
            return Collections.emptyList();
        }

        List<DetectionBox> filtered = new ArrayList<>();
        // Each kept box is copied, so the mapping and clipping steps do not change the boxes held
        // by detectionResult.
        for (DetectionBox box : (List<DetectionBox>) detectionResult.boxes) {
            // Scores equal to minScore are kept. Only boxes strictly below it are dropped.
            if (box.classId != targetClassId || box.score < minScore) {
                continue;
            }
            filtered.add(new DetectionBox(box.classId, box.score,
                    box.left, box.top, box.right, box.bottom, box.width, box.height));
        }
        // Boxes are mapped from the detection frame back into original-image coordinates first,
        // and only then clipped, because the clip uses the original width and height.
        return clipCandidatesToBounds(mapCandidatesToCrop(filtered, detection, originalWidth, originalHeight), originalWidth, originalHeight);
    }
}
