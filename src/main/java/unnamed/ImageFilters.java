package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Two-tone filters that make the level/EXP and gold digits stand out for OCR (dark text on white). */
public final class ImageFilters {
    private ImageFilters() {
    }

    /** Bright (white) text becomes black, everything else white. */
    public static Bitmap filterExperience(Bitmap source) {
        return threshold(source, false);
    }

    /** Gold (bright yellow) text becomes black, everything else white. */
    public static Bitmap goldFilter(Bitmap source) {
        return threshold(source, true);
    }

    public static Bitmap threshold(Bitmap source, boolean gold) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]);
            int g = Color.green(pixels[i]);
            int b = Color.blue(pixels[i]);
            boolean text = gold ? r > 170 && g > 140 && b < 120 : r > 180 && g > 180 && b > 180;
            pixels[i] = text ? Color.BLACK : Color.WHITE;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}
