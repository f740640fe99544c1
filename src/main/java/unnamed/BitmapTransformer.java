package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Letterboxes a frame into a detector's input size: scaled to fit with its aspect ratio kept,
 * centred, the rest filled grey.
 */
public final class BitmapTransformer {

    public static final class TransformResult {
        public final Bitmap bitmap;
        public final float scale;
        public final int padX;
        public final int padY;

        public TransformResult(Bitmap bitmap, float scale, int padX, int padY) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.padX = padX;
            this.padY = padY;
        }
    }

    private BitmapTransformer() {
    }

    /** A bitmap already of the input size is returned as it is, otherwise a new one. */
    public static TransformResult transform(Context context, Bitmap source, int width, int height) {
        if (source.getWidth() == width && source.getHeight() == height) {
            return new TransformResult(source, 1f, 0, 0);
        }
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));
        int padX = (width - scaledWidth) / 2;
        int padY = (height - scaledHeight) / 2;
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.rgb(114, 114, 114));
        canvas.drawBitmap(source, null, new Rect(padX, padY, padX + scaledWidth, padY + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return new TransformResult(target, scale, padX, padY);
    }
}
