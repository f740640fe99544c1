package com.cyrato.gameskill.ui.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cyrato.gameskill.llm.LocalLlmBenchmarkRunner;
import com.cyrato.gameskill.service.MediaProjectionService;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import unnamed.ActionTracker;
import unnamed.ActivityPanelsBinding;
import unnamed.AppConfig;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.ContentLauncher;
import unnamed.DetectionBox;
import unnamed.DeviceCapabilities;
import unnamed.GameStateDetector;
import unnamed.ImageFilters;
import unnamed.ModelLoader;
import unnamed.ModelPathResolver;
import unnamed.ModelSession;
import unnamed.QnnModelCatalog;
import unnamed.RecognitionResult;
import unnamed.ResIds;
import unnamed.RuneAugmentMatcher;
import unnamed.ScreenCaptureController;
import unnamed.SlotPathSelector;
import unnamed.TextRecognizer;
import unnamed.ToastUtil;

public class PanelsActivity extends BaseActivity {

    private static final String TAG = "PanelsActivity";

    /**
     * Maps coordinates of a scaled image back to the full image:
     * full = (scaled - pad) / scale + origin.
     */
    public static final class ScaledCrop {
        public final Bitmap bitmap;
        public final float scale;
        public final float padLeft;
        public final float padTop;
        public final float originX;
        public final float originY;

        public ScaledCrop(Bitmap bitmap, float scale, float padLeft, float padTop, float originX, float originY) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.padLeft = padLeft;
            this.padTop = padTop;
            this.originX = originX;
            this.originY = originY;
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

    public ContentLauncher augmentPicker;
    public ContentLauncher cropPicker;
    public ContentLauncher cropLauncher;
    public ContentLauncher captureLauncher;
    public ContentLauncher galleryLauncher;
    public ContentLauncher purchasePicker;
    public ContentLauncher dialogHelper;
    public ContentLauncher detector;
    public QnnModelCatalog.ModelInfo pendingRequest;
    public GameStateDetector detectionModel;
    public RuneAugmentMatcher runeAugmentMatcher;
    public LocalLlmBenchmarkRunner llmClient;
    public ModelSession gameConfig;
    public final List<LabeledBitmap> candidateItems = new ArrayList<>();
    public final List<LabeledBitmap> cachedItems = new ArrayList<>();
    public String avgRgbText = "";

    // Result callbacks for the content launchers.
    public static void forwardToHandleAugmentImage(PanelsActivity activity, Uri uri) {
        activity.handleAugmentImage(uri);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void forwardToHandlePurchaseImage(PanelsActivity activity, Uri uri) {
        activity.handlePurchaseImage(uri);
    }

    /** Returns 2 or 4 depending on whether the colour reads as blue or cyan. */
    public static int classifyBlueOrCyan(int r, int g, int b, int cyanScore, int blueScore) {
        boolean blue = isBlueDominant(r, g, b);
        boolean cyan = isCyanDominant(r, g, b);
        int greenMinusBlue = g - b;
        int blueMinusGreen = b - g;
        int greenBlueDiff = Math.abs(greenMinusBlue);
        // Order matters: these channel thresholds run before the dominance tests and override
        // them, so any red of 98 or more is blue (2) whatever the scores say.
        if (r >= 98) {
            return 2;
        }
        if (blueMinusGreen >= 14 && b >= 185 && r >= 105) {
            return 2;
        }
        // Low red with green and blue close together and both bright reads as cyan, e.g. (70, 170,
        // 160): diff 10, so 4.
        if (r <= 82 && greenBlueDiff <= 16 && g >= 160 && b >= 150) {
            return 4;
        }
        if (blue && !cyan) {
            return 2;
        }
        if (cyan && !blue) {
            if (r <= 95 && greenMinusBlue >= -8) {
                return 4;
            }
            return 2;
        }
        // When the two scores are within 3600 of each other they are treated as a tie and the
        // channel tests below decide instead.
        if (Math.abs(cyanScore - blueScore) <= 3600) {
            if (blueMinusGreen >= 10) {
                return 2;
            }
            if (r <= 86 && greenMinusBlue >= -6) {
                return 4;
            }
            return 2;
        }
        // Outside the tie band, 4 is returned only when blueScore is more than 1800 below
        // cyanScore; every other case falls through to 2.
        if (blueScore + 1800 < cyanScore) {
            return 4;
        }
        return 2;
    }

    /** Returns 1 or 3 depending on whether the colour reads as orange or gold. */
    public static int classifyOrangeOrGold(int r, int g, int b, int goldScore, int orangeScore) {
        boolean orange = isOrangeTone(r, g, b);
        boolean gold = isGoldTone(r, g, b);
        if (orange && !gold) {
            return 1;
        }
        if (gold && !orange) {
            return 3;
        }
        // Scores within 3200 count as a tie. A tie that matches neither channel test below, e.g. g
        // = 164 with b = 90, still falls through to the score comparison.
        if (Math.abs(goldScore - orangeScore) <= 3200) {
            if (b >= 95 || g <= 160) {
                return 1;
            }
            if (b <= 88 && g >= 168) {
                return 3;
            }
        }
        // A lower orangeScore returns gold (3); equal scores return orange (1).
        if (orangeScore < goldScore) {
            return 3;
        }
        return 1;
    }

    public static void forwardToHandleCaptureImage(PanelsActivity activity, Uri uri) {
        activity.handleCaptureImage(uri);
    }

    public static void forwardToHandleGalleryImage(PanelsActivity activity, Uri uri) {
        activity.handleGalleryImage(uri);
    }

    private void setupListeners() {
        ((ActivityPanelsBinding) binding).btnProjection.setOnClickListener(this::onProjectionClick);
        ((ActivityPanelsBinding) binding).btnStopAll.setOnClickListener(v -> {
            // Projection is stopped first, then the "qnn_model1" model is released, then capture
            // is stopped.
            MediaProjectionService.stopProjection();
            ModelLoader.release("qnn_model1");
            ScreenCaptureController.stopCapture();
        });
        ((ActivityPanelsBinding) binding).btnFloatToggle.setOnClickListener(this::onFloatToggleClick);
        ((ActivityPanelsBinding) binding).btnFloatStop.setOnClickListener(this::onFloatStopClick);
        ((ActivityPanelsBinding) binding).btnFloatReset.setOnClickListener(this::onFloatResetClick);
        ((ActivityPanelsBinding) binding).btnFloatShow.setOnClickListener(this::onFloatShowClick);
        ((ActivityPanelsBinding) binding).modeGroup.check(ResIds.radioModeDefault);
        ((ActivityPanelsBinding) binding).modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == ResIds.radioModeDefault) {
                MediaProjectionService.captureMode = 0;
            } else if (checkedId == ResIds.radioModeSecondary) {
                MediaProjectionService.captureMode = 1;
            } else if (checkedId == ResIds.radioModeTertiary) {
                MediaProjectionService.captureMode = 2;
            }
        });
        ((ActivityPanelsBinding) binding).scaleGroup.check(ResIds.radioScaleThird);
        ((ActivityPanelsBinding) binding).scaleGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == ResIds.radioScaleHalf) {
                ActionTracker.scaleRatio = 0.5f;
            } else if (checkedId == ResIds.radioScaleThird) {
                ActionTracker.scaleRatio = 1f / 3f;
            } else if (checkedId == ResIds.radioScaleQuarter) {
                ActionTracker.scaleRatio = 0.25f;
            }
        });
        ((ActivityPanelsBinding) binding).btnSlotOne.setOnClickListener(this::onSlotOneClick);
        ((ActivityPanelsBinding) binding).btnSlotTwo.setOnClickListener(this::onSlotTwoClick);
        ((ActivityPanelsBinding) binding).btnSlotThree.setOnClickListener(this::onSlotThreeClick);
        ((ActivityPanelsBinding) binding).btnPickImage.setOnClickListener(this::onPickImageClick);
        ((ActivityPanelsBinding) binding).btnAugment.setOnClickListener(this::onAugmentClick);
        ((ActivityPanelsBinding) binding).btnRun.setOnClickListener(this::onRunClick);
        ((ActivityPanelsBinding) binding).btnStats.setOnClickListener(this::onStatsClick);
        ((ActivityPanelsBinding) binding).btnRune.setOnClickListener(this::onRuneClick);
        ((ActivityPanelsBinding) binding).btnHero.setOnClickListener(this::onHeroClick);
        ((ActivityPanelsBinding) binding).btnHealthBar.setOnClickListener(this::onHealthBarClick);
        ((ActivityPanelsBinding) binding).btnPurchase.setOnClickListener(this::onPurchaseClick);
        ((ActivityPanelsBinding) binding).btnInput.setOnClickListener(this::onInputClick);
        ((ActivityPanelsBinding) binding).btnCrop.setOnClickListener(this::onCropClick);
        updateButtonStates();
    }

    public static void forwardToHandleRuneImage(PanelsActivity activity, Uri uri) {
        activity.handleRuneImage(uri);
    }

    public static boolean isOrangeTone(int r, int g, int b) {
        return r > 150 && g >= 90 && g <= 165 && b < 120 && r > g && g > b && r - g > 30 && r - b > 60;
    }

    public static boolean isGoldTone(int r, int g, int b) {
        return r > 160 && g > 130 && b < 120 && r > g && g > b && r - b > 80;
    }

    public static boolean isGreenDominant(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Green must exceed 80 and be more than 1.5 times both red and blue, e.g. (40, 100, 60):
        // 100 > 60 and 100 > 90, so true.
        return g > 80 && g > r * 1.5f && g > b * 1.5f;
    }

    public static void forwardToHandleHeroImage(PanelsActivity activity, Uri uri) {
        activity.handleHeroImage(uri);
    }

    public static boolean isBlueDominant(int r, int g, int b) {
        return b > 180 && g > 150 && r < 170 && b > g && b > r && (b - r) > 50;
    }

    public static void forwardToHandleStatsImage(PanelsActivity activity, Uri uri) {
        activity.handleStatsImage(uri);
    }

    public static boolean isQnnModel1(QnnModelCatalog.ModelInfo modelInfo) {
        // All three fields must match exactly; the same name with a different prefix or input size
        // is not Model1.
        return modelInfo != null
                && "QNN Model1".equals(modelInfo.name)
                && "qnn_model".equals(modelInfo.assetPrefix)
                && modelInfo.inputSize == 960;
    }

    public static void forwardToHandleStreakImage(PanelsActivity activity, Uri uri) {
        activity.handleStreakImage(uri);
    }

    public static boolean isQnnModel2(QnnModelCatalog.ModelInfo modelInfo) {
        // This is a prefix match, so any name beginning with "QNN Model2" counts.
        return modelInfo != null && modelInfo.name != null && modelInfo.name.startsWith("QNN Model2");
    }

    /** True for a "major-minor" version string of at least 2-2. */
    public static boolean isSupportedVersion(String version) {
        if (version != null && !version.trim().isEmpty()) {
            String[] parts = version.trim().split("-");
            if (parts.length != 2) {
                return false;
            }
            int major;
            int minor;
            try {
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return false;
            }
            return major > 2 || major == 2 && minor >= 2;
        }
        return false;
    }

    public static boolean isCyanDominant(int r, int g, int b) {
        return r < 90 && g > 140 && b > 130 && g > r * 2 && b > r * 2 && Math.abs(g - b) < 80;
    }

    public final void handleRuneImage(Uri uri) {
        if (uri != null) {
            runRuneMatch(uri);
        }
    }

    public final void showStreakResultDialog(Bitmap bitmap, String message, List<LabeledBitmap> items) {
        ((ActivityPanelsBinding) binding).btnHealthBar.setEnabled(true);
        // With no bitmap, only the message is shown, and neither dialog callback receives the
        // items.
        if (bitmap == null) {
            new AlertDialog.Builder(this).setTitle("连胜/连败检测").setMessage(message)
                    .setPositiveButton("确定", null).show();
            return;
        }
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        // A recycled bitmap is left out of the layout, but the dialog still shows the items and
        // the summary.
        if (!bitmap.isRecycled()) {
            TextView title = new TextView(this);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, dpToPx(8));
            title.setText("全图（黄框=GOLD_SHOP, 绿框=阶段OCR）");
            layout.addView(title);
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            layout.addView(image);
        }
        if (items != null && !items.isEmpty()) {
            for (LabeledBitmap item : items) {
                if (item != null && item.image != null && !item.image.isRecycled()) {
                    TextView title = new TextView(this);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setPadding(0, dpToPx(16), 0, dpToPx(8));
                    title.setText(item.label);
                    layout.addView(title);
                    ImageView image = new ImageView(this);
                    image.setAdjustViewBounds(true);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageBitmap(item.image);
                    layout.addView(image);
                }
            }
        }
        TextView summary = new TextView(this);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        summary.setPadding(0, dpToPx(12), 0, 0);
        summary.setText(message);
        layout.addView(summary);
        scrollView.addView(layout);
        // Both the confirm and the cancel paths receive the bitmap and items, so either way of
        // closing the dialog can release them.
        new AlertDialog.Builder(this).setTitle("连胜/连败检测").setView(scrollView)
                .setPositiveButton("确定", (dialog, which) -> onCropConfirmed(bitmap, items, dialog, which))
                .setOnCancelListener(dialog -> onCropCancelled(bitmap, items, dialog)).show();
    }

    public final void handlePurchaseImage(Uri uri) {
        if (uri != null) {
            runPurchaseOcr(uri);
        }
    }

    public final void onLlmStatusUpdate(String msg) {
        AppLogger.info(TAG, "[LocalLlmInApp] " + msg);
        updateButtonStates();
        ToastUtil.show(msg);
    }

    public final void handleStreakImage(Uri uri) {
        if (uri != null) {
            runStreakDetection(uri);
        }
    }

    public final void postLlmStatus(String msg) {
        // Callers may be on any thread; the update touches views and shows a toast, so it is
        // posted to the UI thread.
        runOnUiThread(() -> onLlmStatusUpdate(msg));
    }

    public final void handleHeroImage(Uri uri) {
        if (uri != null) {
            runHeroDetection(uri);
        }
    }

    public final Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        // try-with-resources closes the stream even if decoding throws. A stream that cannot be
        // decoded yields null rather than an exception.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public final void onFloatToggleClick(View v) {
        // Without overlay permission the click does nothing.
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.toggle(this);
        }
    }

    /**
     * Returns a new list and leaves the input untouched. Null or empty boxes, a null crop or a
     * scale of zero or less give an empty list. Example: scale 0.5, padLeft 10, originX 100 maps a
     * scaled x of 60 to (60 - 10) / 0.5 + 100 = 200.
     */
    public final List<DetectionBox> mapBoxesToFullImage(List<DetectionBox> boxes, ScaledCrop crop, int width, int height) {
        List<DetectionBox> mapped = new ArrayList<>();
        if (boxes != null && !boxes.isEmpty() && crop != null && !(crop.scale <= 0.0F)) {
            for (DetectionBox box : boxes) {
                float left = (box.left - crop.padLeft) / crop.scale + crop.originX;
                float top = (box.top - crop.padTop) / crop.scale + crop.originY;
                float right = (box.right - crop.padLeft) / crop.scale + crop.originX;
                float bottom = (box.bottom - crop.padTop) / crop.scale + crop.originY;
                float centerX = (box.centerX - crop.padLeft) / crop.scale + crop.originX;
                float centerY = (box.centerY - crop.padTop) / crop.scale + crop.originY;
                mapped.add(new DetectionBox(box.classId, box.confidence, left, top, right, bottom, centerX, centerY));
            }
        }
        return mapped;
    }

    public final void onFloatStopClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.stop();
        }
    }

    public final QnnModelCatalog.ModelInfo resolveSelectedModel() {
        // A null gameConfig passes a null model id, leaving the choice to the catalog default.
        return QnnModelCatalog.defaultModelInfo(this, gameConfig == null ? null : gameConfig.getSelectedModelId());
    }

    public final void appendSlotPathCandidates(StringBuilder builder, List<SlotPathSelector.Candidate> candidates) {
        if (builder != null && candidates != null && !candidates.isEmpty()) {
            builder.append("\n候选分槽路径:");
            for (SlotPathSelector.Candidate candidate : candidates) {
                if (candidate != null && candidate.path != null && !candidate.path.trim().isEmpty()) {
                    // Any non-finite score, including NaN and +Infinity, is printed as "-inf".
                    // Locale.US keeps the decimal point as a dot.
                    String score = Float.isFinite(candidate.score)
                            ? String.format(Locale.US, "%.3f", candidate.score) : "-inf";
                    builder.append("\n- ");
                    builder.append(formatSlotPath(candidate.path));
                    builder.append("：");
                    builder.append(score);
                    builder.append("，槽位=");
                    builder.append(candidate.slot);
                }
            }
        }
    }

    public final void onFloatResetClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.reset();
        }
    }

    public final QnnModelCatalog.ModelInfo resolveDefaultModel() {
        return QnnModelCatalog.buildModel2Info(ModelPathResolver.resolveModelPath(
                AppConfig.getInstance().appContext, DeviceCapabilities.getChipName(this)));
    }

    public final void appendTopCandidates(StringBuilder builder, List<GameStateDetector.Candidate> candidates, String indent) {
        if (builder != null && candidates != null && !candidates.isEmpty()) {
            // A null indent is treated as no indent.
            if (indent == null) {
                indent = "";
            }
            builder.append("\n");
            builder.append(indent);
            builder.append("Top候选:");
            for (GameStateDetector.Candidate candidate : candidates) {
                if (candidate != null && candidate.name != null && !candidate.name.trim().isEmpty()) {
                    builder.append("\n");
                    builder.append(indent);
                    builder.append("- ");
                    builder.append(candidate.name);
                    builder.append(String.format(Locale.US, " (%.4f, %d×%d)",
                            candidate.score, candidate.width, candidate.height));
                }
            }
        }
    }

    public final void onFloatShowClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.show();
        }
    }

    public final String orDash(String s) {
        // Blank or whitespace-only text shows as "-"; anything else is returned trimmed.
        if (s != null && !s.trim().isEmpty()) {
            return s.trim();
        }
        return "-";
    }

    /** Greedy non-maximum suppression per class, highest confidence first. */
    public final List<DetectionBox> nonMaxSuppression(List<DetectionBox> boxes, float iouThreshold) {
        if (boxes != null && !boxes.isEmpty()) {
            List<DetectionBox> sorted = new ArrayList<>(boxes);
            sorted.sort(Comparator.comparingDouble((DetectionBox box) -> box.confidence).reversed());
            List<DetectionBox> kept = new ArrayList<>();
            boolean[] suppressed = new boolean[sorted.size()];
            for (int i = 0; i < sorted.size(); i++) {
                if (!suppressed[i]) {
                    DetectionBox current = sorted.get(i);
                    kept.add(current);
                    for (int j = i + 1; j < sorted.size(); j++) {
                        if (!suppressed[j]) {
                            DetectionBox other = sorted.get(j);
                            if (other.classId == current.classId && computeIou(current, other) >= iouThreshold) {
                                suppressed[j] = true;
                            }
                        }
                    }
                }
            }
            return kept;
        }
        // This empty list is immutable, unlike the one returned for non-empty input.
        return Collections.emptyList();
    }

    public final void onSlotOneClick(View v) {
        startRecognitionService();
    }

    /** Highest confidence wins; ties go to the larger box. */
    public final DetectionBox pickBestBox(List<DetectionBox> boxes) {
        DetectionBox best = null;
        if (boxes != null && !boxes.isEmpty()) {
            for (DetectionBox box : boxes) {
                if (box == null) {
                    continue;
                }
                if (best == null || box.confidence > best.confidence
                        || (box.confidence == best.confidence && boxArea(box) > boxArea(best))) {
                    best = box;
                }
            }
        }
        return best;
    }

    public final void onSlotTwoClick(View v) {
        startLlmBenchmark();
    }

    /** Clamps boxes to the image, drops tiny ones (class 16 is always kept) and applies NMS. */
    public final List<DetectionBox> clampAndFilterBoxes(List<DetectionBox> boxes, int width, int height) {
        List<DetectionBox> result = new ArrayList<>();
        if (boxes != null && !boxes.isEmpty() && width > 0 && height > 0) {
            // Floor of 6 px, growing with the short side: 1080×2400 gives 1080 / 120 = 9, while
            // 600×800 gives 5, which is raised to 6.
            float minSize = Math.max(6.0F, Math.min(width, height) / 120.0F);
            for (DetectionBox box : boxes) {
                float w = width;
                float h = height;
                float left = Math.max(0.0F, Math.min(w, Math.min(box.left, box.right)));
                float top = Math.max(0.0F, Math.min(h, Math.min(box.top, box.bottom)));
                float right = Math.max(0.0F, Math.min(w, Math.max(box.left, box.right)));
                float bottom = Math.max(0.0F, Math.min(h, Math.max(box.top, box.bottom)));
                // Class 16 is kept even when clamping leaves it narrower than minSize, including
                // zero width or height.
                if ((!(right - left < minSize) && !(bottom - top < minSize)) || box.classId == 16) {
                    result.add(new DetectionBox(box.classId, box.confidence, left, top, right, bottom,
                            (left + right) / 2.0F, (top + bottom) / 2.0F));
                }
            }
            return nonMaxSuppression(result, 0.45F);
        }
        return result;
    }

    /**
     * Recycles every live image and then clears the list, so no entry from it may be drawn
     * afterwards.
     */
    public final void recycleDetectionBitmaps(List<LabeledBitmap> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (LabeledBitmap item : items) {
            if (item != null && item.image != null && !item.image.isRecycled()) {
                item.image.recycle();
            }
        }
        items.clear();
    }

    public final void onSlotThreeClick(View v) {
        stopLlm();
    }

    public final void startShortMemoryReading() {
        ((ActivityPanelsBinding) binding).btnRun.setEnabled(false);
        new Thread(() -> readAllShortMemory(), "read-all-short-memory").start();
    }

    public final void addFallbackOcrInputs(Bitmap cropped) {
        if (cropped == null || cropped.isRecycled()) {
            return;
        }
        // Fallback crops are added only when no entry with the matching label prefix is already
        // cached, so repeated calls do not duplicate them.
        boolean hasLevelInput = false;
        boolean hasGoldInput = false;
        for (LabeledBitmap item : cachedItems) {
            if (item == null || item.label == null) {
                continue;
            }
            if (item.label.startsWith("等级OCR")) {
                hasLevelInput = true;
            }
            if (item.label.startsWith("金币OCR")) {
                hasGoldInput = true;
            }
        }
        if (!hasLevelInput) {
            // The four values are fractions of the cropped image.
            Bitmap levelBmp = cropNormalizedRect(cropped, 0.00f, 0.70f, 0.26f, 0.84f);
            if (levelBmp != null) {
                // A copy is stored because levelBmp is recycled below, after the white mask has
                // been built from it.
                cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                        "等级OCR输入(fallback) %d×%d", levelBmp.getWidth(), levelBmp.getHeight()),
                        levelBmp.copy(Bitmap.Config.ARGB_8888, false)));
                Bitmap levelWhiteMask = ImageFilters.filterWhite(levelBmp);
                if (levelWhiteMask != null) {
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                            "等级OCR白色过滤(fallback) %d×%d", levelWhiteMask.getWidth(), levelWhiteMask.getHeight()),
                            levelWhiteMask));
                }
                levelBmp.recycle();
            }
        }
        if (!hasGoldInput) {
            Bitmap goldBmp = cropNormalizedRect(cropped, 0.00f, 0.84f, 0.34f, 1.00f);
            if (goldBmp != null) {
                // A copy is stored because goldBmp is recycled below, after the white mask has
                // been built from it.
                cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                        "金币OCR输入(fallback) %d×%d", goldBmp.getWidth(), goldBmp.getHeight()),
                        goldBmp.copy(Bitmap.Config.ARGB_8888, false)));
                Bitmap goldWhiteMask = ImageFilters.filterWhite(goldBmp);
                if (goldWhiteMask != null) {
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                            "金币OCR白色过滤(fallback) %d×%d", goldWhiteMask.getWidth(), goldWhiteMask.getHeight()),
                            goldWhiteMask));
                }
                goldBmp.recycle();
            }
        }
    }

    public final void onPickImageClick(View v) {
        // The selected model is recorded before the picker opens, so the choice made at launch
        // time is kept for the result.
        pendingRequest = resolveSelectedModel();
        augmentPicker.launch("image/*");
    }

    /** Runs text recognition synchronously, waiting at most 1.5 s for the result. */
    public final String recognizeText(TextRecognizer recognizer, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            CountDownLatch latch = new CountDownLatch(1);
            // A one-element array lets the callback hand back the text, since a local String
            // cannot be reassigned from the anonymous class.
            String[] result = {""};
            recognizer.recognize(bitmap, new TextRecognizer.Callback() {
                @Override
                public void onSuccess(RecognitionResult recognitionResult, String text) {
                    result[0] = text.replace('\n', ' ').trim();
                    latch.countDown();
                }

                @Override
                public void onFailure(Exception e) {
                    latch.countDown();
                }
            });
            try {
                latch.await(1500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            return result[0];
        }
        return "";
    }
}
