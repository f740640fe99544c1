package com.cyrato.gameskill.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.llm.LocalLlmBenchmarkRunner;
import com.cyrato.gameskill.service.MediaProjectionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import unnamed.ActivityPanelsBinding;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.ContentLauncher;
import unnamed.DetectionBox;
import unnamed.GameConfig;
import unnamed.ImageFilters;
import unnamed.ModelLoader;
import unnamed.PermissionUtils;
import unnamed.QnnModelCatalog;
import unnamed.ScreenCaptureController;
import unnamed.ShortMatchMemoryStore;
import unnamed.ShortMemoryFileStoreFactory;
import unnamed.ShortMemoryFormatter;
import unnamed.StageDetector;
import unnamed.TftPlugin;
import unnamed.ToastUtil;

public class PanelsActivity extends BaseActivity<ActivityPanelsBinding> {

    // ========== 图片选择器 ==========
    public ContentLauncher modelImageLauncher;
    public ContentLauncher runeItemImageLauncher;
    public ContentLauncher healthBarImageLauncher;
    public ContentLauncher augmentImageLauncher;
    public ContentLauncher purchaseImageLauncher;
    public ContentLauncher runeSelectionImageLauncher;
    public ContentLauncher statsImageLauncher;
    public ContentLauncher heroImageLauncher;

    /** 选择图片前记下的待识别模型 */
    public QnnModelCatalog.ModelInfo pendingRequest;
    public LocalLlmBenchmarkRunner llmClient;
    public GameConfig gameConfig;

    // ========== 辅助状态 ==========
    public final List<LabeledBitmap> cachedItems = new ArrayList<>();
    public String avgRgbText = "";

    // ========== 内部数据类 ==========

    /** 检测结果：检测用 Bitmap 及其缩放、偏移参数 */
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

    /** 带标签的调试图片 */
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    // ========== 调试图片保存 ==========

    /** 按检测结果裁切各 OCR 区域，保存为调试图片 */
    public final void saveOcrDebugImages(Bitmap threeSlotBitmap, List<DetectionBox> stage12Items) {
        // Nothing is cropped from a missing or recycled frame or from an empty detection list.
        if (threeSlotBitmap == null || threeSlotBitmap.isRecycled()) return;
        if (stage12Items == null || stage12Items.isEmpty()) return;

        // 原始 ROI（类别 0）
        DetectionBox roiBox = findBestDetection(stage12Items, 0);
        Bitmap baseRoi = (roiBox != null) ? cropRegion(threeSlotBitmap, roiBox) : null;
        if (baseRoi != null) {
            try {
                // Only copies go into cachedItems, because baseRoi is recycled below whatever
                // happens.
                Bitmap roiCopy = baseRoi.copy(Bitmap.Config.ARGB_8888, false);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "阶段OCR原始ROI %d×%d", baseRoi.getWidth(), baseRoi.getHeight()), roiCopy));

                // 左侧区域（30%）
                Bitmap leftRegion = cropLeftFraction(baseRoi, 0.30f);
                if (leftRegion != null) {
                    try {
                        Bitmap leftCopy = leftRegion.copy(Bitmap.Config.ARGB_8888, false);
                        cachedItems.add(new LabeledBitmap(String.format(Locale.US, "阶段OCR左侧区域 %.2f %d×%d", 0.30f, leftRegion.getWidth(), leftRegion.getHeight()), leftCopy));
                    } finally {
                        // cropLeftFraction can return baseRoi itself. Recycling it here would make
                        // the recycle in the outer finally act on an already recycled bitmap.
                        if (leftRegion != baseRoi) leftRegion.recycle();
                    }
                }
            } finally {
                baseRoi.recycle();
            }
        }

        // 等级框（类别 12）
        DetectionBox stage13ItemBox = findBestDetection(stage12Items, 12);
        if (stage13ItemBox != null) {
            Bitmap stage9Crop = cropRegion(threeSlotBitmap, stage13ItemBox);
            if (stage9Crop != null) {
                try {
                    // Copied before filtering because stage9Crop is recycled in the finally block.
                    Bitmap stage9Original = stage9Crop.copy(Bitmap.Config.ARGB_8888, false);
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US, "等级OCR输入 %d×%d", stage9Crop.getWidth(), stage9Crop.getHeight()), stage9Original));
                    Bitmap stage9White = ImageFilters.filterWhite(stage9Crop);
                    if (stage9White != null) {
                        cachedItems.add(new LabeledBitmap(String.format(Locale.US, "等级OCR白色过滤 %d×%d", stage9White.getWidth(), stage9White.getHeight()), stage9White));
                    }
                } finally {
                    stage9Crop.recycle();
                }
            }
        }

        // 金币框的完整 ROI（类别 13）
        DetectionBox roiBox2 = findBestDetection(stage12Items, 13);
        // Returning here skips nothing, because the gold box is the last step.
        if (roiBox2 == null) return;
        Bitmap stage13Full = cropRegion(threeSlotBitmap, roiBox2);
        if (stage13Full != null) {
            try {
                Bitmap fullCopy = stage13Full.copy(Bitmap.Config.ARGB_8888, false);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框完整ROI %d×%d", stage13Full.getWidth(), stage13Full.getHeight()), fullCopy));

                // 上半部分 = 模板区域（0,0 → width,0.3H）
                int wTopHalf = stage13Full.getHeight() * 3 / 10;
                wTopHalf = Math.max(1, wTopHalf);
                Bitmap topHalf = Bitmap.createBitmap(stage13Full, 0, 0, stage13Full.getWidth(), wTopHalf);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框上半(模板匹配) %d×%d", topHalf.getWidth(), topHalf.getHeight()), topHalf));

                // 下半部分 = OCR 区域（0,0.3H → width,H）
                int wTwoThirdsH = stage13Full.getHeight() * 3 / 10;
                Bitmap bottomHalf = Bitmap.createBitmap(stage13Full, 0, wTwoThirdsH, stage13Full.getWidth(), stage13Full.getHeight() - wTwoThirdsH);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框下半(金币OCR) %d×%d", bottomHalf.getWidth(), bottomHalf.getHeight()), bottomHalf));

                // 金币 OCR 颜色过滤后的图片
                Bitmap coinColorFiltered = ImageFilters.filterCoinColor(bottomHalf);
                if (coinColorFiltered != null) {
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币OCR颜色过滤 %d×%d", coinColorFiltered.getWidth(), coinColorFiltered.getHeight()), coinColorFiltered));
                }
            } finally {
                stage13Full.recycle();
            }
        }
    }

    // ========== 按钮点击事件 ==========

    public final void onModelImageClick(View view) {
        pendingRequest = getSelectedModel();
        modelImageLauncher.launch("image/*");
    }

    /**
     * Recycles the source and every image. Null entries and already recycled bitmaps are skipped,
     * so calling it twice is harmless.
     */
    public final void recycleDebugImages(Bitmap threeSlotBitmap, List<LabeledBitmap> debugImages) {
        if (threeSlotBitmap != null && !threeSlotBitmap.isRecycled()) threeSlotBitmap.recycle();
        if (debugImages == null || debugImages.isEmpty()) return;
        for (LabeledBitmap img : debugImages) {
            if (img != null && img.image != null && !img.image.isRecycled()) {
                img.image.recycle();
            }
        }
    }

    /** 计算两个检测框的 IoU */
    public final float computeIoU(DetectionBox a, DetectionBox b) {
        RectF ra = new RectF(a.left, a.top, a.right, a.bottom);
        RectF rb = new RectF(b.left, b.top, b.right, b.bottom);
        float left = Math.max(ra.left, rb.left);
        float top = Math.max(ra.top, rb.top);
        float right = Math.min(ra.right, rb.right);
        float bottom = Math.min(ra.bottom, rb.bottom);
        float interW = Math.max(0f, right - left);
        float interH = Math.max(0f, bottom - top);
        float interArea = interW * interH;
        if (interArea <= 0f) {
            return 0f;
        }
        // Inverted boxes count as zero area here, unlike computeArea, which uses absolute sizes.
        float areaA = Math.max(0f, ra.width()) * Math.max(0f, ra.height());
        float areaB = Math.max(0f, rb.width()) * Math.max(0f, rb.height());
        float union = areaA + areaB - interArea;
        return union > 0f ? (interArea / union) : 0f;
    }

    public final void onStartLlmClick(View view) {
        startLlmBenchmark();
    }

    public final void handleSelectedImages(List list) {
        recycleDetectionBitmaps(list);
    }

    /** 统计 HSV 空间中橙色与蓝色像素各占整图的比例 */
    public final double[] computeStreakColorRatios(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new double[]{0.0, 0.0};
        }
        Mat rgba = new Mat();
        Mat hsv = new Mat();
        Mat orangeMask = new Mat();
        Mat blueMask = new Mat();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            if (!rgba.empty()) {
                // 1: RGBA → RGB，41: RGB → HSV
                Imgproc.cvtColor(rgba, hsv, 1);
                Imgproc.cvtColor(hsv, hsv, 41);
                Core.inRange(hsv, new Scalar(5.0, 100.0, 100.0), new Scalar(25.0, 255.0, 255.0), orangeMask);
                Core.inRange(hsv, new Scalar(90.0, 80.0, 80.0), new Scalar(130.0, 255.0, 255.0), blueMask);
                int total = bitmap.getWidth() * bitmap.getHeight();
                return new double[]{total > 0 ? (double) Core.countNonZero(orangeMask) / total : 0.0,
                        total > 0 ? (double) Core.countNonZero(blueMask) / total : 0.0};
            }
        } catch (Exception e) {
            AppLogger.info("PanelsActivity", "computeStreakColorRatios failed: " + e.getMessage());
        } finally {
            // Released in finally so native memory is freed on success, on an empty Mat and on
            // exceptions.
            blueMask.release();
            orangeMask.release();
            hsv.release();
            rgba.release();
        }
        // Reached when the Mat is empty or conversion failed.
        return new double[]{0.0, 0.0};
    }

    public final void onRuneItemImageClick(View view) {
        runeItemImageLauncher.launch("image/*");
    }

    /** 按 LLM 运行状态更新按钮 */
    public final void updateButtonStates() {
        // Start and stop are always opposite. With no client, only start is enabled.
        boolean isBehavior = llmClient != null && llmClient.isRunning();
        binding.startLlmButton.setEnabled(!isBehavior);
        binding.stopLlmButton.setEnabled(isBehavior);
    }

    /** 深拷贝调试图片列表（防止 UI 展示时原图被回收） */
    public final List<LabeledBitmap> copyDebugImages(List<LabeledBitmap> src) {
        List<LabeledBitmap> result = new ArrayList<>();
        if (src == null || src.isEmpty()) return result;
        for (LabeledBitmap li : src) {
            if (li == null || li.image == null || li.image.isRecycled()) continue;
            result.add(new LabeledBitmap(li.label, li.image.copy(Bitmap.Config.ARGB_8888, false)));
        }
        return result;
    }

    public final void onHealthBarClick(View view) {
        healthBarImageLauncher.launch("image/*");
    }

    public final Detection detectFrame(Bitmap bmp, int stage) {
        StageDetector.Result result = StageDetector.detect(bmp, stage);
        return new Detection(result.bitmap, result.scale, result.scaleY, result.offsetX, result.offsetY, result.bottom);
    }

    public final void onAugmentImageClick(View view) {
        augmentImageLauncher.launch("image/*");
    }

    /** 裁切检测框区域，底部向下扩展 10px */
    public final Bitmap cropRegion(Bitmap bmp, DetectionBox box) {
        if (bmp == null || bmp.isRecycled() || box == null) {
            return null;
        }
        int left = Math.max(0, (int) box.left);
        int top = Math.max(0, (int) box.top);
        int right = Math.min(bmp.getWidth(), (int) box.right);
        int bottom = Math.min(bmp.getHeight(), (int) box.bottom);
        if (right <= left || bottom <= top) {
            return null;
        }
        // 底部向下扩展偏移量（px）
        int offsetBottom = 10;
        bottom = Math.min(bmp.getHeight(), bottom + offsetBottom);
        if (bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
    }

    public final void onStatsClick(View view) {
        statsImageLauncher.launch("image/*");
    }

    public final void runAugmentImageMatch(Uri uri) {
        binding.augmentMatchButton.setEnabled(false);
        new Thread(() -> recognizeRuneFromUri(uri), "augment-image-match").start();
    }

    /**
     * 裁剪图片左侧区域。
     * @param src 原始图片
     * @param leftRatio 左侧区域占原图宽度的比例 (0-1)
     * @return 裁剪后的 Bitmap；比例不小于 1 或宽度不变时返回原图
     */
    public final Bitmap cropLeftFraction(Bitmap src, float leftRatio) {
        if (src == null || src.isRecycled() || leftRatio <= 0f) return null;
        if (leftRatio >= 1f) return src;
        int width = Math.max(1, Math.round((float) src.getWidth() * leftRatio));
        width = Math.min(width, src.getWidth());
        if (width == src.getWidth()) return src;
        return Bitmap.createBitmap(src, 0, 0, width, src.getHeight());
    }

    public final void onPurchaseImageClick(View view) {
        purchaseImageLauncher.launch("image/*");
    }

    public final void runCanBePurchasedOcr(Uri uri) {
        binding.canBePurchasedButton.setEnabled(false);
        new Thread(() -> runCanBePurchasedOcrTest(uri), "can-be-purchased-ocr").start();
    }

    /**
     * 裁剪图片的归一化矩形区域。
     * @param image 原图
     * @param left 归一化左边界 (0-1)
     * @param top 归一化上边界 (0-1)
     * @param right 归一化右边界 (0-1)
     * @param bottom 归一化下边界 (0-1)
     * @return 裁剪后的 Bitmap，无效时为 null
     */
    public final Bitmap cropNormalizedRect(Bitmap image, float left, float top, float right, float bottom) {
        if (image != null && !image.isRecycled()) {
            int width = image.getWidth();
            int height = image.getHeight();
            if (width > 0 && height > 0) {
                float w = width;
                int x0 = clamp(Math.round(left * w), 0, width - 1);
                float h = height;
                int y0 = clamp(Math.round(top * h), 0, height - 1);
                int x1 = clamp(Math.round(w * right), x0 + 1, width);
                int y1 = clamp(Math.round(h * bottom), y0 + 1, height);
                if (x1 > x0 && y1 > y0) {
                    return Bitmap.createBitmap(image, x0, y0, x1 - x0, y1 - y0);
                }
            }
        }
        return null;
    }

    public final void onRuneSelectionImageClick(View view) {
        runeSelectionImageLauncher.launch("image/*");
    }

    public final void runHealthBarDetection(Uri uri) {
        binding.healthBarButton.setEnabled(false);
        new Thread(() -> detectHealthBar(uri), "health-bar-detection").start();
    }

    /** 裁切检测框的上部，保留框高的 fraction 比例 */
    public final Bitmap cropTopFraction(Bitmap bmp, DetectionBox box, float fraction) {
        Bitmap result = null;
        if (bmp != null && !bmp.isRecycled() && box != null) {
            int left = Math.max(0, Math.min(bmp.getWidth(), Math.round(Math.min(box.left, box.right))));
            int top = Math.max(0, Math.min(bmp.getHeight(), Math.round(Math.min(box.top, box.bottom))));
            int right = Math.max(0, Math.min(bmp.getWidth(), Math.round(Math.max(box.left, box.right))));
            int bottom = Math.max(0, Math.min(bmp.getHeight(), Math.round(Math.max(box.top, box.bottom))));
            if (right > left && bottom > top) {
                int boxHeight = bottom - top;
                int cropHeight = Math.min(Math.max(1, Math.round(boxHeight * fraction)), boxHeight);
                if (cropHeight <= 0) {
                    return null;
                }
                result = Bitmap.createBitmap(bmp, left, top, right - left, cropHeight);
            }
        }
        return result;
    }

    public final void onHeroImageClick(View view) {
        heroImageLauncher.launch("image/*");
    }

    public final void runPrepareStatsImage(Uri uri) {
        binding.prepareStatsButton.setEnabled(false);
        AppLogger.info("PanelsActivity", "runPrepareStatsImageRecognition: started, uri=" + uri);
        new Thread(() -> runStatsRecognition(uri), "prepare-stats-image").start();
    }

    /** 根据当前游戏选择 s17 或 s18 */
    public final String getSeasonKey() {
        GameConfig config = gameConfig;
        if (TftPlugin.isTftPackage(config == null ? null : config.getPackageName())) {
            return "s17";
        }
        return "s18";
    }

    public final void onRecordPermissionResult(boolean granted, boolean allGranted) {
        ToastUtil.show("已" + (granted ? "授予" : "拒绝") + "录音权限！");
        if (granted) {
            ScreenCaptureController.requestCapture(this);
        }
    }

    public final void runRuneSelectionCrop(Uri uri) {
        binding.runeSelectionButton.setEnabled(false);
        new Thread(() -> cropRuneSelection(uri), "rune-selection-crop").start();
    }

    /**
     * The switch uses the untrimmed value, so padded modes fall through to the raw string. Null or
     * blank input gives "-".
     */
    public final String getModeLabel(String mode) {
        if (mode == null || mode.trim().isEmpty()) return "-";
        switch (mode) {
            case "frame_boxes": return "框色优先";
            case "grid_2": return "固定双槽";
            case "grid_3": return "固定三槽";
            case "separators": return "分隔列";
            default: return mode;
        }
    }

    /** 开始投屏；录屏模式 2 下需先获得录音权限 */
    public final void onScreenCaptureClick(View view) {
        if (MediaProjectionService.captureMode == 2 && !PermissionUtils.hasRecordAudioPermission(this)) {
            ToastUtil.show("录屏需要录音权限！");
            PermissionUtils.requestRecordAudioPermission(this, (granted, allGranted) -> onRecordPermissionResult(granted, allGranted));
            return;
        }
        ScreenCaptureController.requestCapture(this);
    }

    public final void runS17HeroRecognition(Uri uri) {
        binding.s17HeroButton.setEnabled(false);
        AppLogger.debug("PanelsActivity", "runS17HeroRecognition: started, uri=" + uri);
        new Thread(() -> recognizeS17Hero(uri), "s17-hero-recognition").start();
    }

    // ========== 星级检测 ==========

    /** 在血条左侧扫描星级图标，按平均颜色与各星级颜色的距离判定星级（1-4） */
    public final int detectStarLevel(Bitmap bitmap, Rect hpRect) {
        int scanRight = Math.max(0, hpRect.left - 12);
        int scanLeft = Math.max(0, hpRect.left - 27);
        AppLogger.verbose("StarLevel",
                "hpRect.left=" + hpRect.left + " bmpW=" + bitmap.getWidth() + " scanLeft=" + scanLeft + " scanRight=" + scanRight);
        if (scanLeft >= scanRight) {
            AppLogger.verbose("StarLevel", "scan region empty, return 1");
            return 1;
        }
        // Rows are shifted down by 5% of the bar height, and always by at least 1 px. A 40 px bar
        // shifts by 2, a 10 px bar by 1.
        int offsetY = Math.max(1, Math.round((hpRect.bottom - hpRect.top) * 0.05F));
        int scanTop = Math.min(bitmap.getHeight(), hpRect.top + offsetY);
        int scanBottom = Math.min(bitmap.getHeight(), hpRect.bottom + offsetY);
        if (scanTop >= scanBottom) {
            return 1;
        }
        int scanWidth = scanRight - scanLeft;
        int scanHeight = scanBottom - scanTop;
        int pixelCount = scanWidth * scanHeight;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, scanWidth, scanLeft, scanTop, scanWidth, scanHeight);
        long sumR = 0L;
        int validPx = 0;
        long sumG = 0L;
        long sumB = 0L;
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            // 跳过过暗的像素
            if (!isGreenDominant(pixel) && (red + green + blue >= 100 && (red >= 50 || green >= 50 || blue >= 50))) {
                sumR += red;
                sumG += green;
                sumB += blue;
                validPx++;
            }
        }
        // Reached when every pixel was dark or green-dominant, not only when all were black.
        if (validPx == 0) {
            AppLogger.verbose("StarLevel", "all pixels black, return 1");
            return 1;
        }
        int avgR = (int) (sumR / validPx);
        int avgG = (int) (sumG / validPx);
        int avgB = (int) (sumB / validPx);
        // Kept for display. It keeps the previous value whenever the scan returns early.
        avgRgbText = String.format(Locale.US, "R%d G%d B%d", avgR, avgG, avgB);
        AppLogger.verbose("StarLevel", "avg RGB: " + avgRgbText + " validPx=" + validPx);
        // 星级 1-4 的参考颜色（RGB）
        int[][] starColors = {{192, 145, 104}, {170, 215, 226}, {199, 176, 78}, {74, 206, 176}};
        int[] distances = new int[4];
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < 4; i++) {
            int[] color = starColors[i];
            int dr = avgR - color[0];
            int dg = avgG - color[1];
            int db = avgB - color[2];
            int dist = dr * dr + dg * dg + db * db;
            distances[i] = dist;
            if (dist < bestDist) {
                bestIndex = i;
                bestDist = dist;
            }
        }
        // 1/3 星与 2/4 星再分别细分
        if (bestIndex == 0 || bestIndex == 2) {
            bestIndex = classifyOddSlot(avgR, avgG, avgB, distances[0], distances[2]) - 1;
            bestDist = distances[bestIndex];
        }
        // This runs after the odd-pair step, so an even star returned there is refined again here.
        if (bestIndex == 1 || bestIndex == 3) {
            bestIndex = classifyEvenSlot(avgR, avgG, avgB, distances[1], distances[3]) - 1;
            bestDist = distances[bestIndex];
        }
        int star = bestIndex + 1;
        AppLogger.verbose("StarLevel", "best star=" + star + " dist=" + bestDist);
        return star;
    }

    // ========== 短期记忆 ==========

    public final void readAllShortMemory() {
        String currentPackage = MediaProjectionService.getCurrentPackage();
        String gameDir = MediaProjectionService.getCurrentGameDir();
        try {
            ShortMatchMemoryStore immediateStore = ShortMemoryFileStoreFactory.get(getApplicationContext());
            File masterFile = (immediateStore == null || isBlank(gameDir))
                    ? null
                    : immediateStore.resolveLegacyMatchFile(currentPackage, gameDir);
            ShortMatchMemoryFileVO immediateMemory = masterFile != null && masterFile.exists()
                    ? immediateStore.loadMatch(currentPackage, gameDir)
                    : null;
            if (immediateMemory == null) {
                postTextResult("当前没有可用的短期记忆。\n先启动投屏识别并进入备战阶段，再回来读取。");
                return;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ShortMemoryFormatter.format(immediateMemory, masterFile));
            if (masterFile != null && masterFile.exists()) {
                builder.append("\n\n当前 JSON 文件可直接查看。");
            }
            postTextResult(builder.toString());
        } catch (Exception e) {
            AppLogger.error("PanelsActivity", "readAllShortMemory failed", e);
            postTextResult("读取失败: " + e.getMessage());
        }
    }

    /** 在后台线程用所选模型识别图片；QNN Model1 被占用时直接提示 */
    public final void runImageRecognition(Uri uri, QnnModelCatalog.ModelInfo info) {
        boolean realQnnModel1 = isQnnModel1(info);
        if (realQnnModel1 && !ModelLoader.isAvailable("qnn_model1")) {
            ToastUtil.show("QNN/LLM 正在运行，稍后再测试 QNN Model1");
            return;
        }
        setButtonEnabled(info, false);
        new Thread(() -> runSerializedQnnDetection(uri, info, realQnnModel1)).start();
    }

    /** 计算检测框面积 */
    public final float computeArea(DetectionBox item) {
        if (item == null) {
            return 0f;
        }
        float w = Math.max(0f, Math.abs(item.right - item.left));
        float h = Math.max(0f, Math.abs(item.bottom - item.top));
        return w * h;
    }
}
