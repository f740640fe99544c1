package unnamed;

/**
 * One OCR-read slot of the augment (hex/rune) choice panel. index is 1-based; source is "KNOWN"
 * when the text matched the dictionary, else "INVALID_OCR" or "DICTIONARY_MISS".
 */
public class AugmentSlot {
    public final int index;
    public final String ocrText;
    public final String label;
    public final String canonicalName;
    public final String displayName;
    public final String source;
    public final String augmentKey;

    public AugmentSlot(int index, String ocrText, String label, String canonicalName, String displayName,
                       String source, String augmentKey) {
        this.index = index;
        this.ocrText = ocrText;
        this.label = label;
        this.canonicalName = canonicalName;
        this.displayName = displayName;
        this.source = source;
        this.augmentKey = augmentKey;
    }

    public boolean isKnown() {
        return "KNOWN".equals(source);
    }
}
