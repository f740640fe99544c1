/*
 * Finds dark regions that stand side by side in an Android bitmap and returns their bounding
 * boxes, a heuristic score and a debug mask. detectFrames drives the pipeline. It reads the pixels
 * and derives ColorThresholds from the average colour of a middle band of rows. It builds dark and
 * bright masks for that band and a dark mask over the whole image, then labels 8-connected
 * components of the whole-image mask. selectBoxes then sorts the component boxes by left edge,
 * runs mergeNearby and refineTriple, and keeps the widest, before scoreGroup rates the set. All
 * masks are flat boolean arrays indexed y * width + x, and every method is static, so calls share
 * no state.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class FrameDetector {

    /**
     * Fixed cutoffs for isDark, on a 0..255 channel scale: a dark pixel has every channel at most
     * 40 and a weighted luma of at most 28.
     */
    private static final int DARK_MAX_CHANNEL = 40;
    private static final float DARK_MEAN = 28f;

    /**
     * Outcome of detectFrames. The constructor copies boxes and candidates into new lists, turns
     * null lists into empty lists and turns a null label into "", so callers may pass shared or
     * null lists.
     */
    public static final class DetectionResult {
        /**
         * Box rectangles in bitmap coordinates; when they come from selectBoxes they are ordered
         * by left edge.
         */
        public final List boxes;
        public final boolean valid;
        /**
         * colRatio and density come from analyzeColumns on the band dark mask: the share of
         * columns marked active and the share of set pixels in the band.
         */
        public final float colRatio;
        public final float density;
        public final String label;
        public final float score;
        public final List candidates;
        /**
         * White-on-black rendering of the whole-image dark mask; null when maskToBitmap returns
         * null.
         */
        public final Bitmap mask;

        public DetectionResult(List boxes, boolean valid, float colRatio, float density, String label, float score, List candidates, Bitmap mask) {
            this.boxes = boxes == null ? Collections.emptyList() : new ArrayList<Rect>(boxes);
            this.valid = valid;
            this.colRatio = colRatio;
            this.density = density;
            this.label = label == null ? "" : label;
            this.score = score;
            this.candidates = candidates == null ? Collections.emptyList() : new ArrayList<FrameCandidate>(candidates);
            this.mask = mask;
        }

        /**
         * Used for rejected input. The score is negative infinity, so any real score compares
         * higher.
         */
        public static DetectionResult empty() {
            return new DetectionResult(Collections.emptyList(), false, 0f, 0f, "", Float.NEGATIVE_INFINITY, Collections.emptyList(), null);
        }
    }

    /**
     * Per-image cutoffs produced by computeThresholds. brightLevel and lowBrightLevel are compared
     * with the channel sum r + g + b (0..765), and grayLevel with weighted luma (0..255). DEFAULT
     * is returned when no pixels can be averaged.
     */
    public static final class ColorThresholds {
        public static final ColorThresholds DEFAULT =
                new ColorThresholds(210, 130, 72f, 190, 35, 120, 120, 70f);

        public final int darkLevel;
        public final int midLevel;
        public final float midSpread;
        public final int brightLevel;
        public final int saturationLevel;
        public final int lowBrightLevel;
        public final int maxChannelLevel;
        public final float grayLevel;

        public ColorThresholds(int darkLevel, int midLevel, float midSpread, int brightLevel, int saturationLevel, int lowBrightLevel, int maxChannelLevel, float grayLevel) {
            this.darkLevel = darkLevel;
            this.midLevel = midLevel;
            this.midSpread = midSpread;
            this.brightLevel = brightLevel;
            this.saturationLevel = saturationLevel;
            this.lowBrightLevel = lowBrightLevel;
            this.maxChannelLevel = maxChannelLevel;
            this.grayLevel = grayLevel;
        }
    }

    /**
     * Dark and bright masks of one image, each of length width * height and indexed y * width + x,
     * kept together with the source pixels and the thresholds that produced them. EMPTY has
     * zero-length masks.
     */
    public static final class BinaryMasks {
        public static final BinaryMasks EMPTY =
                new BinaryMasks(null, new boolean[0], new boolean[0], ColorThresholds.DEFAULT);

        public final int[] pixels;
        public final boolean[] darkMask;
        public final boolean[] brightMask;
        public final ColorThresholds thresholds;

        public BinaryMasks(int[] pixels, boolean[] darkMask, boolean[] brightMask, ColorThresholds thresholds) {
            this.pixels = pixels;
            this.darkMask = darkMask == null ? new boolean[0] : darkMask;
            this.brightMask = brightMask == null ? new boolean[0] : brightMask;
            this.thresholds = thresholds == null ? ColorThresholds.DEFAULT : thresholds;
        }
    }

    /**
     * Result of analyzeColumns: mask holds one flag per image column, fillRatio is the share of
     * flagged columns, and pixelDensity is the share of set pixels in the analysed band.
     */
    public static final class MaskStats {
        public static final MaskStats EMPTY = new MaskStats(new boolean[0], 0f, 0f);

        public final boolean[] mask;
        public final float fillRatio;
        public final float pixelDensity;

        public MaskStats(boolean[] mask, float fillRatio, float pixelDensity) {
            this.mask = mask == null ? new boolean[0] : mask;
            this.fillRatio = fillRatio;
            this.pixelDensity = pixelDensity;
        }
    }

    /**
     * A labelled set of boxes. scoreGroup adds a bonus for labels starting with "frame_" and a
     * penalty for labels starting with "grid_". The list is stored as given, not copied.
     */
    public static final class BoxGroup {
        public final String label;
        public final List boxes;

        public BoxGroup(String label, List boxes) {
            this.label = label;
            this.boxes = boxes == null ? Collections.emptyList() : boxes;
        }
    }

    /**
     * One scored option reported in DetectionResult.candidates, together with the number of boxes
     * it holds.
     */
    public static final class FrameCandidate {
        public final String label;
        public final float score;
        public final int count;

        public FrameCandidate(String label, float score, int count) {
            this.label = label == null ? "" : label;
            this.score = score;
            this.count = count;
        }
    }

    /**
     * Runs the full detection and cuts a sub-bitmap out of the source for each box. The crops
     * follow the box order, and an empty list comes back when no boxes are found or the input is
     * rejected.
     */
    public static List cropBoxes(Bitmap bitmap, int padding) {
        List boxes = getBoxes(bitmap, padding);
        if (boxes.isEmpty()) return Collections.emptyList();

        List frames = new ArrayList(boxes.size());
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            Rect r = (Rect) it.next();
            if (r == null) {
                continue;
            }
            // Boxes only one pixel wide or tall are skipped, so every crop is at least 2 x 2
            // pixels.
            if (r.width() <= 1 || r.height() <= 1) continue;
            frames.add(Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height()));
        }

        return frames;
    }

    /**
     * The second argument must be positive and is passed to selectBoxes as the largest number of
     * boxes to keep. Returns the empty result for a null or recycled bitmap, or for one whose
     * sides are 2 pixels or less.
     */
    public static DetectionResult detectFrames(Bitmap bitmap, int padding) {
        if (bitmap == null || bitmap.isRecycled() || padding <= 0) {
            return DetectionResult.empty();
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 2 || height <= 2) {
            return DetectionResult.empty();
        }

        // Colour statistics and the band masks use rows from 14% to 88% of the height. For height
        // 1000 that is rows 140 through 879, with endRow 880 exclusive.
        int startRow = Math.max(0, Math.round(height * 0.14f));
        int endRow = Math.min(height, Math.round(height * 0.88f));
        if (endRow <= startRow) {
            startRow = 0;
            endRow = height;
        }
        if (endRow - startRow <= 0) {
            return DetectionResult.empty();
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Smallest accepted box width: 10% of the image width and at least 5, so 100 for a
        // 1000-pixel-wide image.
        int minRun = Math.max(5, Math.round(width * 0.10f));
        ColorThresholds thresholds = computeThresholds(pixels, width, startRow, endRow);
        BinaryMasks masks = buildMasks(pixels, width, height, startRow, endRow, thresholds);
        // Components are taken from a dark mask over the whole image rather than only the band, so
        // boxes can reach the top and bottom edges. The same mask is rendered as the debug bitmap.
        boolean[] overlayMask = buildMask(pixels, width, height, thresholds, true);
        Bitmap debugMask = maskToBitmap(overlayMask, width, height);
        List boxRuns = findComponents(overlayMask, width, height, minRun);
        List bestBoxes = selectBoxes(boxRuns, width, height, minRun, padding);
        // Column statistics use only the band dark mask. They feed colRatio and density and the
        // early exit below.
        MaskStats darkStats = analyzeColumns(masks.darkMask, width, startRow, endRow);

        // With no boxes and little dark content (under 8% active columns and under 2.5% dark
        // pixels), the result is flagged invalid. It still carries the statistics, one zero-score
        // candidate and the debug mask.
        if (bestBoxes.isEmpty() && darkStats.fillRatio < 0.08f && darkStats.pixelDensity < 0.025f) {
            List candidates = new ArrayList(1);
            candidates.add(new FrameCandidate("frame_boxes", 0f, bestBoxes.size()));
            return new DetectionResult(Collections.emptyList(), false, darkStats.fillRatio, darkStats.pixelDensity, "", Float.NEGATIVE_INFINITY, candidates, debugMask);
        }

        // Every other case is flagged valid. When there are no boxes, scoreGroup returns negative
        // infinity for the empty group.
        float bestScore = scoreGroup(new BoxGroup("frame_boxes", bestBoxes), width, startRow, endRow, masks);
        List results = new ArrayList(1);
        results.add(new FrameCandidate("frame_boxes", bestScore, bestBoxes.size()));
        return new DetectionResult(bestBoxes, true, darkStats.fillRatio, darkStats.pixelDensity, "frame_boxes", bestScore, results, debugMask);
    }

    /**
     * Marks each column whose dark count in rows startRow..endRow-1 reaches 20% of the band
     * height, then smooths the flags with a gap of 2% of the width. For a 100-row band and width
     * 500, a column needs 20 set pixels and gaps of up to 10 columns are bridged. The mask must
     * hold at least endRow * width elements.
     */
    public static MaskStats analyzeColumns(boolean[] mask, int width, int startRow, int endRow) {
        if (mask == null || width <= 0 || endRow <= startRow) {
            return MaskStats.EMPTY;
        }

        int height = endRow - startRow;
        int needed = Math.max(1, Math.round(height * 0.20f));
        boolean[] columns = new boolean[width];
        int totalCount = 0;

        for (int x = 0; x < width; x++) {
            int count = 0;
            for (int y = startRow; y < endRow; y++) {
                if (mask[y * width + x]) {
                    count++;
                }
            }
            totalCount += count;
            if (count >= needed) {
                columns[x] = true;
            }
        }

        smoothMask(columns, Math.max(1, Math.round(width * 0.02f)));
        int activeColumns = 0;
        for (int x = 0; x < width; x++) {
            if (columns[x]) {
                activeColumns++;
            }
        }

        float fillRatio = (float) activeColumns / Math.max(1, width);
        float pixelDensity = (float) totalCount / Math.max(1, width * height);
        return new MaskStats(columns, fillRatio, pixelDensity);
    }

    // Fills short gaps between set runs, then single-element holes, then removes isolated set elements.
    public static void smoothMask(boolean[] mask, int maxGap) {
        if (mask == null || mask.length < 3) {
            return;
        }

        // Example with maxGap 2: T F F T F F F T becomes T T T T F F F T. The two-element gap sits
        // between set elements and is filled; the three-element gap is too long.
        int allowedGap = Math.max(1, maxGap);
        int i = 0;
        while (i < mask.length) {
            while (i < mask.length && mask[i]) {
                i++;
            }
            int gapStart = i;
            while (i < mask.length && !mask[i]) {
                i++;
            }
            int gapEnd = i;
            int gapLen = gapEnd - gapStart;
            // Only interior gaps count. A run of false values touching either end of the array is
            // never filled.
            if (gapLen > 0 && gapLen <= allowedGap && gapStart > 0 && gapEnd < mask.length && mask[gapStart - 1] && mask[gapEnd]) {
                for (int fill = gapStart; fill < gapEnd; fill++) {
                    mask[fill] = true;
                }
            }
        }

        for (int j = 1; j < mask.length - 1; j++) {
            if (!mask[j] && mask[j - 1] && mask[j + 1]) {
                mask[j] = true;
            }
        }
        // An element set alone between two unset neighbours is cleared. The first and last
        // elements are never cleared by this pass.
        for (int k = 1; k < mask.length - 1; k++) {
            if (mask[k] && !mask[k - 1] && !mask[k + 1]) {
                mask[k] = false;
            }
        }
    }

    /**
     * Classifies every pixel as dark (when the flag is true) or bright, then cleans the whole
     * image with morphFilter. Erosion drops set pixels that have no set neighbour, and dilation
     * needs 4 neighbours for the dark mask or 3 for the bright one. Empty input gives a
     * zero-length array.
     */
    public static boolean[] buildMask(int[] pixels, int width, int height, ColorThresholds thresholds, boolean darkMask) {
        if (pixels == null || pixels.length == 0 || width <= 0 || height <= 0) {
            return new boolean[0];
        }

        boolean[] mask = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int idx = row + x;
                int color = pixels[idx];
                mask[idx] = darkMask ? isDark(color, thresholds) : isBright(color, thresholds);
            }
        }
        return morphFilter(mask, width, height, 0, height, 1, darkMask ? 4 : 3);
    }

    /**
     * Builds both masks in one pass, but only for the band widened by 8% of the height at each
     * end; rows outside stay false. For height 1000 and band 140..880, that is rows 60..959. Both
     * masks are then cleaned within the same rows.
     */
    public static BinaryMasks buildMasks(int[] pixels, int width, int height, int startRow, int endRow, ColorThresholds thresholds) {
        if (pixels == null || pixels.length == 0 || width <= 0 || height <= 0) {
            return BinaryMasks.EMPTY;
        }

        int total = width * height;
        boolean[] darkMask = new boolean[total];
        boolean[] brightMask = new boolean[total];

        int safeStart = startRow(height, startRow);
        int safeEnd = bottomLimit(height, endRow);

        for (int y = safeStart; y < safeEnd; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int idx = row + x;
                int color = pixels[idx];
                if (isDark(color, thresholds)) {
                    darkMask[idx] = true;
                }
                if (isBright(color, thresholds)) {
                    brightMask[idx] = true;
                }
            }
        }

        darkMask = morphFilter(darkMask, width, height, safeStart, safeEnd, 1, 4);
        brightMask = morphFilter(brightMask, width, height, safeStart, safeEnd, 1, 3);

        return new BinaryMasks(pixels, darkMask, brightMask, thresholds);
    }

    /**
     * Averages three values over rows startRow..endRow-1: the channel sum r + g + b, the channel
     * spread max - min, and the weighted luma. It then scales and clamps each average into a
     * threshold. The pixel array must hold at least endRow * width values.
     */
    public static ColorThresholds computeThresholds(int[] pixels, int width, int startRow, int endRow) {
        if (pixels == null || pixels.length == 0 || width <= 0 || endRow <= startRow) {
            return ColorThresholds.DEFAULT;
        }

        long sumGray = 0L;
        double sumLuma = 0d;
        long sumSat = 0L;
        int count = 0;

        for (int y = startRow; y < endRow; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int color = pixels[row + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int maxChannel = Math.max(r, Math.max(g, b));
                int minChannel = Math.min(r, Math.min(g, b));
                sumGray += r + g + b;
                sumSat += maxChannel - minChannel;
                sumLuma += 0.299d * r + 0.587d * g + 0.114d * b;
                count++;
            }
        }

        if (count <= 0) {
            return ColorThresholds.DEFAULT;
        }

        float avgLuma = (float) (sumLuma / count);
        int avgGray = Math.round(sumGray / (float) count);
        int avgSat = Math.round(sumSat / (float) count);

        // Example: avgGray 300 and avgLuma 100 give darkLevel 246 clamped to 210, brightLevel
        // max(170, 334) clamped to 260, lowBrightLevel 228 clamped to 150, maxChannelLevel 159 and
        // grayLevel 112.
        int darkLevel = clampInt(Math.round(avgGray * 0.82f), 110, 210);
        int midLevel = clampInt(Math.round(avgLuma * 1.55f + 18f), 72, 130);
        float midSpread = clampFloat(avgLuma * 0.82f, 40f, 72f);
        int brightLevel = clampInt(Math.round(Math.max(170f, avgGray * 1.08f + 10f)), 160, 260);
        int saturationLevel = clampInt(Math.round(avgSat * 1.15f + 8f), 26, 58);
        int lowBrightLevel = clampInt(Math.round(Math.max(100f, avgGray * 0.76f)), 96, 150);
        int maxChannelLevel = clampInt(Math.round(avgLuma * 1.35f + 24f), 105, 185);
        float grayLevel = clampFloat(avgLuma + 12f, 60f, 145f);

        return new ColorThresholds(darkLevel, midLevel, midSpread, brightLevel, saturationLevel, lowBrightLevel, maxChannelLevel, grayLevel);
    }

    /**
     * Every caller passes min below max, so the result always lies in min..max.
     */
    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Example: (30, 30, 30) is dark. (45, 10, 10) is not, because its red channel exceeds 40 even
     * though its luma is only about 20.
     */
    public static boolean isDark(int color, ColorThresholds thresholds) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int maxChannel = Math.max(r, Math.max(g, b));
        float luma = 0.299f * r + 0.587f * g + 0.114f * b;
        return luma <= DARK_MEAN && maxChannel <= DARK_MAX_CHANNEL;
    }

    /**
     * A pixel is bright in one of two ways. Either its channel sum reaches brightLevel, or the sum
     * reaches lowBrightLevel and the pixel also has enough saturation or a strong channel with
     * enough luma. Null thresholds fall back to the same numbers as DEFAULT.
     */
    public static boolean isBright(int color, ColorThresholds thresholds) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int gray = r + g + b;
        int maxChannel = Math.max(r, Math.max(g, b));
        int minChannel = Math.min(r, Math.min(g, b));
        int saturation = maxChannel - minChannel;
        float luma = 0.299f * r + 0.587f * g + 0.114f * b;

        int strongBrightLevel = thresholds == null ? 190 : thresholds.brightLevel;
        int lowBrightLevel = thresholds == null ? 120 : thresholds.lowBrightLevel;
        int saturationLevel = thresholds == null ? 35 : thresholds.saturationLevel;
        int maxChannelLevel = thresholds == null ? 120 : thresholds.maxChannelLevel;
        float grayLevel = thresholds == null ? 70f : thresholds.grayLevel;

        // Example with the defaults: (70, 70, 70) sums to 210, which is at least 190, so it is
        // bright at once. (60, 30, 20) sums to 110, below 120, so it is not bright.
        if (gray >= strongBrightLevel) {
            return true;
        }
        if (gray >= lowBrightLevel && (saturation >= saturationLevel || (maxChannel >= maxChannelLevel && luma >= grayLevel))) {
            return true;
        }
        return false;
    }

    // Moves the row up by 8% of the height, not below row 0.
    public static int startRow(int height, int padding) {
        // Example: height 1000 gives a band of 80, so row 140 becomes 60.
        int band = Math.max(1, Math.round(height * 0.08f));
        return Math.max(0, padding - band);
    }

    // Moves the row down by 8% of the height, not past the bottom.
    public static int bottomLimit(int height, int padding) {
        // Example: height 1000 turns row 880 into 960, which callers use as an exclusive end.
        int band = Math.max(1, Math.round(height * 0.08f));
        return Math.min(height, padding + band);
    }

    /**
     * Share of set pixels in columns left..right-1 and rows top..bottom-1 of a row-major mask with
     * the given width; 0 for an empty range. The range must lie inside the mask.
     */
    public static float darkDensity(boolean[] darkMask, int width, int left, int right, int top, int bottom) {
        if (darkMask == null || width <= 0 || right <= left || bottom <= top) {
            return 0f;
        }

        int area = Math.max(1, (right - left) * (bottom - top));
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (darkMask[y * width + x]) {
                    count++;
                }
            }
        }
        return (float) count / area;
    }

    /**
     * Same computation as darkDensity, applied to the bright mask.
     */
    public static float brightDensity(boolean[] brightMask, int width, int left, int right, int top, int bottom) {
        if (brightMask == null || width <= 0 || right <= left || bottom <= top) {
            return 0f;
        }

        int area = Math.max(1, (right - left) * (bottom - top));
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (brightMask[y * width + x]) {
                    count++;
                }
            }
        }
        return (float) count / area;
    }

    /**
     * Counts set pixels among the up to 8 neighbours of (x, y), clipped to the image columns and
     * to rows startRow..endRow-1. A pixel on a band edge therefore sees at most 5 neighbours, and
     * a corner pixel 3.
     */
    public static int countNeighbors(boolean[] mask, int width, int height, int x, int y, int startRow, int endRow) {
        if (mask == null || width <= 0 || height <= 0) {
            return 0;
        }

        int count = 0;
        int minY = Math.max(startRow, y - 1);
        int maxY = Math.min(endRow - 1, y + 1);
        int minX = Math.max(0, x - 1);
        int maxX = Math.min(width - 1, x + 1);

        for (int yy = minY; yy <= maxY; yy++) {
            for (int xx = minX; xx <= maxX; xx++) {
                if (xx == x && yy == y) {
                    continue;
                }
                if (mask[yy * width + xx]) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Clamps left and top into the image and right and bottom to the image size, then forces at
     * least one pixel of width and height; right and bottom are exclusive, as in Rect. Example:
     * (-5, 10, 0, 10) in a 100 x 100 image gives (0, 10, 1, 11).
     */
    public static Rect makeRect(int left, int top, int right, int bottom, int width, int height) {
        int l = Math.max(0, Math.min(width - 1, left));
        int t = Math.max(0, Math.min(height - 1, top));
        int r = Math.max(l + 1, Math.min(width, right));
        int b = Math.max(t + 1, Math.min(height, bottom));
        if (b <= t) {
            b = Math.min(height, t + 1);
        }
        return new Rect(l, t, r, b);
    }

    /**
     * Set flags become opaque white and unset flags opaque black. Returns null when the mask is
     * shorter than width * height.
     */
    public static Bitmap maskToBitmap(boolean[] mask, int width, int height) {
        if (mask == null || width <= 0 || height <= 0 || mask.length < width * height) {
            return null;
        }

        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = mask[i] ? 0xFFFFFFFF : 0xFF000000;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // Widens boxes narrower than half of minRun around their center.
    public static Rect expandRect(int left, int right, int top, int bottom, int width, int height, int minRun) {
        int l = Math.max(0, Math.min(width - 1, left));
        int r = Math.max(l + 1, Math.min(width, right));
        // Example with minRun 100: a box from 200 to 240 is 40 wide, under 50, so it becomes 195
        // to 245 around centre 220 with a pad of 25. Top and bottom are only clamped, never
        // widened.
        if (r - l < Math.max(2, minRun / 2)) {
            int pad = Math.max(1, minRun / 4);
            int center = (l + r) / 2;
            l = Math.max(0, center - pad);
            r = Math.min(width, center + pad);
        }

        int t = Math.max(0, top);
        int b = Math.min(height, Math.max(t + 1, bottom));
        return new Rect(l, t, r, b);
    }

    /**
     * Labels 8-connected groups of set pixels with a breadth-first search and keeps each group's
     * bounding box that passes four tests: at least max(12, minRun) pixels, width from minRun to
     * 60% of the image width, and height of at least 18% of the image (and at least 4). For a 1000
     * x 600 image with minRun 100, that means area 100, width 100..600 and height 108. Boxes come
     * out in the row-major order of each group's first pixel.
     */
    public static List findComponents(boolean[] mask, int width, int height, int minRun) {
        if (mask == null || mask.length == 0 || width <= 0 || height <= 0) {
            return Collections.emptyList();
        }

        boolean[] visited = new boolean[mask.length];
        List boxes = new ArrayList();
        int minHeight = Math.max(4, Math.round(height * 0.18f));
        int minArea = Math.max(12, minRun);
        int maxWidth = Math.max(minRun, Math.round(width * 0.60f));

        ArrayDeque queue = new ArrayDeque();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                if (!mask[index] || visited[index]) {
                    continue;
                }

                // Pixels are marked visited when queued rather than when dequeued, so no index
                // enters the queue twice and area counts each pixel once.
                visited[index] = true;
                queue.clear();
                queue.add(index);
                int left = x;
                int right = x;
                int top = y;
                int bottom = y;
                int area = 0;

                while (!queue.isEmpty()) {
                    int current = ((Integer) queue.removeFirst()).intValue();
                    // The queue holds flat indices; column and row are recovered with % and /.
                    int cx = current % width;
                    int cy = current / width;
                    area++;
                    if (cx < left) left = cx;
                    if (cy < top) top = cy;
                    if (cx > right) right = cx;
                    if (cy > bottom) bottom = cy;

                    for (int ny = Math.max(0, cy - 1); ny <= Math.min(height - 1, cy + 1); ny++) {
                        for (int nx = Math.max(0, cx - 1); nx <= Math.min(width - 1, cx + 1); nx++) {
                            int nIndex = ny * width + nx;
                            if (visited[nIndex] || !mask[nIndex]) {
                                continue;
                            }
                            visited[nIndex] = true;
                            queue.add(nIndex);
                        }
                    }
                }

                int w = right - left + 1;
                int h = bottom - top + 1;
                if (area >= minArea && w >= minRun && h >= minHeight && w <= maxWidth) {
                    // The inclusive maxima become exclusive Rect edges by adding 1.
                    boxes.add(makeRect(left, top, right + 1, bottom + 1, width, height));
                }
            }
        }

        return boxes;
    }

    /**
     * Returns only the box list of detectFrames, which is the result's own copy.
     */
    public static List getBoxes(Bitmap bitmap, int padding) {
        return detectFrames(bitmap, padding).boxes;
    }

    /**
     * Cleans rows startRow..endRow-1 in two passes. The first clears set pixels with fewer than
     * erodeMin set neighbours. The second sets unset pixels with at least dilateMin set neighbours
     * in the eroded result. Each pass reads an array it does not write to, so scan order cannot
     * change the outcome. Rows outside the range are copied unchanged, and invalid input returns
     * the same array.
     */
    public static boolean[] morphFilter(boolean[] mask, int width, int height, int startRow, int endRow, int erodeMin, int dilateMin) {
        if (mask == null || mask.length == 0 || width <= 0 || height <= 0 || endRow <= startRow) {
            return mask;
        }

        boolean[] eroded = mask.clone();
        for (int y = startRow; y < endRow; y++) {
            for (int x = 0; x < width; x++) {
                if (!mask[y * width + x]) {
                    continue;
                }
                if (countNeighbors(mask, width, height, x, y, startRow, endRow) < erodeMin) {
                    eroded[y * width + x] = false;
                }
            }
        }

        boolean[] cleaned = eroded.clone();
        for (int y = startRow; y < endRow; y++) {
            for (int x = 0; x < width; x++) {
                if (eroded[y * width + x]) {
                    continue;
                }
                if (countNeighbors(eroded, width, height, x, y, startRow, endRow) >= dilateMin) {
                    cleaned[y * width + x] = true;
                }
            }
        }

        return cleaned;
    }

    /**
     * Expects boxes sorted by left edge, as selectBoxes passes them. Each run grows to the right
     * while the next box starts no more than 2% of the width past the current right edge and the
     * merge rule holds. Each finished run is widened if needed by expandRect.
     */
    public static List mergeNearby(List boxes, int width, int height, int minRun) {
        if (boxes == null || boxes.size() <= 1 || width <= 0) {
            return boxes == null ? Collections.emptyList() : boxes;
        }

        // Example for width 1000: gapLimit 20, idealWidth 220, maxIdealWidth 300, maxMergedWidth
        // 580. Boxes 0..150 and 160..300 merge because 150 is under 220. A following box 310..600
        // does not merge: both parts are at most 300 wide, but the union of 600 exceeds 580.
        int gapLimit = Math.max(1, Math.round(width * 0.02f));
        int idealWidth = Math.max(minRun, Math.round(width * 0.22f));
        int maxIdealWidth = Math.max(minRun, Math.round(width * 0.30f));
        int maxMergedWidth = Math.max(minRun, Math.round(width * 0.58f));

        List merged = new ArrayList(boxes.size());
        int i = 0;
        while (i < boxes.size()) {
            Rect base = (Rect) boxes.get(i);
            if (base == null) {
                i++;
                continue;
            }

            int left = base.left;
            int right = base.right;
            int top = base.top;
            int bottom = base.bottom;
            i++;

            while (i < boxes.size()) {
                Rect next = (Rect) boxes.get(i);
                if (next == null) {
                    i++;
                    continue;
                }

                // An overlapping box gives a negative difference, which is clamped to a gap of 0.
                int gap = Math.max(0, next.left - right);
                if (gap > gapLimit) {
                    break;
                }

                int leftSegW = Math.max(1, right - left);
                int rightSegW = Math.max(1, next.width());
                int mergedW = Math.max(1, next.right - left);
                boolean fragmentChain = leftSegW < idealWidth || rightSegW < idealWidth;
                boolean shouldMerge = fragmentChain
                        || (leftSegW <= maxIdealWidth && rightSegW <= maxIdealWidth && mergedW <= maxMergedWidth);

                if (!shouldMerge) {
                    break;
                }

                // left stays at the first box's left edge because the input is sorted. Top and
                // bottom grow to cover every merged box.
                right = Math.max(right, next.right);
                top = Math.min(top, next.top);
                bottom = Math.max(bottom, next.bottom);
                i++;
            }

            merged.add(expandRect(left, right, top, bottom, width, height, minRun));
        }

        return merged;
    }

    // For three boxes, joins two adjacent narrow ones when together they match the widest box.
    public static List refineTriple(List boxes, int width, int height, int minRun) {
        if (boxes == null || boxes.size() != 3 || width <= 0) {
            return boxes == null ? Collections.emptyList() : boxes;
        }

        // Works on a copy sorted by left edge, so the caller's list order is left untouched.
        List ordered = new ArrayList(boxes);
        Collections.sort(ordered, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Rect a = (Rect) lhs;
                Rect b = (Rect) rhs;
                return Integer.compare(a.left, b.left);
            }
        });

        int[] widths = new int[] {
                Math.max(1, ((Rect) ordered.get(0)).width()),
                Math.max(1, ((Rect) ordered.get(1)).width()),
                Math.max(1, ((Rect) ordered.get(2)).width())
        };

        // best is the widest box, with ties going to the leftmost. It must reach 30% of the image
        // width, and at least minRun, before any repair is tried.
        int best = 0;
        if (widths[1] > widths[best]) best = 1;
        if (widths[2] > widths[best]) best = 2;

        int bestW = widths[best];
        if (bestW < Math.max(minRun, Math.round(width * 0.30f))) {
            return ordered;
        }

        int leftIdx = -1;
        int rightIdx = -1;
        for (int i = 0; i < 3; i++) {
            if (i == best) continue;
            if (leftIdx < 0) {
                leftIdx = i;
            } else {
                rightIdx = i;
            }
        }

        // The two other boxes must be neighbours in left-to-right order. That holds only when the
        // widest box is first or last.
        if (leftIdx < 0 || rightIdx < 0 || Math.abs(leftIdx - rightIdx) != 1) {
            return ordered;
        }

        int leftW = widths[leftIdx];
        int rightW = widths[rightIdx];
        if (leftW > Math.max(minRun, Math.round(width * 0.20f)) || rightW > Math.max(minRun, Math.round(width * 0.20f))) {
            return ordered;
        }
        if (bestW < Math.round(Math.max(leftW, rightW) * 1.75f)) {
            return ordered;
        }

        // Example for width 1000 and minRun 100, with widths 120, 130, 350 from left to right.
        // Both narrow boxes are at most 200, and 350 is at least round(130 * 1.75) = 228. Their
        // sum of 250 lies within 217..473, so the first two are joined and the 350 box is kept.
        int splitW = leftW + rightW;
        int expectedMin = Math.max(minRun, Math.round(bestW * 0.62f));
        int expectedMax = Math.max(minRun, Math.round(bestW * 1.35f));
        if (splitW < expectedMin || splitW > expectedMax) {
            return ordered;
        }

        int mergedLeft = Math.min(((Rect) ordered.get(leftIdx)).left, ((Rect) ordered.get(rightIdx)).left);
        int mergedRight = Math.max(((Rect) ordered.get(leftIdx)).right, ((Rect) ordered.get(rightIdx)).right);
        int mergedTop = Math.min(((Rect) ordered.get(leftIdx)).top, ((Rect) ordered.get(rightIdx)).top);
        int mergedBottom = Math.max(((Rect) ordered.get(leftIdx)).bottom, ((Rect) ordered.get(rightIdx)).bottom);

        // The widest box and the joined pair are returned in left-to-right order; best is 0 or 2
        // at this point.
        List repaired = new ArrayList(2);
        if (best == 0) {
            repaired.add((Rect) ordered.get(0));
            repaired.add(expandRect(mergedLeft, mergedRight, mergedTop, mergedBottom, width, height, minRun));
            return repaired;
        }

        repaired.add(expandRect(mergedLeft, mergedRight, mergedTop, mergedBottom, width, height, minRun));
        repaired.add((Rect) ordered.get(2));
        return repaired;
    }

    /**
     * Sorts by left edge, merges fragments, repairs a three-box split, keeps the padding widest
     * boxes, and returns them sorted by left edge again. Example: padding 2 with widths 300, 120,
     * 250 keeps the boxes of width 300 and 250.
     */
    public static List selectBoxes(List boxRuns, int width, int height, int minRun, int padding) {
        if (boxRuns == null || boxRuns.isEmpty()) {
            return Collections.emptyList();
        }

        List sorted = new ArrayList(boxRuns);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Rect a = (Rect) lhs;
                Rect b = (Rect) rhs;
                return Integer.compare(a.left, b.left);
            }
        });

        List merged = mergeNearby(sorted, width, height, minRun);
        List triple = refineTriple(merged, width, height, minRun);
        // Sorting by width, widest first, makes the cut below drop the narrowest boxes.
        // Collections.sort is stable, so equal widths keep their left-to-right order.
        Collections.sort(triple, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Rect a = (Rect) lhs;
                Rect b = (Rect) rhs;
                return Integer.compare(b.width(), a.width());
            }
        });
        List chosen = triple;
        if (chosen.size() > padding) {
            chosen = new ArrayList(chosen.subList(0, padding));
        }
        Collections.sort(chosen, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Rect a = (Rect) lhs;
                Rect b = (Rect) rhs;
                return Integer.compare(a.left, b.left);
            }
        });
        return chosen;
    }

    // Heuristic score for a box set: rewards plausible counts, widths and mask coverage.
    public static float scoreGroup(BoxGroup group, int imageWidth, int startRow, int endRow, BinaryMasks masks) {
        List boxes = group == null ? null : group.boxes;
        if (boxes == null || boxes.isEmpty() || imageWidth <= 0) {
            return Float.NEGATIVE_INFINITY;
        }

        int count = boxes.size();

        float ratioToW = 0f;
        float minCoverage = Float.MAX_VALUE;
        float maxCoverage = 0f;
        float darkDensitySum = 0f;
        float brightDensitySum = 0f;
        float minDarkCoverage = Float.MAX_VALUE;
        float minBrightCoverage = Float.MAX_VALUE;

        // Densities are measured over each box's columns but across the band rows
        // startRow..endRow-1, not the box's own rows.
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            Rect r = (Rect) it.next();
            if (r == null || r.width() <= 1) {
                continue;
            }
            float coverage = (float) r.width() / imageWidth;
            ratioToW += r.width();
            maxCoverage = Math.max(maxCoverage, coverage);
            minCoverage = Math.min(minCoverage, coverage);

            float darkCoverage = darkDensity(masks == null ? null : masks.darkMask, imageWidth, r.left, r.right, startRow, endRow);
            darkDensitySum += darkCoverage;
            minDarkCoverage = Math.min(minDarkCoverage, darkCoverage);

            float brightCoverage = brightDensity(masks == null ? null : masks.brightMask, imageWidth, r.left, r.right, startRow, endRow);
            brightDensitySum += brightCoverage;
            minBrightCoverage = Math.min(minBrightCoverage, brightCoverage);
        }

        if (ratioToW <= 0f) {
            return Float.NEGATIVE_INFINITY;
        }

        float coverage = ratioToW / imageWidth;
        // The target total coverage is 0.28 for one box, rises by 0.24 per box and caps at 0.76
        // from three boxes on. The term adds 1.8 at the target and falls to 0 at 0.30 away from
        // it.
        float targetCoverage = Math.min(0.76f, 0.04f + 0.24f * count);
        float score = count * 0.75f;
        // Example: three 200-pixel boxes on width 1000 cover 0.6 against a target of 0.76. That
        // adds 1.8 * (1 - 0.16 / 0.30), about 0.84, on top of 3 * 0.75 = 2.25.
        score += 1.8f * (1f - Math.min(1f, Math.abs(coverage - targetCoverage) / 0.30f));

        // Pairs are rewarded for an average width near 30% of the image and triples for one near
        // 22%. Triples averaging above 30% are also penalised. In the example avgW is 0.2, adding
        // 1.4 * 0.75 = 1.05.
        if (count == 2) {
            float avgW = coverage / count;
            score += 1.8f * (1f - Math.min(1f, Math.abs(avgW - 0.30f) / 0.12f));
        } else if (count == 3) {
            float avgW = coverage / count;
            score += 1.4f * (1f - Math.min(1f, Math.abs(avgW - 0.22f) / 0.08f));
            if (avgW > 0.30f) {
                score -= 1.6f + (avgW - 0.30f) * 8.0f;
            }
        }

        // Penalties apply for any box wider than 78% of the image and, in a triple, when even the
        // narrowest box is wider than 27%.
        if (maxCoverage > 0.78f) {
            score -= 2.5f + (maxCoverage - 0.78f) * 6.0f;
        }
        if (count == 3 && minCoverage > 0.27f) {
            score -= 1.2f + (minCoverage - 0.27f) * 4.0f;
        }

        // Sums the absolute deviation of each width from the mean and divides by the total width.
        // Equal widths earn the full 1.5, and a normalised spread of one third or more earns
        // nothing; the example earns 1.5, for 5.64 so far.
        if (boxes.size() > 1) {
            float mean = ratioToW / boxes.size();
            float variance = 0f;
            for (Iterator it = boxes.iterator(); it.hasNext();) {
                Rect r = (Rect) it.next();
                if (r == null) {
                    continue;
                }
                variance += Math.abs(r.width() - mean);
            }
            float normalized = variance / Math.max(1f, ratioToW);
            score += 1.5f * (1f - Math.min(1f, normalized * 3.0f));
        }

        // The density terms reward average coverage of up to 0.30 bright and 0.24 dark. They
        // penalise the weakest box when its bright coverage falls below 7% or its dark coverage
        // below 5%.
        float avgDarkDensity = darkDensitySum / count;
        float avgBrightDensity = brightDensitySum / count;

        score += 4.0f * Math.min(avgBrightDensity, 0.30f);
        if (minBrightCoverage < 0.07f) {
            score -= (0.07f - minBrightCoverage) * 10.0f;
        }

        score += 6.0f * Math.min(avgDarkDensity, 0.24f);
        if (minDarkCoverage < 0.05f) {
            score -= (0.05f - minDarkCoverage) * 12.0f;
        }

        // detectFrames always scores its group as "frame_boxes", which earns the 1.15 bonus.
        if (group != null && group.label != null) {
            if (group.label.startsWith("frame_")) {
                score += 1.15f;
            }
            if (group.label.startsWith("grid_")) {
                score -= 0.45f;
            }
        }

        return score;
    }

}
