/*
 * Reads an equipment value by OCR and switches between two crop regions depending on which layout
 * the recognized text shows. preprocess crops each frame with activeConfig, and parse may then
 * move activeConfig to the other region for the next frame through its callback. A frame that
 * causes a switch returns null, so a result comes only from text in the primary layout with an
 * extractable number.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 装备价值 OCR
 */
public final class EquipmentValueOcr extends OcrRecognizer {

    /**
     * These defaults are used when the profile has no override, and the two differ only in their
     * second and fourth numbers.
     */
    public static final RegionConfig PRIMARY_CONFIG = RegionConfig.of("equipment_value", 0.09F, 0.08F, 0.3F, 0.18F);
    public static final RegionConfig SECONDARY_CONFIG = RegionConfig.of("equipment_value", 0.09F, 0.16F, 0.3F, 0.26F);

    public static final Pattern VALUE_PATTERN = Pattern.compile("");

    public final LanguageProfile ocrSource;
    public final RegionConfig primaryConfig;
    public final RegionConfig secondaryConfig;
    /**
     * preprocess and parse share this mutable crop region. It starts as primaryConfig and is
     * changed only by parse's callback.
     */
    public RegionConfig activeConfig;

    public static final class EquipmentValueResult {
        public final int value;
        public final String rawText;

        /**
         * rawText keeps the text as recognized, before normalization, with null turned into an
         * empty string.
         */
        public EquipmentValueResult(int value, String rawText) {
            this.value = value;
            this.rawText = rawText != null ? rawText : "";
        }

        @Override
        public String toString() {
            return "EquipmentValueResult{" +
                    "value=" + value +
                    ", rawText='" + rawText + '\'' +
                    '}';
        }
    }

    public EquipmentValueOcr(LanguageProfile ocrSource) {
        super("DeltaEquipmentValueOcr", ocrSource);
        this.ocrSource = ocrSource;
        this.primaryConfig = ocrSource.getRegion("equipmentValuePrimary", PRIMARY_CONFIG);
        this.secondaryConfig = ocrSource.getRegion("equipmentValueSecondary", SECONDARY_CONFIG);
        this.activeConfig = primaryConfig;
    }

    @Override
    public Bitmap preprocess(Bitmap processedBitmap) {
        return activeConfig.crop(processedBitmap, getTag());
    }

    @Override
    public EquipmentValueResult parse(String recognizedText) {
        return parseEquipmentValue(recognizedText, ocrSource, new EquipmentValueCallback() {
            @Override
            public void onPrimarySelected() {
                activeConfig = secondaryConfig;
            }

            @Override
            public void onSecondarySelected() {
                activeConfig = primaryConfig;
            }
        });
    }

    public interface EquipmentValueCallback {
        void onPrimarySelected();
        void onSecondarySelected();
    }

    public static EquipmentValueResult parseEquipmentValue(
            String recognizedText, LanguageProfile ocrSource,
            EquipmentValueCallback callback) {
        if (isNullOrEmpty(recognizedText)) {
            return null;
        }

        String clean = ocrSource.normalize(recognizedText);
        LanguageProfile.OcrSettingsReader ui = ocrSource.getSettingsReader();
        // Secondary-layout text switches the crop to secondaryConfig and returns null, and text
        // matching neither layout switches back to primaryConfig. A null callback skips the switch
        // but still returns null.
        if (ui.isSecondaryLayout(clean)) {
            if (callback != null) {
                callback.onPrimarySelected();
            }
            return null;
        }
        if (!ui.isPrimaryLayout(clean)) {
            if (callback != null) {
                callback.onSecondarySelected();
            }
            return null;
        }

        // A negative value is the sentinel from extractValue for no match or a failed parse.
        int value = extractValue(clean);
        if (value < 0) {
            return null;
        }
        return new EquipmentValueResult(value, recognizedText);
    }

    public static int extractValue(String text) {
        Matcher matcher = VALUE_PATTERN.matcher(text);
        if (matcher.find()) {
            // Commas are stripped and further replacements are applied before parsing, and group 2
            // carries the optional unit suffix.
            String numberStr = matcher.group(1).replace(",", "")
                    .replace("", "")
                    .replace("", ".");
            String unit = matcher.group(2);
            try {
                return applyUnit(Integer.parseInt(numberStr), unit);
            } catch (NumberFormatException e) {
                AppLogger.warning("DeltaEquipmentValueOcr", "Parse equipment value failed: " + text);
                return -1;
            }
        }
        return -1;
    }

    /** Scales the value by the multiplier its unit suffix stands for. */
    public static int applyUnit(int value, String unit) {
        // Null or empty units leave the value unscaled. One suffix multiplies by 1000 and another
        // by 1000000, so 12 with the first becomes 12000, and any other suffix returns the value
        // unchanged.
        if (unit == null || unit.isEmpty()) return value;
        String lower = unit.toLowerCase();
        if (lower.equals("")) {
            return value * 1000;
        }
        if (lower.equals("")) {
            return value * 1000000;
        }
        return value;
    }
}
