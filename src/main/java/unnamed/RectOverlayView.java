/*
 * Custom view that draws translucent reddish boxes over itself, with optional dark text labels.
 * Each stored rectangle is scaled from a source space of sourceWidth by sourceHeight into the
 * view's current size. Callers fill rects, label and the source size, then request a redraw
 * through clearAndInvalidate, invalidateLater or invalidate. onDraw reads that shared state on
 * each pass, and all four paints are configured once in the constructor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RectOverlayView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rectangles are held in source coordinates, not view pixels. onDraw scales them again on
     * every draw, so a view resize needs no update here.
     */
    public final List<RectF> rects = new ArrayList<>();
    public String label = "";
    public int sourceWidth;
    public int sourceHeight;

    public RectOverlayView(Context context) {
        super(context);
        initPaints();
    }

    public final void clearAndInvalidate() {
        rects.clear();
        invalidate();
    }

    /**
     * Posts the redraw to the view's message queue, which lets threads other than the UI thread
     * request it.
     */
    public void invalidateLater() {
        post(this::invalidate);
    }

    public final float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void initPaints() {
        // Without this, a plain View may skip onDraw entirely and nothing would appear.
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(55, 255, 96, 96));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(3));
        strokePaint.setColor(Color.rgb(255, 96, 96));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dpToPx(14));
        textPaint.setFakeBoldText(true);

        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setColor(Color.argb(180, 0, 0, 0));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returns before dividing by the source size. A zero sourceWidth or sourceHeight would
        // otherwise produce infinite scale factors.
        if (canvas == null || getWidth() <= 0 || getHeight() <= 0 || sourceWidth <= 0 || sourceHeight <= 0 || rects.isEmpty()) {
            return;
        }
        // Example: a 1080-pixel-wide view over a 540-wide source gives scaleX 2, so a rect
        // spanning left 100 to right 200 is drawn from 200 to 400.
        float scaleX = (float) getWidth() / (float) sourceWidth;
        float scaleY = (float) getHeight() / (float) sourceHeight;
        float padding = dpToPx(8);
        for (int i = 0; i < rects.size(); i++) {
            RectF source = rects.get(i);
            RectF target = new RectF(source.left * scaleX, source.top * scaleY, source.right * scaleX, source.bottom * scaleY);
            canvas.drawRect(target, fillPaint);
            canvas.drawRect(target, strokePaint);
            if (!label.isEmpty()) {
                // With several rects, each label gets a 1-based suffix. For example, label "Box"
                // over three rects draws "Box 1", "Box 2" and "Box 3", while a single rect gets
                // plain "Box".
                String text = rects.size() > 1 ? label + " " + (i + 1) : label;
                float textWidth = textPaint.measureText(text);
                float textHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
                float labelLeft = Math.max(0, target.left);
                // The label box sits just above its rect and is one text height plus 8 dp padding
                // on each side tall. Clamping to 0 keeps a rect near the top edge from pushing its
                // label off screen; the label overlaps the rect's top instead.
                float labelTop = Math.max(0, target.top - textHeight - padding * 2);
                float labelRight = labelLeft + textWidth + padding * 2;
                float labelBottom = labelTop + textHeight + padding * 2;
                canvas.drawRoundRect(new RectF(labelLeft, labelTop, labelRight, labelBottom), dpToPx(6), dpToPx(6), labelBackgroundPaint);
                // The baseline is the box top plus padding minus the font's top metric, which is
                // negative, so the glyph tops land exactly one padding below the box edge.
                canvas.drawText(text, labelLeft + padding, labelTop + padding - textPaint.getFontMetrics().top, textPaint);
            }
        }
    }
}
