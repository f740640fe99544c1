/*
 * Identifies which augment icon a bitmap shows by grayscale template matching with OpenCV. The
 * constructor initialises OpenCV and loads one template per entry of a tab-separated asset list.
 * Each template stores several center-cropped 64x64 versions of its image, and these mats stay in
 * candidates until releaseTemplates(). match() converts the input to gray and first tries a fixed
 * 70% center crop against each template's first scale. If that winner is not clear enough, it
 * retries with a 90% center square resized larger and compared against every scale, then turns the
 * ranked candidates into a MatchResult that names a winner only when accepted.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.LinkedHashMap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Size;
import org.opencv.core.Rect;

public final class RuneAugmentMatcher {

    /**
     * Center-crop fractions applied to each template image; index 0 (0.70) equals the crop
     * preprocess() uses, so the fixed route compares crops of the same proportion.
     */
    public static final float[] SCALES = {0.70f, 0.80f, 0.90f, 1.0f};
    /**
     * Side length for the aligned route's input; it rounds to 82, which is larger than the
     * 64-pixel templates, so matchTemplate slides them over a 19x19 grid of positions.
     */
    public static final int TEMPLATE_SIZE = Math.round(82.28571f);

    /**
     * False when OpenCV failed to initialise; then no templates are loaded and match() returns
     * null for every call.
     */
    public final boolean opencvReady;
    public final BuildInfo config;
    /**
     * Loaded templates in list-file order; each one owns native mats that are freed only by
     * releaseTemplates().
     */
    public final List<Template> candidates = new ArrayList<>();

    public RuneAugmentMatcher(Context context) {
        this(context, ModelPathResolver.defaultBuild());
    }

    public RuneAugmentMatcher(Context context, BuildInfo config) {
        // A null config is replaced here, before loadAugmentNames() reads config.augmentFile.
        this.config = config == null ? ModelPathResolver.defaultBuild() : config;
        opencvReady = OpenCVLoader.initDebug();
        if (!opencvReady) {
            AppLogger.error("RuneAugmentMatcher", "OpenCV init failed");
            return;
        }
        // A null context skips loading, which leaves candidates empty, so match() returns null.
        loadTemplates(context == null ? null : context.getApplicationContext());
    }

    /**
     * Each call appends to candidates without clearing it. Files that fail to open are logged and
     * skipped, and images that fail to decode are skipped without a log.
     */
    public final void loadTemplates(Context context) {
        if (context == null) {
            return;
        }
        Map<String, String> augmentNames = loadAugmentNames(context);
        for (Map.Entry<String, String> entry : augmentNames.entrySet()) {
            String filename = entry.getKey();
            String label = entry.getValue();
            String path = "augments/" + filename;
            // Template images are read from the augments asset folder under the file names from
            // the list file.
            try (InputStream inputStream = context.getAssets().open(path)) {
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                if (bmp == null) {
                    continue;
                }

                Mat argb = new Mat();
                Mat gray = new Mat();
                List<Mat> mats = new ArrayList<>(SCALES.length);
                boolean stored = false;
                try {
                    Utils.bitmapToMat(bmp, argb);
                    convertToGray(argb, gray);
                    if (!gray.empty()) {
                        // Builds one 64x64 mat per scale, in SCALES order; e.g. a 100x100 icon at
                        // 0.80 is cropped to 80x80 at (10,10) and then shrunk to 64x64.
                        for (float scale : SCALES) {
                            Mat scaled = new Mat();
                            mats.add(scaled);
                            resizeTemplate(gray, scaled, scale);
                        }
                    }
                    // A gray image that came out empty yields no mats, and that icon gets no
                    // template.
                    if (!mats.isEmpty()) {
                        candidates.add(new Template(filename, label, mats));
                        stored = true;
                    }
                } finally {
                    // Scaled mats handed to a template stay alive until releaseTemplates()
                    if (!stored) {
                        for (Mat mat : mats) {
                            mat.release();
                        }
                    }
                    // Intermediate mats and the bitmap are freed whether or not a template was
                    // stored, because only the scaled mats are kept.
                    gray.release();
                    argb.release();
                    bmp.recycle();
                }
            } catch (IOException e) {
                AppLogger.warning("RuneAugmentMatcher", "template load skipped: " + path, e);
            }
        }

        AppLogger.info("RuneAugmentMatcher", String.format(Locale.US, "loaded augment templates: %d", candidates.size()));
    }

    /**
     * Parses the list file into an insertion-ordered map from file name to display name. Blank
     * lines, lines with fewer than three columns and rows with an empty name are skipped. A
     * repeated file name keeps its first position but takes the later display name. On a read
     * error, the entries parsed so far are returned.
     */
    public final Map<String, String> loadAugmentNames(Context context) {
        Map<String, String> names = new LinkedHashMap<>();
        try (InputStream inputStream = context.getAssets().open(config.augmentFile);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Tab-separated: the second column is the file name, the third the display name
                String[] parts = line.split("\t");
                if (parts.length < 3) {
                    continue;
                }
                String filename = parts[1] == null ? "" : parts[1].trim();
                String zhName = parts[2] == null ? "" : parts[2].trim();
                if (!filename.isEmpty() && !zhName.isEmpty()) {
                    names.put(filename, zhName);
                }
            }
        } catch (IOException e) {
            AppLogger.error("RuneAugmentMatcher", "loadAugmentNames failed: " + config.augmentFile, e);
        }
        return names;
    }

    /**
     * Returns null when OpenCV is unavailable, the bitmap is missing or recycled, no templates are
     * loaded, conversion yields an empty mat, or any error is thrown. Otherwise it returns a
     * MatchResult whose accepted flag tells whether name and label are set.
     */
    public MatchResult match(Bitmap bmp) {
        if (!opencvReady || bmp == null || bmp.isRecycled() || candidates.isEmpty()) {
            return null;
        }
        Mat argb = new Mat();
        Mat gray = new Mat();
        Mat roi = new Mat();
        Mat normalized = new Mat();
        try {
            Utils.bitmapToMat(bmp, argb);
            if (argb.empty()) {
                return null;
            }

            convertToGray(argb, gray);
            if (gray.empty()) {
                return null;
            }

            preprocess(gray, roi);
            // This local list shadows the template field of the same name.
            List<Candidate> candidates = scoreAll(roi, false);
            // Fixed route: the 64x64 roi against each 64x64 first-scale template gives a single
            // correlation value per template. It is accepted at a score of 0.48 or more with a
            // lead of 0.08.
            if (isUnambiguous(candidates, 0.48, 0.08)) {
                return buildResult(candidates, true, "fixed");
            }

            // Fall back to a centered square crop matched against every template scale
            centerSquareResize(gray, normalized);
            // The aligned route keeps each template's best score over all scales and needs the
            // stricter 0.62 score and 0.1 lead.
            candidates = scoreAll(normalized, true);
            boolean accepted = isUnambiguous(candidates, 0.62, 0.1);
            return buildResult(candidates, accepted, "aligned");
        } catch (Throwable ex) {
            AppLogger.error("RuneAugmentMatcher", "match failed", ex);
        } finally {
            // All four working mats are released on every exit, including the early returns and
            // caught errors.
            normalized.release();
            roi.release();
            gray.release();
            argb.release();
        }
        return null;
    }

    /**
     * RGBA from Utils.bitmapToMat and RGB both become one channel, and any other channel count is
     * copied as is. A null or empty source leaves dst untouched, which callers detect through
     * dst.empty().
     */
    public final void convertToGray(Mat src, Mat dst) {
        if (src == null || dst == null || src.empty()) {
            return;
        }
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGBA2GRAY);
        } else if (src.channels() == 3) {
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
        } else {
            src.copyTo(dst);
        }
    }

    /**
     * Uses the same 0.70 crop as SCALES[0], so the fixed route lines up with each template's first
     * mat.
     */
    public final void preprocess(Mat gray, Mat roi) {
        resizeTemplate(gray, roi, 0.70f);
    }

    /**
     * Center-crops the given fraction and resizes it to 64x64 with area interpolation; if no crop
     * comes back, it resizes the whole image instead.
     */
    public final void resizeTemplate(Mat gray, Mat scaled, float percent) {
        if (gray == null || scaled == null || gray.empty()) {
            return;
        }
        Mat cropped = centerCrop(gray, percent);
        try {
            if (cropped == null || cropped.empty()) {
                Imgproc.resize(gray, scaled, new Size(64.0, 64.0), 0, 0, Imgproc.INTER_AREA);
            } else {
                Imgproc.resize(cropped, scaled, new Size(64.0, 64.0), 0, 0, Imgproc.INTER_AREA);
            }
        } finally {
            // centerCrop returns an independent clone, so it is released here.
            if (cropped != null) {
                cropped.release();
            }
        }
    }

    public final void centerSquareResize(Mat gray, Mat normalized) {
        // The square side is 90% of the shorter edge; e.g. a 200x120 image gives side 108 at x 46,
        // y 6, which is then resized to TEMPLATE_SIZE.
        int squareLength = Math.max(1, Math.round(Math.min(gray.cols(), gray.rows()) * 0.90f));
        Mat square = new Mat(gray, new Rect(
                (gray.cols() - squareLength) / 2,
                (gray.rows() - squareLength) / 2,
                squareLength,
                squareLength
        ));
        try {
            Imgproc.resize(square, normalized, new Size(TEMPLATE_SIZE, TEMPLATE_SIZE), 0, 0, Imgproc.INTER_AREA);
        } finally {
            square.release();
        }
    }

    /**
     * Returns a new mat that owns its data, or null for null or empty input. Images one pixel wide
     * or high are cloned whole.
     */
    public final Mat centerCrop(Mat src, float percent) {
        if (src == null || src.empty()) {
            return null;
        }

        int frameWidth = src.cols();
        int frameHeight = src.rows();
        if (frameWidth <= 1 || frameHeight <= 1) {
            return src.clone();
        }

        // The crop size is the fraction of each side, at least 1 and at most the frame; e.g.
        // 100x50 at 0.70 gives 70x35 at offset (15, 7).
        int cropWidth = Math.max(1, Math.round(frameWidth * percent));
        int cropHeight = Math.max(1, Math.round(frameHeight * percent));
        cropWidth = Math.min(cropWidth, frameWidth);
        cropHeight = Math.min(cropHeight, frameHeight);

        int x = Math.max(0, (frameWidth - cropWidth) / 2);
        int y = Math.max(0, (frameHeight - cropHeight) / 2);
        // Clamps again so the rect stays inside the frame.
        cropWidth = Math.min(cropWidth, frameWidth - x);
        cropHeight = Math.min(cropHeight, frameHeight - y);

        if (cropWidth <= 0 || cropHeight <= 0) {
            return src.clone();
        }

        Mat cropped = new Mat(src, new Rect(x, y, cropWidth, cropHeight));
        try {
            // The sub-mat shares the source's pixels, so a clone is returned and the view is
            // released.
            return cropped.clone();
        } finally {
            cropped.release();
        }
    }

    /**
     * Scores every template against roi and sorts the results in descending order. Without
     * multiScale only mats[0] is tried; with it, the best score over all scales is kept. Both size
     * fields are filled with a fixed 64.
     */
    public final List<Candidate> scoreAll(Mat roi, boolean multiScale) {
        List<Candidate> results = new ArrayList<>(candidates.size());
        for (Template template : candidates) {
            double score = matchScore(roi, template.mats.get(0));
            if (multiScale) {
                for (int i = 1; i < template.mats.size(); i++) {
                    score = Math.max(score, matchScore(roi, template.mats.get(i)));
                }
            }
            results.add(new Candidate(template.label, template.name, score, 64, 64));
        }
        results.sort((a, b) -> Double.compare(b.score, a.score));
        return results;
    }

    /**
     * Takes the highest normalized correlation over all placements of template on roi, so roi must
     * be at least as large as template in both dimensions. NaN or infinite values become 0.0, so
     * sorting and thresholds see only finite numbers.
     */
    public final double matchScore(Mat roi, Mat template) {
        Mat result = new Mat();
        try {
            Imgproc.matchTemplate(roi, template, result, Imgproc.TM_CCOEFF_NORMED);
            double v = Core.minMaxLoc(result).maxVal;
            return Double.isNaN(v) || Double.isInfinite(v) ? 0.0 : v;
        } finally {
            result.release();
        }
    }

    // The best candidate must reach minScore and lead the next different name by minGap
    public final boolean isUnambiguous(List<Candidate> candidates, double minScore, double minGap) {
        // Candidates that share the top name are skipped; e.g. scores A 0.70, A 0.65, B 0.55 with
        // gap 0.08 compare 0.70 with 0.55 and pass. If every entry has the top name, the check
        // passes on score alone.
        if (candidates.isEmpty() || candidates.get(0).score < minScore) {
            return false;
        }
        Candidate top = candidates.get(0);
        for (int i = 1; i < candidates.size(); i++) {
            Candidate current = candidates.get(i);
            if (!top.name.equals(current.name)) {
                return top.score - current.score >= minGap;
            }
        }
        return true;
    }

    /**
     * Logs the first three candidates with the route and acceptance, then fills name and label
     * from the best candidate only when accepted. The best score is reported even when rejected,
     * and 0.0 when the list is empty.
     */
    public final MatchResult buildResult(List<Candidate> candidates, boolean accepted, String route) {
        List<Candidate> top = topCandidates(candidates);
        AppLogger.info("RuneAugmentMatcher",
                "augment top candidates: " + formatCandidates(top)
                        + ", route=" + route
                        + ", accepted=" + accepted);
        Candidate best = candidates.isEmpty() ? null : candidates.get(0);
        return new MatchResult(
                accepted && best != null ? best.name : null,
                accepted && best != null ? best.label : null,
                best == null ? 0.0 : best.score,
                top,
                accepted
        );
    }

    /**
     * Copies at most the first three entries of the already sorted list.
     */
    public final List<Candidate> topCandidates(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        int size = Math.min(3, candidates.size());
        List<Candidate> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(candidates.get(i));
        }
        return out;
    }

    /**
     * Formats entries as name=score with four decimals, joined by commas, for the log line.
     */
    public final String formatCandidates(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < candidates.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            Candidate candidate = candidates.get(i);
            builder.append(candidate.name)
                    .append("=")
                    .append(String.format(Locale.US, "%.4f", candidate.score));
        }
        return builder.toString();
    }

    /**
     * Frees every template mat and empties the list; afterwards match() returns null until
     * templates are loaded again.
     */
    public void releaseTemplates() {
        for (Template template : candidates) {
            for (Mat mat : template.mats) {
                mat.release();
            }
        }
        candidates.clear();
    }

    public static final class Template {
        public final String name;
        public final String label;
        /**
         * One 64x64 gray mat per entry of SCALES, in the same order.
         */
        public final List<Mat> mats;

        public Template(String name, String label, List<Mat> mats) {
            this.name = name;
            this.label = label;
            this.mats = mats;
        }
    }

    /**
     * One ranked entry from scoreAll().
     */
    public static final class Candidate {
        public final String name;
        public final String label;
        public final double score;
        public final int templateSize;
        public final int roiSize;

        public Candidate(String name, String label, double score, int templateSize, int roiSize) {
            this.name = name;
            this.label = label;
            this.score = score;
            this.templateSize = templateSize;
            this.roiSize = roiSize;
        }
    }

    public static final class MatchResult {
        public final String name;
        public final String label;
        public final double score;
        public final List<Candidate> candidates;
        public final boolean accepted;

        public MatchResult(String name, String label, double score, List<Candidate> candidates, boolean accepted) {
            this.name = name;
            this.label = label;
            this.score = score;
            // The candidate list is copied into a new list, or replaced with an empty one when
            // null.
            this.candidates = candidates == null
                    ? Collections.emptyList()
                    : new ArrayList<>(candidates);
            this.accepted = accepted;
        }
    }
}
