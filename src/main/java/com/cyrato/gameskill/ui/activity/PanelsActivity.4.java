package com.cyrato.gameskill.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import com.cyrato.gameskill.service.QnnModelTester;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityPanelsBinding;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.ContentLauncher;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.ModelSession;
import unnamed.QnnModelCatalog;
import unnamed.TextRecognizer;

public class PanelsActivity extends BaseActivity {
    public ContentLauncher purchasePicker;
    public ModelSession gameConfig;


    /**
     * The button is disabled before the background thread starts, so repeated taps cannot start
     * overlapping runs.
     */
    public final void startStreakDetection(Uri imageUri) {
        ((ActivityPanelsBinding) binding).streakDetectionButton.setEnabled(false);
        new Thread(() -> runStreakDetection(imageUri), "streak-detection").start();
    }



    /**
     * At a density of 3.0, 16 dp becomes 48 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Models matching neither check leave both buttons unchanged.
     */
    public final void setButtonEnabled(QnnModelCatalog.ModelInfo model, boolean enabled) {
        if (isQnnModel1(model)) {
            ((ActivityPanelsBinding) binding).qnnModel1Button.setEnabled(enabled);
        } else if (isQnnModel2(model)) {
            ((ActivityPanelsBinding) binding).qnnModel2Button.setEnabled(enabled);
        }
    }

     public final void runCanBePurchasedOcrTest(Uri imageUri) {
        List<Bitmap> cropsToRecycle = new ArrayList<>();
        Bitmap originalBitmap = null;
        Bitmap rotatedBitmap = null;
        Bitmap modelBitmap = null;

        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap == null) {
                postResultOnUi("\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", null, Collections.emptyList(), "");
                return;
            }

            Detection detection = detectFrame(originalBitmap, 960);
            rotatedBitmap = detection.bitmap;
            // The frame is reused when it is already ARGB_8888. Otherwise a copy is made, which
            // the finally block recycles.
            if (rotatedBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                modelBitmap = rotatedBitmap;
            } else {
                modelBitmap = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult result = QnnModelTester.detect(this, modelBitmap, resolveSelectedModel().modelPath,
                resolveSelectedModel().modelParams);
            // A null, missing or empty box list ends the run with only the unannotated original
            // shown.
            if (result == null || result.boxes == null || result.boxes.isEmpty()) {
                postResultOnUi("Stage1 \u68c0\u6d4b\u5931\u8d25\u6216\u65e0\u7ed3\u679c",
                    originalBitmap.copy(Bitmap.Config.ARGB_8888, false), Collections.emptyList(), "");
                return;
            }

            List<DetectionBox> mappedCandidates = new ArrayList<>();
            // Each box is rebuilt as a new DetectionBox, so mapping and clipping do not work on
            // the instances held by result.
            for (DetectionBox box : (List<DetectionBox>) result.boxes) {
                mappedCandidates.add(new DetectionBox(box.classId, box.confidence, box.left, box.top, box.right,
                    box.bottom, box.attributes, box.tag));
            }
            // Model-space boxes are mapped back to original-image coordinates, then clipped to its
            // bounds.
            List<DetectionBox> candidates = mapCandidatesToCrop(mappedCandidates, detection, originalBitmap.getWidth(),
                originalBitmap.getHeight());
            candidates = clipCandidatesToBounds(candidates, originalBitmap.getWidth(), originalBitmap.getHeight());
            List<DetectionBox> purchasedCandidates = new ArrayList<>();
            for (DetectionBox box : candidates) {
                // Only classId 1 boxes go to OCR, while all clipped candidates are drawn on the
                // annotated image.
                if (box.classId == 1) {
                    purchasedCandidates.add(box);
                }
            }
            // Sorting by left edge makes the i + 1 numbering follow left-to-right screen order.
            purchasedCandidates.sort((a, b) -> Float.compare(a.left, b.left));

            Bitmap annotatedOriginal = drawDetections(originalBitmap.copy(Bitmap.Config.ARGB_8888, true), candidates,
                DetectionBox.CLASS_NAMES);

            if (purchasedCandidates.isEmpty()) {
                postResultOnUi("\u672a\u68c0\u6d4b\u5230 Can_Be_Purchased", annotatedOriginal,
                    Collections.emptyList(), "");
                return;
            }

            TextRecognizer textRecognizer = new TextRecognizer(gameConfig.getOcrModel());

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "\u539f\u56fe: %d\u00d7%d  \u68c0\u6d4b\u5230: %d \u4e2a\n",
                originalBitmap.getWidth(), originalBitmap.getHeight(), purchasedCandidates.size()));
            List<LabeledBitmap> labeledBitmaps = new ArrayList<>();

            for (int i = 0; i < purchasedCandidates.size(); i++) {
                DetectionBox chess = purchasedCandidates.get(i);
                int left = Math.max(0, (int) chess.left);
                int top = Math.max(0, (int) chess.top);
                int right = Math.min(originalBitmap.getWidth(), (int) chess.right);
                int bottom = Math.min(originalBitmap.getHeight(), (int) chess.bottom);

                // Boxes that become empty after clamping are reported and skipped, because
                // createBitmap rejects zero width or height.
                if (right <= left || bottom <= top) {
                    sb.append(String.format(Locale.US, "\n[%d] \u68c0\u6d4b\u6846\u65e0\u6548\n", i + 1));
                    continue;
                }

                Bitmap crop = Bitmap.createBitmap(originalBitmap, left, top, right - left, bottom - top);
                cropsToRecycle.add(crop);

                // OCR region: left half of the bottom fifth of the crop
                int cropY = (int) (crop.getHeight() * 0.8f);
                int cropWidth = (int) (crop.getWidth() * 0.5f);
                int cropHeight = crop.getHeight() - cropY;

                String text = "";
                Bitmap ocrCrop = null;
                // Crops narrower than 2 px or shorter than 5 px give a zero size here, so OCR is
                // skipped and the text stays empty.
                if (cropWidth > 0 && cropHeight > 0) {
                    ocrCrop = Bitmap.createBitmap(crop, 0, cropY, cropWidth, cropHeight);
                    cropsToRecycle.add(ocrCrop);
                    text = recognizeTextSync(textRecognizer, ocrCrop);
                }

                String label = String.format(Locale.US, "\u68cb\u5b50%d (conf=%.2f)", i + 1, chess.confidence);
                labeledBitmaps.add(new LabeledBitmap(label, crop));
                if (ocrCrop != null) {
                    labeledBitmaps.add(new LabeledBitmap("  OCR\u533a\u57df", ocrCrop));
                }
                sb.append(String.format(Locale.US, "\n[%d] conf=%.2f  OCR: %s",
                    (i + 1), chess.confidence, text.isEmpty() ? "(\u7a7a)" : text));
            }

            postResultOnUi(sb.toString(), annotatedOriginal, labeledBitmaps, "");
            // The crops are now shown by the UI, so they must not be recycled here
            cropsToRecycle.clear();

        } catch (Exception e) {
            AppLogger.error("PanelsActivity", "runCanBePurchasedOcrTest failed", e);
            postResultOnUi("\u5931\u8d25: " + e.getMessage(), null, Collections.emptyList(), "");
        } finally {
            for (Bitmap crop : cropsToRecycle) {
                if (crop != null && !crop.isRecycled()) {
                    crop.recycle();
                }
            }
            // modelBitmap is recycled only when it is a separate ARGB_8888 copy. Otherwise it is
            // rotatedBitmap and is handled next.
            if (modelBitmap != null && modelBitmap != rotatedBitmap && !modelBitmap.isRecycled()) {
                modelBitmap.recycle();
            }
            // rotatedBitmap may be originalBitmap itself, and recycling it here would recycle the
            // original twice.
            if (rotatedBitmap != null && rotatedBitmap != originalBitmap && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    public final Bitmap drawDetections(Bitmap bitmap, List<DetectionBox> boxes, String[] classNames) {
        // Drawing goes onto a mutable copy, so the caller's bitmap is left untouched.
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);

        // Stroke, text size and padding scale with image width but keep a floor. At width 1080 the
        // stroke is 4.15 px, the text 30 px, and the padding 6.6 × 4.2 px.
        float boxStrokeWidth = Math.max(3f, bitmap.getWidth() / 260f);
        float textSize = Math.max(18f, bitmap.getWidth() / 36f);
        float textPaddingX = Math.max(6f, textSize * 0.22f);
        float textPaddingY = Math.max(4f, textSize * 0.14f);

        for (DetectionBox box : boxes) {
            int color = colorForClass(box.classId);

            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(color);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(boxStrokeWidth);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setFakeBoldText(true);

            Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelBgPaint.setColor(color);
            labelBgPaint.setStyle(Paint.Style.FILL);

            float left = Math.max(0f, box.left);
            float top = Math.max(0f, box.top);
            float right = Math.min(bitmap.getWidth(), box.right);
            float bottom = Math.min(bitmap.getHeight(), box.bottom);

            canvas.drawRect(left, top, right, bottom, boxPaint);

            // Class ids outside classNames are labeled "unknown_<id>" instead of throwing.
            String className = (box.classId >= 0 && box.classId < classNames.length)
                ? classNames[box.classId]
                : ("unknown_" + box.classId);
            String label = String.format(Locale.US, "%s %.2f", className, box.confidence);
            float textWidth = textPaint.measureText(label);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = fontMetrics.descent - fontMetrics.ascent;

            float labelLeft = left;
            // The label sits above the box, and is pushed down onto the box when that would cross
            // the top edge.
            float labelTop = Math.max(0f, top - textHeight - textPaddingY * 2f);
            float labelRight = Math.min(bitmap.getWidth(), labelLeft + textWidth + textPaddingX * 2f);
            float labelBottom = labelTop + textHeight + textPaddingY * 2f;

            canvas.drawRect(labelLeft, labelTop, labelRight, labelBottom, labelBgPaint);
            // ascent is negative, so subtracting it moves the baseline down by the font's ascent
            // below the padded top.
            canvas.drawText(label, labelLeft + textPaddingX, labelTop + textPaddingY - fontMetrics.ascent, textPaint);
        }

        return output;
    }

    public final void runHealthBarDetection2(Uri imageUri) {
        Bitmap originalBitmap = null;
        Bitmap rotatedBitmap = null;
        Bitmap modelBitmap = null;
        Bitmap annotatedResult = null;

        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap == null) {
                showResultOnUiThread("\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", null);
                return;
            }

            Detection detection = detectFrame(originalBitmap, 960);
            rotatedBitmap = detection.bitmap;

            if (rotatedBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                modelBitmap = rotatedBitmap;
            } else {
                modelBitmap = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult result = QnnModelTester.detect(this, modelBitmap, resolveSelectedModel().modelPath,
                resolveSelectedModel().modelParams);
            // Only a null result ends this run early, and an empty box list still produces an
            // annotated image with zero counts.
            if (result == null) {
                showResultOnUiThread("Stage1 \u68c0\u6d4b\u5931\u8d25", null);
                return;
            }

            List<DetectionBox> mappedCandidates = new ArrayList<>();
            for (DetectionBox box : (List<DetectionBox>) result.boxes) {
                mappedCandidates.add(new DetectionBox(box.classId, box.confidence, box.left, box.top, box.right,
                    box.bottom, box.attributes, box.tag));
            }

            List<DetectionBox> candidates = mapCandidatesToCrop(mappedCandidates,
                detection,
                originalBitmap.getWidth(),
                originalBitmap.getHeight());
            candidates = clipCandidatesToBounds(candidates, originalBitmap.getWidth(), originalBitmap.getHeight());

            List<DetectionBox> filteredCandidates = new ArrayList<>();
            for (DetectionBox box : candidates) {
                // Only classId 2 and 9 boxes are searched for a health bar.
                if (box.classId == 2 || box.classId == 9) {
                    filteredCandidates.add(box);
                }
            }

            annotatedResult = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(annotatedResult);

            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(Color.CYAN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(3.0f);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.YELLOW);
            textPaint.setTextSize(28f);
            textPaint.setFakeBoldText(true);

            int foundBannerCount = 0;

            for (DetectionBox box : filteredCandidates) {
                int left = Math.max(0, (int) box.left);
                int top = Math.max(0, (int) box.top);
                int right = Math.min(originalBitmap.getWidth(), (int) box.right);
                int bottom = Math.min(originalBitmap.getHeight(), (int) box.bottom);

                if (right <= left || bottom <= top) {
                    continue;
                }

                Bitmap chessCrop = Bitmap.createBitmap(originalBitmap, left, top, right - left, bottom - top);
                // The crop is recycled on every iteration, even if banner or star detection
                // throws.
                try {
                    Rect bannerRect = detectBannerRect(chessCrop);
                    if (bannerRect != null) {
                        foundBannerCount++;

                        // bannerRect is relative to the chess crop, so the crop's left/top is
                        // added to place it in original-image coordinates.
                        float bannerLeft = left + bannerRect.left;
                        float bannerTop = top + bannerRect.top;
                        float bannerRight = left + bannerRect.right;
                        float bannerBottom = top + bannerRect.bottom;
                        canvas.drawRect(bannerLeft, bannerTop, bannerRight, bannerBottom, boxPaint);

                        Paint attackPaint = new Paint();
                        attackPaint.setColor(Color.RED);
                        attackPaint.setStyle(Paint.Style.STROKE);
                        attackPaint.setStrokeWidth(2.0f);

                        // Marker strip just left of the health bar, kept inside the crop
                        float targetLeft = Math.max(left, bannerLeft - 12);
                        float targetRight = Math.max(left, bannerLeft - 27);

                        float attackHeight = bannerBottom - bannerTop;
                        // The strip is shifted down by 5% of the bar height, at least 1 px. A 20
                        // px bar shifts by 1, and a 40 px bar shifts by 2.
                        float offset = Math.max(1.0f, attackHeight * 0.05f);

                        // Top and bottom are capped at the crop bottom, which can collapse the
                        // strip's height.
                        float targetTop = Math.min(bottom, bannerTop + offset);
                        float targetBottom = Math.min(bottom, bannerBottom + offset);

                        // Drawing is skipped when the clamping above leaves no height.
                        if (targetBottom > targetTop) {
                            // targetRight lies 15 px further left than targetLeft, so it is passed
                            // as the left edge. With bannerLeft=100 and a crop left of 50, the
                            // strip spans 73 to 88. When the banner sits near the crop's left
                            // edge, both clamp to left and the strip has zero width.
                            canvas.drawRect(targetRight, targetTop, targetLeft, targetBottom, attackPaint);
                        }

                        int starLevel = detectStarLevel(chessCrop, bannerRect);
                        String[] starLabels = {"\u4e00\u661f", "\u4e8c\u661f", "\u4e09\u661f", "\u56db\u661f"};
                        canvas.drawText(starLabels[starLevel - 1], bannerLeft, bannerTop - 4, textPaint);
                    }
                } finally {
                    chessCrop.recycle();
                }
            }

            String resultText = String.format(Locale.US,
                "\u539f\u56fe: %d\u00d7%d\n\u68cb\u5b50\u6846\u6570\u91cf: %d\n\u627e\u5230\u8840\u6761: %d",
                originalBitmap.getWidth(), originalBitmap.getHeight(),
                filteredCandidates.size(),
                foundBannerCount);
            showResultOnUiThread(resultText, annotatedResult);
            // The annotated image is now shown by the UI, so it must not be recycled here
            annotatedResult = null;

        } catch (Exception e) {
            AppLogger.error("PanelsActivity", "runHealthBarDetection failed", e);
            showResultOnUiThread("\u5931\u8d25: " + e.getMessage(), null);
        } finally {
            if (annotatedResult != null && !annotatedResult.isRecycled()) {
                annotatedResult.recycle();
            }
            if (modelBitmap != null && modelBitmap != rotatedBitmap && !modelBitmap.isRecycled()) {
                modelBitmap.recycle();
            }
            if (rotatedBitmap != null && rotatedBitmap != originalBitmap && !rotatedBitmap.isRecycled()) {
                rotatedBitmap.recycle();
            }
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    public final void showResult(String text, Bitmap bitmap) {
        showResultWithCrops(text, bitmap, Collections.emptyList());
    }

    /**
     * Holds the bitmap given to the model and the values mapCandidatesToCrop uses to map boxes
     * back to the original image.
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

    /**
     * Pairs a caption with an image shown in the result list.
     */
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }
}
