package unnamed;

public class ArcShape extends ShapeBase {
    public float fraction = -1.0f;

    @Override
    public void draw(ShapePath shapePath, float angle, float interpolation, float radius) {
        // Start at (0, radius * interpolation) with angles 180 and 180 - angle
        shapePath.o(0.0f,  interpolation * radius, 180.0f, 180.0f - angle);

        // X coordinate of the line's end point
        double radians1 = Math.toRadians(angle);
        float sin1 = (float) (Math.sin(radians1) * radius * interpolation);

        // Y coordinate of the line's end point
        double radians2 = Math.toRadians(90.0f - angle);
        // sin(90 - angle) equals cos(angle); with angle 0 the line ends at (0, radius *
        // interpolation).
        float sin2 = (float) (Math.sin(radians2) * radius * interpolation);

        shapePath.lineTo(sin1, sin2);
    }
}
