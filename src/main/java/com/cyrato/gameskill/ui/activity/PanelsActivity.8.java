package com.cyrato.gameskill.ui.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import com.cyrato.gameskill.service.QnnModelTester;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.ContentLauncher;
import unnamed.DetectionBox;
import unnamed.GameStateDetector;
import unnamed.IconRoiLocator;
import unnamed.PredictionResult;
import unnamed.ResultTemplateMatcher;

// This section covers the streak-detection flow of the activity: loading and cropping the
// picture, running the detector, drawing the findings and posting the report. The helpers it
// calls are declared in other sections of this class.
public class PanelsActivity extends BaseActivity {

    private static final String TAG = "PanelsActivity";

    /** Stage1 检测输入的目标边长。 */
    private static final int DETECT_TARGET_SIDE = 960;

    /**
     * This id must match the Stage1 detector's class index for GOLD_SHOP.
     */
    private static final int CLASS_GOLD_SHOP = 13;
    private static final int CLASS_WIN_LOSSES = 0;

    public ContentLauncher detector;

    /**
     * 单张图片流程：读图 -> Stage1 QNN 检测 -> 裁剪 ROI -> Stage2 OCR -> 画框 -> 弹窗展示结果。
     */
    public final void runStreakDetection(Uri imageUri) {
        List<LabeledBitmap> intermediates = new ArrayList<>();
        Bitmap source = null;
        Bitmap targetBitmap = null;
        Bitmap annotated = null;
        Bitmap argbBitmap = null;
        try {
            source = loadBitmapFromUri(imageUri);
            if (source == null) {
                // Returning here still runs the finally block, which has nothing allocated to
                // free.
                postResultWithItems("图片加载失败", null, Collections.emptyList());
                return;
            }

            Detection detection = detectFrame(source, DETECT_TARGET_SIDE);
            targetBitmap = detection.bitmap;
            // The copy to ARGB_8888 is made only when the config differs. It is released in the
            // finally block.
            argbBitmap = targetBitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? targetBitmap : targetBitmap.copy(Bitmap.Config.ARGB_8888, false);

            List<DetectionBox> candidates;
            PredictionResult prediction = QnnModelTester.detect(this, argbBitmap, resolveSelectedModel().stage1Model, resolveSelectedModel().stage1Options);
            if (prediction == null || prediction.boxes == null || prediction.boxes.isEmpty()) {
                annotated = source.copy(Bitmap.Config.ARGB_8888, true);
                postResultWithItems("Stage1 YOLO 检测失败，未找到任何检测框",
                        annotated, Collections.emptyList());
                // 结果图已交给弹窗，这里不回收
                annotated = null;
                return;
            }
            candidates = new ArrayList<>();
            // The loop builds new DetectionBox objects, so the steps below work on copies and
            // leave prediction.boxes as returned.
            for (DetectionBox box : (List<DetectionBox>) prediction.boxes) {
                candidates.add(new DetectionBox(
                        box.classId, box.confidence,
                        box.left, box.top, box.right, box.bottom,
                        box.sourceX, box.sourceY));
            }

            // 检测框坐标换算回原图，并裁到原图范围内
            candidates = mapCandidatesToCrop(candidates, detection,
                    source.getWidth(), source.getHeight());
            // Clipping after mapping keeps drawRect and cropRegion inside the source bitmap.
            candidates = clipCandidatesToBounds(candidates, source.getWidth(), source.getHeight());
            DetectionBox goldShopBox = findBestDetection(candidates, CLASS_GOLD_SHOP);
            DetectionBox winLoseBox = findBestDetection(candidates, CLASS_WIN_LOSSES);

            // ---- Stage2 OCR 补充信息：阶段 + 胜/负 ----
            GameStateDetector ocrSession = getOcrSession();
            String stageText = parseClassLabel(ocrSession.detect(source));
            Integer win = ocrSession.getWin();
            Integer lose = ocrSession.getLose();

            // ---- 在副本上画框 ----
            annotated = source.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(annotated);

            Paint goldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            goldPaint.setColor(Color.YELLOW);
            goldPaint.setStyle(Paint.Style.STROKE);
            goldPaint.setStrokeWidth(4f);

            Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            otherPaint.setColor(Color.GREEN);
            otherPaint.setStyle(Paint.Style.STROKE);
            otherPaint.setStrokeWidth(3f);

            if (goldShopBox != null) {
                canvas.drawRect(goldShopBox.left, goldShopBox.top,
                        goldShopBox.right, goldShopBox.bottom, goldPaint);
            }
            if (winLoseBox != null) {
                canvas.drawRect(winLoseBox.left, winLoseBox.top,
                        winLoseBox.right, winLoseBox.bottom, otherPaint);
            }

            // ---- 拼装检测结果文字 ----
            StringBuilder detectionText = new StringBuilder();
            // Locale.US keeps digits and the decimal point the same on every device locale.
            Locale loc = Locale.US;

            // 1. 原始图片信息
            detectionText.append(String.format(loc, "原图: %d×%d\n", source.getWidth(), source.getHeight()));
            detectionText.append(String.format(loc, "Stage1 检测耗时: %dms\n", prediction.elapsedMs));

            // 2. GOLD_SHOP 框信息
            if (goldShopBox != null) {
                detectionText.append(String.format(loc,
                        "GOLD_SHOP 框: (%.0f,%.0f)-(%.0f,%.0f) %dx%d\n",
                        goldShopBox.left, goldShopBox.top, goldShopBox.right, goldShopBox.bottom,
                        (int) (goldShopBox.right - goldShopBox.left),
                        (int) (goldShopBox.bottom - goldShopBox.top)));
                Bitmap goldShopCrop = cropRegion(source, goldShopBox);
                if (goldShopCrop != null) {
                    try {
                        // 保存完整 GOLD_SHOP ROI
                        intermediates.add(new LabeledBitmap(
                                String.format(loc, "GOLD_SHOP 完整ROI %d×%d",
                                        goldShopCrop.getWidth(), goldShopCrop.getHeight()),
                                goldShopCrop.copy(Bitmap.Config.ARGB_8888, false)));

                        // 上半部分 30% 裁剪（OCR 数字输入）
                        int topRoiHeight = Math.max(1, goldShopCrop.getHeight() * 30 / 100);
                        Bitmap topRoi = Bitmap.createBitmap(goldShopCrop, 0, 0,
                                goldShopCrop.getWidth(), topRoiHeight);
                        try {
                            intermediates.add(new LabeledBitmap(
                                    String.format(loc, "上半30%%裁剪(OCR数字输入) %d×%d",
                                            topRoi.getWidth(), topRoi.getHeight()),
                                    topRoi.copy(Bitmap.Config.ARGB_8888, false)));

                            // 裁剪图标区域（颜色检测输入）
                            IconRoiLocator.Region iconRect = IconRoiLocator.locate(topRoi.getWidth(), topRoi.getHeight());
                            Bitmap statusCrop = Bitmap.createBitmap(topRoi,
                                    iconRect.left, iconRect.top,
                                    iconRect.width(), iconRect.height());
                            try {
                                intermediates.add(new LabeledBitmap(
                                        String.format(loc, "图标ROI(颜色检测输入) %d×%d",
                                                statusCrop.getWidth(), statusCrop.getHeight()),
                                        statusCrop.copy(Bitmap.Config.ARGB_8888, false)));

                                // 3. 模板匹配结果
                                ResultTemplateMatcher.MatchResult matchResult = new ResultTemplateMatcher(this).match(statusCrop);

                                // 4. 颜色比例详情
                                double[] colorRatios = computeStreakColorRatios(statusCrop);
                                double orangeRatio = colorRatios[0];
                                double blueRatio = colorRatios[1];

                                // ---- 拼装检测结果文字明细 ----
                                detectionText.append(String.format(loc,
                                        "上半裁剪: %d×%d (占GOLD_SHOP的 %.0f%%)\n",
                                        topRoi.getWidth(), topRoi.getHeight(),
                                        100.0 * topRoiHeight / Math.max(1, goldShopCrop.getHeight())));
                                detectionText.append(String.format(loc,
                                        "图标ROI: (%d,%d)-(%d,%d) %dx%d\n",
                                        iconRect.left, iconRect.top, iconRect.right, iconRect.bottom,
                                        iconRect.width(), iconRect.height()));
                                detectionText.append(String.format(loc,
                                        "橙色像素占比: %.3f%% (%s)\n",
                                        orangeRatio * 100,
                                        orangeRatio >= 0.03
                                                ? "命中火焰图标区间" : "未达阈值"));
                                detectionText.append(String.format(loc,
                                        "蓝色像素占比: %.3f%% (%s)\n",
                                        blueRatio * 100,
                                        blueRatio >= 0.03
                                                ? "命中冰霜图标区间" : "未达阈值"));
                                detectionText.append("胜负判定: ").append(matchResult).append('\n');
                                // The streak verdict comes only from the template match. The
                                // orange and blue ratios above add text but never decide the
                                // result.
                                if (matchResult == ResultTemplateMatcher.MatchResult.VICTORY) {
                                    detectionText.append(">>> 连胜（火焰图标）\n");
                                } else if (matchResult == ResultTemplateMatcher.MatchResult.DEFEAT) {
                                    detectionText.append(">>> 连败（冰霜图标）\n");
                                } else {
                                    detectionText.append(">>> 当前无连胜/连败\n");
                                }
                                if (win != null) {
                                    detectionText.append("连胜场数: ").append(win).append('\n');
                                }
                                if (lose != null) {
                                    detectionText.append("连败场数: ").append(lose).append('\n');
                                }
                                detectionText.append("\n阶段文本: ").append(trimOrDash(stageText)).append('\n');
                                if (stageText != null) {
                                    // The 2-2 check runs only when OCR returned stage text.
                                    boolean templateEnabled = isVersionAtLeast2_2(stageText);
                                    detectionText.append("阶段>=2-2: ");
                                    detectionText.append(templateEnabled
                                            ? "是（启用模板匹配）" : "否（跳过模板匹配）");
                                    detectionText.append('\n');
                                }
                            } finally {
                                // The nested finally blocks recycle innermost first: icon crop,
                                // then top slice, then full ROI. Each is released even if a later
                                // step throws.
                                statusCrop.recycle();
                            }
                        } finally {
                            topRoi.recycle();
                        }
                    } finally {
                        goldShopCrop.recycle();
                    }
                }
            } else {
                detectionText.append("GOLD_SHOP 框: 未检测到 (classId=").append(CLASS_GOLD_SHOP).append(")\n");

                // 5. 未检测到 GOLD_SHOP 时列出所有 Stage1 检测框
                detectionText.append("\nStage1 检测到以下类别:\n");
                for (DetectionBox b : candidates) {
                    // Ids outside CLASS_NAMES are shown as "class_<id>" rather than indexed.
                    String cls = (b.classId >= 0 && b.classId < DetectionBox.CLASS_NAMES.length)
                            ? DetectionBox.CLASS_NAMES[b.classId] : "class_" + b.classId;
                    detectionText.append(String.format(loc, "  %s conf=%.2f [%.0f,%.0f,%.0f,%.0f]\n",
                            cls, b.confidence, b.left, b.top, b.right, b.bottom));
                }
            }

            postResultWithItems(detectionText.toString(), annotated, intermediates);
            // The dialog now owns the annotated image, so the reference is cleared before the
            // finally block, which would otherwise recycle it while still on screen.
            annotated = null;
            recycleDetectionBitmaps(intermediates);

        } catch (Exception e) {
            AppLogger.error(TAG, "runStreakDetection failed", e);
            // The error path shows no image. The finally block still frees every bitmap created so
            // far.
            postResultWithItems("检测失败: " + e.getMessage(), null, Collections.emptyList());
        } finally {
            recycleDetectionBitmaps(intermediates);
            if (annotated != null && !annotated.isRecycled()) annotated.recycle();
            // The ARGB copy is recycled only when it is a separate object. When the detector
            // output was already ARGB_8888 it is the same bitmap as targetBitmap, which is
            // released on the next line.
            if (argbBitmap != null && argbBitmap != targetBitmap && !argbBitmap.isRecycled()) argbBitmap.recycle();
            // detectFrame may hand back the source itself. The identity check keeps source from
            // being recycled here and then checked again below.
            if (targetBitmap != null && targetBitmap != source && !targetBitmap.isRecycled()) targetBitmap.recycle();
            if (source != null && !source.isRecycled()) source.recycle();
        }
    }

    /** 从检测框列表中找给定 class 的最高置信框 */
    public final DetectionBox findBestDetection(List<DetectionBox> boxes, int classId) {
        if (boxes == null || boxes.isEmpty()) return null;
        DetectionBox best = null;
        for (DetectionBox b : boxes) {
            if (b == null || b.classId != classId) continue;
            // The comparison is strict, so on equal confidence the first box in list order wins.
            // Null entries are skipped, and null is returned when no box has the class.
            if (best == null || b.confidence > best.confidence) best = b;
        }
        return best;
    }

    /**
     * The button and dismiss paths both lead to the same release, so the images are freed however
     * the dialog ends.
     */
    public final void onDebugDialogButton(Bitmap image, List labeledBitmaps, DialogInterface dialog, int which) {
        recycleDebugImages(image, labeledBitmaps);
    }

    public final void onDebugDialogClosed(Bitmap image, List labeledBitmaps, DialogInterface dialog) {
        recycleDebugImages(image, labeledBitmaps);
    }

    public final void showOnUiThread(String message, Bitmap image, List<LabeledBitmap> labeledBitmaps) {
        // The dialog is shown on the main thread, because Android views may only be touched there
        // and the detection flow can post from elsewhere.
        runOnUiThread(() -> {
            showPrepPanelDialog(image, message, labeledBitmaps);

        });
    }

    public final void showResult2(String message, Bitmap image) {
        showOnUiThread(message, image, java.util.Collections.emptyList());
    }

    public final Rect detectBannerRect(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Only the top half is scanned, and rows start at y=0, so the returned Rect is already in
        // full-bitmap coordinates.
        int cropH = h / 2;
        int[] pixels = new int[w * cropH];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, cropH);

        // 逐行统计绿色像素，找匾额行
        int bestRow = -1;
        int bestCount = 0;
        for (int y = 0; y < cropH; y++) {
            int count = 0;
            for (int x = 0; x < w; x++) {
                if (isGreenDominant(pixels[y * w + x])) count++;
            }
            if (count > bestCount) { bestCount = count; bestRow = y; }
        }

        // A bestRow of -1 means no green pixel was found at all. The best row must also have at
        // least 20% of the width green, e.g. 200 of 1000 px.
        if (bestRow < 0 || bestCount < w * 0.20) return null;

        // 向上下扩展匾额行范围
        int colThreshold = (int) (w * 0.15);
        int top = bestRow, bot = bestRow;
        while (top > 0) {
            int count = 0;
            for (int x = 0; x < w; x++) {
                if (isGreenDominant(pixels[(top - 1) * w + x])) count++;
            }
            if (count < colThreshold) break;
            top--;
        }
        while (bot < cropH - 1) {
            int count = 0;
            for (int x = 0; x < w; x++) {
                if (isGreenDominant(pixels[(bot + 1) * w + x])) count++;
            }
            if (count < colThreshold) break;
            bot++;
        }

        // 在已确定的 [top..bot] 行范围内找最左/最右绿色像素
        int left = w, right = 0;
        for (int y = top; y <= bot; y++) {
            for (int x = 0; x < w; x++) {
                if (isGreenDominant(pixels[y * w + x])) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                }
            }
        }
        // When the green pixels all sit in one column, right equals left and no Rect is returned.
        // Right and bottom are made exclusive for Rect.
        if (right <= left) return null;
        return new Rect(left, top, right + 1, bot + 1);
    }

    public final void showMessage(String message, Bitmap image) {
        postRuneResult(message, image, Collections.emptyList());
    }

    /** 带标签的中间结果图。 */
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    /**
     * Holds the bitmap fed to Stage1 together with the scale and offset values that
     * mapCandidatesToCrop uses to map boxes back onto the source.
     */
    public static final class Detection {
        public final Bitmap bitmap;
        public final float scale;
        public final float scaleY;
        public final float offsetX;
        public final float offsetY;
        public final float bottom;

        public Detection(Bitmap b, float s, float sy, float ox, float oy, float bot) {
            bitmap = b;
            scale = s;
            scaleY = sy;
            offsetX = ox;
            offsetY = oy;
            bottom = bot;
        }
    }

    public final int colorForClass(int classId) {
        // Colours repeat every 16 ids, so class 17 uses index 1. Negative ids map to their
        // absolute value, so -3 uses index 3.
        return YOLO_COLORS[Math.abs(classId) % YOLO_COLORS.length];
    }

    private static final int[] YOLO_COLORS = {
            Color.rgb(37, 99, 235),
            Color.rgb(16, 185, 129),
            Color.rgb(30, 64, 175),
            Color.rgb(236, 72, 153),
            Color.rgb(234, 179, 8),
            Color.rgb(192, 38, 211),
            Color.rgb(239, 68, 68),
            Color.rgb(14, 165, 233),
            Color.rgb(34, 197, 94),
            Color.rgb(168, 85, 247),
            Color.rgb(249, 115, 22),
            Color.rgb(6, 182, 212),
            Color.rgb(59, 130, 246),
            Color.rgb(132, 204, 22),
            Color.rgb(245, 158, 11),
            Color.rgb(217, 70, 239)
    };
}
