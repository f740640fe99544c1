package com.cyrato.gameskill.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.cyrato.gameskill.llm.LocalLlmBenchmarkRunner;
import com.cyrato.gameskill.service.MediaProjectionService;
import com.cyrato.gameskill.service.QnnModelTester;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import unnamed.ActionTracker;
import unnamed.ActivityPanelsBinding;
import unnamed.AppConfig;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.BitmapRegionUtils;
import unnamed.BuildInfo;
import unnamed.ApiClientFactory;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.DeviceCapabilities;
import unnamed.FrameDetector;
import unnamed.GameConfigManager;
import unnamed.GameState;
import unnamed.GameStateDetector;
import unnamed.PieceDetection;
import unnamed.IconRoiLocator;
import unnamed.ImageFilters;
import unnamed.ImageResult;
import unnamed.ListJoiner;
import unnamed.WeaponCodeManager;
import unnamed.ModelLoader;
import unnamed.ModelPathResolver;
import unnamed.ModelSession;
import unnamed.PermissionUtils;
import unnamed.QnnModelCatalog;
import unnamed.RecognitionLauncher;
import unnamed.RecognitionResult;
import unnamed.ResIds;
import unnamed.LayoutResourceIds;
import unnamed.ResultTemplateMatcher;
import unnamed.RuneAugmentMatcher;
import unnamed.ScreenCaptureController;
import unnamed.ShortMatchMemoryStore;
import unnamed.ShortMemoryFileStoreFactory;
import unnamed.ShortMemoryFormatter;
import unnamed.StageDetector;
import unnamed.TextRecognizer;
import unnamed.TftPlugin;
import unnamed.ToastUtil;

public class PanelsActivity extends BaseActivity<ActivityPanelsBinding> {

    private static final String TAG = "PanelsActivity";

    /**
     * Maps coordinates of a scaled image back to the full image:
     * full = (scaled - pad) / scale + origin.
     */
    public static class ScaledCrop {
        public final Bitmap bitmap;
        /**
         * Factor from full-image pixels to scaled pixels; mapBoxesToFullImage divides by it, so
         * with no padding and zero origin a box edge at 400 and a scale of 0.5 maps back to 800,
         * and a scale of zero or below makes the mapping return no boxes at all.
         */
        public final float scale;
        public final float padLeft;
        public final float padTop;
        /**
         * Offset of the scaled region inside the full image, added after unscaling; Detection
         * passes 0 for both, so for detector output only the padding and the scale matter.
         */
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

    /**
     * Pairs a caption with a bitmap for the debug dialogs; the image belongs to whoever holds the
     * list, and recycleDetectionBitmaps, recycleDebugImages or a dialog callback recycles it once
     * the dialog closes.
     */
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    /**
     * Wraps a StageDetector.Result so it can go straight into mapBoxesToFullImage: the superclass
     * receives offsetX and offsetY as the padding and zero origins, so mapping computes (v −
     * offset) / scale. The bitmap and scale fields declared here hide the superclass fields but
     * hold the same values, so reading through either type gives the same numbers; the mapping
     * applies scale to both axes.
     */
    public static final class Detection extends ScaledCrop {
        public final Bitmap bitmap;
        public final float scale;
        public final float scaleY;
        public final float offsetX;
        public final float offsetY;
        public final float bottom;

        public Detection(Bitmap bitmap, float scale, float scaleY, float offsetX, float offsetY, float bottom) {
            super(bitmap, scale, offsetX, offsetY, 0f, 0f);
            this.bitmap = bitmap;
            this.scale = scale;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bottom = bottom;
        }
    }

    /**
     * Model entry chosen just before modelImageLauncher opens; processPendingUri reads it when the
     * picked image arrives and does nothing while it is still null.
     */
    public QnnModelCatalog.ModelInfo pendingRequest;
    /**
     * Built on first use by getDetectionModel and shared by the stats and streak flows; onDestroy
     * releases it and sets it back to null.
     */
    public GameStateDetector detectionModel;
    /**
     * Built on first use by getRuneAugmentMatcher for recognizeRuneFromUri; onDestroy releases its
     * templates.
     */
    public RuneAugmentMatcher runeAugmentMatcher;
    /**
     * Created by startLlmBenchmark with postLlmStatus as its status callback; its isRunning state
     * drives the start and stop buttons through updateButtonStates, and onDestroy closes it.
     */
    public LocalLlmBenchmarkRunner llmClient;
    /**
     * Current game from GameConfigManager, set in initView; its package name selects the
     * TextRecognizer, the season key and the package passed to RecognitionLauncher.
     */
    public ModelSession gameConfig;
    /**
     * Scratch list of debug crops for recognizeRuneFromUri; a copy of the list goes to the dialog,
     * which then owns the bitmaps, and the method's finally block clears this list so the next run
     * starts empty.
     */
    public final List<LabeledBitmap> candidateItems = new ArrayList<>();
    /**
     * OCR debug crops filled by saveOcrDebugImages and addFallbackOcrInputs during
     * runStatsRecognition, which recycles and clears them both before and after each run; the
     * dialog receives deep copies from copyDebugImages instead.
     */
    public final List<LabeledBitmap> cachedItems = new ArrayList<>();
    /**
     * Average colour text written by detectStarLevel whenever it reaches the averaging step, in
     * the form R190 G150 B100, and kept until the next such call.
     */
    public String avgRgbText = "";

    // Result callbacks for the content launchers.
    public static void forwardToHandleAugmentImage(PanelsActivity activity, Uri uri) {
        // Registered on modelImageLauncher in initView; the picked URI goes to processPendingUri,
        // which runs whichever model the last QNN button stored in pendingRequest.
        activity.processPendingUri(uri);
    }

    /**
     * Math.min is applied before Math.max, so 1205 clamped to [0, 999] gives 999 and −4 gives 0;
     * cropNormalizedRect uses this to keep crop corners inside the picture.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Registered on purchaseImageLauncher; a null URI from a cancelled picker is dropped in
     * handlePurchaseImage.
     */
    public static void forwardToHandlePurchaseImage(PanelsActivity activity, Uri uri) {
        activity.handlePurchaseImage(uri);
    }

    /** Returns 2 or 4 depending on whether the colour reads as blue or cyan. */
    public static int classifyBlueOrCyan(int r, int g, int b, int cyanScore, int blueScore) {
        // Rules are tried in order and the first match wins: a red channel of 98 or more always
        // gives 2, then two fixed RGB windows, then the isBlueDominant and isCyanDominant tests,
        // then the two scores, which detectStarLevel fills with squared distances to its second
        // and fourth reference colours. Example: (70, 200, 190) misses the first two rules and
        // meets the third, since r ≤ 82, |g − b| = 10, g ≥ 160 and b ≥ 150, so it returns 4.
        boolean blue = isBlueDominant(r, g, b);
        boolean cyan = isCyanDominant(r, g, b);
        int greenMinusBlue = g - b;
        int blueMinusGreen = b - g;
        int greenBlueDiff = Math.abs(greenMinusBlue);
        if (r >= 98) {
            return 2;
        }
        if (blueMinusGreen >= 14 && b >= 185 && r >= 105) {
            return 2;
        }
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
        // Scores within 3600 of each other count as a tie and the channels decide. Example: (85,
        // 150, 165) passes neither dominance test and none of the earlier windows; with scores
        // 5000 and 7000 the gap is 2000, blue minus green is 15, which is at least 10, so the
        // result is 2.
        if (Math.abs(cyanScore - blueScore) <= 3600) {
            if (blueMinusGreen >= 10) {
                return 2;
            }
            if (r <= 86 && greenMinusBlue >= -6) {
                return 4;
            }
            return 2;
        }
        // Outside the tie band, 4 is returned only when the fifth argument is more than 1800 below
        // the fourth; scores 9000 and 5000 differ by 4000, and 5000 + 1800 is below 9000, so 4.
        // Everything else ends at 2.
        if (blueScore + 1800 < cyanScore) {
            return 4;
        }
        return 2;
    }

    /** Returns 1 or 3 depending on whether the colour reads as orange or gold. */
    public static int classifyOrangeOrGold(int r, int g, int b, int goldScore, int orangeScore) {
        // A colour that passes exactly one tone test decides at once. Otherwise, scores within
        // 3200 of each other form a tie: blue of 95 or more or green of 160 or less gives 1, and
        // blue of 88 or less with green of 168 or more gives 3. Example: (200, 150, 80) passes
        // both tone tests; with scores 665 and 681 the gap is 16, blue is 80 but green is at most
        // 160, so 1.
        boolean orange = isOrangeTone(r, g, b);
        boolean gold = isGoldTone(r, g, b);
        if (orange && !gold) {
            return 1;
        }
        if (gold && !orange) {
            return 3;
        }
        if (Math.abs(goldScore - orangeScore) <= 3200) {
            if (b >= 95 || g <= 160) {
                return 1;
            }
            // Blue from 89 to 94, or green from 161 to 167, matches neither tie rule and falls
            // through to the plain score comparison, where a smaller fifth argument gives 3.
            if (b <= 88 && g >= 168) {
                return 3;
            }
        }
        if (orangeScore < goldScore) {
            return 3;
        }
        return 1;
    }

    /**
     * Registered on healthBarImageLauncher; the picked picture goes to the health-bar and
     * star-level detection in runHealthBarDetection2.
     */
    public static void forwardToHandleCaptureImage(PanelsActivity activity, Uri uri) {
        activity.runHealthBarDetection(uri);
    }

    /**
     * Registered on runeSelectionImageLauncher; the picked picture reaches runRuneSelectionCrop2
     * through onRuneSelectionImagePicked and runRuneSelectionCrop.
     */
    public static void forwardToHandleGalleryImage(PanelsActivity activity, Uri uri) {
        activity.onRuneSelectionImagePicked(uri);
    }

    /**
     * Binds each control to its handler; initView calls it only after all launchers are
     * registered, because the picture buttons launch them directly.
     */
    private void setupListeners() {
        ((ActivityPanelsBinding) binding).btnProjection.setOnClickListener(this::onScreenCaptureClick);
        ((ActivityPanelsBinding) binding).btnStopAll.setOnClickListener(v -> {
            // Stops projection first, then gives back the qnn_model1 slot that
            // startRecognitionService acquired, then stops capture.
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
            // Runs only on later user changes: the default radio is checked before this listener
            // is attached, so the initial selection does not write
            // MediaProjectionService.captureMode and the static keeps its earlier value until the
            // user picks a radio.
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
            // Same ordering as the mode group: ActionTracker.scaleRatio is written to 0.5, 1/3 or
            // 0.25 only when the user changes the selection, not for the default radio checked
            // just before.
            if (checkedId == ResIds.radioScaleHalf) {
                ActionTracker.scaleRatio = 0.5f;
            } else if (checkedId == ResIds.radioScaleThird) {
                ActionTracker.scaleRatio = 1f / 3f;
            } else if (checkedId == ResIds.radioScaleQuarter) {
                ActionTracker.scaleRatio = 0.25f;
            }
        });
        ((ActivityPanelsBinding) binding).btnSlotOne.setOnClickListener(this::onSlotOneClick);
        ((ActivityPanelsBinding) binding).startLlmButton.setOnClickListener(this::onSlotTwoClick);
        ((ActivityPanelsBinding) binding).stopLlmButton.setOnClickListener(this::onSlotThreeClick);
        ((ActivityPanelsBinding) binding).qnnModel1Button.setOnClickListener(this::onPickImageClick);
        ((ActivityPanelsBinding) binding).streakDetectionButton.setOnClickListener(this::onAugmentImageClick);
        ((ActivityPanelsBinding) binding).shortTermMemoryButton.setOnClickListener(v -> startShortMemoryReading());
        ((ActivityPanelsBinding) binding).prepareStatsButton.setOnClickListener(this::onStatsClick);
        ((ActivityPanelsBinding) binding).augmentMatchButton.setOnClickListener(this::onRuneItemImageClick);
        ((ActivityPanelsBinding) binding).heroRecognitionButton.setOnClickListener(this::onHeroImageClick);
        ((ActivityPanelsBinding) binding).healthBarButton.setOnClickListener(this::onHealthBarClick);
        ((ActivityPanelsBinding) binding).canBePurchasedButton.setOnClickListener(this::onPurchaseImageClick);
        ((ActivityPanelsBinding) binding).qnnModel2Button.setOnClickListener(this::onModelImageClick);
        ((ActivityPanelsBinding) binding).runeSelectionButton.setOnClickListener(this::onRuneSelectionImageClick);
        // The buttons above reach their flows through the launchers: qnnModel1Button and
        // qnnModel2Button share modelImageLauncher with different pendingRequest models,
        // streakDetectionButton opens augmentImageLauncher for streak detection, and
        // augmentMatchButton opens runeItemImageLauncher for rune matching. The final call sets
        // the LLM start and stop buttons while llmClient is still null on first creation.
        updateButtonStates();
    }

    /**
     * Registered on runeItemImageLauncher; reaches recognizeRuneFromUri through handleRuneImage
     * and runAugmentImageMatch.
     */
    public static void forwardToHandleRuneImage(PanelsActivity activity, Uri uri) {
        activity.handleRuneImage(uri);
    }

    /**
     * Orange needs strong red, mid green and low blue in strict r > g > b order with wide gaps;
     * (200, 150, 80) passes with r − g = 50 and r − b = 120, while (200, 180, 80) fails the green
     * ceiling of 165.
     */
    public static boolean isOrangeTone(int r, int g, int b) {
        return r > 150 && g >= 90 && g <= 165 && b < 120 && r > g && g > b && r - g > 30 && r - b > 60;
    }

    /**
     * Looser than isOrangeTone on green, accepting any value over 130, but it needs r − b above
     * 80; (200, 180, 80) passes here, so a colour can be gold, orange, both or neither.
     */
    public static boolean isGoldTone(int r, int g, int b) {
        return r > 160 && g > 130 && b < 120 && r > g && g > b && r - b > 80;
    }

    /**
     * Green must exceed 80 and be more than 1.5 times each other channel; (40, 120, 60) passes
     * because 120 beats 60 and 90, while (60, 120, 90) fails since 120 is not above 135.
     * detectBannerRect uses it to find the health bar and detectStarLevel to skip bar pixels.
     */
    public static boolean isGreenDominant(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return g > 80 && g > r * 1.5f && g > b * 1.5f;
    }

    /**
     * Registered on heroImageLauncher; reaches runS17HeroRecognition2 through handleHeroImage and
     * runS17HeroRecognition.
     */
    public static void forwardToHandleHeroImage(PanelsActivity activity, Uri uri) {
        activity.handleHeroImage(uri);
    }

    /**
     * Needs bright blue above 180 and green above 150, red below 170, blue as the top channel and
     * at least 50 above red; (90, 160, 200) passes, while (90, 200, 190) fails because blue is not
     * above green.
     */
    public static boolean isBlueDominant(int r, int g, int b) {
        return b > 180 && g > 150 && r < 170 && b > g && b > r && (b - r) > 50;
    }

    /**
     * Registered on statsImageLauncher; reaches runStatsRecognition through
     * onPrepareStatsImagePicked and runPrepareStatsImage.
     */
    public static void forwardToHandleStatsImage(PanelsActivity activity, Uri uri) {
        activity.onPrepareStatsImagePicked(uri);
    }

    /**
     * All three fields must match exactly, so an entry with the same name but another prefix or an
     * input size other than 960 does not count. runImageRecognition uses the answer to check and
     * later unload the qnn_model1 slot, and runSerializedQnnDetection uses it to choose the
     * box-detection path.
     */
    public static boolean isQnnModel1(QnnModelCatalog.ModelInfo modelInfo) {
        return modelInfo != null
                && "QNN Model1".equals(modelInfo.name)
                && "qnn_model".equals(modelInfo.assetPrefix)
                && modelInfo.inputSize == 960;
    }

    /**
     * Registered on augmentImageLauncher; reaches runStreakDetection through handleStreakImage and
     * startStreakDetection.
     */
    public static void forwardToHandleStreakImage(PanelsActivity activity, Uri uri) {
        activity.handleStreakImage(uri);
    }

    /**
     * Prefix match only, so any name starting with QNN Model2 counts; setButtonEnabled uses it to
     * find qnnModel2Button.
     */
    public static boolean isQnnModel2(QnnModelCatalog.ModelInfo modelInfo) {
        return modelInfo != null && modelInfo.name != null && modelInfo.name.startsWith("QNN Model2");
    }

    /** True for a "major-minor" version string of at least 2-2. */
    public static boolean isSupportedVersion(String version) {
        // After trimming, 2-2 and 3-1 pass, 2-1 and 1-9 fail, 2-2-1 fails on the part count and
        // 2-x fails to parse; null or blank gives false. runStreakDetection applies it to the
        // stage text returned by parseClassLabel.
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

    /**
     * Red must be below 90, green and blue each more than twice red and within 80 of each other;
     * (70, 200, 190) passes, while (95, 200, 190) fails on red alone.
     */
    public static boolean isCyanDominant(int r, int g, int b) {
        return r < 90 && g > 140 && b > 130 && g > r * 2 && b > r * 2 && Math.abs(g - b) < 80;
    }

    /**
     * A null URI means the picker was closed without a choice, and nothing runs.
     */
    public final void handleRuneImage(Uri uri) {
        if (uri != null) {
            runAugmentImageMatch(uri);
        }
    }

    /**
     * Runs on the UI thread through postDetectionDialog and re-enables the streak button first, so
     * failed runs also free it. Without a bitmap it shows the text only and takes no bitmaps;
     * otherwise the full picture, each live labelled crop and the message go into a scrolling
     * layout, and confirm or cancel hands the bitmap and list to onCropConfirmed or
     * onCropCancelled for recycling.
     */
    public final void showStreakResultDialog(Bitmap bitmap, String message, List<LabeledBitmap> items) {
        ((ActivityPanelsBinding) binding).streakDetectionButton.setEnabled(true);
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
        // A main bitmap that was already recycled gets no title or image, while the crops and
        // message are still shown.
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
        // After show() the dialog owns the picture and every crop: the callbacks recycle the
        // picture and then recycle and empty the list, so the posting worker must not touch them
        // again.
        new AlertDialog.Builder(this).setTitle("连胜/连败检测").setView(scrollView)
                .setPositiveButton("确定", (dialog, which) -> onCropConfirmed(bitmap, items, dialog, which))
                .setOnCancelListener(dialog -> onCropCancelled(bitmap, items, dialog)).show();
    }

    /**
     * Starts the purchase OCR test only for a non-null URI; showOcrDialog later re-enables the
     * button.
     */
    public final void handlePurchaseImage(Uri uri) {
        if (uri != null) {
            runCanBePurchasedOcr(uri);
        }
    }

    /**
     * Reached on the UI thread through postLlmStatus; logs the message, refreshes the start and
     * stop buttons because a status change may mean the runner stopped, then shows a toast.
     */
    public final void onLlmStatusUpdate(String msg) {
        AppLogger.info(TAG, "[LocalLlmInApp] " + msg);
        updateButtonStates();
        ToastUtil.show(msg);
    }

    public final void handleStreakImage(Uri uri) {
        if (uri != null) {
            startStreakDetection(uri);
        }
    }

    /**
     * Given to LocalLlmBenchmarkRunner as its status callback, so it may be called off the main
     * thread; runOnUiThread moves the view work to the main thread.
     */
    public final void postLlmStatus(String msg) {
        runOnUiThread(() -> onLlmStatusUpdate(msg));
    }

    /**
     * A null URI from a cancelled picker is ignored; otherwise the hero recognition worker starts.
     */
    public final void handleHeroImage(Uri uri) {
        if (uri != null) {
            runS17HeroRecognition(uri);
        }
    }

    /**
     * Decodes the whole picture at full size; decodeStream returns null for data it cannot decode,
     * and every caller treats null as a load failure. The stream is closed by try-with-resources
     * even when decoding throws.
     */
    public final Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * The float buttons do nothing without overlay permission; no request or message is shown in
     * that case.
     */
    public final void onFloatToggleClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.toggle(this);
        }
    }

    /**
     * Applies (v − pad) / scale + origin to every edge and the centre of each box, keeping class
     * and score. Example: padTop 120, scale 0.5, origin 0 turns a top of 320 into (320 − 120) /
     * 0.5 = 400. Null or empty input, a null crop or a non-positive scale gives an empty list;
     * clamping to the picture is left to clampAndFilterBoxes.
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
                mapped.add(new DetectionBox(box.classId, box.score, left, top, right, bottom, centerX, centerY));
            }
        }
        return mapped;
    }

    public final void onFloatStopClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.stop();
        }
    }

    /**
     * Asks QnnModelCatalog for its default entry, passing the active build mode only when
     * gameConfig is set and null otherwise; the detection flows call it twice, once for modelFile
     * and once for assetPrefix.
     */
    public final QnnModelCatalog.ModelInfo resolveSelectedModel() {
        return QnnModelCatalog.defaultModelInfo(this, gameConfig == null ? null : AppConfig.currentBuildInfo().mode);
    }

    /**
     * Adds one line per FrameDetector candidate with a non-blank label: the readable mode from
     * getModeLabel, the score to three decimals or -inf for an infinite or NaN score, and the slot
     * count; nothing is added for a null builder or empty list.
     */
    public final void appendSlotPathCandidates(StringBuilder builder, List<FrameDetector.FrameCandidate> candidates) {
        if (builder != null && candidates != null && !candidates.isEmpty()) {
            builder.append("\n候选分槽路径:");
            for (FrameDetector.FrameCandidate candidate : candidates) {
                if (candidate != null && candidate.label != null && !candidate.label.trim().isEmpty()) {
                    String score = Float.isFinite(candidate.score)
                            ? String.format(Locale.US, "%.3f", candidate.score) : "-inf";
                    builder.append("\n- ");
                    builder.append(getModeLabel(candidate.label));
                    builder.append("：");
                    builder.append(score);
                    builder.append("，槽位=");
                    builder.append(candidate.count);
                }
            }
        }
    }

    public final void onFloatResetClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.reset();
        }
    }

    /**
     * Builds the Model2 entry from the current build info; onModelImageClick stores it in
     * pendingRequest.
     */
    public final QnnModelCatalog.ModelInfo resolveDefaultModel() {
        return QnnModelCatalog.buildModel2Info(AppConfig.currentBuildInfo());
    }

    /**
     * Writes a header and one line per named candidate as name (score, templateSize×roiSize), all
     * prefixed with the indent; a null indent counts as empty, and candidates with a blank name
     * are skipped.
     */
    public final void appendTopCandidates(StringBuilder builder, List<RuneAugmentMatcher.Candidate> candidates, String indent) {
        if (builder != null && candidates != null && !candidates.isEmpty()) {
            if (indent == null) {
                indent = "";
            }
            builder.append("\n");
            builder.append(indent);
            builder.append("Top候选:");
            for (RuneAugmentMatcher.Candidate candidate : candidates) {
                if (candidate != null && candidate.name != null && !candidate.name.trim().isEmpty()) {
                    builder.append("\n");
                    builder.append(indent);
                    builder.append("- ");
                    builder.append(candidate.name);
                    builder.append(String.format(Locale.US, " (%.4f, %d×%d)",
                            candidate.score, candidate.templateSize, candidate.roiSize));
                }
            }
        }
    }

    public final void onFloatShowClick(View v) {
        if (ActionTracker.hasOverlayPermission(this)) {
            ActionTracker.show();
        }
    }

    /**
     * Blank or null becomes a dash so report lines never end empty; other text is trimmed, so "
     * 3-2 " gives "3-2".
     */
    public final String orDash(String s) {
        if (s != null && !s.trim().isEmpty()) {
            return s.trim();
        }
        return "-";
    }

    /** Greedy non-maximum suppression per class, highest confidence first. */
    public final List<DetectionBox> nonMaxSuppression(List<DetectionBox> boxes, float iouThreshold) {
        // Example: class 5 boxes scoring 0.9 and 0.8 with IoU 0.5 against a 0.45 threshold keep
        // only the 0.9 box, while a class 6 box overlapping both survives because suppression
        // never crosses classes. A sorted copy is used, so the caller's list keeps its order, and
        // the result comes out in descending score order.
        if (boxes != null && !boxes.isEmpty()) {
            List<DetectionBox> sorted = new ArrayList<>(boxes);
            sorted.sort(Comparator.comparingDouble((DetectionBox box) -> box.score).reversed());
            List<DetectionBox> kept = new ArrayList<>();
            boolean[] suppressed = new boolean[sorted.size()];
            for (int i = 0; i < sorted.size(); i++) {
                if (!suppressed[i]) {
                    DetectionBox current = sorted.get(i);
                    kept.add(current);
                    for (int j = i + 1; j < sorted.size(); j++) {
                        if (!suppressed[j]) {
                            DetectionBox other = sorted.get(j);
                            // IoU exactly equal to the threshold also suppresses, because the test
                            // is greater-or-equal.
                            if (other.classId == current.classId && computeIoU(current, other) >= iouThreshold) {
                                suppressed[j] = true;
                            }
                        }
                    }
                }
            }
            return kept;
        }
        return Collections.emptyList();
    }

    public final void onSlotOneClick(View v) {
        startRecognitionService();
    }

    /** Highest confidence wins; ties go to the larger box. */
    public final DetectionBox pickBestBox(List<DetectionBox> boxes) {
        // Null entries are skipped, and an empty or all-null list returns null; when score and
        // area are both equal, the earlier box is kept. recognizeRuneFromUri relies on it to
        // choose the single rune box it crops.
        DetectionBox best = null;
        if (boxes != null && !boxes.isEmpty()) {
            for (DetectionBox box : boxes) {
                if (box == null) {
                    continue;
                }
                if (best == null || box.score > best.score
                        || (box.score == best.score && computeArea(box) > computeArea(best))) {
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
        // Each box is first ordered so left < right and top < bottom, then clamped to [0, width] ×
        // [0, height], and its centre recomputed from the clamped edges. The minimum side is
        // max(6, min(w, h) / 120): on 1920×1080 that is 9 px, so a box clamped to a 5 px sliver at
        // the border is dropped unless its class is 16. NMS at 0.45 runs on the survivors; zero
        // width or height returns an empty list without NMS.
        List<DetectionBox> result = new ArrayList<>();
        if (boxes != null && !boxes.isEmpty() && width > 0 && height > 0) {
            float minSize = Math.max(6.0F, Math.min(width, height) / 120.0F);
            for (DetectionBox box : boxes) {
                float w = width;
                float h = height;
                float left = Math.max(0.0F, Math.min(w, Math.min(box.left, box.right)));
                float top = Math.max(0.0F, Math.min(h, Math.min(box.top, box.bottom)));
                float right = Math.max(0.0F, Math.min(w, Math.max(box.left, box.right)));
                float bottom = Math.max(0.0F, Math.min(h, Math.max(box.top, box.bottom)));
                if ((!(right - left < minSize) && !(bottom - top < minSize)) || box.classId == 16) {
                    result.add(new DetectionBox(box.classId, box.score, left, top, right, bottom,
                            (left + right) / 2.0F, (top + bottom) / 2.0F));
                }
            }
            return nonMaxSuppression(result, 0.45F);
        }
        return result;
    }

    /**
     * Recycles each live image and then empties the list itself, so a non-empty list must be
     * mutable; an immutable empty list is safe because the method returns before clear().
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

    /**
     * Disables the button and reads on a worker thread; readAllShortMemory posts a message on its
     * normal, empty and exception paths, and showShortTermMemoryMessage re-enables the button.
     */
    public final void startShortMemoryReading() {
        ((ActivityPanelsBinding) binding).shortTermMemoryButton.setEnabled(false);
        new Thread(() -> readAllShortMemory(), "read-all-short-memory").start();
    }

    /**
     * Adds level and gold OCR crops from fixed fractions of the whole picture when
     * saveOcrDebugImages added none, judged by label prefixes in cachedItems, so it must run after
     * that call. Example on 1920×1080: the level crop spans x 0 to 499 and y 756 to 907 (0.26
     * wide, 0.70 to 0.84 high), and the gold crop x 0 to 653, y 907 to 1080.
     */
    public final void addFallbackOcrInputs(Bitmap cropped) {
        if (cropped == null || cropped.isRecycled()) {
            return;
        }
        boolean hasLevelInput = false;
        boolean hasGoldInput = false;
        for (LabeledBitmap item : cachedItems) {
            if (item == null || item.label == null) {
                continue;
            }
            // These prefixes must match the labels written in saveOcrDebugImages exactly;
            // otherwise both the detected and the fallback crops would be added.
            if (item.label.startsWith("等级OCR")) {
                hasLevelInput = true;
            }
            if (item.label.startsWith("金币OCR")) {
                hasGoldInput = true;
            }
        }
        if (!hasLevelInput) {
            Bitmap levelBmp = cropNormalizedRect(cropped, 0.00f, 0.70f, 0.26f, 0.84f);
            if (levelBmp != null) {
                cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                        "等级OCR输入(fallback) %d×%d", levelBmp.getWidth(), levelBmp.getHeight()),
                        levelBmp.copy(Bitmap.Config.ARGB_8888, false)));
                Bitmap levelWhiteMask = ImageFilters.filterExperience(levelBmp);
                if (levelWhiteMask != null) {
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                            "等级OCR白色过滤(fallback) %d×%d", levelWhiteMask.getWidth(), levelWhiteMask.getHeight()),
                            levelWhiteMask));
                }
                // The list keeps an immutable copy and the white mask, so the crop itself is
                // recycled once filterExperience has read it; the gold crop below follows the same
                // order.
                levelBmp.recycle();
            }
        }
        if (!hasGoldInput) {
            Bitmap goldBmp = cropNormalizedRect(cropped, 0.00f, 0.84f, 0.34f, 1.00f);
            if (goldBmp != null) {
                cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                        "金币OCR输入(fallback) %d×%d", goldBmp.getWidth(), goldBmp.getHeight()),
                        goldBmp.copy(Bitmap.Config.ARGB_8888, false)));
                Bitmap goldWhiteMask = ImageFilters.filterExperience(goldBmp);
                if (goldWhiteMask != null) {
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US,
                            "金币OCR白色过滤(fallback) %d×%d", goldWhiteMask.getWidth(), goldWhiteMask.getHeight()),
                            goldWhiteMask));
                }
                goldBmp.recycle();
            }
        }
    }

    /**
     * pendingRequest must be set before launching, because the picker result reads it in
     * processPendingUri.
     */
    public final void onPickImageClick(View v) {
        pendingRequest = resolveSelectedModel();
        modelImageLauncher.launch("image/*");
    }

    /** Runs text recognition synchronously, waiting at most 1.5 s for the result. */
    public final String recognizeText(TextRecognizer recognizer, Bitmap bitmap) {
        // The callback stores the text in a one-element array and counts down the latch; newlines
        // become spaces. On error, timeout or interruption the text stays empty and an
        // interruption is re-flagged on the thread. It blocks up to 1.5 s per call, so it is
        // called only from the worker threads of the purchase and rune selection flows.
        if (bitmap != null && !bitmap.isRecycled()) {
            CountDownLatch latch = new CountDownLatch(1);
            String[] result = {""};
            recognizer.recognize(bitmap, new TextRecognizer.RecognitionCallback() {
                @Override
                public void onResult(RecognitionResult recognitionResult, String text) {
                    result[0] = text.replace('\n', ' ').trim();
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    latch.countDown();
                }
            });
            try {
                latch.await(1500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result[0];
        }
        return "";
    }

    // ========== 图片选择器 ==========
    public ActivityResultLauncher<String> modelImageLauncher;
    public ActivityResultLauncher<String> runeItemImageLauncher;
    public ActivityResultLauncher<String> healthBarImageLauncher;
    public ActivityResultLauncher<String> augmentImageLauncher;
    public ActivityResultLauncher<String> purchaseImageLauncher;
    public ActivityResultLauncher<String> runeSelectionImageLauncher;
    public ActivityResultLauncher<String> statsImageLauncher;
    public ActivityResultLauncher<String> heroImageLauncher;

    /** 选择图片前记下的待识别模型 */

    // ========== 辅助状态 ==========

    // ========== 内部数据类 ==========

    // ========== 调试图片保存 ==========

    /** 按检测结果裁切各 OCR 区域，保存为调试图片 */
    public final void saveOcrDebugImages(Bitmap threeSlotBitmap, List<DetectionBox> stage12Items) {
        // Crops the best class 0, 12 and 13 boxes, each extended 10 px down by cropRegion, and
        // appends copies plus white-filtered and gold-filtered versions to cachedItems; every
        // intermediate crop is recycled here, so only the added bitmaps outlive the call. Example:
        // a 200×60 gold box splits into a 200×18 top part and a 200×42 bottom part.
        if (threeSlotBitmap == null || threeSlotBitmap.isRecycled()) return;
        if (stage12Items == null || stage12Items.isEmpty()) return;

        // 原始 ROI（类别 0）
        DetectionBox roiBox = findBestDetection(stage12Items, 0);
        Bitmap baseRoi = (roiBox != null) ? cropRegion(threeSlotBitmap, roiBox) : null;
        if (baseRoi != null) {
            try {
                Bitmap roiCopy = baseRoi.copy(Bitmap.Config.ARGB_8888, false);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "阶段OCR原始ROI %d×%d", baseRoi.getWidth(), baseRoi.getHeight()), roiCopy));

                // 左侧区域（30%）
                Bitmap leftRegion = cropLeftFraction(baseRoi, 0.30f);
                if (leftRegion != null) {
                    try {
                        Bitmap leftCopy = leftRegion.copy(Bitmap.Config.ARGB_8888, false);
                        cachedItems.add(new LabeledBitmap(String.format(Locale.US, "阶段OCR左侧区域 %.2f %d×%d", 0.30f, leftRegion.getWidth(), leftRegion.getHeight()), leftCopy));
                    } finally {
                        // cropLeftFraction can return its input unchanged, and baseRoi is recycled
                        // by the outer finally, so the left part is recycled here only when it is
                        // a separate bitmap.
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
                    Bitmap stage9Original = stage9Crop.copy(Bitmap.Config.ARGB_8888, false);
                    cachedItems.add(new LabeledBitmap(String.format(Locale.US, "等级OCR输入 %d×%d", stage9Crop.getWidth(), stage9Crop.getHeight()), stage9Original));
                    Bitmap stage9White = ImageFilters.filterExperience(stage9Crop);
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
        if (roiBox2 == null) return;
        Bitmap stage13Full = cropRegion(threeSlotBitmap, roiBox2);
        if (stage13Full != null) {
            try {
                Bitmap fullCopy = stage13Full.copy(Bitmap.Config.ARGB_8888, false);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框完整ROI %d×%d", stage13Full.getWidth(), stage13Full.getHeight()), fullCopy));

                // 上半部分 = 模板区域（0,0 → width,0.3H）
                int wTopHalf = stage13Full.getHeight() * 3 / 10;
                // At least one row is kept, so a crop 3 px high, where 3 × 3 / 10 is 0, still
                // gives createBitmap a valid height.
                wTopHalf = Math.max(1, wTopHalf);
                Bitmap topHalf = Bitmap.createBitmap(stage13Full, 0, 0, stage13Full.getWidth(), wTopHalf);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框上半(模板匹配) %d×%d", topHalf.getWidth(), topHalf.getHeight()), topHalf));

                // 下半部分 = OCR 区域（0,0.3H → width,H）
                int wTwoThirdsH = stage13Full.getHeight() * 3 / 10;
                // Starts at the 3/10 row computed before the one-row minimum above, so for normal
                // heights the two parts meet without overlap; topHalf and bottomHalf go into
                // cachedItems without copying and are recycled with that list.
                Bitmap bottomHalf = Bitmap.createBitmap(stage13Full, 0, wTwoThirdsH, stage13Full.getWidth(), stage13Full.getHeight() - wTwoThirdsH);
                cachedItems.add(new LabeledBitmap(String.format(Locale.US, "金币框下半(金币OCR) %d×%d", bottomHalf.getWidth(), bottomHalf.getHeight()), bottomHalf));

                // 金币 OCR 颜色过滤后的图片
                Bitmap coinColorFiltered = ImageFilters.goldFilter(bottomHalf);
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
        // Same picker as onPickImageClick, but pendingRequest holds the Model2 entry, so the
        // result runs single-image inference unless that entry also passes isQnnModel1.
        pendingRequest = resolveDefaultModel();
        modelImageLauncher.launch("image/*");
    }

    /**
     * Recycles the main bitmap and every live item but leaves the list itself unchanged, unlike
     * recycleDetectionBitmaps; the dialog loops skip recycled entries through their isRecycled
     * checks.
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
        // Example: (0, 0, 10, 10) and (5, 0, 15, 10) overlap 5 × 10 = 50, the union is 100 + 100 −
        // 50 = 150, so IoU is 0.333. Boxes that only touch have zero intersection and return 0
        // before any division.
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
        float areaA = Math.max(0f, ra.width()) * Math.max(0f, ra.height());
        float areaB = Math.max(0f, rb.width()) * Math.max(0f, rb.height());
        float union = areaA + areaB - interArea;
        return union > 0f ? (interArea / union) : 0f;
    }

    public final void onStartLlmClick(View view) {
        startLlmBenchmark();
    }

    /**
     * Delegates to recycleDetectionBitmaps, so both the images are recycled and the given list is
     * emptied; it must be mutable when non-empty.
     */
    public final void handleSelectedImages(List list) {
        recycleDetectionBitmaps(list);
    }

    /** 统计 HSV 空间中橙色与蓝色像素各占整图的比例 */
    public final double[] computeStreakColorRatios(Bitmap bitmap) {
        // OpenCV keeps 8-bit hue in 0 to 179, so the orange band 5 to 25 and the blue band 90 to
        // 130 are on that scale, each also needing saturation and value above 100 or 80. Example:
        // a 40×40 icon with 320 orange pixels gives 320 / 1600 = 0.2. An empty Mat or any
        // exception gives {0, 0}, and the four Mats are released on every path.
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
                // Ratios are over every pixel of the crop, so the 0.03 mark in runStreakDetection
                // means 3% of the icon area.
                int total = bitmap.getWidth() * bitmap.getHeight();
                return new double[]{total > 0 ? (double) Core.countNonZero(orangeMask) / total : 0.0,
                        total > 0 ? (double) Core.countNonZero(blueMask) / total : 0.0};
            }
        } catch (Exception e) {
            AppLogger.info("PanelsActivity", "computeStreakColorRatios failed: " + e.getMessage());
        } finally {
            blueMask.release();
            orangeMask.release();
            hsv.release();
            rgba.release();
        }
        return new double[]{0.0, 0.0};
    }

    public final void onRuneItemImageClick(View view) {
        runeItemImageLauncher.launch("image/*");
    }

    /** 按 LLM 运行状态更新按钮 */
    public final void updateButtonStates() {
        // Must run on the UI thread; a null runner counts as stopped, so on first creation start
        // is enabled and stop disabled.
        boolean isBehavior = llmClient != null && llmClient.isRunning();
        binding.startLlmButton.setEnabled(!isBehavior);
        binding.stopLlmButton.setEnabled(isBehavior);
    }

    /** 深拷贝调试图片列表（防止 UI 展示时原图被回收） */
    public final List<LabeledBitmap> copyDebugImages(List<LabeledBitmap> src) {
        // Called right before runStatsRecognition recycles cachedItems, so the dialog needs
        // bitmaps of its own.
        List<LabeledBitmap> result = new ArrayList<>();
        if (src == null || src.isEmpty()) return result;
        // Null or recycled entries are dropped, so the copy can be shorter than the source; each
        // copy is an immutable ARGB_8888 bitmap owned by the receiving dialog.
        for (LabeledBitmap li : src) {
            if (li == null || li.image == null || li.image.isRecycled()) continue;
            result.add(new LabeledBitmap(li.label, li.image.copy(Bitmap.Config.ARGB_8888, false)));
        }
        return result;
    }

    public final void onHealthBarClick(View view) {
        healthBarImageLauncher.launch("image/*");
    }

    /**
     * Resizes the picture to the given side through StageDetector and keeps what
     * mapBoxesToFullImage needs to map boxes back; callers compare the returned bitmap with the
     * original before recycling so the same bitmap is never recycled twice.
     */
    public final Detection detectFrame(Bitmap bmp, int stage) {
        StageDetector.Result result = StageDetector.detect(bmp, stage);
        return new Detection(result.bitmap, result.scale, result.scaleY, result.offsetX, result.offsetY, result.bottom);
    }

    public final void onAugmentImageClick(View view) {
        augmentImageLauncher.launch("image/*");
    }

    /** 裁切检测框区域，底部向下扩展 10px */
    public final Bitmap cropRegion(Bitmap bmp, DetectionBox box) {
        // Edges are truncated toward zero and clamped before the 10 px extension, so the empty-box
        // test uses the box itself. Example: a bottom of 1075 on a 1080-high picture grows to
        // 1080, not 1085.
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

    /**
     * showRuneDialog re-enables the button; recognizeRuneFromUri reaches it through showResult or
     * postResultOnUi on both its normal and exception paths.
     */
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
        // Example: a width of 101 at ratio 0.30 rounds to 30 columns. A zero or negative ratio
        // gives null, and the result may be src itself, so callers compare before recycling.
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

    /**
     * showOcrDialog re-enables the button once the worker posts its result.
     */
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
        // Example: on 1000×500 with (0, 0.70, 0.26, 0.84) the crop covers x 0 to 260 and y 350 to
        // 420, a 260×70 region. The start corner is kept inside the picture and the end corner at
        // least one past it, so equal bounds still yield a 1 px crop; null comes only from a null,
        // recycled or empty picture.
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

    /**
     * showHealthBarDialog re-enables the button when the worker posts its result.
     */
    public final void runHealthBarDetection(Uri uri) {
        binding.healthBarButton.setEnabled(false);
        new Thread(() -> runHealthBarDetection2(uri), "health-bar-detection").start();
    }

    /** 裁切检测框的上部，保留框高的 fraction 比例 */
    public final Bitmap cropTopFraction(Bitmap bmp, DetectionBox box, float fraction) {
        // Box edges are ordered, rounded and clamped to the picture. Example: a box from y 100 to
        // 350 with fraction 0.4 keeps round(250 × 0.4) = 100 rows starting at 100; the height
        // never drops below one row or exceeds the box. A box wholly outside the picture gives
        // null.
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

    /**
     * showPrepPanelDialog re-enables the button once runStatsRecognition posts a result.
     */
    public final void runPrepareStatsImage(Uri uri) {
        binding.prepareStatsButton.setEnabled(false);
        AppLogger.info("PanelsActivity", "runPrepareStatsImageRecognition: started, uri=" + uri);
        new Thread(() -> runStatsRecognition(uri), "prepare-stats-image").start();
    }

    /** 根据当前游戏选择 s17 或 s18 */
    public final String getSeasonKey() {
        // The key is s17 when TftPlugin.isTftPackage accepts the current package and s18
        // otherwise; a null gameConfig passes null to that check. startRecognitionService passes
        // the key to RecognitionLauncher.
        ModelSession config = gameConfig;
        if (TftPlugin.isTftPackage(config == null ? null : config.getPackageName())) {
            return "s17";
        }
        return "s18";
    }

    /**
     * Only the first flag is used: capture is requested when permission was granted, and a denial
     * just shows the toast.
     */
    public final void onRecordPermissionResult(boolean granted, boolean allGranted) {
        ToastUtil.show("已" + (granted ? "授予" : "拒绝") + "录音权限！");
        if (granted) {
            ScreenCaptureController.requestCapture(this);
        }
    }

    public final void runRuneSelectionCrop(Uri uri) {
        binding.runeSelectionButton.setEnabled(false);
        new Thread(() -> runRuneSelectionCrop2(uri), "rune-selection-crop").start();
    }

    /**
     * Unknown modes are shown as given; the blank check comes first because a switch on a null
     * String would throw.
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
        // Only mode 2 asks for record-audio permission; when it is missing, the permission
        // callback, not this click, starts the capture.
        if (MediaProjectionService.captureMode == 2 && !PermissionUtils.hasRecordAudioPermission(this)) {
            ToastUtil.show("录屏需要录音权限！");
            PermissionUtils.requestRecordAudioPermission(this, (granted, allGranted) -> onRecordPermissionResult(granted, allGranted));
            return;
        }
        ScreenCaptureController.requestCapture(this);
    }

    public final void runS17HeroRecognition(Uri uri) {
        binding.heroRecognitionButton.setEnabled(false);
        AppLogger.verbose("PanelsActivity", "runS17HeroRecognition: started, uri=" + uri);
        new Thread(() -> runS17HeroRecognition2(uri), "s17-hero-recognition").start();
    }

    // ========== 星级检测 ==========

    /** 在血条左侧扫描星级图标，按平均颜色与各星级颜色的距离判定星级（1-4） */
    public final int detectStarLevel(Bitmap bitmap, Rect hpRect) {
        // Scans columns from hpRect.left − 27 up to hpRect.left − 12, with rows shifted down by 5%
        // of the bar height (at least 1): a bar at x 40 spanning y 10 to 30 scans x 13 to 27 and y
        // 11 to 30. Bar-green pixels and dark pixels are left out of the average. The nearest of
        // four reference colours is refined by a pair classifier. An empty region or no valid
        // pixel gives 1.
        int scanRight = Math.max(0, hpRect.left - 12);
        int scanLeft = Math.max(0, hpRect.left - 27);
        AppLogger.verbose("StarLevel",
                "hpRect.left=" + hpRect.left + " bmpW=" + bitmap.getWidth() + " scanLeft=" + scanLeft + " scanRight=" + scanRight);
        if (scanLeft >= scanRight) {
            AppLogger.verbose("StarLevel", "scan region empty, return 1");
            return 1;
        }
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
        // The stride equals the region width, so row r of the region starts at index r ×
        // scanWidth.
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
        if (validPx == 0) {
            AppLogger.verbose("StarLevel", "all pixels black, return 1");
            return 1;
        }
        int avgR = (int) (sumR / validPx);
        int avgG = (int) (sumG / validPx);
        int avgB = (int) (sumB / validPx);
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
            // Squared Euclidean distance in RGB; an average of (190, 150, 100) against the first
            // reference (192, 145, 104) gives 4 + 25 + 16 = 45.
            int dist = dr * dr + dg * dg + db * db;
            distances[i] = dist;
            if (dist < bestDist) {
                bestIndex = i;
                bestDist = dist;
            }
        }
        // 1/3 星与 2/4 星再分别细分
        if (bestIndex == 0 || bestIndex == 2) {
            // The classifiers return 1 to 4, hence the − 1; an index from the first pair is always
            // 0 or 2, so the second check cannot run again on it.
            bestIndex = classifyOrangeOrGold(avgR, avgG, avgB, distances[0], distances[2]) - 1;
            bestDist = distances[bestIndex];
        }
        if (bestIndex == 1 || bestIndex == 3) {
            bestIndex = classifyBlueOrCyan(avgR, avgG, avgB, distances[1], distances[3]) - 1;
            bestDist = distances[bestIndex];
        }
        int star = bestIndex + 1;
        AppLogger.verbose("StarLevel", "best star=" + star + " dist=" + bestDist);
        return star;
    }

    // ========== 短期记忆 ==========

    public final void readAllShortMemory() {
        // Runs on the worker from startShortMemoryReading. The match file is resolved from the
        // store with the current scope id, season and match id; a missing store, a blank match id
        // or a missing file gives the no-memory message. Otherwise ShortMemoryFormatter builds the
        // text, and every outcome, including exceptions, ends in postShortTermMemoryMessage.
        String currentPackage = MediaProjectionService.getCurrentSeason();
        String gameDir = MediaProjectionService.getMatchId();
        try {
            ShortMatchMemoryStore immediateStore = ShortMemoryFileStoreFactory.get(getApplicationContext());
            // The session writes its match under the current memory scope (OrchestrationHostImpl).
            String scopeId = GameState.currentScopeId();
            File masterFile = (immediateStore == null || isBlank(gameDir))
                    ? null
                    : immediateStore.resolveMatchFile(scopeId, currentPackage, gameDir);
            ShortMatchMemoryFileVO immediateMemory = masterFile != null && masterFile.exists()
                    ? immediateStore.findMatch(scopeId, currentPackage, gameDir)
                    : null;
            if (immediateMemory == null) {
                postShortTermMemoryMessage("当前没有可用的短期记忆。\n先启动投屏识别并进入备战阶段，再回来读取。");
                return;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ShortMemoryFormatter.format(immediateMemory, masterFile));
            // The file is checked again, and the hint about the JSON file is added only when it
            // still exists.
            if (masterFile != null && masterFile.exists()) {
                builder.append("\n\n当前 JSON 文件可直接查看。");
            }
            postShortTermMemoryMessage(builder.toString());
        } catch (Exception e) {
            AppLogger.error("PanelsActivity", "readAllShortMemory failed", e);
            postShortTermMemoryMessage("读取失败: " + e.getMessage());
        }
    }

    /** 在后台线程用所选模型识别图片；QNN Model1 被占用时直接提示 */
    public final void runImageRecognition(Uri uri, QnnModelCatalog.ModelInfo info) {
        // realQnnModel1 is both the availability check and the flag that makes
        // runSerializedQnnDetection unload qnn_model1 afterwards; other models skip both. Only
        // models recognised by setButtonEnabled get their button disabled.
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
        // abs makes the area independent of edge order: left 50, right 10, top 0, bottom 20 gives
        // 40 × 20 = 800.
        if (item == null) {
            return 0f;
        }
        float w = Math.max(0f, Math.abs(item.right - item.left));
        float h = Math.max(0f, Math.abs(item.bottom - item.top));
        return w * h;
    }

    /**
     * 支持整图上传识别：YOLO 找 Rune 框 -> 框色预处理分槽 -> 逐槽模板匹配。
     */


    /**
     * 整图识别 Rune：YOLO 找框 -> 选定 Rune -> 框色分槽 -> 逐槽模板匹配。
     */
    public final void recognizeRuneFromUri(Uri uri) {
        // Loads, resizes to 960 and detects; keeps class 10 boxes scoring 0.35 or more through
        // detectHeroes, picks one with pickBestBox, crops its top 40%, splits that into slots with
        // FrameDetector and matches each slot. Debug crops collect in candidateItems and a copy of
        // the list is posted with the annotated picture. The finally block clears candidateItems
        // and recycles the loading-stage bitmaps, comparing identities because they may be one
        // object.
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
            RuneAugmentMatcher recognizer = getRuneAugmentMatcher();
            if (recognizer == null) {
                // Failure paths post a copy because the loaded bitmap is recycled in finally.
                debugImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                showResult("符文识别器初始化失败", debugImage);
                return;
            }
            Detection detection = detectFrame(bitmap, 960);
            scaledBitmap = detection.bitmap;

            argbBitmap = scaledBitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? scaledBitmap
                    : scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);

            // resolveSelectedModel is evaluated twice, once for each field.
            DetectionResult result = QnnModelTester.detect(
                    this,
                    argbBitmap,
                    resolveSelectedModel().modelFile,
                    resolveSelectedModel().assetPrefix);
            if (result == null) {
                debugImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                showResult("Rune 检测失败，详见 Logcat", debugImage);
                return;
            }

            // Boxes come back mapped to the loaded picture's size, clamped and merged, so they can
            // be cropped from bitmap directly.
            List<DetectionBox> rawBoxes = detectHeroes(result, detection, bitmap.getWidth(), bitmap.getHeight());
            // drawDetections draws on its own mutable copy, so bitmap stays untouched for
            // cropping; debugImage is recycled only on the error paths because a successful run
            // hands it to the dialog.
            debugImage = drawDetections(bitmap, rawBoxes, DetectionBox.CLASS_NAMES);
            StringBuilder info = new StringBuilder();
            info.append(String.format(Locale.US,
                    "Stage1 检测耗时: %dms\nRune 检测框数量: %d\n图片尺寸: %d×%d\n流程: YOLO找Rune -> 颜色预处理 -> 框色优先分槽 -> 模板匹配",
                    result.nativeMs, rawBoxes.size(), bitmap.getWidth(), bitmap.getHeight()));

            if (rawBoxes.isEmpty()) {
                info.append("\n\n未检测到 Rune 框，请先确认上传的是包含已选强化符文的整张截图。");
                showResult(info.toString(), debugImage);
                return;
            }

            DetectionBox best = pickBestBox(rawBoxes);
            if (best == null) {
                info.append("\n\nRune 框筛选失败");
                showResult(info.toString(), debugImage);
                return;
            }

            // Only the top 40% of the chosen box is searched for slots; the same 0.4 is printed in
            // the report below.
            Bitmap cropped = cropTopFraction(bitmap, best, 0.4f);
            if (cropped == null) {
                info.append("\n\nRune 裁剪失败");
                showResult(info.toString(), debugImage);
                return;
            }
            try {
                info.append(String.format(Locale.US,
                        "\n\n选中Rune: conf=%.2f area=%.0f\nratio %.2f\ncrop尺寸: %d×%d",
                        best.score,
                        computeArea(best),
                        0.4f,
                        cropped.getWidth(),
                        cropped.getHeight()));

                Bitmap croppedCopy = cropped.copy(Bitmap.Config.ARGB_8888, false);
                candidateItems.add(new LabeledBitmap(
                        String.format(Locale.US, "Rune原始裁剪 %d×%d", croppedCopy.getWidth(), croppedCopy.getHeight()),
                        croppedCopy));

                // The mask goes into candidateItems without a copy, so it is shown and later
                // recycled together with the other debug crops.
                FrameDetector.DetectionResult frameResult = FrameDetector.detectFrames(cropped, 3);
                List<Rect> slotRects = frameResult.boxes;
                if (frameResult.mask != null && !frameResult.mask.isRecycled()) {
                    candidateItems.add(new LabeledBitmap(
                            String.format(Locale.US, "框色二值预处理图(全图) %d×%d",
                                    frameResult.mask.getWidth(), frameResult.mask.getHeight()),
                            frameResult.mask));
                }
                info.append("\n框色信号: ").append(frameResult.valid ? "有" : "无");
                info.append(String.format(Locale.US, "\n框色列占比: %.3f\n框色像素占比: %.3f",
                        frameResult.colRatio, frameResult.density));
                info.append("\n最终分槽来源: ").append(getModeLabel(frameResult.label));
                if (Float.isFinite(frameResult.score)) {
                    info.append(String.format(Locale.US, "\n最终分槽得分: %.3f", frameResult.score));
                }
                appendSlotPathCandidates(info, frameResult.candidates);
                info.append("\n槽位数: ").append(slotRects.size());

                if (slotRects.isEmpty()) {
                    info.append("\n未找到可识别的符文框槽位");
                    postResultOnUi(info.toString(), debugImage, new ArrayList<>(candidateItems));
                    return;
                }

                // A mutable copy is needed because Canvas can only draw on a mutable bitmap.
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
                    if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
                        continue;
                    }
                    info.append(String.format(Locale.US, "\n  槽位%d: x=%d..%d y=%d..%d w=%d h=%d",
                            i + 1, rect.left, rect.right, rect.top, rect.bottom, rect.width(), rect.height()));
                    slotCanvas.drawRect(rect, boxPaint);
                    // Digits are drawn 18 px below each slot's top edge and never above y = 18, so
                    // slots touching the crop's top still show their number.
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
                    // Re-clamps each slot to the crop with width and height of at least 1, so
                    // createBitmap always gets a valid region. Example: a slot spanning x 300 to
                    // 420 on a 400-wide crop becomes left 300, width 100.
                    int left = Math.max(0, Math.min(cropped.getWidth() - 1, rect.left));
                    int top = Math.max(0, Math.min(cropped.getHeight() - 1, rect.top));
                    int width = Math.max(left + 1, Math.min(cropped.getWidth(), rect.right)) - left;
                    int height = Math.max(top + 1, Math.min(cropped.getHeight(), rect.bottom)) - top;

                    Bitmap slotBitmap = Bitmap.createBitmap(cropped, left, top, width, height);
                    try {
                        RuneAugmentMatcher.MatchResult match = recognizer.match(slotBitmap);
                        Bitmap slotCopy = slotBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        candidateItems.add(new LabeledBitmap(
                                String.format(Locale.US, "槽位%d裁剪图 %d×%d", i + 1, slotCopy.getWidth(), slotCopy.getHeight()),
                                slotCopy));
                        info.append("\n  子图 ").append(i + 1).append(String.format(Locale.US,
                                " 尺寸: %d×%d", slotBitmap.getWidth(), slotBitmap.getHeight()));
                        // Only an accepted match with a non-blank name counts as a hit; otherwise
                        // the best score is printed, 0 when match is null.
                        if (match != null && match.accepted && match.name != null && !match.name.trim().isEmpty()) {
                            info.append("\n  识别结果: ").append(match.name)
                                    .append("\n  模板文件: ").append(match.label)
                                    .append(String.format(Locale.US, "\n  匹配分数: %.4f", match.score));
                        } else {
                            double bestScore = 0d;
                            if (match != null) {
                                bestScore = match.score;
                            }
                            info.append("\n  识别结果: 未命中")
                                    .append(String.format(Locale.US, "\n  最佳分数: %.4f", bestScore));
                        }
                        appendTopCandidates(info, match == null ? null : match.candidates, "  ");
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
                // Crops collected so far are recycled here, and debugImage in the inner finally;
                // the error dialog carries no bitmap.
                AppLogger.error("PanelsActivity", "runAugmentImageMatch failed", e);
                recycleDetectionBitmaps(candidateItems);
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
            // candidateItems is cleared on every exit so a later run does not post old crops;
            // those bitmaps already belong to the posted list copy or were recycled above.
            candidateItems.clear();

            // Recycles only what this method created: argbBitmap when it is a converted copy,
            // scaledBitmap when detectFrame made a new one, and the loaded bitmap last.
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

    /**
     * showStreakResultDialog re-enables the button when runStreakDetection posts its result.
     */
    public final void startStreakDetection(Uri imageUri) {
        ((ActivityPanelsBinding) binding).streakDetectionButton.setEnabled(false);
        new Thread(() -> runStreakDetection(imageUri), "streak-detection").start();
    }



    /**
     * Rounds to whole pixels; 16 dp at a density of 2.625 gives 42.
     */
    public final int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * A model matching neither check changes no button, so its run leaves both QNN buttons
     * enabled.
     */
    public final void setButtonEnabled(QnnModelCatalog.ModelInfo model, boolean enabled) {
        if (isQnnModel1(model)) {
            ((ActivityPanelsBinding) binding).qnnModel1Button.setEnabled(enabled);
        } else if (isQnnModel2(model)) {
            ((ActivityPanelsBinding) binding).qnnModel2Button.setEnabled(enabled);
        }
    }

     /**
      * Detects class 1 boxes, sorts them left to right, crops each from the original and reads
      * text in the left half of its bottom fifth with a TextRecognizer for the current package.
      * The dialog gets the annotated picture plus each crop and its OCR region. Crops stay in
      * cropsToRecycle until posting, so an exception frees them; after posting the list is cleared
      * and the dialog owns them.
      */
     public final void runCanBePurchasedOcrTest(Uri imageUri) {
        List<Bitmap> cropsToRecycle = new ArrayList<>();
        Bitmap originalBitmap = null;
        Bitmap rotatedBitmap = null;
        Bitmap modelBitmap = null;

        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap == null) {
                postResult("\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", null, Collections.emptyList(), "");
                return;
            }

            Detection detection = detectFrame(originalBitmap, 960);
            rotatedBitmap = detection.bitmap;
            if (rotatedBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                modelBitmap = rotatedBitmap;
            } else {
                modelBitmap = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult result = QnnModelTester.detect(this, modelBitmap, resolveSelectedModel().modelFile,
                resolveSelectedModel().assetPrefix);
            // A null result, a null list or an empty list all count as failure here, while
            // runHealthBarDetection2 accepts an empty list.
            if (result == null || result.detections == null || result.detections.isEmpty()) {
                postResult("Stage1 \u68c0\u6d4b\u5931\u8d25\u6216\u65e0\u7ed3\u679c",
                    originalBitmap.copy(Bitmap.Config.ARGB_8888, false), Collections.emptyList(), "");
                return;
            }

            List<DetectionBox> mappedCandidates = new ArrayList<>();
            for (DetectionBox box : (List<DetectionBox>) result.detections) {
                mappedCandidates.add(new DetectionBox(box.classId, box.score, box.left, box.top, box.right,
                    box.bottom, box.centerX, box.centerY));
            }
            List<DetectionBox> candidates = mapBoxesToFullImage(mappedCandidates, detection, originalBitmap.getWidth(),
                originalBitmap.getHeight());
            candidates = clampAndFilterBoxes(candidates, originalBitmap.getWidth(), originalBitmap.getHeight());
            List<DetectionBox> purchasedCandidates = new ArrayList<>();
            for (DetectionBox box : candidates) {
                if (box.classId == 1) {
                    purchasedCandidates.add(box);
                }
            }
            // Sorting by left edge numbers the pieces from left to right in the report and in the
            // crop labels.
            purchasedCandidates.sort((a, b) -> Float.compare(a.left, b.left));

            Bitmap annotatedOriginal = drawDetections(originalBitmap.copy(Bitmap.Config.ARGB_8888, true), candidates,
                DetectionBox.CLASS_NAMES);

            if (purchasedCandidates.isEmpty()) {
                postResult("\u672a\u68c0\u6d4b\u5230 Can_Be_Purchased", annotatedOriginal,
                    Collections.emptyList(), "");
                return;
            }

            // Built once and shared by every piece in the loop; it needs gameConfig to be set,
            // which initView does.
            TextRecognizer textRecognizer = new TextRecognizer(this, gameConfig.getPackageName());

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

                if (right <= left || bottom <= top) {
                    sb.append(String.format(Locale.US, "\n[%d] \u68c0\u6d4b\u6846\u65e0\u6548\n", i + 1));
                    continue;
                }

                Bitmap crop = Bitmap.createBitmap(originalBitmap, left, top, right - left, bottom - top);
                cropsToRecycle.add(crop);

                // OCR region: left half of the bottom fifth of the crop
                int cropY = (int) (crop.getHeight() * 0.8f);
                // Example: a 200×250 crop gives cropY 200 and a 100×50 OCR region.
                int cropWidth = (int) (crop.getWidth() * 0.5f);
                int cropHeight = crop.getHeight() - cropY;

                String text = "";
                Bitmap ocrCrop = null;
                if (cropWidth > 0 && cropHeight > 0) {
                    ocrCrop = Bitmap.createBitmap(crop, 0, cropY, cropWidth, cropHeight);
                    cropsToRecycle.add(ocrCrop);
                    text = recognizeText(textRecognizer, ocrCrop);
                }

                String label = String.format(Locale.US, "\u68cb\u5b50%d (conf=%.2f)", i + 1, chess.score);
                labeledBitmaps.add(new LabeledBitmap(label, crop));
                if (ocrCrop != null) {
                    labeledBitmaps.add(new LabeledBitmap("  OCR\u533a\u57df", ocrCrop));
                }
                sb.append(String.format(Locale.US, "\n[%d] conf=%.2f  OCR: %s",
                    (i + 1), chess.score, text.isEmpty() ? "(\u7a7a)" : text));
            }
            textRecognizer.release();

            postResult(sb.toString(), annotatedOriginal, labeledBitmaps, "");
            // The crops are now shown by the UI, so they must not be recycled here
            cropsToRecycle.clear();

        } catch (Exception e) {
            AppLogger.error("PanelsActivity", "runCanBePurchasedOcrTest failed", e);
            postResult("\u5931\u8d25: " + e.getMessage(), null, Collections.emptyList(), "");
        } finally {
            for (Bitmap crop : cropsToRecycle) {
                if (crop != null && !crop.isRecycled()) {
                    crop.recycle();
                }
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

    /**
     * Draws on a mutable copy and returns it, never changing the input. Stroke and text scale with
     * width: at 1920 px the stroke is max(3, 7.4) = 7.4 and the text size max(18, 53.3) = 53.3,
     * while below 780 px the stroke floor of 3 applies. Class ids outside classNames print as
     * unknown_ plus the id; boxes must not be null, which drawDetectionsWithRegions guards
     * against.
     */
    public final Bitmap drawDetections(Bitmap bitmap, List<DetectionBox> boxes, String[] classNames) {
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);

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

            // Only the drawn rectangle is clamped to the picture; the tag above it starts from the
            // clamped left and top.
            float left = Math.max(0f, box.left);
            float top = Math.max(0f, box.top);
            float right = Math.min(bitmap.getWidth(), box.right);
            float bottom = Math.min(bitmap.getHeight(), box.bottom);

            canvas.drawRect(left, top, right, bottom, boxPaint);

            String className = (box.classId >= 0 && box.classId < classNames.length)
                ? classNames[box.classId]
                : ("unknown_" + box.classId);
            String label = String.format(Locale.US, "%s %.2f", className, box.score);
            float textWidth = textPaint.measureText(label);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = fontMetrics.descent - fontMetrics.ascent;

            float labelLeft = left;
            // The tag sits above the box and is pushed down to y = 0 when the box touches the top,
            // so it then overlaps the box.
            float labelTop = Math.max(0f, top - textHeight - textPaddingY * 2f);
            float labelRight = Math.min(bitmap.getWidth(), labelLeft + textWidth + textPaddingX * 2f);
            float labelBottom = labelTop + textHeight + textPaddingY * 2f;

            canvas.drawRect(labelLeft, labelTop, labelRight, labelBottom, labelBgPaint);
            canvas.drawText(label, labelLeft + textPaddingX, labelTop + textPaddingY - fontMetrics.ascent, textPaint);
        }

        return output;
    }

    /**
     * Keeps class 2 and 9 boxes, crops each, finds the green health bar with detectBannerRect,
     * outlines it in cyan, outlines in red the strip detectStarLevel samples, and writes the star
     * level above the bar. The bar rect is relative to the crop, so left and top are added for
     * drawing while detectStarLevel gets the crop and that relative rect. annotatedResult is
     * nulled after posting because showHealthBarDialog recycles it.
     */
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

            DetectionResult result = QnnModelTester.detect(this, modelBitmap, resolveSelectedModel().modelFile,
                resolveSelectedModel().assetPrefix);
            // Only a null result is a failure; an empty detection list goes on and reports zero
            // pieces.
            if (result == null) {
                showResultOnUiThread("Stage1 \u68c0\u6d4b\u5931\u8d25", null);
                return;
            }

            List<DetectionBox> mappedCandidates = new ArrayList<>();
            for (DetectionBox box : (List<DetectionBox>) result.detections) {
                mappedCandidates.add(new DetectionBox(box.classId, box.score, box.left, box.top, box.right,
                    box.bottom, box.centerX, box.centerY));
            }

            List<DetectionBox> candidates = mapBoxesToFullImage(mappedCandidates,
                detection,
                originalBitmap.getWidth(),
                originalBitmap.getHeight());
            candidates = clampAndFilterBoxes(candidates, originalBitmap.getWidth(), originalBitmap.getHeight());

            List<DetectionBox> filteredCandidates = new ArrayList<>();
            for (DetectionBox box : candidates) {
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
                try {
                    Rect bannerRect = detectBannerRect(chessCrop);
                    if (bannerRect != null) {
                        foundBannerCount++;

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
                        // The two values span bannerLeft − 27 to bannerLeft − 12, the columns
                        // detectStarLevel scans; drawRect receives targetRight first because it is
                        // the smaller one. Both are kept at or right of the crop's left edge.
                        float targetRight = Math.max(left, bannerLeft - 27);

                        float attackHeight = bannerBottom - bannerTop;
                        float offset = Math.max(1.0f, attackHeight * 0.05f);

                        float targetTop = Math.min(bottom, bannerTop + offset);
                        float targetBottom = Math.min(bottom, bannerBottom + offset);

                        if (targetBottom > targetTop) {
                            canvas.drawRect(targetRight, targetTop, targetLeft, targetBottom, attackPaint);
                        }

                        // detectStarLevel returns 1 to 4, so the index into the four labels stays
                        // in range.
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

    /**
     * Text and optional picture go to showRuneDialog with an empty debug list.
     */
    public final void showResult(String text, Bitmap bitmap) {
        postResultOnUi(text, bitmap, Collections.emptyList());
    }

    /**
     * Side passed to detectFrame in runStatsRecognition; several other flows pass 960 literally
     * and runStreakDetection uses DETECT_TARGET_SIDE with the same value.
     */
    private static final int STAGE1_SIZE = 960;



    /**
     * Draws the detector boxes through drawDetections, then a green outline and an S1, S2 … tag
     * for each region larger than 1 px on both sides; numbering follows list position, so skipped
     * entries leave gaps. Tag padding comes from dpToPx, so it follows screen density rather than
     * picture size.
     */
    public final Bitmap drawDetectionsWithRegions(Bitmap source, List boxes, List regions) {
        Bitmap annotated = drawDetections(source, boxes == null ? Collections.EMPTY_LIST : boxes, DetectionBox.CLASS_NAMES);
        if (regions != null && !regions.isEmpty()) {
            Canvas drawCanvas = new Canvas(annotated);

            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(Math.max(3f, source.getWidth() / 300f));

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(Math.max(20f, source.getWidth() / 42f));
            textPaint.setFakeBoldText(true);

            Paint labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelBgPaint.setColor(Color.parseColor("#16A34A"));
            labelBgPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < regions.size(); i++) {
                Rect rect = (Rect) regions.get(i);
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
                float top = Math.max(0f, rect.top - textHeight - dpToPx(6));
                drawCanvas.drawRect(left, top, Math.min(source.getWidth(), textWidth + left + dpToPx(12)), textHeight + top + dpToPx(6), labelBgPaint);
                drawCanvas.drawText(label, left + dpToPx(6), dpToPx(3) + top - fontMetrics.ascent, textPaint);
            }
        }
        return annotated;
    }

    /**
     * Stage1 detection feeds the box overlay and the OCR debug crops, while the shared
     * GameStateDetector runs on the full original for the panel values. The report lists those
     * values, then the raw Stage1 boxes in model-input coordinates, then each hit. cachedItems is
     * emptied before the run and again in finally, and the dialog gets deep copies; keepCanvas
     * records that the canvas was handed to a dialog.
     */
    public final void runStatsRecognition(Uri uri) {
        Bitmap original = null;
        Bitmap letterboxed = null;
        Bitmap detectorInput = null;
        Bitmap canvas = null;
        // The annotated bitmap is handed to the UI once shown, so it is only recycled on failure
        boolean keepCanvas = false;

        try {
            // Clears crops left by an earlier run before new ones are gathered.
            recycleDetectionBitmaps(cachedItems);

            Bitmap source = loadBitmapFromUri(uri);
            if (source == null) {
                showResult2("图片加载失败", null);
                return;
            }
            original = source;

            GameStateDetector ocrSession = getDetectionModel();
            if (ocrSession == null) {
                // The dialog owns this copy, so keepCanvas is set to stop finally from recycling
                // it.
                canvas = original.copy(Bitmap.Config.ARGB_8888, false);
                showResult2("备战面板识别器初始化失败", canvas);
                keepCanvas = true;
                return;
            }
            AppLogger.error(TAG, "runPrepareStatsImageRecognition: detector ready, calling detect()");

            Detection detection = detectFrame(source, STAGE1_SIZE);
            letterboxed = detection.bitmap;
            if (letterboxed.getConfig() == Bitmap.Config.ARGB_8888) {
                detectorInput = letterboxed;
            } else {
                detectorInput = letterboxed.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult stage1Result = QnnModelTester.detect(
                    this,
                    detectorInput,
                    resolveSelectedModel().modelFile,
                    resolveSelectedModel().assetPrefix
            );
            // Runs on source, the full picture, not on the resized detector input.
            List<PieceDetection> hits = ocrSession.detect(source);
            AppLogger.error(TAG, "runPrepareStatsImageRecognition: detect() finished, resultCount=" + (hits == null ? 0 : hits.size()));

            canvas = source.copy(Bitmap.Config.ARGB_8888, true);

            if (stage1Result != null && stage1Result.detections != null && !stage1Result.detections.isEmpty()) {
                // Work on copies so the raw stage 1 boxes stay untouched for the report below
                List<DetectionBox> stage1Boxes = new ArrayList<>();
                for (DetectionBox box : (List<DetectionBox>) stage1Result.detections) {
                    stage1Boxes.add(new DetectionBox(box.classId, box.score, box.left, box.top, box.right, box.bottom, box.centerX, box.centerY));
                }
                List cropRects = mapBoxesToFullImage(stage1Boxes, detection, source.getWidth(), source.getHeight());
                cropRects = clampAndFilterBoxes(cropRects, source.getWidth(), source.getHeight());
                canvas = drawDetections(canvas, cropRects, DetectionBox.CLASS_NAMES);
                // Crops are cut from source, which matches the full-image coordinates of cropRects
                // after mapping.
                saveOcrDebugImages(source, cropRects);
            }

            // Must follow saveOcrDebugImages, because it decides by the labels that call put into
            // cachedItems.
            addFallbackOcrInputs(source);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "原图尺寸: %d×%d\n", source.getWidth(), source.getHeight()));
            sb.append(String.format(Locale.US, "letterbox输入: %d×%d\n", detectorInput.getWidth(), detectorInput.getHeight()));
            if (stage1Result == null) {
                sb.append("Stage1检测: 失败\n");
            } else {
                sb.append(String.format(Locale.US, "Stage1耗时: %dms\n", stage1Result.nativeMs));
                sb.append(String.format(Locale.US, "Stage1原始框数: %d\n", stage1Result.detections == null ? 0 : stage1Result.detections.size()));
            }
            sb.append("阶段类型: ").append(orDash(ocrSession.getPhase())).append('\n');
            sb.append("OCR状态: ").append(orDash(ocrSession.getOcrStatus())).append('\n');
            sb.append("阶段OCR文本: ").append(orDash(parseClassLabel(hits))).append('\n');
            sb.append("是否对局中: ").append(ocrSession.isInWar() ? "是" : "否").append('\n');
            sb.append("等级: ").append(formatOptionalInt(ocrSession.getLevel())).append('\n');
            sb.append("等级OCR结果: ").append(orDash(ocrSession.getLevelText())).append('\n');
            sb.append("金币: ").append(formatOptionalInt(ocrSession.getGold())).append('\n');
            sb.append("金币OCR结果: ").append(orDash(ocrSession.getGoldText())).append('\n');
            sb.append("胜负模板匹配: ").append(orDash(ocrSession.getWinText())).append('\n');
            sb.append("连胜: ").append(formatOptionalInt(ocrSession.getWin())).append('\n');
            sb.append("连败: ").append(formatOptionalInt(ocrSession.getLose())).append('\n');
            sb.append("血量: ").append(formatOptionalInt(ocrSession.getHp())).append('\n');
            sb.append("已选强化: ").append(joinNonBlank(ocrSession.getConfirmedAugments())).append('\n');
            sb.append("Rune框数量: ").append(ocrSession.getRuneDetections().size()).append('\n');
            sb.append("识别结果数: ").append(hits == null ? 0 : hits.size());
            if (stage1Result != null && stage1Result.detections != null && !stage1Result.detections.isEmpty()) {
                sb.append("\n\nStage1原始检测:");
                for (int i = 0; i < stage1Result.detections.size(); i++) {
                    DetectionBox box = (DetectionBox) stage1Result.detections.get(i);
                    String label = box.classId >= 0 && box.classId < DetectionBox.CLASS_NAMES.length
                            ? DetectionBox.CLASS_NAMES[box.classId]
                            : "class_" + box.classId;
                    sb.append("\n").append(i + 1).append(". ").append(label)
                            .append(String.format(Locale.US, " conf=%.2f [%.1f,%.1f,%.1f,%.1f]", box.score, box.left, box.top, box.right, box.bottom));
                }
            }
            if (hits != null && !hits.isEmpty()) {
                sb.append("\n\n识别明细:");
                for (int i = 0; i < hits.size(); i++) {
                    PieceDetection hit = hits.get(i);
                    if (hit == null) {
                        continue;
                    }
                    sb.append("\n").append(i + 1).append(". ").append(orDash(hit.label)).append(" [").append(orDash(hit.group)).append("]");
                }
            }
            // copyDebugImages gives the dialog its own bitmaps, since finally recycles cachedItems
            // right after this call.
            showOnUiThread(sb.toString(), canvas, copyDebugImages(cachedItems));
            keepCanvas = true;
        } catch (Exception e) {
            AppLogger.warning(TAG, "runPrepareStatsImageRecognition failed", e);
            showResult2("识别失败: " + e.getMessage(), null);
        } finally {
            recycleDetectionBitmaps(cachedItems);
            if (!keepCanvas && canvas != null && !canvas.isRecycled()) {
                canvas.recycle();
            }
            if (detectorInput != null && detectorInput != letterboxed && !detectorInput.isRecycled()) {
                detectorInput.recycle();
            }
            if (letterboxed != null && letterboxed != original && !letterboxed.isRecycled()) {
                letterboxed.recycle();
            }
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
        }
    }

    /**
     * Routes to showRuneDialog on the UI thread, which re-enables augmentMatchButton.
     */
    public final void postResultOnUi(String message, Bitmap image, List debugImages) {
        runOnUiThread(() -> showRuneDialog(image, message, debugImages));
    }

    /**
     * Writes one summary line on a dark green tag in the top-left corner: the hit count and up to
     * 12 labels with scores, a question mark for a null label. Text size is max(20, width / 60),
     * so 32 on a 1920-wide picture. The canvas must be mutable; runS17HeroRecognition2 passes a
     * mutable copy.
     */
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
        labelBgPaint.setColor(0xB4006400);
        labelBgPaint.setStyle(Paint.Style.FILL);

        // Individual hit boxes are not drawn; only the summary line below is
        for (PieceDetection hit : (List<PieceDetection>) hits) {
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Stage2 hits=").append(hits.size()).append(": ");
        for (int i = 0; i < hits.size() && i < 12; i++) {
            PieceDetection hit = (PieceDetection) hits.get(i);
            if (hit == null) {
                continue;
            }
            sb.append(hit.label == null ? "?" : hit.label).append(String.format(Locale.US, "(%.2f) ", hit.score));
        }
        String label = sb.toString();
        float margin = 0.4f * textPaint.getTextSize();
        float textWidth = textPaint.measureText(label);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float padding = 0.3f * margin;
        float bgStart = margin - padding;
        drawCanvas.drawRect(bgStart, bgStart, Math.min(canvas.getWidth() - margin, textWidth + margin + 0.6f * margin), textHeight + margin + padding, labelBgPaint);
        drawCanvas.drawText(label, margin, margin - fontMetrics.ascent, textPaint);
    }

    // Stage1 固定目标类别：Rune_Selection
    private static final int STAGE1_TARGET_CLASS_ID = 15;
    /**
     * Boxes of that class scoring below 0.35 are dropped in filterDetections before mapping.
     */
    private static final float STAGE1_MIN_SCORE = 0.35f;
    /**
     * Passed to BitmapRegionUtils.cropSortedRegions as the expected number of cells.
     */
    private static final int EXPECTED_RUNE_CELL_COUNT = 3;


    /*
     * 符文面板：YOLO 找 Rune_Selection 框 -> 按检测框裁出槽位 -> 每个槽位取上 9/10 做 OCR -> 汇总文字并展示
     */
    public final void runRuneSelectionCrop2(Uri imageUri) {
        // roi bitmaps are collected in roiForLater, which is posted to showCropDialog and then
        // replaced by an immutable empty list; posted stays false on every other exit, so finally
        // recycles them. preview is nulled each time it is handed to showMessage or
        // postCropDialog. Each OCR input is a temporary crop recycled right after recognition.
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
            if (candidate.getConfig() == Bitmap.Config.ARGB_8888) {
                modelBitmap = candidate;
            } else {
                modelBitmap = candidate.copy(Bitmap.Config.ARGB_8888, false);
            }

            DetectionResult detectionResult = QnnModelTester.detect(this, modelBitmap,
                    resolveSelectedModel().modelFile, resolveSelectedModel().assetPrefix);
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
                    detectionResult.nativeMs, detections.size(), original.getWidth(), original.getHeight()));

            if (detections.isEmpty()) {
                preview = original.copy(Bitmap.Config.ARGB_8888, false);
                pipelineInfo.append("\n\n未检测到 Rune_Selection 框，请确认上传的是海克斯/强化符文三选一界面截图。");
                showMessage(pipelineInfo.toString(), preview);
                preview = null;
                return;
            }

            List<Rect> rawCellBoxes = BitmapRegionUtils.cropSortedRegions(
                    original, detections, EXPECTED_RUNE_CELL_COUNT);
            preview = drawDetectionsWithRegions(original, detections, rawCellBoxes);

            pipelineInfo.append("\n裁剪槽位数: ").append(rawCellBoxes.size());

            if (!rawCellBoxes.isEmpty()) {
                // gameConfig must be set here; its package name selects the OCR engine.
                String modelPath = gameConfig.getPackageName();
                TextRecognizer ocrEngine = new TextRecognizer(this, modelPath);
                List<Bitmap> roiBitmaps = BitmapRegionUtils.cropRegions(original, rawCellBoxes);
                for (int roiIndex = 0; roiIndex < roiBitmaps.size(); roiIndex++) {
                    Bitmap roiBitmap = roiBitmaps.get(roiIndex);
                    if (roiBitmap == null || roiBitmap.isRecycled()) {
                        continue;
                    }

                    // OCR 只识别槽位上方 9/10 的区域
                    Bitmap ocrInput = roiBitmap;
                    boolean createdOcrCrop = false;
                    // Example: a 300×120 slot gives a 300×108 OCR input; a slot only 1 px high
                    // gives 0 rows and is read whole.
                    int ocrHeight = roiBitmap.getHeight() * 9 / 10;
                    if (ocrHeight > 0) {
                        ocrInput = Bitmap.createBitmap(roiBitmap, 0, 0, roiBitmap.getWidth(), ocrHeight);
                        createdOcrCrop = true;
                    }

                    String text = recognizeText(ocrEngine, ocrInput);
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
                    // The OCR text is read back from the label built above by taking everything
                    // after OCR:; this expects roiForLater to hold one entry per rectangle in the
                    // same order.
                    String ocrText = roiForLater.size() > index ? roiForLater.get(index).label : "";
                    pipelineInfo.append(String.format(Locale.US,
                            "\n- 子图%d: x=%d..%d y=%d..%d w=%d h=%d",
                            index + 1, crop.left, crop.right, crop.top, crop.bottom, crop.width(), crop.height()));
                    if (ocrText != null && ocrText.contains("OCR:")) {
                        String ocrPart = ocrText.substring(ocrText.indexOf("OCR:") + 4).trim();
                        pipelineInfo.append("  OCR: ").append(ocrPart);
                    }
                }

                postCropDialog(pipelineInfo.toString(), preview, roiForLater);
                // 结果图和裁图已交给展示方
                posted = true;
                preview = null;
                // Ownership has passed to postCropDialog. Emptying the list keeps the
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
            if (!posted) {
                handleSelectedImages(roiForLater);
            }
            if (preview != null && !preview.isRecycled()) {
                preview.recycle();
            }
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
        // Routes to showOcrDialog on the UI thread with the preview, the images and the info text.
        runOnUiThread(() -> showOcrDialog(preview, images, info));
    }

    /**
     * Keeps boxes of one class at or above minScore as copies, maps them to the original size,
     * then clamps, filters and merges them with clampAndFilterBoxes. A null result or empty list
     * gives an immutable empty list, so callers must not add to it.
     */
    public final List<DetectionBox> filterDetections(DetectionResult detectionResult,
                                                     Detection detection,
                                                     int originalWidth,
                                                     int originalHeight,
                                                     int targetClassId,
                                                     float minScore) {
        if (detectionResult == null || detectionResult.detections == null || detectionResult.detections.isEmpty()) {
            return Collections.emptyList();
        }

        List<DetectionBox> filtered = new ArrayList<>();
        for (DetectionBox box : (List<DetectionBox>) detectionResult.detections) {
            if (box.classId != targetClassId || box.score < minScore) {
                continue;
            }
            filtered.add(new DetectionBox(box.classId, box.score,
                    box.left, box.top, box.right, box.bottom, box.centerX, box.centerY));
        }
        return clampAndFilterBoxes(mapBoxesToFullImage(filtered, detection, originalWidth, originalHeight), originalWidth, originalHeight);
    }

    /**
     * 在主线程弹出结果
     */
    public final void showResultOnUiThread(String result, Bitmap processedImage) {
        // Note the argument order: showHealthBarDialog takes the image first and the text second.
        runOnUiThread(() -> showHealthBarDialog(processedImage, result));
    }

    /**
     * S17 英雄识别测试：临时切换到 s17 模式检测图片并显示结果，结束后还原原模式。
     */
    public final void runS17HeroRecognition2(android.net.Uri imageUri) {
        // The global AppConfig state (active build, package, English flag) is saved first and
        // restored in finally, or cleared when nothing was active; while the run lasts, other
        // readers of AppConfig see the s17 mode. A dedicated GameStateDetector is built for that
        // mode and released in finally, apart from the shared detectionModel.
        BuildInfo previous = AppConfig.active;
        String prevPackage = AppConfig.activePackage;
        boolean prevOverlaySynced = AppConfig.isEnglish();
        Bitmap original = null;
        Bitmap drawn = null;
        GameStateDetector detector = null;
        BuildInfo targetMode = null;

        try {
            original = loadBitmapFromUri(imageUri);
            if (original == null) {
                postRecognitionResult("图片加载失败", null);
                return;
            }

            // Without gameConfig a fixed package name is used instead.
            String pkg = gameConfig == null ? "com.tencent.jkchess" : gameConfig.getPackageName();

            // 强制切换到目标模式
            boolean domestic = WeaponCodeManager.isChineseLocale(this);
            targetMode = ModelPathResolver.resolve("s17", !domestic);
            AppConfig.selectAssets(targetMode.mode, pkg, !domestic);
            AppLogger.info(TAG, "runS17HeroRecognition: switched active mode to "
                + targetMode.mode + ", package=" + pkg
                + " (was " + (previous == null ? "null" : previous.mode)
                + ", package=" + prevPackage + ")");

            detector = new GameStateDetector(getApplicationContext(), targetMode, pkg);

            long startTime = System.currentTimeMillis();
            List<PieceDetection> results = detector.detect(original);
            long elapsed = System.currentTimeMillis() - startTime;
            AppLogger.info(TAG, "runS17HeroRecognition: detect() finished in "
                    + elapsed + "ms, resultCount=" + (results == null ? 0 : results.size()));

            drawn = original.copy(Bitmap.Config.ARGB_8888, true);

            // 这里把 Stage2 结果画在原图副本上，便于直接观察。
            drawStage2Hits(drawn, results);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "原图尺寸: %d×%d\n", original.getWidth(), original.getHeight()));
            sb.append("当前模式: ").append(targetMode.name).append(" (").append(targetMode.mode).append(")\n");
            sb.append("Stage2 模型: ").append(targetMode.modelFile)
              .append(" / ").append(targetMode.assetPrefix).append('\n');
            sb.append("英雄表来源: ").append(targetMode.heroClasses).append('\n');
            sb.append("英雄类别数: ").append(targetMode.labels.length).append('\n');
            sb.append("detect() 总耗时: ").append(elapsed).append("ms\n");
            sb.append("阶段类型: ").append(orDash(detector.getPhase())).append('\n');
            sb.append("是否对局中: ").append(detector.isInWar() ? "是" : "否").append('\n');
            sb.append("Stage1 Rune 框数量: ").append(detector.getRuneDetections().size()).append('\n');
            int heroPassedCount = results == null ? 0 : results.size();
            sb.append("Stage2 通过阈值的棋子数: ").append(heroPassedCount).append('\n');

            if (results == null || results.isEmpty()) {
                // This method applies no threshold of its own; the 0.55 in these lines is report
                // text only.
                sb.append("\nStage2 没有任何棋子通过 0.55 阈值。");
                sb.append('\n');
                sb.append("可能原因：");
                sb.append('\n');
                sb.append("  1) 图片不在备战阶段（lastStageType=")
                  .append(orDash(detector.getPhase())).append("）");
                sb.append('\n');
                sb.append("  2) stage2 模型对 s17 英雄识别置信度普遍偏低，需要降阈值或换模型");
                sb.append('\n');
                sb.append("  3) Stage1 没有检出 Chess_Pieces / Bench_Piece");
                sb.append('\n');
                sb.append("详见 logcat 里的 'stage1 raw='、'stage2 results' 行");
            } else {
                sb.append("\nStage2 识别明细 (conf >= 0.55，已通过阈值):");
                for (int i = 0; i < results.size(); i++) {
                    PieceDetection hero = results.get(i);
                    if (hero == null) continue;
                    sb.append('\n');
                    sb.append(String.format(Locale.US, "%2d. ", i + 1));
                    sb.append("[").append(orDash(hero.group)).append("] ");
                    sb.append(orDash(hero.label));
                    sb.append(String.format(Locale.US, " classId=%d conf=%.3f", hero.classId, hero.score));
                    if (hero.stars > 0) {
                        sb.append(" ⭐").append(hero.stars);
                    }
                }
            }

            postRecognitionResult(sb.toString(), drawn);
            // 结果图交给界面显示，不在此回收
            drawn = null;
        } catch (Exception e) {
            AppLogger.error(TAG, "runS17HeroRecognition failed", e);
            postRecognitionResult("识别失败: " + e.getMessage(), null);
        } finally {
            if (drawn != null && !drawn.isRecycled()) {
                drawn.recycle();
            }
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
            if (detector != null) {
                // Errors from release are swallowed so the AppConfig restore below still runs.
                try { detector.release(); } catch (Throwable ignored) {}
            }
            // 还原全局配置
            if (previous != null) {
                AppConfig.selectAssets(previous.mode, prevPackage, prevOverlaySynced);
            } else {
                AppConfig.clear();
            }
        }
    }

    /**
     * Opens a fullscreen dialog with the bitmap in a matrix-scaled ImageView, fitted and centred
     * after the first layout. Pinch scales around the focus point, a one-finger drag pans, and a
     * second finger stops dragging until the next ACTION_DOWN. The bitmap is shown, not copied or
     * recycled. Example: 1920×1080 in a 1080×2340 view gives scale 0.5625, a 1080×607.5 image
     * moved 866 px down.
     */
    public final void showZoomableImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;

        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageBitmap(bitmap);

        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setBackgroundColor(android.graphics.Color.BLACK);
        container.addView(iv, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

        final android.app.Dialog dlg = new android.app.Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(container);
        dlg.show();

        // 缩放 + 拖动
        final float[] lastTouch = new float[2];
        final boolean[] dragging = {false};
        final android.view.ScaleGestureDetector scaleDetector = new android.view.ScaleGestureDetector(this,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(android.view.ScaleGestureDetector detector) {
                        Matrix matrix = new Matrix(iv.getImageMatrix());
                        float sf = detector.getScaleFactor();
                        matrix.postScale(sf, sf, detector.getFocusX(), detector.getFocusY());
                        iv.setImageMatrix(matrix);
                        return true;
                    }
                });

        container.setOnTouchListener((v, event) -> {
            // The scale detector sees every event first, and dragging applies only while no scale
            // gesture is in progress.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch[0] = event.getX();
                    lastTouch[1] = event.getY();
                    dragging[0] = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging[0] && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        Matrix matrix = new Matrix(iv.getImageMatrix());
                        matrix.postTranslate(event.getX() - lastTouch[0], event.getY() - lastTouch[1]);
                        iv.setImageMatrix(matrix);
                        lastTouch[0] = event.getX();
                        lastTouch[1] = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    dragging[0] = false;
                    return true;
            }
            return true;
        });

        // 初始适配：等比缩放并居中
        container.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so later layouts do not reset the user's zoom and pan.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float vw = container.getWidth();
                float vh = container.getHeight();
                float iw = bitmap.getWidth();
                float ih = bitmap.getHeight();
                if (vw <= 0 || vh <= 0) return;
                float scale = Math.min(vw / iw, vh / ih);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate((vw - iw * scale) / 2, (vh - ih * scale) / 2);
                iv.setImageMatrix(matrix);
            }
        });

    }

    private static final int RUNE_CLASS_ID = 10;
    /**
     * Same value as STAGE1_MIN_SCORE; the two thresholds belong to different flows and can be
     * changed separately.
     */
    private static final float CONF_THRESHOLD = 0.35f;

    /**
     * Keeps the rune boxes (class 10, as GameStateDetector reads them) scoring at least 0.35.
     */
    public final List detectHeroes(DetectionResult result, Detection det, int width, int height) {
        // Returns boxes already mapped to width × height, clamped and merged, or an immutable
        // empty list.
        return filterDetections(result, det, width, height, RUNE_CLASS_ID, CONF_THRESHOLD);
    }

    /**
     * A model that passes isQnnModel1 runs box detection, maps and filters the boxes and posts an
     * annotated picture labelled with model.labels; any other model runs single-image inference
     * and posts the predicted class, confidence, timing and output shape as text. Resizing uses
     * model.inputSize. When restoreGpuModelAfterRun is true, qnn_model1 is unloaded in finally on
     * every exit.
     */
    public final void runSerializedQnnDetection(android.net.Uri imageUri, QnnModelCatalog.ModelInfo model, boolean restoreGpuModelAfterRun) {
        Bitmap originalBitmap = null;
        Bitmap modelInput = null;
        Bitmap inputBitmap = null;
        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap == null) {
                postResultMessage(model, "图片加载失败");
                return;
            }

            Detection detection = detectFrame(originalBitmap, model.inputSize);
            modelInput = detection.bitmap;
            if (modelInput.getConfig() == Bitmap.Config.ARGB_8888) {
                inputBitmap = modelInput;
            } else {
                inputBitmap = modelInput.copy(Bitmap.Config.ARGB_8888, false);
            }

            boolean yolo11 = isQnnModel1(model);

            if (yolo11) {
                DetectionResult detectResult = com.cyrato.gameskill.service.QnnModelTester.detect(
                        this, inputBitmap, model.modelFile, model.assetPrefix);
                if (detectResult == null) {
                    postResultMessage(model, "serialized QNN 检测失败，详见 Logcat");
                    return;
                }

                List<DetectionBox> boxes = new ArrayList<>();
                for (DetectionBox box : (List<DetectionBox>) detectResult.detections) {
                    boxes.add(new DetectionBox(box.classId, box.score, box.left, box.top, box.right, box.bottom, box.centerX, box.centerY));
                }

                // 把模型输入坐标映射回原图，并限制在原图范围内
                List candidates = clampAndFilterBoxes(
                        mapBoxesToFullImage(
                                boxes,
                                detection,
                                originalBitmap.getWidth(),
                                originalBitmap.getHeight()),
                        originalBitmap.getWidth(),
                        originalBitmap.getHeight());
                // drawDetections returns a new bitmap that postResultDialog shows, so recycling
                // originalBitmap in finally does not affect it.
                Bitmap annotated = drawDetections(originalBitmap, candidates, model.labels);
                String summary = String.format(Locale.US,
                        "整张图识别总耗时: %dms\n检测框数量: %d",
                        detectResult.nativeMs,
                        candidates.size());
                postResultDialog(model, summary, annotated);
                return;
            }

            ImageResult result = com.cyrato.gameskill.service.QnnModelTester.inferImage(
                    this, inputBitmap, model.modelFile, model.assetPrefix);
            if (result == null) {
                postResultMessage(model, "serialized QNN 推理失败，详见 Logcat");
                return;
            }

            // A class id outside model.labels is printed as unknown_ plus the id.
            String predictedLabel = result.classId >= 0 && result.classId < model.labels.length
                    ? model.labels[result.classId]
                    : "unknown_" + result.classId;
            // layoutMode 1 is reported as [anchors][attrs] and every other value as
            // [attrs][anchors].
            String layout = result.layoutMode == 1 ? "[anchors][attrs]" : "[attrs][anchors]";
            String summary = result.isConfident()
                    ? String.format(Locale.US,
                    "模型: %s\n类别: %s\nconf=%.4f\n推理耗时: %dms\n原图: %d×%d\n输入: %d×%d\n输出: %d×%d (%d classes)\n布局: %s",
                    model.name,
                    predictedLabel,
                    result.confidence,
                    result.inferMs,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    model.inputSize, model.inputSize,
                    result.attrs, result.anchors,
                    result.classes, layout)
                    : String.format(Locale.US,
                    "模型: %s\n未识别到可靠结果\n最佳候选: %s\nconf=%.4f\n推理耗时: %dms\n原图: %d×%d\n输入: %d×%d\n输出: %d×%d (%d classes)\n布局: %s",
                    model.name,
                    predictedLabel,
                    result.confidence,
                    result.inferMs,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    model.inputSize, model.inputSize,
                    result.attrs, result.anchors,
                    result.classes, layout);
            postResultMessage(model, summary);
        } catch (Exception e) {
            AppLogger.error(TAG, "Serialized QNN 图片检测异常", e);
            postResultMessage(model, "异常: " + e.getMessage());
        } finally {
            if (inputBitmap != null && inputBitmap != modelInput) {
                inputBitmap.recycle();
            }
            // modelInput is recycled only when detectFrame returned a bitmap other than the
            // original, because the original is recycled on the next step. The annotated bitmap is
            // handed to postResultDialog and is not recycled here.
            if (modelInput != null && modelInput != originalBitmap) {
                modelInput.recycle();
            }
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (restoreGpuModelAfterRun) {
                ModelLoader.unload("qnn_model1");
            }
        }
    }

    /**
     * Returns the text after the class0 prefix of the first hit whose trimmed label starts with
     * it, trimmed again; a label of "class0  3-2 " gives "3-2". No such hit gives an empty string,
     * never null.
     */
    public final String parseClassLabel(List<PieceDetection> results) {
        if (results == null || results.isEmpty()) return "";
        for (PieceDetection hero : results) {
            if (hero == null || hero.label == null) {
                continue;
            }
            String key = hero.label.trim();
            if (!key.startsWith("class0 ")) continue;
            return key.substring("class0 ".length()).trim();
        }
        return "";
    }

    // This section covers the streak-detection flow of the activity: loading and cropping the
    // picture, running the detector, drawing the findings and posting the report. The helpers it
    // calls are declared in other sections of this class.


    /** Stage1 检测输入的目标边长。 */
    private static final int DETECT_TARGET_SIDE = 960;

    /**
     * Class ids looked up by findBestDetection in runStreakDetection: the class 13 box is drawn in
     * yellow and cut up for the icon check, the class 0 box is drawn in green.
     */
    private static final int CLASS_GOLD_SHOP = 13;
    private static final int CLASS_WIN_LOSSES = 0;


    /**
     * 单张图片流程：读图 -> Stage1 QNN 检测 -> 裁剪 ROI -> Stage2 OCR -> 画框 -> 弹窗展示结果。
     */
    public final void runStreakDetection(Uri imageUri) {
        // Inside the best class 13 box it takes the full ROI, its top 30%, then the icon region
        // from IconRoiLocator; the icon is classified by ResultTemplateMatcher and its orange and
        // blue shares reported against a 0.03 mark. Win, loss and stage text come from the shared
        // GameStateDetector on the full picture. Each crop is copied into intermediates, sources
        // are recycled by nested finally blocks, and intermediates and annotated are replaced
        // after posting.
        List<LabeledBitmap> intermediates = new ArrayList<>();
        Bitmap source = null;
        Bitmap targetBitmap = null;
        Bitmap annotated = null;
        Bitmap argbBitmap = null;
        try {
            source = loadBitmapFromUri(imageUri);
            if (source == null) {
                postDetectionDialog("图片加载失败", null, Collections.emptyList());
                return;
            }

            Detection detection = detectFrame(source, DETECT_TARGET_SIDE);
            targetBitmap = detection.bitmap;
            argbBitmap = targetBitmap.getConfig() == Bitmap.Config.ARGB_8888
                    ? targetBitmap : targetBitmap.copy(Bitmap.Config.ARGB_8888, false);

            List<DetectionBox> candidates;
            DetectionResult prediction = QnnModelTester.detect(this, argbBitmap, resolveSelectedModel().modelFile, resolveSelectedModel().assetPrefix);
            if (prediction == null || prediction.detections == null || prediction.detections.isEmpty()) {
                annotated = source.copy(Bitmap.Config.ARGB_8888, true);
                postDetectionDialog("Stage1 YOLO 检测失败，未找到任何检测框",
                        annotated, Collections.emptyList());
                // 结果图已交给弹窗，这里不回收
                annotated = null;
                return;
            }
            candidates = new ArrayList<>();
            // The loop builds new DetectionBox objects, so the steps below work on copies and
            // leave prediction.detections as returned.
            for (DetectionBox box : (List<DetectionBox>) prediction.detections) {
                candidates.add(new DetectionBox(
                        box.classId, box.score,
                        box.left, box.top, box.right, box.bottom,
                        box.centerX, box.centerY));
            }

            // 检测框坐标换算回原图，并裁到原图范围内
            candidates = mapBoxesToFullImage(candidates, detection,
                    source.getWidth(), source.getHeight());
            candidates = clampAndFilterBoxes(candidates, source.getWidth(), source.getHeight());
            DetectionBox goldShopBox = findBestDetection(candidates, CLASS_GOLD_SHOP);
            DetectionBox winLoseBox = findBestDetection(candidates, CLASS_WIN_LOSSES);

            // ---- Stage2 OCR 补充信息：阶段 + 胜/负 ----
            GameStateDetector ocrSession = getDetectionModel();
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
            Locale loc = Locale.US;

            // 1. 原始图片信息
            detectionText.append(String.format(loc, "原图: %d×%d\n", source.getWidth(), source.getHeight()));
            detectionText.append(String.format(loc, "Stage1 检测耗时: %dms\n", prediction.nativeMs));

            // 2. GOLD_SHOP 框信息
            if (goldShopBox != null) {
                detectionText.append(String.format(loc,
                        "GOLD_SHOP 框: (%.0f,%.0f)-(%.0f,%.0f) %dx%d\n",
                        goldShopBox.left, goldShopBox.top, goldShopBox.right, goldShopBox.bottom,
                        (int) (goldShopBox.right - goldShopBox.left),
                        (int) (goldShopBox.bottom - goldShopBox.top)));
                // cropRegion extends the box 10 px down before cutting, so the ROI can be a little
                // taller than the box printed above.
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
                                // The 3% marks only label these report lines; the verdict printed
                                // below comes from the template matcher.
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
                                detectionText.append("\n阶段文本: ").append(orDash(stageText)).append('\n');
                                // parseClassLabel never returns null, so this line always appears,
                                // and an empty stage text reports that template matching is
                                // skipped.
                                if (stageText != null) {
                                    boolean templateEnabled = isSupportedVersion(stageText);
                                    detectionText.append("阶段>=2-2: ");
                                    detectionText.append(templateEnabled
                                            ? "是（启用模板匹配）" : "否（跳过模板匹配）");
                                    detectionText.append('\n');
                                }
                            } finally {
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
                    String cls = (b.classId >= 0 && b.classId < DetectionBox.CLASS_NAMES.length)
                            ? DetectionBox.CLASS_NAMES[b.classId] : "class_" + b.classId;
                    detectionText.append(String.format(loc, "  %s conf=%.2f [%.0f,%.0f,%.0f,%.0f]\n",
                            cls, b.score, b.left, b.top, b.right, b.bottom));
                }
            }

            postDetectionDialog(detectionText.toString(), annotated, intermediates);
            annotated = null;
            // A fresh list means finally recycles nothing the dialog now shows.
            intermediates = new ArrayList<>();

        } catch (Exception e) {
            AppLogger.error(TAG, "runStreakDetection failed", e);
            postDetectionDialog("检测失败: " + e.getMessage(), null, Collections.emptyList());
        } finally {
            recycleDetectionBitmaps(intermediates);
            if (annotated != null && !annotated.isRecycled()) annotated.recycle();
            if (argbBitmap != null && argbBitmap != targetBitmap && !argbBitmap.isRecycled()) argbBitmap.recycle();
            if (targetBitmap != null && targetBitmap != source && !targetBitmap.isRecycled()) targetBitmap.recycle();
            if (source != null && !source.isRecycled()) source.recycle();
        }
    }

    /** 从检测框列表中找给定 class 的最高置信框 */
    public final DetectionBox findBestDetection(List<DetectionBox> boxes, int classId) {
        // A strictly higher score is needed to replace the current best, so the earliest of
        // equal-score boxes wins; no box of that class gives null.
        if (boxes == null || boxes.isEmpty()) return null;
        DetectionBox best = null;
        for (DetectionBox b : boxes) {
            if (b == null || b.classId != classId) continue;
            if (best == null || b.score > best.score) best = b;
        }
        return best;
    }

    public final void onDebugDialogButton(Bitmap image, List labeledBitmaps, DialogInterface dialog, int which) {
        recycleDebugImages(image, labeledBitmaps);
    }

    public final void onDebugDialogClosed(Bitmap image, List labeledBitmaps, DialogInterface dialog) {
        recycleDebugImages(image, labeledBitmaps);
    }

    /**
     * Routes to showPrepPanelDialog on the UI thread, which re-enables prepareStatsButton.
     */
    public final void showOnUiThread(String message, Bitmap image, List<LabeledBitmap> labeledBitmaps) {
        runOnUiThread(() -> {
            showPrepPanelDialog(image, message, labeledBitmaps);

        });
    }

    public final void showResult2(String message, Bitmap image) {
        showOnUiThread(message, image, java.util.Collections.emptyList());
    }

    /**
     * Searches only the top half of the crop. The row with the most isGreenDominant pixels is the
     * seed if it covers at least 20% of the width; neighbouring rows join while each keeps 15%
     * green. Left and right are the outermost green pixels in those rows. Example: width 100 needs
     * 20 green pixels in the seed row and 15 in each added row; the earliest row wins a tie.
     */
    public final Rect detectBannerRect(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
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

        // bestRow stays −1 only when no row has any green pixel.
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
        if (right <= left) return null;
        // The + 1 turns inclusive pixel indices into Rect's exclusive right and bottom; a single
        // green column gives right equal to left and returns null.
        return new Rect(left, top, right + 1, bot + 1);
    }

    /**
     * Text and optional preview go to showCropDialog with no crop list.
     */
    public final void showMessage(String message, Bitmap image) {
        postCropDialog(message, image, Collections.emptyList());
    }

    /**
     * Cycles through the 16 colours by absolute class id, so class 17 gets the same colour as
     * class 1.
     */
    public final int colorForClass(int classId) {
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

    /**
     * Re-enables augmentMatchButton first. With no picture it shows plain text; otherwise it shows
     * the picture, the debug crops under a heading and the message, and confirm or cancel calls
     * recycleDebugImages on the picture and every crop.
     */
    public final void showRuneDialog(Bitmap bitmap, String error, List<LabeledBitmap> debugImages) {
        ((ActivityPanelsBinding) this.binding).augmentMatchButton.setEnabled(true);
        if (bitmap == null) {
            (new AlertDialog.Builder(this)).setTitle("强化符文识别").setMessage(error).setPositiveButton("确定", null).show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        // 1 is LinearLayout.VERTICAL, and the setTextSize(2, …) calls below use unit 2,
        // COMPLEX_UNIT_SP.
        layout.setOrientation(1);
        int p = this.dpToPx(16);
        layout.setPadding(p, p, p, p);
        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageBitmap(bitmap);
        layout.addView(img);
        if (debugImages != null && !debugImages.isEmpty()) {
            TextView debugTitle = new TextView(this);
            debugTitle.setText("Rune 裁剪调试");
            debugTitle.setTypeface(Typeface.DEFAULT_BOLD);
            debugTitle.setTextSize(2, 15.0F);
            debugTitle.setPadding(0, this.dpToPx(12), 0, this.dpToPx(8));
            layout.addView(debugTitle);

            for (LabeledBitmap item : debugImages) {
                if (item != null && item.image != null && !item.image.isRecycled()) {
                    if (item.label != null && !item.label.trim().isEmpty()) {
                        TextView label = new TextView(this);
                        label.setText(item.label);
                        label.setTypeface(Typeface.DEFAULT_BOLD);
                        label.setTextSize(2, 14.0F);
                        label.setPadding(0, this.dpToPx(8), 0, this.dpToPx(6));
                        layout.addView(label);
                    }

                    ImageView debugImg = new ImageView(this);
                    debugImg.setAdjustViewBounds(true);
                    debugImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    debugImg.setImageBitmap(item.image);
                    debugImg.setPadding(0, 0, 0, this.dpToPx(8));
                    layout.addView(debugImg);
                }
            }
        }

        TextView tv = new TextView(this);
        tv.setTextSize(2, 14.0F);
        tv.setPadding(0, this.dpToPx(12), 0, 0);
        tv.setText(error);
        layout.addView(tv);
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("强化符文识别").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> this.onDebugDialogButton(bitmap, debugImages, dialog, buttonId)).setOnCancelListener((dialog) -> this.onDebugDialogClosed(bitmap, debugImages, dialog)).show();
    }

    public final void postCropDialog(String text, Bitmap bitmap, List debugImages) {
        this.runOnUiThread(() -> this.showCropDialog(bitmap, text, debugImages));
    }

    /**
     * Built on first call from whichever worker thread asks first, then reused until onDestroy
     * releases it.
     */
    public final GameStateDetector getDetectionModel() {
        if (this.detectionModel == null) {
            this.detectionModel = new GameStateDetector(getApplicationContext());
        }
        return this.detectionModel;
    }

    public final void onBitmapClicked(Bitmap bitmap, View v) {
        showZoomableImage(bitmap);
    }

    public final void postRecognitionResult(String text, Bitmap bitmap) {
        this.runOnUiThread(() -> this.showRecognitionResult(bitmap, text));
    }

    /**
     * Built on first call from the rune worker thread and kept until onDestroy releases its
     * templates.
     */
    public final RuneAugmentMatcher getRuneAugmentMatcher() {
        if (this.runeAugmentMatcher == null) {
            this.runeAugmentMatcher = new RuneAugmentMatcher(getApplicationContext());
        }
        return this.runeAugmentMatcher;
    }

    /**
     * Recycles the preview, then recycles and empties the crop list through handleSelectedImages.
     */
    public final void onOcrConfirm(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d, int w) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        handleSelectedImages(debugImages);
    }

    public final void postResultMessage(QnnModelCatalog.ModelInfo modelInfo, String text) {
        postResultDialog(modelInfo, text, null);
    }

    public final void onOcrCancel(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        handleSelectedImages(debugImages);
    }

    public final void postResultDialog(QnnModelCatalog.ModelInfo modelInfo, String text, Bitmap bitmap) {
        this.runOnUiThread(() -> this.showResultDialog(modelInfo, bitmap, text));
    }

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_panels;
    }

    public final boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Unlike the other dialogs, it shows images even without a preview as long as the crop list is
     * non-empty, and tapping the preview opens showZoomableImage on the same bitmap. Confirm or
     * cancel recycles the preview and every crop.
     */
    public final void showOcrDialog(Bitmap bitmap, List<LabeledBitmap> debugImages, String error) {
        ((ActivityPanelsBinding) this.binding).canBePurchasedButton.setEnabled(true);
        if (bitmap == null && (debugImages == null || debugImages.isEmpty())) {
            (new AlertDialog.Builder(this)).setTitle("Can_Be_Purchased OCR").setMessage(error).setPositiveButton("确定", null).show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        int p = this.dpToPx(16);
        layout.setPadding(p, p, p, p);
        if (bitmap != null) {
            ImageView img = new ImageView(this);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImageBitmap(bitmap);
            img.setOnClickListener((v) -> this.onBitmapClicked(bitmap, v));
            layout.addView(img);
        }
        if (debugImages != null && !debugImages.isEmpty()) {
            for (LabeledBitmap item : debugImages) {
                if (item != null && item.image != null && !item.image.isRecycled()) {
                    TextView label = new TextView(this);
                    label.setText(item.label);
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    label.setTextSize(2, 13.0F);
                    label.setPadding(0, this.dpToPx(10), 0, this.dpToPx(4));
                    layout.addView(label);
                    ImageView debugImg = new ImageView(this);
                    debugImg.setAdjustViewBounds(true);
                    debugImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    debugImg.setImageBitmap(item.image);
                    layout.addView(debugImg);
                }
            }
        }

        TextView tv = new TextView(this);
        tv.setTextSize(2, 14.0F);
        tv.setPadding(0, this.dpToPx(12), 0, 0);
        tv.setText(error);
        layout.addView(tv);
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("Can_Be_Purchased OCR").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> this.onOcrConfirm(bitmap, debugImages, dialog, buttonId)).setOnCancelListener((dialog) -> this.onOcrCancel(bitmap, debugImages, dialog)).show();
    }

    public final void postShortTermMemoryMessage(String text) {
        this.runOnUiThread(() -> this.showShortTermMemoryMessage(text));
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Needs GameConfigManager to have a current game, since its package name is read on the
        // next line. The launchers are registered during creation because
        // registerForActivityResult must be called before the activity starts, and setupListeners
        // follows because its handlers open them. The auto_start_llm_benchmark extra posts
        // startLlmBenchmark to the root view, so it runs on the main thread after initView
        // returns.
        this.gameConfig = GameConfigManager.getInstance().getCurrentGame();
        ApiClientFactory.warmUpClient(this.gameConfig.getPackageName());
        this.modelImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleAugmentImage(this, (Uri) result));
        this.healthBarImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleCaptureImage(this, (Uri) result));
        this.statsImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleStatsImage(this, (Uri) result));
        this.runeItemImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleRuneImage(this, (Uri) result));
        this.runeSelectionImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleGalleryImage(this, (Uri) result));
        this.purchaseImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandlePurchaseImage(this, (Uri) result));
        this.heroImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleHeroImage(this, (Uri) result));
        this.augmentImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> forwardToHandleStreakImage(this, (Uri) result));
        setupListeners();
        if (getIntent().getBooleanExtra("auto_start_llm_benchmark", false)) {
            ((ActivityPanelsBinding) this.binding).getRoot().post(this::startLlmBenchmark);
        }
    }

    public final void onBitmapTapped(Bitmap bitmap, View v) {
        showZoomableImage(bitmap);
    }

    public final void postDetectionDialog(String text, Bitmap bitmap, List debugImages) {
        this.runOnUiThread(() -> this.showStreakResultDialog(bitmap, text, debugImages));
    }

    public final void showHealthBarDialog(Bitmap bitmap, String error) {
        ((ActivityPanelsBinding) this.binding).healthBarButton.setEnabled(true);
        // Confirm or cancel recycles the picture, while a tap opens showZoomableImage on that same
        // bitmap.
        if (bitmap == null) {
            (new AlertDialog.Builder(this)).setTitle("棋子血条检测").setMessage(error).setPositiveButton("确定", null).show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        int p = this.dpToPx(16);
        layout.setPadding(p, p, p, p);
        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageBitmap(bitmap);
        img.setOnClickListener((v) -> this.onBitmapTapped(bitmap, v));
        layout.addView(img);

        TextView tv = new TextView(this);
        tv.setTextSize(2, 14.0F);
        tv.setPadding(0, this.dpToPx(12), 0, 0);
        tv.setText(error);
        layout.addView(tv);
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("棋子血条检测").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> bitmap.recycle()).setOnCancelListener((dialog) -> bitmap.recycle()).show();
    }

    /**
     * Creates the runner once with postLlmStatus as its status callback; pressing again while it
     * runs only shows a toast. start2 receives a fixed prompt with the same 3 and 30000L arguments
     * that startRecognitionService passes to configureLlm.
     */
    public final void startLlmBenchmark() {
        if (this.llmClient == null) {
            this.llmClient = new LocalLlmBenchmarkRunner(getApplicationContext(), this::postLlmStatus);
        }
        if (this.llmClient.isRunning()) {
            ToastUtil.show("本地 LLM 压测已在运行");
            return;
        }
        this.llmClient.start2(3, 30000L, "你是金铲铲之战的口语化阵容推荐语音助手\n\n请直接输出一句像朋友聊天一样的中文口语推荐\n\n要求\n1 只依据我提供的信息说话 不要编造明显不存在的信息\n2 必须带上 宝子，禁止输出 宝子们\n3 必须说出简化后的核心阵容名称\n4 语气要自然亲切 像朋友顺口推荐 不要太短太硬\n5 可以简单补一句推荐理由 让话更顺口\n6 不要解释规则 不要分析过程 不要重复改写\n7 尽量控制在一两句口语的长度\n8 输出要像这种自然感觉 但不要完全照抄\n\n知识中的阵容名称：【查询命中的阵容名称】");
        updateButtonStates();
    }

    @Override
    public void onDestroy() {
        // Closes the LLM runner, frees the matcher templates and releases the detector, then nulls
        // each field so a later getDetectionModel or getRuneAugmentMatcher call would build a
        // fresh one.
        if (this.llmClient != null) {
            this.llmClient.close();
            this.llmClient = null;
        }
        if (this.runeAugmentMatcher != null) {
            this.runeAugmentMatcher.releaseTemplates();
            this.runeAugmentMatcher = null;
        }
        if (this.detectionModel != null) {
            this.detectionModel.release();
            this.detectionModel = null;
        }
        super.onDestroy();
    }

    /**
     * bitmap is non-null here because showPrepPanelDialog builds this dialog only when it has a
     * picture.
     */
    public final void onPrepConfirm(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d, int w) {
        bitmap.recycle();
        handleSelectedImages(debugImages);
    }

    /**
     * tryAcquire claims the qnn_model1 slot; on success the LLM settings are configured and
     * projection launched with the current package and season key. If the launch fails, the LLM
     * config is cleared and the slot released so the picture tests can use the model again;
     * btnStopAll releases it after a successful launch. A failed acquire only shows a toast.
     */
    public final void startRecognitionService() {
        if (ModelLoader.tryAcquire("qnn_model1")) {
            MediaProjectionService.configureLlm(true, 3, 30000L, "你是金铲铲之战的口语化阵容推荐语音助手\n\n请直接输出一句像朋友聊天一样的中文口语推荐\n\n要求\n1 只依据我提供的信息说话 不要编造明显不存在的信息\n2 必须带上 宝子，禁止输出 宝子们\n3 必须说出简化后的核心阵容名称\n4 语气要自然亲切 像朋友顺口推荐 不要太短太硬\n5 可以简单补一句推荐理由 让话更顺口\n6 不要解释规则 不要分析过程 不要重复改写\n7 尽量控制在一两句口语的长度\n8 输出要像这种自然感觉 但不要完全照抄\n\n知识中的阵容名称：【查询命中的阵容名称】");
            if (RecognitionLauncher.launchProjection(this, true, false, gameConfig.getPackageName(), getSeasonKey(), true)) {
                ToastUtil.show("已启动" + gameConfig.getDisplayName() + "识别");
                return;
            } else {
                MediaProjectionService.clearLlmConfig();
                ModelLoader.release("qnn_model1");
                return;
            }
        }
        ToastUtil.show("QNN/LLM 正在运行，稍后再启动金铲铲识别");
    }

    public final void onPrepCancel(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d) {
        bitmap.recycle();
        handleSelectedImages(debugImages);
    }

    /**
     * updateButtonStates runs right after stop(), reading isRunning at that moment.
     */
    public final void stopLlm() {
        if (this.llmClient != null) {
            this.llmClient.stop();
        }
        updateButtonStates();
    }

    public final void showPrepPanelDialog(Bitmap bitmap, String error, List<LabeledBitmap> debugImages) {
        ((ActivityPanelsBinding) this.binding).prepareStatsButton.setEnabled(true);
        // Re-enables prepareStatsButton first; with a picture, confirm or cancel recycles it and
        // every crop through onPrepConfirm or onPrepCancel.
        if (bitmap == null) {
            (new AlertDialog.Builder(this)).setTitle("备战面板识别").setMessage(error).setPositiveButton("确定", null).show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        int p = this.dpToPx(16);
        layout.setPadding(p, p, p, p);
        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setImageBitmap(bitmap);
        layout.addView(img);
        if (debugImages != null && !debugImages.isEmpty()) {
            for (LabeledBitmap item : debugImages) {
                if (item != null && item.image != null && !item.image.isRecycled()) {
                    TextView label = new TextView(this);
                    label.setTextSize(2, 16.0F);
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    label.setPadding(0, this.dpToPx(16), 0, this.dpToPx(8));
                    label.setText(item.label);
                    layout.addView(label);
                    ImageView debugImg = new ImageView(this);
                    debugImg.setAdjustViewBounds(true);
                    debugImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    debugImg.setImageBitmap(item.image);
                    layout.addView(debugImg);
                }
            }
        }

        TextView tv = new TextView(this);
        tv.setTextSize(2, 14.0F);
        tv.setPadding(0, this.dpToPx(12), 0, 0);
        tv.setText(error);
        layout.addView(tv);
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("备战面板识别").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> this.onPrepConfirm(bitmap, debugImages, dialog, buttonId)).setOnCancelListener((dialog) -> this.onPrepCancel(bitmap, debugImages, dialog)).show();
    }

    /**
     * Null means no value was read and prints a dash, while 0 prints 0.
     */
    public final String formatOptionalInt(Integer value) {
        if (value == null) {
            return "-";
        }
        return String.valueOf(value);
    }

    public final void onResultConfirm(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d, int w) {
        recycleDebugImages(bitmap, debugImages);
    }

    public final void onResultCancel(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d) {
        recycleDebugImages(bitmap, debugImages);
    }

    /**
     * pendingRequest is not cleared, so the same model runs again until a QNN button sets another.
     */
    public final void processPendingUri(Uri uri) {
        if (uri == null || pendingRequest == null) {
            return;
        }
        runImageRecognition(uri, pendingRequest);
    }

    public final void onAugmentImagePicked(Uri uri) {
        if (uri != null) {
            runAugmentImageMatch(uri);
        }
    }

    public final void onRuneSelectionImagePicked(Uri uri) {
        if (uri != null) {
            runRuneSelectionCrop(uri);
        }
    }

    public final void onPrepareStatsImagePicked(Uri uri) {
        if (uri != null) {
            runPrepareStatsImage(uri);
        }
    }

    /**
     * request must be non-null because its title is read; setButtonEnabled first re-enables the
     * matching QNN button.
     */
    public final void showResultDialog(QnnModelCatalog.ModelInfo request, Bitmap originalBitmap, String message) {
        setButtonEnabled(request, true);

        if (originalBitmap == null) {
            new AlertDialog.Builder(this)
                    .setTitle(request.title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        container.setPadding(pad, pad, pad, pad);

        ImageView previewView = new ImageView(this);
        previewView.setAdjustViewBounds(true);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setImageBitmap(originalBitmap);
        container.addView(previewView);

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(0, dpToPx(12), 0, 0);
        tv.setText(message);
        container.addView(tv);

        scrollView.addView(container);

        new AlertDialog.Builder(this)
                .setTitle(request.title)
                .setView(scrollView)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Re-enables the button that startShortMemoryReading disabled.
     */
    public final void showShortTermMemoryMessage(String message) {
        ((ActivityPanelsBinding) binding).shortTermMemoryButton.setEnabled(true);

        new AlertDialog.Builder(this)
                .setTitle("短期记忆")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Re-enables runeSelectionButton; with a preview it lists the crops under a heading, and
     * confirm or cancel recycles the preview and every crop through onResultConfirm or
     * onResultCancel.
     */
    public final void showCropDialog(final Bitmap originalBitmap, String message,
                                     final List<LabeledBitmap> items) {
        ((ActivityPanelsBinding) binding).runeSelectionButton.setEnabled(true);

        if (originalBitmap == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Rune_Selection 裁剪")
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        container.setPadding(pad, pad, pad, pad);

        ImageView originalView = new ImageView(this);
        originalView.setAdjustViewBounds(true);
        originalView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        originalView.setImageBitmap(originalBitmap);
        container.addView(originalView);

        if (items != null && !items.isEmpty()) {
            TextView sectionTitle = new TextView(this);
            sectionTitle.setText("三个符文子图");
            sectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
            sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            sectionTitle.setPadding(0, dpToPx(12), 0, dpToPx(8));
            container.addView(sectionTitle);

            for (LabeledBitmap item : items) {
                if (item == null || item.image == null || item.image.isRecycled()) {
                    continue;
                }

                if (item.label != null && !item.label.trim().isEmpty()) {
                    TextView label = new TextView(this);
                    label.setText(item.label);
                    label.setTypeface(Typeface.DEFAULT_BOLD);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    label.setPadding(0, dpToPx(8), 0, dpToPx(6));
                    container.addView(label);
                }

                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(item.image);
                imageView.setPadding(0, 0, 0, dpToPx(8));
                container.addView(imageView);
            }
        }

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(0, dpToPx(12), 0, 0);
        tv.setText(message);
        container.addView(tv);

        scrollView.addView(container);

        new AlertDialog.Builder(this)
                .setTitle("Rune_Selection 裁剪")
                .setView(scrollView)
                .setPositiveButton("确定", (dialog, which) -> onResultConfirm(originalBitmap, items, dialog, which))
                .setOnCancelListener(dialog -> onResultCancel(originalBitmap, items, dialog))
                .show();
    }

    /**
     * Trims each value and skips blanks: [" A ", "", null, "B"] joins to A、B through ListJoiner,
     * and a list with nothing left gives a dash.
     */
    public final String joinNonBlank(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "-";
        }

        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                result.add(value.trim());
            }
        }
        if (result.isEmpty()) {
            return "-";
        }
        return ListJoiner.join("、", result);
    }

    /**
     * Re-enables heroRecognitionButton; with a picture, confirm or cancel recycles it, checking
     * isRecycled first.
     */
    public final void showRecognitionResult(Bitmap originalBitmap, String message) {
        ((ActivityPanelsBinding) binding).heroRecognitionButton.setEnabled(true);

        if (originalBitmap == null) {
            new AlertDialog.Builder(this)
                    .setTitle("星神英雄识别")
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        container.setPadding(pad, pad, pad, pad);

        ImageView originalView = new ImageView(this);
        originalView.setAdjustViewBounds(true);
        originalView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        originalView.setImageBitmap(originalBitmap);
        container.addView(originalView);

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setPadding(0, dpToPx(12), 0, 0);
        tv.setText(message);
        container.addView(tv);

        scrollView.addView(container);

        // The preview bitmap is released once the dialog is confirmed or cancelled
        new AlertDialog.Builder(this)
                .setTitle("星神英雄识别")
                .setView(scrollView)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (!originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (!originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                })
                .show();
    }

    /**
     * Used by the streak dialog: recycles the picture, then recycles and empties the crop list
     * through handleSelectedImages.
     */
    public final void onCropConfirmed(Bitmap originalBitmap, List<LabeledBitmap> items, DialogInterface dialog, int which) {
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        handleSelectedImages(items);
    }

    public final void onCropCancelled(Bitmap originalBitmap, List<LabeledBitmap> items, DialogInterface dialog) {
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
        handleSelectedImages(items);
    }
}
