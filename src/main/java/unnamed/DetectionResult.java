package unnamed;

import java.util.List;

/** Result of one detector run: native inference time in ms and the boxes found. */
public class DetectionResult {
    public final long nativeMs;
    public final List<DetectionBox> detections;

    public DetectionResult(long nativeMs, List<DetectionBox> detections) {
        this.nativeMs = nativeMs;
        this.detections = detections;
    }
}
