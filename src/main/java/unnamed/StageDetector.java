package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Prepares a screenshot for the stage-1 detector: the image is scaled to fit a side×side square,
 * keeping its aspect ratio, and centred on grey padding (YOLO letterbox). A model-space coordinate
 * maps back with original = (model - offset) / scale.
 */
public final class StageDetector {

    private StageDetector() {
    }

    public static Result detect(Bitmap source, int side) {
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.min(side / (float) width, side / (float) height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        float offsetX = (side - scaledWidth) / 2f;
        float offsetY = (side - scaledHeight) / 2f;
        Bitmap letterboxed = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(letterboxed);
        canvas.drawColor(Color.rgb(114, 114, 114));
        int left = Math.round(offsetX);
        int top = Math.round(offsetY);
        canvas.drawBitmap(source, new Rect(0, 0, width, height),
                new Rect(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return new Result(letterboxed, scale, scale, offsetX, offsetY, offsetY + scaledHeight);
    }

    /** The letterboxed bitmap, its x/y scale, the padding offsets and the bottom edge of the image inside it. */
    public static final class Result {
        public final Bitmap bitmap;
        public final float scale;
        public final float scaleY;
        public final float offsetX;
        public final float offsetY;
        public final float bottom;

        public Result(Bitmap bitmap, float scale, float scaleY, float offsetX, float offsetY, float bottom) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bottom = bottom;
        }
    }
}
