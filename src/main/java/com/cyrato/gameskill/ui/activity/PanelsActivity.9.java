package com.cyrato.gameskill.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cyrato.gameskill.llm.LocalLlmBenchmarkRunner;
import com.cyrato.gameskill.service.MediaProjectionService;
import java.util.List;

import unnamed.ActivityPanelsBinding;
import unnamed.BaseActivity;
import unnamed.ClientFactory2;
import unnamed.ContentLauncher;
import unnamed.ContentPickContract;
import unnamed.GameConfigManager;
import unnamed.GameStateDetector;
import unnamed.ModelLoader;
import unnamed.ModelSession;
import unnamed.QnnModelCatalog;
import unnamed.RecognitionLauncher;
import unnamed.ResourceIds5;
import unnamed.RuneAugmentMatcher;
import unnamed.ToastUtil;

public class PanelsActivity extends BaseActivity {
    public ContentLauncher augmentPicker;
    public ContentLauncher captureLauncher;
    public ContentLauncher detector;
    public ContentLauncher dialogHelper;
    public ContentLauncher galleryLauncher;
    public ContentLauncher purchasePicker;
    public ContentLauncher cropLauncher;
    public ContentLauncher cropPicker;
    public RuneAugmentMatcher runeAugmentMatcher;
    public GameStateDetector detectionModel;
    public LocalLlmBenchmarkRunner llmClient;
    public ModelSession gameConfig;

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

    // Debug image shown under its label in the result dialogs.
    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap image;

        public LabeledBitmap(String label, Bitmap image) {
            this.label = label;
            this.image = image;
        }
    }

    public final void showRuneDialog(Bitmap bitmap, String error, List<LabeledBitmap> debugImages) {
        ((ActivityPanelsBinding) this.binding).runeButton.setEnabled(true);
        if (bitmap == null) {
            (new AlertDialog.Builder(this)).setTitle("强化符文识别").setMessage(error).setPositiveButton("确定", null).show();
            return;
        }

        // A ScrollView takes a single direct child, so every view goes into one LinearLayout.
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        // 1 is LinearLayout.VERTICAL. Text sizes below use unit 2, which is
        // TypedValue.COMPLEX_UNIT_SP.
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
                // Null or recycled debug images are skipped, because drawing a recycled bitmap
                // throws.
                if (item != null && item.image != null && !item.image.isRecycled()) {
                    // A label view is added only for a non-blank label; the image is still shown
                    // without one.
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
        // Both the OK button and cancelling pass the bitmap and debug images to handlers, so they
        // are handed on whichever way the dialog closes.
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("强化符文识别").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> this.onPositiveClick(bitmap, debugImages, dialog, buttonId)).setOnCancelListener((dialog) -> this.onNegativeClick(bitmap, debugImages, dialog)).show();
    }

    public final void postCropDialog(String text, Bitmap bitmap, List debugImages) {
        // runOnUiThread lets worker threads post results. It runs the action at once when already
        // on the UI thread.
        this.runOnUiThread(() -> this.showCropDialog(bitmap, text, debugImages));
    }

    public final GameStateDetector getDetectionModel() {
        // Created lazily with the application context. onDestroy releases it and clears the field,
        // so a later call builds a fresh one.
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

    public final RuneAugmentMatcher getRuneAugmentMatcher() {
        if (this.runeAugmentMatcher == null) {
            this.runeAugmentMatcher = new RuneAugmentMatcher(getApplicationContext());
        }
        return this.runeAugmentMatcher;
    }

    public final void onOcrConfirm(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d, int w) {
        // showOcrDialog can build this dialog from debug images alone, so the main bitmap may be
        // null here. It is also skipped if it has already been recycled.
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
        return ResourceIds5.activity_panels;
    }

    public final boolean isBlank(String s) {
        // Whitespace-only counts as blank; for example "  " gives true.
        return s == null || s.trim().isEmpty();
    }

    public final void showOcrDialog(Bitmap bitmap, List<LabeledBitmap> debugImages, String error) {
        ((ActivityPanelsBinding) this.binding).purchaseOcrButton.setEnabled(true);
        // Unlike the other dialogs, this one is still built when the bitmap is null, as long as
        // there are debug images. The message-only form is used only when both are missing.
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
            // Tapping the main image opens the zoomable view.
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
        this.gameConfig = GameConfigManager.getInstance().getCurrentGame();
        // gameConfig is dereferenced without a null check here and again in
        // startRecognitionService.
        ClientFactory2.warmUpClient(this.gameConfig.getGameType());
        // Each picker has its own launcher and callback. A returned Uri is therefore routed by
        // which launcher was used, not by inspecting the result.
        this.augmentPicker = registerResultLauncher(new ContentPickContract(), result -> onAugmentImagePicked(this, (Uri) result));
        this.captureLauncher = registerResultLauncher(new ContentPickContract(), result -> onCaptureImagePicked(this, (Uri) result));
        this.detector = registerResultLauncher(new ContentPickContract(), result -> onDetectorImagePicked(this, (Uri) result));
        this.dialogHelper = registerResultLauncher(new ContentPickContract(), result -> onDialogHelperImagePicked(this, (Uri) result));
        this.galleryLauncher = registerResultLauncher(new ContentPickContract(), result -> onGalleryImagePicked(this, (Uri) result));
        this.purchasePicker = registerResultLauncher(new ContentPickContract(), result -> onPurchaseImagePicked(this, (Uri) result));
        this.cropLauncher = registerResultLauncher(new ContentPickContract(), result -> onCropLauncherImagePicked(this, (Uri) result));
        this.cropPicker = registerResultLauncher(new ContentPickContract(), result -> onCropPickerImagePicked(this, (Uri) result));
        setupListeners();
        if (getIntent().getBooleanExtra("auto_start_llm_benchmark", false)) {
            ((ActivityPanelsBinding) this.binding).getRoot().post(this::startLlmBenchmark);
        }
    }

    public final void onBitmapTapped(Bitmap bitmap, View v) {
        showZoomableImage(bitmap);
    }

    public final void postDetectionDialog(String text, Bitmap bitmap, List debugImages) {
        this.runOnUiThread(() -> this.showDetectionDialog(bitmap, text, debugImages));
    }

    public final void showHealthBarDialog(Bitmap bitmap, String error) {
        ((ActivityPanelsBinding) this.binding).healthBarButton.setEnabled(true);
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
        // Both closing paths recycle the bitmap. The early return above guarantees it is non-null
        // here.
        scrollView.addView(layout);
        (new AlertDialog.Builder(this)).setTitle("棋子血条检测").setView(scrollView).setPositiveButton("确定", (dialog, buttonId) -> bitmap.recycle()).setOnCancelListener((dialog) -> bitmap.recycle()).show();
    }

    public final void startLlmBenchmark() {
        if (this.llmClient == null) {
            // Created lazily with the application context. Status updates are routed through
            // postLlmStatus.
            this.llmClient = new LocalLlmBenchmarkRunner(getApplicationContext(), this::postLlmStatus);
        }
        // A second start while one is running is refused. The existing runner is reused rather
        // than replaced.
        if (this.llmClient.isRunning()) {
            ToastUtil.show("本地 LLM 压测已在运行");
            return;
        }
        // This uses the same count, timeout and prompt that startRecognitionService passes to
        // MediaProjectionService.configureLlm. The two copies are separate literals, so editing
        // one leaves the other unchanged.
        this.llmClient.start2(3, 30000L, "你是金铲铲之战的口语化阵容推荐语音助手\n\n请直接输出一句像朋友聊天一样的中文口语推荐\n\n要求\n1 只依据我提供的信息说话 不要编造明显不存在的信息\n2 必须带上 宝子，禁止输出 宝子们\n3 必须说出简化后的核心阵容名称\n4 语气要自然亲切 像朋友顺口推荐 不要太短太硬\n5 可以简单补一句推荐理由 让话更顺口\n6 不要解释规则 不要分析过程 不要重复改写\n7 尽量控制在一两句口语的长度\n8 输出要像这种自然感觉 但不要完全照抄\n\n知识中的阵容名称：【查询命中的阵容名称】");
        updateButtonStates();
    }

    @Override
    public void onDestroy() {
        // Each resource is released and its field nulled; super.onDestroy() runs last.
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

    public final void onPrepConfirm(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d, int w) {
        // Recycling without a null check is only valid because showPrepPanelDialog returns before
        // building this dialog when the bitmap is null.
        bitmap.recycle();
        handleSelectedImages(debugImages);
    }

    public final void startRecognitionService() {
        // The named model slot stays held after a successful launch; this method does not release
        // it on that path. The failure branch gives it back so a later attempt can acquire it.
        if (ModelLoader.tryAcquire("qnn_model1")) {
            MediaProjectionService.configureLlm(true, 3, 30000L, "你是金铲铲之战的口语化阵容推荐语音助手\n\n请直接输出一句像朋友聊天一样的中文口语推荐\n\n要求\n1 只依据我提供的信息说话 不要编造明显不存在的信息\n2 必须带上 宝子，禁止输出 宝子们\n3 必须说出简化后的核心阵容名称\n4 语气要自然亲切 像朋友顺口推荐 不要太短太硬\n5 可以简单补一句推荐理由 让话更顺口\n6 不要解释规则 不要分析过程 不要重复改写\n7 尽量控制在一两句口语的长度\n8 输出要像这种自然感觉 但不要完全照抄\n\n知识中的阵容名称：【查询命中的阵容名称】");
            if (RecognitionLauncher.launchProjection(this, true, false, gameConfig.getGameType(), resolveHeroVersion(), true)) {
                ToastUtil.show("已启动" + gameConfig.getDisplayName() + "识别");
                return;
            } else {
                // Undo the setup in reverse order: clear the LLM config first, then release the
                // model slot.
                MediaProjectionService.clearLlmConfig();
                ModelLoader.release("qnn_model1");
                return;
            }
        }
        ToastUtil.show("QNN/LLM 正在运行，稍后再启动金铲铲识别");
    }

    public final void onPrepCancel(Bitmap bitmap, List<LabeledBitmap> debugImages, DialogInterface d) {
        // Same precondition as onPrepConfirm: the bitmap is never null when this runs.
        bitmap.recycle();
        handleSelectedImages(debugImages);
    }

    public final void stopLlm() {
        if (this.llmClient != null) {
            this.llmClient.stop();
        }
        // Buttons refresh even when no runner was ever created.
        updateButtonStates();
    }

    public final void showPrepPanelDialog(Bitmap bitmap, String error, List<LabeledBitmap> debugImages) {
        ((ActivityPanelsBinding) this.binding).prepPanelButton.setEnabled(true);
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

    public final String formatOptionalInt(Integer value) {
        // A missing value prints as "-"; for example 7 gives "7" and null gives "-".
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
}
