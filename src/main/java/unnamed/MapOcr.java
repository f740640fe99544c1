/*
 * Reads a map name from a tab region of a frame. preprocess crops to the region the language
 * profile supplies for "map", falling back to mapTabRegion. parse logs the OCR text, normalizes it
 * and asks the profile to match it to a map. There is no color gate, and no state is kept between
 * frames.
 */
package unnamed;

import android.graphics.Bitmap;

public final class MapOcr extends OcrRecognizer {

    public static final class MapResult {
        public final String mapName;
        public final String canonicalId;
        public final String rawText;

        public MapResult(String mapName, String canonicalId, String rawText) {
            this.mapName = mapName;
            this.canonicalId = canonicalId;
            // A null rawText becomes empty. mapName and canonicalId keep whatever they are given,
            // null included.
            this.rawText = rawText == null ? "" : rawText;
        }

        @Override
        public String toString() {
            return "MapResult{mapName=\'" + mapName + "\', canonicalId=\'" + canonicalId + "\', rawText=\'" + rawText + "\'}";
        }
    }

    public static final RegionConfig mapTabRegion = RegionConfig.of(
        "map_tab",
        0.79f,
        0.75f,
        1.00f,
        0.83f
    );

    public final LanguageProfile host;
    public final RegionConfig region;

    public MapOcr(LanguageProfile host) {
        super("DeltaMapOcr", host);
        this.host = host;
        region = host.getRegion("map", mapTabRegion);
    }

    @Override
    public Bitmap preprocess(Bitmap bitmap) {
        return region.crop(bitmap, getTag());
    }

    @Override
    public MapResult parse(String str) {
        AppLogger.info("DeltaMapOcr", str);
        return parseMap(str, host);
    }

    public static MapResult parseMap(String text, LanguageProfile host) {
        String line = host.normalize(text);
        // Empty normalized text returns null. Otherwise the result is whatever host.matchMap
        // returns for the line.
        if (isNullOrEmpty(line)) return null;

        return host.matchMap(line);
    }
}
