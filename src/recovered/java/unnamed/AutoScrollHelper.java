/*
 * Scrolls a target view automatically while a touch sits near its edges, by turning the touch
 * position into a velocity and feeding it to a repeating runnable. onTouch works out a velocity
 * per axis from how deep the pointer lies in an edge zone and stores it in the ClampedScroller. It
 * starts scrolling when the target can move that way, and an up or cancel asks the scroller to
 * ramp down. On each pass, ScrollRunnable takes pixel deltas from the scroller and passes them to
 * the subclass's scrollTargetBy. It keeps going until the ramp-down ends or the target can no
 * longer scroll.
 */
package unnamed;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class AutoScrollHelper implements View.OnTouchListener {
    /**
     * Default activation delay: the platform tap timeout in ms. A tap that lifts before the delay
     * ends clears active, so no scroll happens.
     */
    public static final int DEFAULT_ACTIVATION_DELAY = ViewConfiguration.getTapTimeout();
    public int activationDelay;
    public boolean active;
    public boolean alreadyDelayed;
    public boolean consumeTouch;
    public boolean enabled;
    public int edgeType;
    public final Interpolator interpolator = new AccelerateInterpolator();
    /**
     * Each per-axis array uses index 0 for horizontal and 1 for vertical, matching the direction
     * argument of computeTargetVelocity.
     */
    public float[] maximumEdges = {Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * Velocities are stored in pixels per millisecond, because the setters divide by 1000.
     */
    public float[] maximumVelocity = {Float.MAX_VALUE, Float.MAX_VALUE};
    public float[] minimumVelocity = {0.0f, 0.0f};
    public boolean needsCancelEvent;
    /**
     * Set from startScrolling until the runnable's first pass restarts the scroller. While it is
     * set, stopScrolling only clears active.
     */
    public boolean needsReset;
    public float[] relativeEdges = {0.0f, 0.0f};
    public float[] relativeVelocity = {0.0f, 0.0f};
    public Runnable scrollRunnable;
    public final ClampedScroller scroller = new ClampedScroller();
    public final View target;

    public static int constrainInt(int value, int min, int max) {
        return value > max ? max : value < min ? min : value;
    }

    public static float constrainFloat(float value, float min, float max) {
        return value > max ? max : value < min ? min : value;
    }

    public abstract boolean canTargetScrollHorizontally(int direction);

    public abstract boolean canTargetScrollVertically(int direction);

    public abstract void scrollTargetBy(int deltaX, int deltaY);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!this.enabled) {
            return false;
        }
        // ACTION_DOWN (0) resets the per-gesture flags and falls through into the ACTION_MOVE (2)
        // branch, so the first touch already sets a velocity. ACTION_UP (1) and ACTION_CANCEL (3)
        // stop scrolling.
        switch (event.getActionMasked()) {
            case 0:
                this.needsCancelEvent = true;
                this.alreadyDelayed = false;
            case 2:
                // The coordinate and the edge zones come from v's size, while the target's size
                // scales the speed.
                float targetVelocityX = computeTargetVelocity(0, event.getX(), v.getWidth(), this.target.getWidth());
                float targetVelocityY = computeTargetVelocity(1, event.getY(), v.getHeight(), this.target.getHeight());
                ClampedScroller clampedScroller = this.scroller;
                clampedScroller.setVelocity(targetVelocityX, targetVelocityY);
                if (!this.active && shouldAnimate()) {
                    startScrolling();
                    break;
                }
                break;
            case 1:
            case 3:
                stopScrolling();
                break;
        }
        // The touch is consumed only while scrolling and only when consumeTouch is set.
        return this.consumeTouch && this.active;
    }

    public AutoScrollHelper(View target) {
        this.target = target;
        // Velocities are given in dp per second and rounded to pixels. At density 2, the maximum
        // is (int)3150.5 = 3150 px/s and the minimum is (int)630.5 = 630 px/s, stored as 3.15 and
        // 0.63 px per ms.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float maxVelocity = (int) (1575.0f * density + 0.5f);
        setMaximumVelocity(maxVelocity, maxVelocity);
        float minVelocity = (int) (density * 315.0f + 0.5f);
        setMinimumVelocity(minVelocity, minVelocity);
        setEdgeType(1);
        setMaximumEdges(Float.MAX_VALUE, Float.MAX_VALUE);
        setRelativeEdges(0.2f, 0.2f);
        setRelativeVelocity(1.0f, 1.0f);
        setActivationDelay(DEFAULT_ACTIVATION_DELAY);
        setRampUpDuration(500);
        setRampDownDuration(500);
    }

    public AutoScrollHelper setEnabled(boolean enabled) {
        if (this.enabled && !enabled) {
            stopScrolling();
        }
        this.enabled = enabled;
        return this;
    }

    public AutoScrollHelper setEdgeType(int type) {
        this.edgeType = type;
        return this;
    }

    public AutoScrollHelper setRelativeEdges(float horizontal, float vertical) {
        float[] fArr = this.relativeEdges;
        fArr[0] = horizontal;
        fArr[1] = vertical;
        return this;
    }

    public AutoScrollHelper setMaximumEdges(float horizontalMax, float verticalMax) {
        float[] fArr = this.maximumEdges;
        fArr[0] = horizontalMax;
        fArr[1] = verticalMax;
        return this;
    }

    /**
     * A relative velocity of 1.0 means one full target width or height per second, stored per
     * millisecond as 0.001.
     */
    public AutoScrollHelper setRelativeVelocity(float horizontal, float vertical) {
        float[] fArr = this.relativeVelocity;
        fArr[0] = horizontal / 1000.0f;
        fArr[1] = vertical / 1000.0f;
        return this;
    }

    public AutoScrollHelper setMinimumVelocity(float horizontalMin, float verticalMin) {
        float[] fArr = this.minimumVelocity;
        fArr[0] = horizontalMin / 1000.0f;
        fArr[1] = verticalMin / 1000.0f;
        return this;
    }

    public AutoScrollHelper setMaximumVelocity(float horizontalMax, float verticalMax) {
        float[] fArr = this.maximumVelocity;
        fArr[0] = horizontalMax / 1000.0f;
        fArr[1] = verticalMax / 1000.0f;
        return this;
    }

    public AutoScrollHelper setActivationDelay(int delayMillis) {
        this.activationDelay = delayMillis;
        return this;
    }

    public AutoScrollHelper setRampUpDuration(int durationMillis) {
        this.scroller.setRampUpDuration(durationMillis);
        return this;
    }

    public AutoScrollHelper setRampDownDuration(int durationMillis) {
        this.scroller.setRampDownDuration(durationMillis);
        return this;
    }

    /**
     * Maps a distance into an edge zone to a strength. Size 0 returns 0 to avoid dividing by zero.
     * For types 0 and 1, a point inside the zone gives 1 - distance/size (50 px into a 200 px zone
     * gives 0.75). Past the edge, a negative distance gives 1 only for type 1 while active. Type 2
     * responds only past the edge, so -100 with a 200 px zone gives 0.5.
     */
    public final float getEdgeValue(float relativeValue, float size) {
        if (size == 0.0f) {
            return 0.0f;
        }
        int i = this.edgeType;
        if (i == 0 || i == 1) {
            if (relativeValue < size) {
                return relativeValue >= 0.0f ? 1.0f - (relativeValue / size) : (this.active && this.edgeType == 1) ? 1.0f : 0.0f;
            }
        } else if (i == 2 && relativeValue < 0.0f) {
            return relativeValue / (-size);
        }
        return 0.0f;
    }

    /**
     * Example at density 2 with the defaults and 1000 px views, x = 50: interpolateEdge gives
     * -0.5625 and scaledVelocity is 1.0 px/ms. The speed 0.5625 is clamped up to the 0.63 minimum,
     * giving -0.63 px/ms backward. Zero strength returns 0 without applying the minimum.
     */
    public final float computeTargetVelocity(int direction, float coordinate, float srcSize, float dstSize) {
        float[] fArr = this.maximumEdges;
        float interpolatedEdge = interpolateEdge(this.relativeEdges[direction], srcSize, fArr[direction], coordinate);
        if (interpolatedEdge == 0.0f) {
            return 0.0f;
        }
        float velocityScale = this.relativeVelocity[direction];
        float min = this.minimumVelocity[direction];
        float max = this.maximumVelocity[direction];
        float scaledVelocity = velocityScale * dstSize;
        return interpolatedEdge > 0.0f ? constrainFloat(interpolatedEdge * scaledVelocity, min, max) : -constrainFloat((-interpolatedEdge) * scaledVelocity, min, max);
    }

    /**
     * The zone is relativeEdge of srcSize, capped at maxEdge. Strength is measured from both ends:
     * a negative difference means the point is nearer the start, a positive one nearer the far
     * end. The accelerating curve squares the magnitude. For a 200 px zone at x = 50: start 0.75,
     * end 0, difference -0.75, result -0.5625.
     */
    public final float interpolateEdge(float relativeEdge, float srcSize, float maxEdge, float coordinate) {
        float edgeSize = constrainFloat(relativeEdge * srcSize, 0.0f, maxEdge);
        float startEdge = getEdgeValue(coordinate, edgeSize);
        float endEdge = getEdgeValue(srcSize - coordinate, edgeSize);
        float edgeDiff = endEdge - startEdge;
        float interpolated;
        if (edgeDiff < 0.0f) {
            interpolated = -this.interpolator.getInterpolation(-edgeDiff);
        } else if (edgeDiff > 0.0f) {
            interpolated = this.interpolator.getInterpolation(edgeDiff);
        } else {
            return 0.0f;
        }
        return constrainFloat(interpolated, -1.0f, 1.0f);
    }

    /**
     * alreadyDelayed becomes true after the first start in a gesture, so later starts run the
     * first pass at once until ACTION_DOWN clears it. Otherwise the runnable and activationDelay
     * go to zw2.f0.
     */
    public final void startScrolling() {
        if (this.scrollRunnable == null) {
            this.scrollRunnable = new ScrollRunnable();
        }
        this.active = true;
        this.needsReset = true;
        if (this.alreadyDelayed || this.activationDelay <= 0) {
            this.scrollRunnable.run();
        } else {
            zw2.f0(this.target, this.scrollRunnable, this.activationDelay);
        }
        this.alreadyDelayed = true;
    }

    /**
     * While needsReset is set the scroller has not restarted, so clearing active makes the pending
     * pass do nothing. Otherwise the scroller ramps down.
     */
    public final void stopScrolling() {
        if (this.needsReset) {
            this.active = false;
        } else {
            this.scroller.stopScrolling();
        }
    }

    /**
     * A direction of 0 means no velocity on that axis. Scrolling continues while either axis has a
     * direction the target can still move toward.
     */
    public boolean shouldAnimate() {
        ClampedScroller clampedScroller = this.scroller;
        int verticalDirection = clampedScroller.getVerticalDirection();
        int horizontalDirection = clampedScroller.getHorizontalDirection();
        return verticalDirection != 0 && canTargetScrollVertically(verticalDirection)
                || horizontalDirection != 0 && canTargetScrollHorizontally(horizontalDirection);
    }

    /**
     * Sends the target a synthetic ACTION_CANCEL at the current time, so its current gesture is
     * cancelled once auto-scroll takes over. The event is recycled afterwards.
     */
    public void cancelTargetTouch() {
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(eventTime, eventTime, 3, 0.0f, 0.0f, 0);
        this.target.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * start() must run before update(). A stopTime of -1 means no stop has been requested.
     */
    public static class ClampedScroller {
        public int deltaX = 0;
        public int deltaY = 0;
        public int effectiveRampDown;
        public long lastUpdate = 0L;
        public int rampDownDuration;
        public int rampUpDuration;
        public float maxAlpha;
        public long startTime = Long.MIN_VALUE;
        public long stopTime = -1L;
        public float velocityX;
        public float velocityY;

        public void setRampUpDuration(int durationMillis) {
            this.rampUpDuration = durationMillis;
        }

        public void setRampDownDuration(int durationMillis) {
            this.rampDownDuration = durationMillis;
        }

        public void start() {
            long start = AnimationUtils.currentAnimationTimeMillis();
            this.startTime = start;
            this.stopTime = -1L;
            this.lastUpdate = start;
            this.maxAlpha = 0.5f;
            this.deltaX = 0;
            this.deltaY = 0;
        }

        public void stopScrolling() {
            long time = AnimationUtils.currentAnimationTimeMillis();
            // The ramp-down never lasts longer than the scroll has run. Stopping 200 ms after
            // start with a 500 ms ramp-down gives 200 ms.
            this.effectiveRampDown = AutoScrollHelper.constrainInt((int) (time - this.startTime), 0, this.rampDownDuration);
            this.maxAlpha = computeAlpha(time);
            this.stopTime = time;
        }

        public boolean isFinished() {
            // stopTime stays -1 until a stop request, so a running scroll never reports finished.
            return this.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > this.stopTime + this.effectiveRampDown;
        }

        // Ramps up to 0.5 while running, then from the stop value down to 1.0 after a stop request
        public final float computeAlpha(long time) {
            if (time < this.startTime) {
                return 0.0f;
            }
            long stop = this.stopTime;
            if (stop < 0 || time < stop) {
                // Example: 250 ms into a 500 ms ramp-up gives 0.5 * 0.5 = 0.25.
                return AutoScrollHelper.constrainFloat((float) (time - this.startTime) / this.rampUpDuration, 0.0f, 1.0f) * 0.5f;
            }
            float alpha = this.maxAlpha;
            long elapsed = time - stop;
            int rampDown = this.effectiveRampDown;
            // Example: stopping at alpha 0.5 with a 200 ms ramp-down gives 0.5 * 0.5 + 0.5 = 0.75
            // after 100 ms.
            return (AutoScrollHelper.constrainFloat(((float) elapsed) / rampDown, 0.0f, 1.0f) * alpha) + (1.0f - alpha);
        }

        // Parabola that is 0 at both ends and peaks at the midpoint
        public final float interpolateValue(float value) {
            return -4.0f * value * value + value * 4.0f;
        }

        public void setVelocity(float x, float y) {
            this.velocityX = x;
            this.velocityY = y;
        }

        public void update() {
            if (this.lastUpdate == 0) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }
            long time = AnimationUtils.currentAnimationTimeMillis();
            float alpha = computeAlpha(time);
            float easedAlpha = interpolateValue(alpha);
            long elapsedSinceDelta = time - this.lastUpdate;
            this.lastUpdate = time;
            // Through the parabola, speed peaks while alpha is 0.5 and falls to 0 as the ramp-down
            // brings alpha to 1. For example, 16 ms at full speed with velocityX 0.63 gives deltaX
            // (int)10.08 = 10. The dropped fraction is not carried to the next pass.
            float delta = ((float) elapsedSinceDelta) * easedAlpha;
            this.deltaX = (int) (this.velocityX * delta);
            this.deltaY = (int) (delta * this.velocityY);
        }

        public int getVerticalDirection() {
            float f = this.velocityY;
            // Gives 1 or -1 from the sign, or 0 for zero velocity, since NaN from 0/0 casts to 0.
            return (int) (f / Math.abs(f));
        }

        public int getHorizontalDirection() {
            float f = this.velocityX;
            return (int) (f / Math.abs(f));
        }

        public int getDeltaY() {
            return this.deltaY;
        }

        public int getDeltaX() {
            return this.deltaX;
        }
    }

    public class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            // The first pass after startScrolling restarts the scroller. Each live pass cancels
            // the target's touch once per gesture, scrolls by the deltas and hands itself to
            // zw2.e0. Once the scroller finishes or the target cannot move, active is cleared and
            // the runnable is not handed on.
            if (AutoScrollHelper.this.active) {
                if (AutoScrollHelper.this.needsReset) {
                    AutoScrollHelper.this.needsReset = false;
                    AutoScrollHelper.this.scroller.start();
                }
                ClampedScroller clampedScroller = AutoScrollHelper.this.scroller;
                if (!clampedScroller.isFinished() && AutoScrollHelper.this.shouldAnimate()) {
                    if (AutoScrollHelper.this.needsCancelEvent) {
                        AutoScrollHelper.this.needsCancelEvent = false;
                        AutoScrollHelper.this.cancelTargetTouch();
                    }
                    clampedScroller.update();
                    int deltaX = clampedScroller.getDeltaX();
                    int deltaY = clampedScroller.getDeltaY();
                    AutoScrollHelper.this.scrollTargetBy(deltaX, deltaY);
                    zw2.e0(AutoScrollHelper.this.target, this);
                    return;
                }
                AutoScrollHelper.this.active = false;
            }
        }
    }
}
