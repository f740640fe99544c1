/*
 * Scales a view and its children as an RtcEvent's fraction grows, and can slide the view off
 * toward its gravity side. updatePosition feeds the event fraction and type into applyProgress,
 * which changes the X scale around the gravity-side edge, shrinks the Y scale and counter-scales
 * each child. resetScale animates the scales back to 1. animateIn translates the view off by its
 * scaled width plus margin, then clears the translation and reapplies progress 0.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class SlideScaleBehavior extends ScaleBehaviorBase {
    /**
     * Pixel amount the width shrinks by at full progress when not moving toward the start side.
     */
    public final float startShift;
    /**
     * Pixel amount the width grows by at full progress when moving toward the start side.
     */
    public final float endShift;
    /**
     * Pixel amount the height shrinks by at full progress.
     */
    public final float verticalShift;

    public SlideScaleBehavior(View view) {
        super(view);
        Resources resources = view.getResources();
        this.startShift = resources.getDimension(ResourceIds7.shift);
        this.endShift = resources.getDimension(ResourceIds7.shiftSmall);
        this.verticalShift = resources.getDimension(ResourceIds7.scaleSmall);
    }

    public final boolean hasGravity(int gravity, int targetGravity) {
        // Resolves relative gravity against the view's layout direction, then requires every bit
        // of targetGravity to be set.
        return (GravityCompat.getAbsoluteGravity(gravity, ViewUtils.getLayoutDirection(this.view)) & targetGravity) == targetGravity;
    }

    public final int getMarginOffset(boolean before) {
        ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            // Left margin when before is true, right margin otherwise; layout params without
            // margins give 0.
            return before ? margins.leftMargin : margins.rightMargin;
        }
        return 0;
    }

    public void applyProgress(float amount, boolean before, int gravity) {
        float progress = interpolate(amount);
        boolean left = hasGravity(gravity, Gravity.LEFT);
        // True when before matches left gravity, i.e. both true or both false.
        boolean towardStart = before == left;
        int width = this.view.getWidth();
        int height = this.view.getHeight();
        // A view that has zero width or height is left untouched, which also avoids dividing by
        // zero.
        boolean valid = width > 0 && height > 0;
        if (valid) {
            float shrinkX = this.startShift / (float) width;
            float growX = this.endShift / (float) width;
            float shrinkY = this.verticalShift / (float) height;
            this.view.setPivotX(left ? 0.0f : (float) width);
            // Example: width 400, endShift 20 and progress 1 moving toward the start give deltaX
            // 0.05 and scaleX 1.05.
            float deltaX = MathUtils.lerp(0.0f, towardStart ? growX : -shrinkX, progress);
            float targetScaleX = deltaX + 1.0f;
            this.view.setScaleX(targetScaleX);
            // Example: height 800, verticalShift 40 and progress 1 give shrinkY 0.05 and scaleY
            // 0.95.
            float scaleYValue = 1.0f - MathUtils.lerp(0.0f, shrinkY, progress);
            this.view.setScaleY(scaleYValue);
            View view = this.view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    View child = group.getChildAt(index);
                    // In child coordinates the pivot lands on the parent's right edge for left
                    // gravity and on its left edge otherwise, and on the parent's top edge
                    // vertically.
                    child.setPivotX(left ? (float) (width - child.getRight() + child.getWidth()) : (float) (-child.getLeft()));
                    child.setPivotY((float) (-child.getTop()));
                    float childScaleX = towardStart ? 1.0f - deltaX : 1.0f;
                    // Continuing the example, childScaleX is 1 - 0.05 = 0.95 and childScaleY is
                    // 1.05 / 0.95 * 0.95 = 1.05.
                    float childScaleY = scaleYValue != 0.0f ? targetScaleX / scaleYValue * childScaleX : 1.0f;
                    child.setScaleX(childScaleX);
                    child.setScaleY(childScaleY);
                }
            }
        }
    }

    public void resetScale() {
        if (super.getView() == null) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Parent X and Y are animated back to 1, but each child only has its SCALE_Y animated.
        animatorSet.playTogether(new Animator[]{ObjectAnimator.ofFloat(this.view, View.SCALE_X, 1.0f), ObjectAnimator.ofFloat(this.view, View.SCALE_Y, 1.0f)});
        View view = this.view;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int index = 0;
            while (index < viewGroup.getChildCount()) {
                animatorSet.playTogether(new Animator[]{ObjectAnimator.ofFloat(viewGroup.getChildAt(index), View.SCALE_Y, 1.0f)});
                index++;
            }
        }
        animatorSet.setDuration((long) this.duration);
        animatorSet.start();
    }

    public void onSetup(RtcEvent rtcEvent) {
        super.setup(rtcEvent);
    }

    public void updatePosition(RtcEvent rtcEvent, int gravity) {
        if (super.resolveTarget(rtcEvent) == null) {
            return;
        }
        // Event type 0 is passed as before = true.
        applyProgress(rtcEvent.getFraction(), rtcEvent.getType() == 0, gravity);
    }

    public void animateIn(RtcEvent rtcEvent, int gravity, Animator.AnimatorListener animatorListener, ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        boolean towardStart = rtcEvent.getType() == 0;
        boolean left = hasGravity(gravity, Gravity.LEFT);
        // Example: width 400, scaleX 1.05 and margin 16 give 436, so the view moves to -436 with
        // left gravity and to 436 otherwise.
        float startTranslation = (((float) this.view.getWidth()) * this.view.getScaleX()) + ((float) getMarginOffset(left));
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, View.TRANSLATION_X, left ? -startTranslation : startTranslation);
        if (animatorUpdateListener != null) {
            animator.addUpdateListener(animatorUpdateListener);
        }
        animator.setInterpolator(new SlideInterpolator());
        // Duration runs from minDuration at fraction 0 to maxDuration at fraction 1.
        animator.setDuration((long) MathUtils.lerp(this.minDuration, this.maxDuration, rtcEvent.getFraction()));
        // Registered before the caller's listener; on end it clears the translation and reapplies
        // progress 0 with the same direction and gravity.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                SlideScaleBehavior.this.view.setTranslationX(0.0f);
                SlideScaleBehavior.this.applyProgress(0.0f, towardStart, gravity);
            }
        });
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.start();
    }
}
