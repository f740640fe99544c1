/*
 * Reads an in-game profit figure from a screenshot: preprocess crops the image to a configured
 * region, and parse turns the recognized text into a ProfitResult. Parsing first normalizes the
 * text through the LanguageProfile and requires the profile's validator to accept it. It then
 * takes the first number with an optional suffix, scales it by k, m or b, and builds a display
 * string whose style depends on whether the profile is English. Text that fails these checks
 * yields null instead of a result.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameProfitOcr extends OcrRecognizer {
    /**
     * Group 1 takes a run of digits, ASCII or full-width commas and dots, and group 2 an optional
     * single k, m or b after optional whitespace. extractNumber and extractUnit each run their own
     * first find() of this pattern, so both read the same match.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("([\\d,，.．]+)\\s*([kKmMbB]?)");
    /**
     * Built-in region handed to host.getRegion under the key "gameProfit".
     */
    public static final RegionConfig PROFIT_CONFIG = RegionConfig.of(
            "game_profit",
            0.03f,
            0.15f,
            0.16f,
            0.28f
    );
    /**
     * Resolved once in the constructor; preprocess crops every source bitmap with this region.
     */
    public final RegionConfig config;
    public final LanguageProfile host;

    /**
     * value is the int-cast amount and convertedValue the full double; any null string passed in
     * is stored as an empty string.
     */
    public static final class ProfitResult {
        public final int value;
        public final double convertedValue;
        public final String unit;
        public final String displayText;
        public final String rawText;

        public ProfitResult(int value, double convertedValue, String unit, String displayText, String rawText) {
            this.value = value;
            this.convertedValue = convertedValue;
            this.unit = unit != null ? unit : "";
            this.displayText = displayText != null ? displayText : "";
            this.rawText = rawText != null ? rawText : "";
        }

        @Override
        public String toString() {
            return "ProfitResult{value=" + this.value +
                    ", convertedValue=" + this.convertedValue +
                    ", unit='" + this.unit + '\'' +
                    ", displayText='" + this.displayText + '\'' +
                    ", rawText='" + this.rawText + '\'' +
                    '}';
        }
    }

    public GameProfitOcr(LanguageProfile host) {
        super("DeltaGameProfitOcr", host);
        this.host = host;
        this.config = host.getRegion("gameProfit", PROFIT_CONFIG);
    }

    @Override
    public Bitmap preprocess(Bitmap source) {
        return this.config.crop(source, getTag());
    }

    @Override
    public ProfitResult parse(String text) {
        return parseProfit(text, this.host);
    }

    public static ProfitResult parseProfit(String text, LanguageProfile host) {
        if (OcrRecognizer.isNullOrEmpty(text)) return null;
        String normalized = host.normalizeInput(text);
        if (!host.getValidator().matches(normalized)) return null;
        double value = extractNumber(normalized);
        String unit = extractUnit(normalized);
        double converted = applyUnitMultiplier(value, unit);
        String display = formatDisplay(converted, unit, host);
        if (converted < 0) return null;
        // The int cast drops fractions and saturates at Integer.MAX_VALUE, so "3b" gives value
        // 2147483647 while convertedValue keeps 3.0E9.
        return new ProfitResult((int) converted, converted, unit, display, text);
    }

    private static double applyUnitMultiplier(double value, String unit) {
        if (unit == null || unit.isEmpty()) return value;
        switch (unit.toLowerCase()) {
            case "k": return value * 1000.0;
            case "m": return value * 1_000_000.0;
            case "b": return value * 1_000_000_000.0;
            default: return value;
        }
    }

    /**
     * English profiles pick the unit from the converted size alone, e.g. 2,500,000 becomes "2.5M".
     * Other profiles use 万/亿: without a suffix the thresholds are 1e4 and 1e8, but with a suffix
     * the suffix chooses the unit whatever the size, so "5k" shows "0.5万", "1.5m" shows "150万" and
     * "2b" shows "20.0亿".
     */
    private static String formatDisplay(double value, String unit, LanguageProfile host) {
        if (host.isEnglish()) {
            if (value >= 1e9) return String.format(Locale.US, "%.1fB", value / 1e9);
            if (value >= 1e6) return String.format(Locale.US, "%.1fM", value / 1e6);
            if (value >= 1e3) return String.format(Locale.US, "%.1fK", value / 1e3);
            return String.format(Locale.US, "%.0f", value);
        }
        if (unit == null || unit.isEmpty()) {
            if (value >= 1e8) return String.format("%.2f亿", value / 1e8);
            if (value >= 1e4) return String.format("%.1f万", value / 1e4);
            return String.format("%.0f", value);
        }
        switch (unit.toLowerCase()) {
            case "k": return String.format("%.1f万", value / 10_000.0);
            case "m": return String.format("%.0f万", value / 10_000.0);
            case "b": return String.format("%.1f亿", value / 100_000_000.0);
            default:
                if (value >= 1e8) return String.format("%.2f亿", value / 1e8);
                if (value >= 1e4) return String.format("%.1f万", value / 1e4);
                return String.format("%.0f", value);
        }
    }

    /**
     * Drops both comma kinds and maps the full-width dot to '.', so "1，234．5" parses as 1234.5.
     * Returns 0 when nothing matches, and also for a run Double rejects such as "1.2.3"; only that
     * second case is logged.
     */
    public static double extractNumber(String text) {
        Matcher matcher = NUMBER_PATTERN.matcher(text);
        if (matcher.find()) {
            String numberStr = matcher.group(1).replace(",", "")
                    .replace("，", "")
                    .replace("．", ".");
            try {
                return Double.parseDouble(numberStr);
            } catch (NumberFormatException e) {
                AppLogger.warning("DeltaGameProfitOcr", "Parse game profit failed: " + text);
            }
        }
        return 0;
    }

    /**
     * Group 2 is optional but always takes part in the match, so a number with no suffix gives an
     * empty string, the same as when nothing matches.
     */
    public static String extractUnit(String text) {
        Matcher matcher = NUMBER_PATTERN.matcher(text);
        if (matcher.find()) return matcher.group(2);
        return "";
    }
}
