/*
 * Value object holding a config label, model directory, language hint and background low-latency
 * flag, exposed through TextRecognizerOptionsBase getters. equals reads the other side through
 * those getters, so it can match any TextRecognizerOptionsBase with the same four values; hashCode
 * mixes the same fields so equal objects hash alike.
 */
package unnamed;

/**
 * Options for the text recognizer.
 *
 */
public final class TextRecognizerOptions extends TextRecognizerOptionsBase {

    public final String configLabel;

    public final String modelDir;

    public final String languageHint;

    public final boolean enableLowLatencyInBackground;

    /**
     * equals, hashCode and the getters' callers rely on the three strings being non-null, since
     * equals and hashCode call methods on them.
     */
    public TextRecognizerOptions(
            String configLabel,
            String modelDir,
            String languageHint,
            boolean enableLowLatencyInBackground,
            TextRecognizerOptionsMarker marker) {
        this.configLabel = configLabel;
        this.modelDir = modelDir;
        this.languageHint = languageHint;
        this.enableLowLatencyInBackground = enableLowLatencyInBackground;
    }

    @Override
    public final String getConfigLabel() {
        return this.configLabel;
    }

    @Override
    public final String getLanguageHint() {
        return this.languageHint;
    }

    @Override
    public final String getModelDir() {
        return this.modelDir;
    }

    @Override
    public final boolean isEnableLowLatencyInBackground() {
        return this.enableLowLatencyInBackground;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TextRecognizerOptionsBase) {
            TextRecognizerOptionsBase other = (TextRecognizerOptionsBase) obj;
            // Strings compare by content; the boolean compares by value, and any mismatch ends the
            // check early.
            return this.configLabel.equals(other.getConfigLabel())
                    && this.modelDir.equals(other.getModelDir())
                    && this.languageHint.equals(other.getLanguageHint())
                    && this.enableLowLatencyInBackground == other.isEnableLowLatencyInBackground();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.configLabel.hashCode();
        int hashCode2 = this.modelDir.hashCode();
        // The value is (((h1 ^ 1000003) * 1000003 ^ h2) * 1000003 ^ h3) * 1000003, with int
        // overflow wrapping silently.
        int result =
                ((((hashCode ^ 1000003) * 1000003) ^ hashCode2) * 1000003 ^ this.languageHint.hashCode()) * 1000003;
        // The flag adds 1231 when true and 1237 when false, the values Boolean.hashCode uses; for
        // example, a result of 0 with the flag true gives 1231.
        return (true != this.enableLowLatencyInBackground ? 1237 : 1231) ^ result;
    }

    @Override
    public final String toString() {
        String configLabel = this.configLabel;
        String modelDir = this.modelDir;
        String languageHint = this.languageHint;
        boolean enableLowLatencyInBackground = this.enableLowLatencyInBackground;
        StringBuilder sb = new StringBuilder();
        sb.append("VkpTextRecognizerOptions{configLabel=");
        sb.append(configLabel);
        sb.append(", modelDir=");
        sb.append(modelDir);
        sb.append(", languageHint=");
        sb.append(languageHint);
        sb.append(", enableLowLatencyInBackground=");
        sb.append(enableLowLatencyInBackground);
        sb.append("}");
        return sb.toString();
    }
}
