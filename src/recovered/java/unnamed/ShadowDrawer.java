/*
 * Draws soft shadows on a Canvas with gradients built from one base color at three alpha levels: a
 * linear gradient for rectangles and a radial gradient for arcs. initColors derives the dark, mid
 * and light colors that both draw methods read. The gradient color and stop arrays are static and
 * are refilled on each draw call, so all instances share them. Each draw method saves the canvas,
 * applies the given matrix and restores it afterwards.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class ShadowDrawer {
    public final Path clipPath;
    public final Paint clearPaint;
    public final Paint fillPaint;
    public final Paint shadowPaint;
    public final Paint edgePaint;

    /**
     * Shared scratch arrays; each draw method writes its colors, and for arcs its stops, into them
     * before building a shader.
     */
    public static final int[] linearColors = new int[3];
    public static final float[] linearStops = {0.0f, 0.5f, 1.0f};
    public static final int[] radialColors = new int[4];
    public static final float[] radialStops = {0.0f, 0.0f, 0.5f, 1.0f};

    public int darkColor;
    public int midColor;
    public int lightColor;

    public ShadowDrawer() {
        // -16777216 is 0xFF000000, opaque black as an ARGB color.
        this(-16777216);
    }

    public ShadowDrawer(int color) {
        clipPath = new Path();
        clearPaint = new Paint();
        fillPaint = new Paint();
        // fillPaint must already exist at this point, because initColors sets its color.
        initColors(color);
        // Color 0 is fully transparent, so clearPaint adds nothing visible when drawn.
        clearPaint.setColor(0);
        // Flag 4 is Paint.DITHER_FLAG, which smooths gradient banding. edgePaint then copies this
        // paint's settings.
        shadowPaint = new Paint(4);
        shadowPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(shadowPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation, float startAngle, float sweepAngle) {
        boolean negativeSweep = true;

        byte sweepFlag;
        // A negative sweep takes the first branch: no wedge path is built, the bounds are not
        // grown, and the colors run outward from light to dark.
        if (sweepAngle < 0.0f) {
            sweepFlag = 1;
        } else {
            sweepFlag = 0;
        }

        Path path = clipPath;
        RectF arcBounds = bounds;
        float value;
        float innerRatio;
        float centerX;
        int[] colors;
        if (sweepFlag != 0) {
            colors = radialColors;
            colors[0] = 0;
            colors[1] = lightColor;
            colors[2] = midColor;
            colors[3] = darkColor;
        } else {
            // For a non-negative sweep, clipPath holds the wedge from the center along the arc.
            // The bounds then grow outward by elevation on every side, which changes the caller's
            // RectF.
            path.rewind();
            centerX = bounds.centerX();
            value = bounds.centerY();
            path.moveTo(centerX, value);
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            value = (float)(-elevation);
            bounds.inset(value, value);
            colors = radialColors;
            colors[0] = 0;
            colors[1] = darkColor;
            colors[2] = midColor;
            colors[3] = lightColor;
        }

        // The radius is half the width. A zero or negative width returns before anything is drawn,
        // though the bounds may already have been grown.
        value = arcBounds.width() / 2.0f;
        if (value <= 0.0f) {
            return;
        }

        // innerRatio moves the colored band to the outer edge. For example, radius 20 and
        // elevation 5 give stops 0, 0.75, 0.875 and 1, so the three shadow colors fill the band
        // from 0.75 to 1.
        innerRatio = 1.0f - (float)elevation / value;
        float[] stops = radialStops;
        stops[1] = innerRatio;
        stops[2] = innerRatio + (1.0f - innerRatio) / 2.0f;
        RadialGradient gradient = new RadialGradient(arcBounds.centerX(), arcBounds.centerY(), value, radialColors, stops, Shader.TileMode.CLAMP);
        shadowPaint.setShader(gradient);
        canvas.save();
        canvas.concat(matrix);
        // Scaling y by height/width stretches the circular gradient into an ellipse.
        canvas.scale(1.0f, arcBounds.height() / arcBounds.width());
        // negativeSweep ends up true only for a negative sweep, so the clip below applies only
        // when the wedge path was built.
        if (sweepFlag == 0) {
            negativeSweep = false;
        }

        if (!negativeSweep) {
            // Leave the wedge itself unshaded so only the ring outside it is drawn.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clearPaint);
        }

        canvas.drawArc(arcBounds, startAngle, sweepAngle, true, shadowPaint);
        canvas.restore();
    }

    /**
     * Grows the bounds downward by elevation, then shifts them up by the same amount, so the top
     * rises by elevation while the bottom stays put. For example, top 10, bottom 30 and elevation
     * 4 become top 6, bottom 30. The caller's RectF is changed.
     */
    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF bounds, int elevation) {
        float bottom = bounds.bottom;
        float offset = (float)elevation;
        bounds.bottom = bottom + offset;
        bounds.offset(0.0f, -offset);
        int[] colors = linearColors;
        colors[0] = lightColor;
        colors[1] = midColor;
        colors[2] = darkColor;
        // Vertical gradient that runs from light at the top to dark at the bottom of the grown
        // rectangle.
        edgePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, colors, linearStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Sets alphas of 68, 20 and 0 out of 255 for the dark, mid and light colors, and the fill
     * paint takes the dark one. Both draw methods read these fields on every call, so calling this
     * again recolors later shadows.
     */
    public void initColors(int color) {
        darkColor = ColorUtils.setAlphaComponent(color, 68);
        midColor = ColorUtils.setAlphaComponent(color, 20);
        lightColor = ColorUtils.setAlphaComponent(color, 0);
        fillPaint.setColor(darkColor);
    }
}
