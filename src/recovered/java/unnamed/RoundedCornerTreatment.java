/*
 * Corner treatment that draws a circular arc whose radius is scaled by the interpolation factor.
 */
package unnamed;

public class RoundedCornerTreatment extends CornerTreatment {
    public float cornerSize;

    public RoundedCornerTreatment() {
        this.cornerSize = -1.0f;
    }

    @Override
    public void drawCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
        // The path starts at (0, radius·interpolation), and the arc starts at 180° and sweeps
        // angle degrees inside a square of side 2·radius·interpolation. An interpolation of 0
        // shrinks the corner to a point.
        shapePath.reset(0.0f, radius * interpolation, 180.0f, 180.0f - angle);
        shapePath.addArc(0.0f, 0.0f, radius * 2.0f * interpolation, radius * 2.0f * interpolation, 180.0f, angle);
    }
}
