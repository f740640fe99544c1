/*
 * Recognizes an extraction-result screen. shouldProcess first samples the configured region for a
 * dominant green or red color and lets only those frames through, saving the color in result.
 * preprocess crops the frame to that same region. parse then normalizes the OCR text and maps it
 * to a ResultCode through the language profile's status matcher. reset clears the saved color so a
 * color from earlier frames is not passed into later parses.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

public final class ExtractionOcr extends OcrRecognizer {

    public static final class ExtractionResult {
        public final ResultCode status;
        public final String text;

        public ExtractionResult(ResultCode status, String text) {
            this.status = status;
            // A null text becomes empty, so callers can read text without a null check.
            this.text = text == null ? "" : text;
        }
    }

    /**
     * Fallback region, passed to host.getRegion when the profile is asked for "extractionResult".
     */
    public static final RegionConfig titleRegion = RegionConfig.of(
        "extraction_result_title",
        0.22f,
        0.28f,
        0.80f,
        0.56f
    );

    public final LanguageProfile host;
    public final RegionConfig region;
    /**
     * Last color accepted by shouldProcess; it stays NONE until a frame passes. It is volatile so
     * a write made in shouldProcess is visible to a parse call on another thread.
     */
    public volatile StatusColor result = StatusColor.NONE;

    public ExtractionOcr(LanguageProfile host) {
        super("DeltaExtractionOcr", host);
        this.host = host;
        region = host.getRegion("extractionResult", titleRegion);
    }

    @Override
    public Bitmap preprocess(Bitmap bitmap) {
        return region.crop(bitmap, getTag());
    }

    @Override
    public void reset() {
        super.reset();
        result = StatusColor.NONE;
    }

    @Override
    public boolean shouldProcess(Bitmap bitmap, long elapsedMs) {
        StatusColor detected = detectColor(bitmap, region);
        // A frame with too few colored samples is skipped and leaves the previously saved color
        // unchanged.
        if (detected == StatusColor.NONE) return false;
        result = detected;
        return true;
    }

    @Override
    public ExtractionResult parse(String str) {
        AppLogger.info("DeltaExtractionOcr", str);
        ResultCode status = resolveStatus(str, result, host);
        // Text that matches no status gives null, meaning this frame produced no result.
        if (status == null) return null;
        return new ExtractionResult(status, str);
    }

    // Samples the region on a grid and counts clearly green or clearly red pixels.
    public static StatusColor detectColor(Bitmap bitmap, RegionConfig region) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return StatusColor.NONE;

        Rect area = region.getBounds(bitmap);
        if (area == null) return StatusColor.NONE;

        // Sampling stride: a 600x300 area gives min 300 / 120 = 2, raised to 4, so every 4th pixel
        // in both directions is read; a 1200x960 area gives 960 / 120 = 8.
        int step = Math.max(4, Math.min(area.width(), area.height()) / 120);
        int green = 0;
        int red = 0;

        for (int y = area.top; y < area.bottom; y += step) {
            for (int x = area.left; x < area.right; x += step) {
                int c = bitmap.getPixel(x, y);
                if (isGreen(c)) green++;
                else if (isRed(c)) red++;
            }
        }

        // Green needs at least 48 sampled hits and wins ties. Red wins only with at least 48 hits
        // and more hits than green.
        if (green >= 48 && green >= red) return StatusColor.GREEN;
        if (red >= 48) return StatusColor.RED;
        return StatusColor.NONE;
    }

    public static boolean isGreen(int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        // Example: (r 100, g 160, b 140) passes as green, since 160 ≥ 145, 160 − 100 = 60 ≥ 45 and
        // 160 − 140 = 20 ≥ 10.
        return g >= 145 && g - r >= 45 && g - b >= 10;
    }

    public static boolean isRed(int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        // Red must lead blue by 35, a wider margin than the 10 that green needs over blue.
        return r >= 145 && r - g >= 45 && r - b >= 35;
    }

    public static ResultCode resolveStatus(String text, StatusColor detected, LanguageProfile host) {
        String line = host.normalize(text);
        // Text that is null or empty after normalization yields no status.
        if (isNullOrEmpty(line)) return null;

        LanguageProfile.StatusMatcher matcher = host.getStatusMatcher();
        // The first match wins. Timeout and jailbreak failure are checked before plain failure and
        // success, so text matching several patterns resolves to the earlier code.
        if (matcher.matches(ResultCode.TIMEOUT, line)) return ResultCode.TIMEOUT;
        if (matcher.matches(ResultCode.JAILBREAK_FAILURE, line)) return ResultCode.JAILBREAK_FAILURE;
        if (matcher.matches(ResultCode.FAILURE, line)) return ResultCode.FAILURE;
        if (matcher.matches(ResultCode.SUCCESS, line)) return ResultCode.SUCCESS;

        return null;
    }
}
