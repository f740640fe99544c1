package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Counts the star icons drawn above a unit: the bright, saturated blobs in the top quarter of the
 * unit crop, separated by darker columns. Result 0..3 (0 = none found).
 */
public final class StarCounter {
    private StarCounter() {
    }

    public static int count(Bitmap piece) {
        if (piece == null || piece.isRecycled() || piece.getWidth() < 4 || piece.getHeight() < 4) {
            return 0;
        }
        int width = piece.getWidth();
        int bandHeight = Math.max(1, piece.getHeight() / 4);
        int[] pixels = new int[width * bandHeight];
        piece.getPixels(pixels, 0, width, 0, 0, width, bandHeight);
        float[] hsv = new float[3];
        int blobs = 0;
        int run = 0;
        int minRun = Math.max(2, width / 30);
        for (int x = 0; x < width; x++) {
            boolean star = false;
            for (int y = 0; y < bandHeight && !star; y++) {
                Color.colorToHSV(pixels[y * width + x], hsv);
                // Gold stars are saturated yellow, silver and bronze ones bright.
                star = hsv[2] > 0.80f && (hsv[1] < 0.25f || (hsv[0] >= 20f && hsv[0] <= 60f));
            }
            if (star) {
                run++;
            } else {
                if (run >= minRun) blobs++;
                run = 0;
            }
        }
        if (run >= minRun) blobs++;
        return Math.min(3, blobs);
    }
}
