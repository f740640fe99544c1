/*
 * Shape drawable that leaves an inset rectangle undrawn: drawShape clips that rectangle out of the
 * canvas before the base class draws, and skips clipping when the rectangle is empty. The
 * rectangle is held by InsetState, which newDrawable turns into further drawables; setInsets edits
 * it in place and invalidates, while mutate swaps in a copied state object. All factory methods
 * end in createInternal, which builds an InsetDrawableImpl.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;

public abstract class InsetShapeDrawable extends BaseShapeDrawable {
    /**
     * Replaced by mutate; every inset read and write goes through this field's RectF.
     */
    public InsetState state;

    /** Draws the shape with the inset rectangle clipped out. */
    public static class InsetDrawableImpl extends InsetShapeDrawable {
        public InsetDrawableImpl(InsetState insetState) {
            super(insetState);
        }

        @Override
        public void drawShape(Canvas canvas) {
            // An empty RectF, such as all zeros after resetInsets, means the whole shape is drawn
            // unclipped.
            if (!InsetState.getInsets(this.state).isEmpty()) {
                canvas.save();
                // clipOutRect exists from API 26; older versions get the same effect from clipRect
                // with Region.Op.DIFFERENCE.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipOutRect(InsetState.getInsets(this.state));
                } else {
                    canvas.clipRect(InsetState.getInsets(this.state), Region.Op.DIFFERENCE);
                }
                super.drawShape(canvas);
                // Pairs with save so the clip does not carry over to later drawing on this canvas.
                canvas.restore();
                return;
            }
            super.drawShape(canvas);
        }
    }

    public InsetShapeDrawable(InsetState insetState) {
        super(insetState);
        this.state = insetState;
    }

    public static InsetShapeDrawable create(InsetState insetState) {
        return createInternal(insetState);
    }

    public static InsetShapeDrawable createInternal(InsetState insetState) {
        return new InsetDrawableImpl(insetState);
    }

    /**
     * A null model becomes a default ShapeModel, and the empty RectF means no insets at first.
     */
    public static InsetShapeDrawable createFromState(ShapeModel shapeModel) {
        if (shapeModel == null) {
            shapeModel = new ShapeModel();
        }
        return createInternal(new InsetState(shapeModel, new RectF()));
    }

    public boolean hasInsets() {
        return !InsetState.getInsets(this.state).isEmpty();
    }

    public void resetInsets() {
        setInsets(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Arguments are left, top, right, bottom; identical values return early so no redraw is
     * requested.
     */
    public void setInsets(float f, float f2, float f3, float f4) {
        if (f == InsetState.getInsets(this.state).left && f2 == InsetState.getInsets(this.state).top && f3 == InsetState.getInsets(this.state).right && f4 == InsetState.getInsets(this.state).bottom) {
            return;
        }
        InsetState.getInsets(this.state).set(f, f2, f3, f4);
        invalidateSelf();
    }

    public void setInsetsRect(RectF rectF) {
        setInsets(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    @Override
    public Drawable mutate() {
        this.state = new InsetState(this.state);
        return this;
    }

    public static final class InsetState extends BaseShapeDrawable.ShapeState {
        public final RectF insets;

        public InsetState(ShapeModel shapeModel, RectF rectF) {
            super(shapeModel, null);
            this.insets = rectF;
        }

        public static RectF getInsets(InsetState insetState) {
            return insetState.insets;
        }

        /**
         * Copies the base state but keeps a reference to the same insets RectF rather than a new
         * one.
         */
        public InsetState(InsetState insetState) {
            super(insetState);
            this.insets = insetState.insets;
        }

        @Override
        public Drawable newDrawable() {
            // The new drawable is invalidated straight away so it redraws with this state.
            InsetShapeDrawable create = InsetShapeDrawable.create(this);
            create.invalidateSelf();
            return create;
        }
    }
}
