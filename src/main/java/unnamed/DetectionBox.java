package unnamed;

/**
 * One detector box in image pixels: class id, score, edges and centre. The native detector gives
 * the same eight values per box (classId, score, left, top, right, bottom, centerX, centerY).
 */
public class DetectionBox {
    /** Class names of the stage-1 detector, indexed by class id (callers show "class" + id past the end). */
    public static final String[] CLASS_NAMES = new String[0];

    public final int classId;
    public final float score;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final float centerX;
    public final float centerY;

    public DetectionBox(int classId, float score, float left, float top, float right, float bottom,
                        float centerX, float centerY) {
        this.classId = classId;
        this.score = score;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.centerX = centerX;
        this.centerY = centerY;
    }
}
