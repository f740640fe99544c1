package com.cyrato.gameskill.ui.activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import unnamed.DetectionResult;
import unnamed.GameStateDetector;
import unnamed.Hit;

public class PanelsActivity extends BaseActivity {

    private static final String TAG = "PanelsActivity";
    private static final int STAGE1_SIZE = 960;

    public final List cachedItems = new ArrayList<>();

    public ContentLauncher detector;
    public String avgRgbText = "";

    public final Bitmap drawDetectionsWithRegions(Bitmap source, List boxes, List regions) {
        // A null box list is drawn as an empty list, so only regions are added.
        Bitmap annotated = drawDetections(source, boxes == null ? Collections.EMPTY_LIST : boxes, DetectionBox.CLASS_NAMES);
        if (regions != null && !regions.isEmpty()) {
            Canvas drawCanvas = new Canvas(annotated);

            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            // Stroke width grows with image width and is at least 3px; a 1920px-wide image gives
            // 6.4px.
            boxPaint.setStrokeWidth(Math.max(3f, source.getWidth() / 300f));

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            // Text size is width / 42, at least 20px; a 1920px-wide image gives about 45.7px.
            textPaint.setTextSize(Math.max(20f, source.getWidth() / 42f));
            textPaint.setFakeBoldText(true);

            Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelBgPaint.setColor(Color.parseColor("#16A34A"));
            labelBgPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < regions.size(); i++) {
                Rect rect = (Rect) regions.get(i);
                // Null or degenerate regions (width or height of 1px or less) are skipped, but
                // numbering still uses the list index, so labels can skip numbers.
                if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
                    continue;
                }
                drawCanvas.drawRect(rect, boxPaint);
                // Region label "S<n>" drawn just above the region's top-left corner
                String label = "S" + (i + 1);
                float textWidth = textPaint.measureText(label);
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float textHeight = fontMetrics.descent - fontMetrics.ascent;
                float left = rect.left;
                // Clamped to 0 so a region at the top edge keeps its label inside the bitmap,
                // drawn over the region instead of above it.
                float top = Math.max(0f, rect.top - textHeight - dpToPx(6));
                drawCanvas.drawRect(left, top, Math.min(source.getWidth(), textWidth + left + dpToPx(12)), textHeight + top + dpToPx(6), labelBgPaint);
                // ascent is negative, so subtracting it puts the baseline one text height below
                // top plus 3dp padding.
                drawCanvas.drawText(label, left + dpToPx(6), dpToPx(3) + top - fontMetrics.ascent, textPaint);
            }
        }
        return annotated;
    }

    public final void runStatsRecognition(Uri uri) {
        Bitmap original = null;
        Bitmap letterboxed = null;
        Bitmap detectorInput = null;
        Bitmap canvas = null;
        // The annotated bitmap is handed to the UI once shown, so it is only recycled on failure
        boolean keepCanvas = false;

        try {
            // Debug bitmaps from an earlier run are freed before a new run starts, and again in
            // finally after the result is posted.
            recycleDetectionBitmaps(cachedItems);

            Bitmap source = loadBitmapFromUri(uri);
            if (source == null) {
                showResult2("图片加载失败", null);
                return;
            }
            original = source;

            GameStateDetector ocrSession = getOcrSession();
            if (ocrSession == null) {
                // The UI gets a copy because original is recycled in finally even on this early
                // return.
                canvas = original.copy(Bitmap.Config.ARGB_8888, false);
                showResult2("备战面板识别器初始化失败", canvas);
                keepCanvas = true;
                return;
            }
            AppLogger.error(TAG, "runPrepareStatsImageRecognition: detector ready, calling detect()");

            Detection detection = detectFrame(source, STAGE1_SIZE);
            letterboxed = detection.bitmap;
            // The stage 1 detector is fed ARGB_8888; a converted copy is made only when the
            // letterboxed bitmap has another config.
            if (letterboxed.getConfig() == Bitmap.Config.ARGB_8888) {
                detectorInput = letterboxed;
            } else {
                detectorInput = letterboxed.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult stage1Result = QnnModelTester.detect(
                    this,
                    detectorInput,
                    resolveSelectedModel().modelPath,
                    resolveSelectedModel().configPath
            );
            // The OCR session reads the full source image, not the letterboxed detector input.
            List<Hit> hits = ocrSession.detect(source);
            AppLogger.error(TAG, "runPrepareStatsImageRecognition: detect() finished, resultCount=" + (hits == null ? 0 : hits.size()));

            // This copy is mutable (true) so detections can be drawn onto it while source stays
            // untouched.
            canvas = source.copy(Bitmap.Config.ARGB_8888, true);

            if (stage1Result != null && stage1Result.boxes != null && !stage1Result.boxes.isEmpty()) {
                // Work on copies so the raw stage 1 boxes stay untouched for the report below
                List<DetectionBox> stage1Boxes = new ArrayList<>();
                for (DetectionBox box : (List<DetectionBox>) stage1Result.boxes) {
                    stage1Boxes.add(new DetectionBox(box.classId, box.confidence, box.left, box.top, box.right, box.bottom, box.anchorX, box.anchorY));
                }
                // Stage 1 boxes are in letterbox coordinates; they are mapped back to source
                // pixels and then clipped to the source bounds before drawing.
                List cropRects = mapCandidatesToCrop(stage1Boxes, detection, source.getWidth(), source.getHeight());
                cropRects = clipCandidatesToBounds(cropRects, source.getWidth(), source.getHeight());
                canvas = drawDetections(canvas, cropRects, DetectionBox.CLASS_NAMES);
                saveOcrDebugImages(source, cropRects);
            }

            addFallbackOcrInputs(source);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "原图尺寸: %d×%d\n", source.getWidth(), source.getHeight()));
            sb.append(String.format(Locale.US, "letterbox输入: %d×%d\n", detectorInput.getWidth(), detectorInput.getHeight()));
            if (stage1Result == null) {
                sb.append("Stage1检测: 失败\n");
            } else {
                sb.append(String.format(Locale.US, "Stage1耗时: %dms\n", stage1Result.elapsedMs));
                sb.append(String.format(Locale.US, "Stage1原始框数: %d\n", stage1Result.boxes == null ? 0 : stage1Result.boxes.size()));
            }
            sb.append("阶段类型: ").append(trimOrDash(ocrSession.getPhase())).append('\n');
            sb.append("OCR状态: ").append(trimOrDash(ocrSession.getOcrStatus())).append('\n');
            sb.append("阶段OCR文本: ").append(trimOrDash(parseClassLabel(hits))).append('\n');
            sb.append("是否对局中: ").append(ocrSession.isInWar() ? "是" : "否").append('\n');
            sb.append("等级: ").append(formatInteger(ocrSession.getLevel())).append('\n');
            sb.append("等级OCR结果: ").append(trimOrDash(ocrSession.getLevelText())).append('\n');
            sb.append("金币: ").append(formatInteger(ocrSession.getGold())).append('\n');
            sb.append("金币OCR结果: ").append(trimOrDash(ocrSession.getGoldText())).append('\n');
            sb.append("胜负模板匹配: ").append(trimOrDash(ocrSession.getWinText())).append('\n');
            sb.append("连胜: ").append(formatInteger(ocrSession.getWin())).append('\n');
            sb.append("连败: ").append(formatInteger(ocrSession.getLose())).append('\n');
            sb.append("血量: ").append(formatInteger(ocrSession.getHp())).append('\n');
            sb.append("已选强化: ").append(joinNonBlank(ocrSession.getConfirmedAugments())).append('\n');
            sb.append("Rune框数量: ").append(ocrSession.getRuneDetections().size()).append('\n');
            sb.append("识别结果数: ").append(hits == null ? 0 : hits.size());
            if (stage1Result != null && stage1Result.boxes != null && !stage1Result.boxes.isEmpty()) {
                sb.append("\n\nStage1原始检测:");
                for (int i = 0; i < stage1Result.boxes.size(); i++) {
                    DetectionBox box = (DetectionBox) stage1Result.boxes.get(i);
                    // A classId outside CLASS_NAMES is shown as "class_<id>" instead of throwing.
                    String label = box.classId >= 0 && box.classId < DetectionBox.CLASS_NAMES.length
                            ? DetectionBox.CLASS_NAMES[box.classId]
                            : "class_" + box.classId;
                    sb.append("\n").append(i + 1).append(". ").append(label)
                            .append(String.format(Locale.US, " conf=%.2f [%.1f,%.1f,%.1f,%.1f]", box.confidence, box.left, box.top, box.right, box.bottom));
                }
            }
            if (hits != null && !hits.isEmpty()) {
                sb.append("\n\n识别明细:");
                for (int i = 0; i < hits.size(); i++) {
                    Hit hit = hits.get(i);
                    if (hit == null) {
                        continue;
                    }
                    sb.append("\n").append(i + 1).append(". ").append(trimOrDash(hit.label)).append(" [").append(trimOrDash(hit.detail)).append("]");
                }
            }
            showOnUiThread(sb.toString(), canvas, copyDebugImages(cachedItems));
            // Set only after the canvas has been handed over; a failure before this leaves it
            // false so finally recycles the canvas.
            keepCanvas = true;
        } catch (Exception e) {
            AppLogger.warning(TAG, "runPrepareStatsImageRecognition failed", e);
            showResult2("识别失败: " + e.getMessage(), null);
        } finally {
            recycleDetectionBitmaps(cachedItems);
            if (!keepCanvas && canvas != null && !canvas.isRecycled()) {
                canvas.recycle();
            }
            // detectorInput is the same object as letterboxed when no conversion was needed, so it
            // is recycled only when it is a separate copy; otherwise letterboxed would be recycled
            // twice.
            if (detectorInput != null && detectorInput != letterboxed && !detectorInput.isRecycled()) {
                detectorInput.recycle();
            }
            // letterboxed is skipped when detectFrame handed back the source itself, since
            // original is recycled on the next step.
            if (letterboxed != null && letterboxed != original && !letterboxed.isRecycled()) {
                letterboxed.recycle();
            }
            // The loaded source is recycled on every path, so anything shown afterwards must be a
            // copy of it.
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
        }
    }

    public final void postResultOnUi(String message, Bitmap image, List debugImages) {
        // The dialog is always built on the UI thread, whatever thread calls this.
        runOnUiThread(() -> showRuneDialog(image, message, debugImages));
    }

    public final void drawStage2Hits(Bitmap canvas, List hits) {
        if (canvas == null || hits == null || hits.isEmpty()) {
            return;
        }
        Canvas drawCanvas = new Canvas(canvas);

        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(Math.max(2f, canvas.getWidth() / 600f));
        boxPaint.setColor(Color.GREEN);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Math.max(20f, canvas.getWidth() / 60f));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ARGB colour with alpha 0xB4 (180 of 255), so the image shows through the label
        // background.
        labelBgPaint.setColor(0xB4006400);
        labelBgPaint.setStyle(Paint.Style.FILL);

        // Individual hit boxes are not drawn; only the summary line below is
        for (Hit hit : (List<Hit>) hits) {
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Stage2 hits=").append(hits.size()).append(": ");
        // At most 12 hits are listed, while the count before the colon is the full size.
        for (int i = 0; i < hits.size() && i < 12; i++) {
            Hit hit = (Hit) hits.get(i);
            if (hit == null) {
                continue;
            }
            sb.append(hit.label == null ? "?" : hit.label).append(String.format(Locale.US, "(%.2f) ", hit.score));
        }
        String label = sb.toString();
        // Layout scales with text size; at 40px text the margin is 16px and the padding is 4.8px.
        float margin = 0.4f * textPaint.getTextSize();
        float textWidth = textPaint.measureText(label);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float padding = 0.3f * margin;
        float bgStart = margin - padding;
        drawCanvas.drawRect(bgStart, bgStart, Math.min(canvas.getWidth() - margin, textWidth + margin + 0.6f * margin), textHeight + margin + padding, labelBgPaint);
        drawCanvas.drawText(label, margin, margin - fontMetrics.ascent, textPaint);
    }

    /**
     * The letterboxed bitmap from detectFrame, with the offset and scale values needed to map its
     * coordinates back to the source.
     */
    public static final class Detection {
        public final Bitmap bitmap;
        public final float offsetX;
        public final float offsetY;
        public final float scale;

        public final float scaleY;
        public final float bottom;

        /**
         * bottom comes before scaleY in the parameter list, which is the reverse of the field
         * order.
         */
        public Detection(Bitmap bitmap, float offsetX, float offsetY, float scale, float bottom, float scaleY) {
            this.bitmap = bitmap;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
            this.bottom = bottom;
            this.scaleY = scaleY;
        }
    }

    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }
}
