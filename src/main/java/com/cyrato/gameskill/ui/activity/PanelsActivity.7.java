package com.cyrato.gameskill.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.AppConfig;
import unnamed.AppLogger;
import unnamed.BaseActivity;
import unnamed.BuildInfo;
import unnamed.DetectionBox;
import unnamed.DetectionResult;
import unnamed.GameStateDetector;
import unnamed.HeroDetection;
import unnamed.InferenceResult;
import unnamed.LocaleUtil;
import unnamed.ModelLoader;
import unnamed.ModelPathResolver;
import unnamed.ModelSession;
import unnamed.QnnModelCatalog;

public class PanelsActivity extends BaseActivity {
    private static final String TAG = "PanelsActivity";

    public ModelSession gameConfig;

    /**
     * 在主线程弹出结果
     */
    public final void showResultOnUiThread(String result, Bitmap processedImage) {
        // Note the argument order: showChessHpDialog takes the image first and the text second.
        runOnUiThread(() -> showChessHpDialog(processedImage, result));
    }

    public static final class LabeledBitmap {
        public final String label;
        public final Bitmap bitmap;

        public LabeledBitmap(String label, Bitmap bitmap) {
            this.label = label;
            this.bitmap = bitmap;
        }
    }

    /**
     * Holds the model input bitmap together with the scale, padding and classStart values. It is
     * passed to mapCandidatesToCrop to map box coordinates back to the original image.
     */
    public static final class Detection {
        /** 模型输入图。 */
        public final Bitmap modelInput;
        public final float scaleX;
        public final float scaleY;
        public final float padX;
        public final float padY;
        public final float classStart;

        public Detection(Bitmap modelInput, float scaleX, float scaleY, float padX, float padY, float classStart) {
            this.modelInput = modelInput;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.padX = padX;
            this.padY = padY;
            this.classStart = classStart;
        }
    }

    /**
     * S17 英雄识别测试：临时切换到 s17 模式检测图片并显示结果，结束后还原原模式。
     */
    public final void runS17HeroRecognition2(android.net.Uri imageUri) {
        // Captures the global config before it is overwritten, so the finally block can put it
        // back.
        BuildInfo previous = AppConfig.getActiveMode();
        String prevPackage = AppConfig.getActivePackage();
        boolean prevOverlaySynced = AppConfig.isActiveDomestic();
        Bitmap original = null;
        Bitmap drawn = null;
        GameStateDetector detector = null;
        BuildInfo targetMode = null;

        try {
            original = loadBitmapFromUri(imageUri);
            if (original == null) {
                postHpBarResult("图片加载失败", null);
                return;
            }

            // Falls back to a fixed package when there is no session.
            String pkg = gameConfig == null ? "com.tencent.jkchess" : gameConfig.getPackageName();

            // 强制切换到目标模式
            boolean domestic = LocaleUtil.isDomesticRegion(this);
            targetMode = ModelPathResolver.resolve("s17", domestic);
            AppConfig.setActiveMode(targetMode.mode, pkg, domestic);
            AppLogger.info(TAG, "runS17HeroRecognition: switched active mode to "
                + targetMode.mode + ", package=" + pkg
                + " (was " + (previous == null ? "null" : previous.mode)
                + ", package=" + prevPackage + ")");

            detector = new GameStateDetector(getApplicationContext(), targetMode, pkg);

            // The timing covers only detect(), not detector construction or drawing.
            long startTime = System.currentTimeMillis();
            List<HeroDetection> results = detector.detect(original);
            long elapsed = System.currentTimeMillis() - startTime;
            AppLogger.info(TAG, "runS17HeroRecognition: detect() finished in "
                    + elapsed + "ms, resultCount=" + (results == null ? 0 : results.size()));

            // Draws on a mutable copy, so the original bitmap is left untouched and both can be
            // recycled independently.
            drawn = original.copy(Bitmap.Config.ARGB_8888, true);

            // 这里把 Stage2 结果画在原图副本上，便于直接观察。
            drawStage2Hits(drawn, results);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "原图尺寸: %d×%d\n", original.getWidth(), original.getHeight()));
            sb.append("当前模式: ").append(targetMode.label).append(" (").append(targetMode.mode).append(")\n");
            sb.append("Stage2 模型: ").append(targetMode.stage2Model)
              .append(" / ").append(targetMode.stage2Config).append('\n');
            sb.append("英雄表来源: ").append(targetMode.heroSource).append('\n');
            sb.append("英雄类别数: ").append(targetMode.heroClasses.length).append('\n');
            sb.append("detect() 总耗时: ").append(elapsed).append("ms\n");
            sb.append("阶段类型: ").append(trimOrDash(detector.getPhase())).append('\n');
            sb.append("是否对局中: ").append(detector.isInWar() ? "是" : "否").append('\n');
            sb.append("Stage1 Rune 框数量: ").append(detector.getRuneDetections().size()).append('\n');
            int heroPassedCount = results == null ? 0 : results.size();
            sb.append("Stage2 通过阈值的棋子数: ").append(heroPassedCount).append('\n');

            if (results == null || results.isEmpty()) {
                sb.append("\nStage2 没有任何棋子通过 0.55 阈值。");
                sb.append('\n');
                sb.append("可能原因：");
                sb.append('\n');
                sb.append("  1) 图片不在备战阶段（lastStageType=")
                  .append(trimOrDash(detector.getPhase())).append("）");
                sb.append('\n');
                sb.append("  2) stage2 模型对 s17 英雄识别置信度普遍偏低，需要降阈值或换模型");
                sb.append('\n');
                sb.append("  3) Stage1 没有检出 Chess_Pieces / Bench_Piece");
                sb.append('\n');
                sb.append("详见 logcat 里的 'stage1 raw='、'stage2 results' 行");
            } else {
                sb.append("\nStage2 识别明细 (conf >= 0.55，已通过阈值):");
                for (int i = 0; i < results.size(); i++) {
                    HeroDetection hero = results.get(i);
                    // Null entries are skipped, but the numbering keeps the list index, so gaps
                    // can appear.
                    if (hero == null) continue;
                    sb.append('\n');
                    sb.append(String.format(Locale.US, "%2d. ", i + 1));
                    sb.append("[").append(trimOrDash(hero.heroName)).append("] ");
                    sb.append(trimOrDash(hero.heroKey));
                    sb.append(String.format(Locale.US, " classId=%d conf=%.3f", hero.classId, hero.confidence));
                    // Stars are appended only when positive.
                    if (hero.stars > 0) {
                        sb.append(" ⭐").append(hero.stars);
                    }
                }
            }

            postHpBarResult(sb.toString(), drawn);
            // 结果图交给界面显示，不在此回收
            drawn = null;
        } catch (Exception e) {
            AppLogger.error(TAG, "runS17HeroRecognition failed", e);
            postHpBarResult("识别失败: " + e.getMessage(), null);
        } finally {
            if (drawn != null && !drawn.isRecycled()) {
                drawn.recycle();
            }
            if (original != null && !original.isRecycled()) {
                original.recycle();
            }
            if (detector != null) {
                // Release errors are swallowed so that the global config restore below still runs.
                try { detector.release(); } catch (Throwable ignored) {}
            }
            // 还原全局配置
            if (previous != null) {
                AppConfig.setActiveMode(previous.mode, prevPackage, prevOverlaySynced);
            } else {
                AppConfig.clear();
            }
        }
    }

    public final void showZoomableImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;

        ImageView iv = new ImageView(this);
        // MATRIX scale type is required, otherwise setImageMatrix has no visible effect.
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
                        // Starts from the current image matrix, so each pinch step compounds onto
                        // earlier zoom and pan.
                        Matrix matrix = new Matrix(iv.getImageMatrix());
                        float sf = detector.getScaleFactor();
                        matrix.postScale(sf, sf, detector.getFocusX(), detector.getFocusY());
                        iv.setImageMatrix(matrix);
                        return true;
                    }
                });

        container.setOnTouchListener((v, event) -> {
            // The scale detector sees every event before the drag handling below.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch[0] = event.getX();
                    lastTouch[1] = event.getY();
                    dragging[0] = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Panning only happens with one finger and no pinch in progress.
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
                // A second finger ends dragging until the next ACTION_DOWN, so lifting fingers
                // after a pinch does not make the image jump.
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
                // The listener is removed first, so the fit is applied once and a later layout
                // pass does not reset the user's zoom.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float vw = container.getWidth();
                float vh = container.getHeight();
                float iw = bitmap.getWidth();
                float ih = bitmap.getHeight();
                // Skips the fit when the container has not been measured yet.
                if (vw <= 0 || vh <= 0) return;
                // Fits the whole image and centres it. For example, a 1920×1080 image in a
                // 1080×2400 view gives scale = min(0.5625, 2.222) = 0.5625, which makes it
                // 1080×607.5 and shifts it down by (2400 − 607.5) / 2 = 896.25.
                float scale = Math.min(vw / iw, vh / ih);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate((vw - iw * scale) / 2, (vh - ih * scale) / 2);
                iv.setImageMatrix(matrix);
            }
        });

    }

    private static final int MAX_DRAW_COUNT = 10;
    private static final float CONF_THRESHOLD = 0.35f;

    /**
     * Passes a cap of 10 boxes and a confidence threshold of 0.35 to filterDetections.
     */
    public final List detectHeroes(DetectionResult result, Detection det, int width, int height) {
        return filterDetections(result, det, width, height, MAX_DRAW_COUNT, CONF_THRESHOLD);
    }

    /**
     * Every exit path, including early returns and exceptions, recycles the bitmaps it owns in the
     * finally block and, when restoreGpuModelAfterRun is set, unloads "qnn_model1" even after a
     * failure.
     */
    public final void runSerializedQnnDetection(android.net.Uri imageUri, QnnModelCatalog.ModelInfo model, boolean restoreGpuModelAfterRun) {
        Bitmap originalBitmap = null;
        Bitmap modelInput = null;
        Bitmap inputBitmap = null;
        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap == null) {
                postOcrText(model, "图片加载失败");
                return;
            }

            Detection detection = detectFrame(originalBitmap, model.inputSize);
            modelInput = detection.modelInput;
            // Copies only when the config differs. The copy is immutable, because it is only read
            // by the tester.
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
                    postOcrText(model, "serialized QNN 检测失败，详见 Logcat");
                    return;
                }

                // Builds fresh DetectionBox instances, so the coordinate mapping works on copies
                // rather than the objects held by detectResult.
                List<DetectionBox> boxes = new ArrayList<>();
                for (DetectionBox box : (List<DetectionBox>) detectResult.boxes) {
                    boxes.add(new DetectionBox(box.classId, box.left, box.top, box.right, box.bottom, box.score, box.aux1, box.aux2));
                }

                // 把模型输入坐标映射回原图，并限制在原图范围内
                List candidates = clipCandidatesToBounds(
                        mapCandidatesToCrop(
                                boxes,
                                detection,
                                originalBitmap.getWidth(),
                                originalBitmap.getHeight()),
                        originalBitmap.getWidth(),
                        originalBitmap.getHeight());
                Bitmap annotated = drawDetections(originalBitmap, candidates, model.labels);
                String summary = String.format(Locale.US,
                        "整张图识别总耗时: %dms\n检测框数量: %d",
                        detectResult.elapsedMs,
                        candidates.size());
                postOcrResult(model, summary, annotated);
                return;
            }

            InferenceResult result = com.cyrato.gameskill.service.QnnModelTester.inferImage(
                    this, inputBitmap, model.modelFile, model.assetPrefix);
            if (result == null) {
                postOcrText(model, "serialized QNN 推理失败，详见 Logcat");
                return;
            }

            // Any out-of-range index, including a negative one, is shown as "unknown_<index>", for
            // example "unknown_-1".
            String predictedLabel = result.classIndex >= 0 && result.classIndex < model.labels.length
                    ? model.labels[result.classIndex]
                    : "unknown_" + result.classIndex;
            // Only layoutMode 1 means anchors first. Every other value is shown as attributes
            // first.
            String layout = result.layoutMode == 1 ? "[anchors][attrs]" : "[attrs][anchors]";
            String summary = result.isConfident()
                    ? String.format(Locale.US,
                    "模型: %s\n类别: %s\nconf=%.4f\n推理耗时: %dms\n原图: %d×%d\n输入: %d×%d\n输出: %d×%d (%d classes)\n布局: %s",
                    model.name,
                    predictedLabel,
                    result.confidence,
                    result.elapsedMs,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    model.inputSize, model.inputSize,
                    result.outputWidth, result.outputHeight,
                    result.classCount, layout)
                    : String.format(Locale.US,
                    "模型: %s\n未识别到可靠结果\n最佳候选: %s\nconf=%.4f\n推理耗时: %dms\n原图: %d×%d\n输入: %d×%d\n输出: %d×%d (%d classes)\n布局: %s",
                    model.name,
                    predictedLabel,
                    result.confidence,
                    result.elapsedMs,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    model.inputSize, model.inputSize,
                    result.outputWidth, result.outputHeight,
                    result.classCount, layout);
            postOcrText(model, summary);
        } catch (Exception e) {
            AppLogger.error(TAG, "Serialized QNN 图片检测异常", e);
            postOcrText(model, "异常: " + e.getMessage());
        } finally {
            // inputBitmap is recycled only when it is a separate ARGB_8888 copy. When it is the
            // same object as modelInput, recycling it here would free it twice.
            if (inputBitmap != null && inputBitmap != modelInput) {
                inputBitmap.recycle();
            }
            // modelInput is recycled only when detectFrame returned a bitmap other than the
            // original, because the original is recycled on the next step. The annotated bitmap is
            // handed to postOcrResult and is not recycled here.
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
     * Returns the text after the first "class0 " key, trimmed, or "" when the list is null or
     * empty or nothing matches. For example, " class0 Foo " gives "Foo". A bare "class0" without
     * the trailing space does not match.
     */
    public final String parseClassLabel(List<HeroDetection> results) {
        if (results == null || results.isEmpty()) return "";
        for (HeroDetection hero : results) {
            if (hero == null || hero.heroKey == null) {
                continue;
            }
            String key = hero.heroKey.trim();
            if (!key.startsWith("class0 ")) continue;
            return key.substring("class0 ".length()).trim();
        }
        return "";
    }

}
