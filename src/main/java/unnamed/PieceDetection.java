package unnamed;

/**
 * One piece the detector reports for a frame: class-0 OCR text ("class0 ...", group "text") or a
 * stage-2 classified unit (label = unit name, group "board"/"bench"). stableKey is the tracker key.
 */
public class PieceDetection {
    public final float score;
    public final int classId;
    public final String label;
    public final String group;
    public String stableKey;
    /** Star level of a stage-2 unit (1-4), 0 when not known. */
    public int stars;

    public PieceDetection(float score, int classId, String label, String group) {
        this.score = score;
        this.classId = classId;
        this.label = label;
        this.group = group;
    }
}
