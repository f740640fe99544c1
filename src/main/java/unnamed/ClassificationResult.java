package unnamed;

/** Best class of an image classification, its confidence and the inference time in ms. */
public final class ClassificationResult {
    public final int classIndex;
    public final float confidence;
    public final long elapsedMs;

    public ClassificationResult(int classIndex, float confidence, long elapsedMs) {
        this.classIndex = classIndex;
        this.confidence = confidence;
        this.elapsedMs = elapsedMs;
    }
}
