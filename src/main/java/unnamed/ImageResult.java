package unnamed;

/**
 * Result of one serialized QNN image inference: the best class and its calibrated confidence, the
 * output tensor shape (attributes × anchors, class count), the native inference time, the output
 * layout (1 = anchors first) and the raw confidence.
 */
public final class ImageResult {
    /** Calibrated confidence from which a prediction counts as recognized. */
    public static final float CONFIDENT_THRESHOLD = 0.5f;

    public final int classId;
    public final float confidence;
    public final int attrs;
    public final int anchors;
    public final int classes;
    public final int inferMs;
    public final int layoutMode;
    public final float rawConfidence;

    public ImageResult(int classId, float confidence, int attrs, int anchors, int classes, int inferMs,
                       int layoutMode, float rawConfidence) {
        this.classId = classId;
        this.confidence = confidence;
        this.attrs = attrs;
        this.anchors = anchors;
        this.classes = classes;
        this.inferMs = inferMs;
        this.layoutMode = layoutMode;
        this.rawConfidence = rawConfidence;
    }

    public boolean isConfident() {
        return classId >= 0 && confidence >= CONFIDENT_THRESHOLD;
    }
}
