/*
 * Subclass of OcrRecognizer. The constructor takes the clock region from the language profile's
 * "matchStart" entry, preprocess crops each frame to it, and parse turns the recognized text into
 * a duration in seconds.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the match clock ("mm:ss") shown when a match starts; its value is the match length.
 */
public final class MatchStartOcr extends OcrRecognizer {

    public static final class MatchStartResult {
        public final int totalSeconds;

        public MatchStartResult(int totalSeconds) {
            this.totalSeconds = totalSeconds;
        }

        @Override
        public String toString() {
            return "MatchStartResult{totalSeconds=" + totalSeconds + "}";
        }
    }

    /**
     * Used only when the profile defines no "matchStart" region.
     */
    public static final RegionConfig clockRegion = RegionConfig.of("match_clock", 0.40f, 0.0f, 0.60f, 0.08f);
    /**
     * Accepts an ASCII or a full-width colon. find() takes the first match anywhere in the text.
     */
    public static final Pattern CLOCK_PATTERN = Pattern.compile("(\\d{1,2})[:：](\\d{2})");

    public final LanguageProfile host;
    public final RegionConfig region;

    public MatchStartOcr(LanguageProfile host) {
        super("DeltaMatchStartOcr", host);
        this.host = host;
        region = host.getRegion("matchStart", clockRegion);
    }

    @Override
    public Bitmap preprocess(Bitmap bitmap) {
        return region.crop(bitmap, getTag());
    }

    @Override
    public MatchStartResult parse(String text) {
        if (isNullOrEmpty(text)) return null;
        // Spaces are removed first, so a reading like "12 : 30" still matches.
        Matcher matcher = CLOCK_PATTERN.matcher(text.replace(" ", ""));
        if (!matcher.find()) return null;
        // For example, "12:30" gives 12 * 60 + 30 = 750 seconds.
        int seconds = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        // Only a clock of a plausible match length (1 to 60 minutes) starts a match.
        if (seconds < 60 || seconds > 3600) return null;
        AppLogger.info("DeltaMatchStartOcr", text);
        return new MatchStartResult(seconds);
    }
}
