/*
 * Clips an image view's own drawing and its child drawing to a circle or a rounded rectangle. XML
 * attributes set the shape type and corner radius at construction. onSizeChanged rebuilds the
 * shared clip path for the new size, and draw and dispatchDraw both clip to that path. The setters
 * rebuild the path from the current size and request a redraw.
 */
package com.cyrato.gameskill.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.ViewStyleable;

/**
 * 按圆形或圆角矩形路径裁剪 draw 和 dispatchDraw 的 ImageView。
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * Zero selects the circle; any other value selects the rounded rectangle, which uses
     * roundRadius for its corners.
     */
    public int cornerType = 0;
    public float roundRadius = 0;

    /**
     * This path is reused across rebuilds and stays empty until updateClipPath runs with a
     * positive width and height.
     */
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public final void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, ViewStyleable.ROUND_IMAGE_VIEW);
        cornerType = a.getInt(ViewStyleable.CORNER_TYPE, 0);
        roundRadius = a.getDimension(ViewStyleable.ROUND_RADIUS, 0);
        // The styled attribute array must be recycled once both values are read.
        a.recycle();
        // 使用软件层渲染
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** 更新裁剪路径：cornerType 为 0 时为圆形，否则为圆角矩形 */
    public final void updateClipPath(int w, int h) {
        clipPath.reset();
        if (w <= 0 || h <= 0) return;
        if (cornerType == 0) {
            // For a 200 by 100 view this gives a circle centred at (100, 50) with radius 50,
            // touching the two shorter sides.
            float r = Math.min(w, h) * 0.5f;
            clipPath.addCircle(w * 0.5f, h * 0.5f, r, Path.Direction.CW);
        } else {
            bounds.set(0, 0, w, h);
            clipPath.addRoundRect(bounds, roundRadius, roundRadius, Path.Direction.CW);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Restoring to the saved count keeps the clip from leaking into drawing done after this
        // call.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void draw(Canvas canvas) {
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath(w, h);
    }

    public void setCornerType(int cornerType) {
        this.cornerType = cornerType;
        updateClipPath(getWidth(), getHeight());
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        updateClipPath(getWidth(), getHeight());
        invalidate();
    }
}
