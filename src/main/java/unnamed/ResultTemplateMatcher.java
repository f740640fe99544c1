/*
 * Sorts a streak icon into VICTORY, DEFEAT or NONE by counting its vivid pixels that fall in a
 * warm hue band and in a cold one. Each call reads only the bitmap it is given and keeps no state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells the win-streak icon (fire: red/orange) from the lose-streak icon (ice: blue) by the hue of
 * its saturated pixels.
 */
public final class ResultTemplateMatcher {
    public enum MatchResult {
        NONE,
        VICTORY,
        DEFEAT
    }

    public ResultTemplateMatcher(Context context) {
    }

    public MatchResult match(Bitmap icon) {
        if (icon == null || icon.isRecycled()) {
            return MatchResult.NONE;
        }
        int width = icon.getWidth();
        int height = icon.getHeight();
        int[] pixels = new int[width * height];
        icon.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];
        int warm = 0;
        int cold = 0;
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            // Pixels with saturation or value below 0.45 are skipped, so only vivid pixels count
            // toward either band.
            if (hsv[1] < 0.45f || hsv[2] < 0.45f) continue;
            // The warm band wraps around red (hue under 45 or over 340 degrees). Cold is strictly
            // between 180 and 250. Every other hue counts for neither.
            if (hsv[0] < 45f || hsv[0] > 340f) warm++;
            else if (hsv[0] > 180f && hsv[0] < 250f) cold++;
        }
        // A side needs at least 4 pixels and at least 5% of all pixels, and must be more than
        // twice the other side. For example, a 32×32 icon (1024 pixels) needs at least 51 warm
        // pixels, and with 20 cold pixels it needs more than 40 warm.
        int minPixels = Math.max(4, pixels.length / 20);
        if (warm >= minPixels && warm > cold * 2) return MatchResult.VICTORY;
        if (cold >= minPixels && cold > warm * 2) return MatchResult.DEFEAT;
        return MatchResult.NONE;
    }

    public void release() {
    }
}
