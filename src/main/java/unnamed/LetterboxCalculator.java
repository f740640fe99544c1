package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Fits a frame into the detector's square input: scaled by size / longer side, centred with black
 * padding. A frame already size x size is returned as is.
 */
public final class LetterboxCalculator {
    private LetterboxCalculator() {
    }

    public static GameStateDetector.Letterbox compute(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == size && height == size) {
            return new GameStateDetector.Letterbox(bitmap, 1f, 0f, 0f, 0f, 0f);
        }
        float scale = size / (float) Math.max(width, height);
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        float padLeft = (size - scaledWidth) / 2f;
        float padTop = (size - scaledHeight) / 2f;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);
        int left = Math.round(padLeft);
        int top = Math.round(padTop);
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return new GameStateDetector.Letterbox(out, scale, left, top, 0f, 0f);
    }
}
