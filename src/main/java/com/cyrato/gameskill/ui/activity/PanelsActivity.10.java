package com.cyrato.gameskill.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import unnamed.ActivityPanelsBinding;
import unnamed.BaseActivity;
import unnamed.ContentLauncher;
import unnamed.ListJoiner;
import unnamed.QnnModelCatalog;

public class PanelsActivity extends BaseActivity {
    public QnnModelCatalog.ModelInfo pendingRequest;

    public ContentLauncher dialogHelper;

    public final List cachedItems = new ArrayList<>();

    /**
     * Needs both a picked URI and a pending request. A pick that arrives with no request pending
     * is dropped.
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

    public final void showResultDialog(QnnModelCatalog.ModelInfo request, Bitmap originalBitmap, String message) {
        // Re-enables the button before either branch, so it is usable again even when only an
        // error message is shown.
        setButtonEnabled(request, true);

        // A null bitmap means no image is available. Only the text is shown, and there is nothing
        // to preview or recycle.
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
        // Keeps the image's aspect ratio so the dialog height follows the picture instead of a
        // fixed box.
        previewView.setAdjustViewBounds(true);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setImageBitmap(originalBitmap);
        container.addView(previewView);

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding(0, dpToPx(12), 0, 0);
        tv.setText(message);
        container.addView(tv);

        // A ScrollView takes a single direct child, so every view is first collected in the
        // vertical container.
        scrollView.addView(container);

        new AlertDialog.Builder(this)
                .setTitle(request.title)
                .setView(scrollView)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Re-enables the short-term memory button before showing the message, so it can be pressed
     * again.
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
     * Unlike the other result dialogs, confirm and cancel both receive the screenshot and the crop
     * list, so the bitmaps are released and the crops used on either path.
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
                // Skips null entries and sub-images that are missing or already recycled. Drawing
                // a recycled bitmap in an ImageView throws, so these must never reach
                // setImageBitmap.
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
     * Returns "-" for a null list, an empty list, or one whose entries are all blank. Otherwise it
     * trims each entry and joins them; for example [" a", "", null, "b "] becomes "a、b".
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
                    // Guards against recycling a bitmap that has already been freed.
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
     * Frees only the full screenshot. The cropped sub-images stay alive because they are handed on
     * to handleSelectedImages, and the isRecycled check keeps a second recycle from running on an
     * already freed bitmap.
     */
    public final void onCropConfirmed(Bitmap originalBitmap, List<LabeledBitmap> items, DialogInterface dialog, int which) {
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        handleSelectedImages(items);
    }

    /**
     * Cancelling by back press or outside touch does the same as confirming, so the crops are
     * still processed even when the dialog is dismissed.
     */
    public final void onCropCancelled(Bitmap originalBitmap, List<LabeledBitmap> items, DialogInterface dialog) {
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
        handleSelectedImages(items);
    }

    /**
     * All fields are final, so a Detection never changes after it is built.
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
     * Pairs a crop with an optional caption. A null or blank label shows the image without a
     * heading.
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
