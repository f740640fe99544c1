/*
 * Reads a text label from a cropped region of a bitmap with OCR and turns it into a result object.
 * The region comes from the language profile under the key sod and falls back to defaultConfig.
 * preprocess crops the image to that region. parse logs the recognized text, extracts text through
 * the profile, corrects commonly misread characters and lets the profile build the result.
 */
package unnamed;

import android.graphics.Bitmap;

public final class SodOcrEngine extends OcrRecognizer {

    public static final class SodResult {
        public final String sodName;
        public final String canonicalId;
        public final String rawText;

        public SodResult(String sodName, String canonicalId, String rawText) {
            this.sodName = sodName;
            this.canonicalId = canonicalId;
            // A null raw text is stored as an empty string, so toString and readers never see null
            // in this field.
            this.rawText = rawText == null
                ? ""
                : rawText;
        }

        @Override
        public String toString() {
            return "SODResult{" +
                "sodName='" + sodName + '\'' +
                ", canonicalId='" + canonicalId + '\'' +
                ", rawText='" + rawText + '\'' +
                '}';
        }
    }

    public static final RegionConfig defaultConfig = RegionConfig.of("sod_tab", 0.033f, 0.01f, 0.15f, 0.07f);

    public final LanguageProfile client;

    public final RegionConfig sodConfig;

    public SodOcrEngine(LanguageProfile client) {
        super("DeltaSODOcr", client);
        this.client = client;
        sodConfig = client.getRegion("sod", defaultConfig);
    }

    @Override
    public Bitmap preprocess(Bitmap original) {
        return sodConfig.crop(original, getTag());
    }

    @Override
    public SodResult parse(String text) {
        AppLogger.info("DeltaSODOcr", text);
        return parseSod(text, client);
    }

    public static SodResult parseSod(String text, LanguageProfile client) {
        String extract = client.extract(text);
        // Null or empty extracted text yields a null result rather than a result object.
        if (isNullOrEmpty(extract)) {
            return null;
        }
        return normalizeText(extract, client);
    }

    // 修正 OCR 常见的误识别字符
    public static SodResult normalizeText(String text, LanguageProfile client) {
        return client.wrap(text
            .replace("讲", "活")
            .replace("勒", "勤")
            .replace("動", "勤")
            .replace("人世", "药"));
    }
}
