package com.cyrato.gameskill.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import com.cyrato.gameskill.service.QnnModelTester;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.BaseActivity;
import unnamed.DetectionBox;
import unnamed.FrameDetector;
import unnamed.AppLogger;
import unnamed.RuneAugmentMatcher;
import unnamed.RuneDetectionOutput;

/**
 * 支持整图上传识别：YOLO 找 Rune 框 -> 框色预处理分槽 -> 逐槽模板匹配。
 */
public class PanelsActivity extends BaseActivity {

    /**
     * Intermediate images collected during one recognition run; reused across runs and cleared at
     * the end of each.
     */
    public final List<LabeledBitmap> candidateItems = new ArrayList<>();

    /** 保存中间处理图片与其在 UI 中的标题。 */
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    /** 模型输入图及其相对原图的变换参数。 */
    public static final class Detection {
        /**
         * Image actually fed to the model; scale/offset fields map its boxes back to the original
         * image.
         */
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

    /**
     * 整图识别 Rune：YOLO 找框 -> 选定 Rune -> 框色分槽 -> 逐槽模板匹配。
     */
    public final void recognizeRuneFromUri(Uri uri) {
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        Bitmap argbBitmap = null;
        Bitmap debugImage = null;
        try {
            bitmap = loadBitmapFromUri(uri);
            if (bitmap == null) {
                showResult("图片加载失败", null);
                return;
            }
            RuneAugmentMatcher recognizer = getRecognizer();
            if (recognizer == null) {
                // Show a copy, since the loaded bitmap is always recycled in the finally.
                debugImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                showResult("符文识别器初始化失败", debugImage);
                return;
            }
            Detection detection = detectFrame(bitmap, 960);
            scaledBitmap = detection.bitmap;

            // The detector is fed ARGB_8888; convert only when the scaled image has another
            // config.
            argbBitmap = scaledBitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? scaledBitmap
                    : scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);

            RuneDetectionOutput result = QnnModelTester.detect(
                    this,
                    argbBitmap,
                    resolveSelectedModel().modelPath,
                    resolveSelectedModel().modelConfig);
            if (result == null) {
                // On detector failure the user still sees the original image for reference.
                debugImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                showResult("Rune 检测失败，详见 Logcat", debugImage);
                return;
            }

            List<DetectionBox> rawBoxes = detectHeroes(result, detection, bitmap.getWidth(), bitmap.getHeight());
            // debugImage is drawn in original-image coordinates; it goes to the UI on success and
            // is recycled only on error paths.
            debugImage = drawDetections(bitmap, rawBoxes, DetectionBox.CLASS_NAMES);
            StringBuilder info = new StringBuilder();
            info.append(String.format(Locale.US,
                    "Stage1 检测耗时: %dms\nRune 检测框数量: %d\n图片尺寸: %d×%d\n流程: YOLO找Rune -> 颜色预处理 -> 框色优先分槽 -> 模板匹配",
                    result.costMs, rawBoxes.size(), bitmap.getWidth(), bitmap.getHeight()));

            if (rawBoxes.isEmpty()) {
                info.append("\n\n未检测到 Rune 框，请先确认上传的是包含已选强化符文的整张截图。");
                showResult(info.toString(), debugImage);
                return;
            }

            DetectionBox best = pickHighestScoreCandidate(rawBoxes);
            if (best == null) {
                info.append("\n\nRune 框筛选失败");
                showResult(info.toString(), debugImage);
                return;
            }

            // The 0.4 ratio is also printed below; keep both values in sync.
            Bitmap cropped = cropRegionScaled(bitmap, best, 0.4f);
            if (cropped == null) {
                info.append("\n\nRune 裁剪失败");
                showResult(info.toString(), debugImage);
                return;
            }
            try {
                info.append(String.format(Locale.US,
                        "\n\n选中Rune: conf=%.2f area=%.0f\nratio %.2f\ncrop尺寸: %d×%d",
                        best.confidence,
                        computeArea(best),
                        0.4f,
                        cropped.getWidth(),
                        cropped.getHeight()));

                // Display needs a copy because cropped is recycled when this block ends.
                Bitmap croppedCopy = cropped.copy(Bitmap.Config.ARGB_8888, false);
                candidateItems.add(new LabeledBitmap(
                        String.format(Locale.US, "Rune原始裁剪 %d×%d", croppedCopy.getWidth(), croppedCopy.getHeight()),
                        croppedCopy));

                FrameDetector.DetectionResult frameResult = FrameDetector.detectFrames(cropped, 3);
                List<Rect> slotRects = frameResult.slotRects;
                // binaryImage is added as is, without copying, and only if still usable; the UI
                // then holds it.
                if (frameResult.binaryImage != null && !frameResult.binaryImage.isRecycled()) {
                    candidateItems.add(new LabeledBitmap(
                            String.format(Locale.US, "框色二值预处理图(全图) %d×%d",
                                    frameResult.binaryImage.getWidth(), frameResult.binaryImage.getHeight()),
                            frameResult.binaryImage));
                }
                info.append("\n框色信号: ").append(frameResult.hasFrameColor ? "有" : "无");
                info.append(String.format(Locale.US, "\n框色列占比: %.3f\n框色像素占比: %.3f",
                        frameResult.frameColumnRatio, frameResult.framePixelRatio));
                info.append("\n最终分槽来源: ").append(getModeLabel(frameResult.mode));
                // A non-finite score, for example when no path was scored, is omitted from the
                // text.
                if (Float.isFinite(frameResult.score)) {
                    info.append(String.format(Locale.US, "\n最终分槽得分: %.3f", frameResult.score));
                }
                appendPathCandidates(info, frameResult.pathCandidates);
                info.append("\n槽位数: ").append(slotRects.size());

                if (slotRects.isEmpty()) {
                    info.append("\n未找到可识别的符文框槽位");
                    postResultOnUi(info.toString(), debugImage, new ArrayList<>(candidateItems));
                    return;
                }

                Bitmap slotDebugBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true);
                Canvas slotCanvas = new Canvas(slotDebugBitmap);
                Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                boxPaint.setColor(Color.RED);
                boxPaint.setStyle(Paint.Style.STROKE);
                boxPaint.setStrokeWidth(2f);
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(22f);
                textPaint.setFakeBoldText(true);
                for (int i = 0; i < slotRects.size(); i++) {
                    Rect rect = slotRects.get(i);
                    // Degenerate slots are skipped but numbering still uses i+1, so labels on the
                    // debug image match the per-slot lines in the text.
                    if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
                        continue;
                    }
                    info.append(String.format(Locale.US, "\n  槽位%d: x=%d..%d y=%d..%d w=%d h=%d",
                            i + 1, rect.left, rect.right, rect.top, rect.bottom, rect.width(), rect.height()));
                    slotCanvas.drawRect(rect, boxPaint);
                    // Keep the label baseline at least 18px down so slots touching the top edge
                    // still show their number.
                    slotCanvas.drawText(String.valueOf(i + 1), rect.left + 2, Math.max(18, rect.top + 18), textPaint);
                }
                candidateItems.add(new LabeledBitmap(
                        String.format(Locale.US, "Rune分槽标框图 %d×%d", slotDebugBitmap.getWidth(), slotDebugBitmap.getHeight()),
                        slotDebugBitmap));

                for (int i = 0; i < slotRects.size(); i++) {
                    Rect rect = slotRects.get(i);
                    if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
                        continue;
                    }
                    // Clamp the slot to the crop so createBitmap never goes out of bounds and
                    // width/height are at least 1. For example, with a crop 100 wide,
                    // left=-5/right=120 gives x=0,w=100, and left=150 gives x=99,w=1.
                    int left = Math.max(0, Math.min(cropped.getWidth() - 1, rect.left));
                    int top = Math.max(0, Math.min(cropped.getHeight() - 1, rect.top));
                    int width = Math.max(left + 1, Math.min(cropped.getWidth(), rect.right)) - left;
                    int height = Math.max(top + 1, Math.min(cropped.getHeight(), rect.bottom)) - top;

                    Bitmap slotBitmap = Bitmap.createBitmap(cropped, left, top, width, height);
                    try {
                        RuneAugmentMatcher.MatchResult match = recognizer.match(slotBitmap);
                        // Keep a copy for display, because slotBitmap is recycled in the finally
                        // below.
                        Bitmap slotCopy = slotBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        candidateItems.add(new LabeledBitmap(
                                String.format(Locale.US, "槽位%d裁剪图 %d×%d", i + 1, slotCopy.getWidth(), slotCopy.getHeight()),
                                slotCopy));
                        info.append("\n  子图 ").append(i + 1).append(String.format(Locale.US,
                                " 尺寸: %d×%d", slotBitmap.getWidth(), slotBitmap.getHeight()));
                        if (match != null && match.accepted && match.name != null && !match.name.trim().isEmpty()) {
                            info.append("\n  识别结果: ").append(match.name)
                                    .append("\n  模板文件: ").append(match.label)
                                    .append(String.format(Locale.US, "\n  匹配分数: %.4f", match.score));
                        } else {
                            // With no match object the best score is reported as 0.
                            double bestScore = 0d;
                            if (match != null) {
                                bestScore = match.score;
                            }
                            info.append("\n  识别结果: 未命中")
                                    .append(String.format(Locale.US, "\n  最佳分数: %.4f", bestScore));
                        }
                        appendMatchCandidates(info, match == null ? null : match.candidates, "  ");
                    } finally {
                        slotBitmap.recycle();
                    }
                }
            } finally {
                cropped.recycle();
            }
            postResultOnUi(info.toString(), debugImage, new ArrayList<>(candidateItems));
        } catch (Exception e) {
            try {
                AppLogger.error("PanelsActivity", "runAugmentImageMatch failed", e);
                // On failure nothing reaches the UI, so the collected intermediate bitmaps are
                // recycled here.
                recycleItems(candidateItems);
                showResult("识别失败: " + e.getMessage(), null);
            } finally {
                if (debugImage != null && !debugImage.isRecycled()) {
                    debugImage.recycle();
                }
            }
        } catch (Throwable t) {
            // 调试图只在出错时回收，正常流程中已交给界面显示
            if (debugImage != null && !debugImage.isRecycled()) {
                debugImage.recycle();
            }
            throw t;
        } finally {
            // This field is cleared after every run. The UI was given its own ArrayList copy, so
            // clearing here does not empty the displayed list, and the bitmaps stay owned by the
            // UI.
            candidateItems.clear();

            // Recycle the ARGB copy only when it is a separate bitmap from the scaled one.
            // Likewise the scaled bitmap only when detectFrame returned a new bitmap rather than
            // the source; otherwise the next check would find it already recycled.
            if (argbBitmap != null && argbBitmap != scaledBitmap && !argbBitmap.isRecycled()) {
                argbBitmap.recycle();
            }
            if (scaledBitmap != null && scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
