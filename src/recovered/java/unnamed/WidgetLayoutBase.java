/*
 * Layout widget base that keeps padding and measured size and measures the first widgetsCount
 * entries of its inherited widgets array through a Measurer supplied by its parent. Both measuring
 * paths fill one shared MeasureRequest, pass it to the measurer and copy the measured size back
 * onto the child. The left and right padding getters return resolved fields that the setters and
 * applyRtlMargins each overwrite, so the last of these calls wins.
 */
package unnamed;

import java.util.HashSet;

public abstract class WidgetLayoutBase extends WidgetBase {
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingStart = 0;
    public int paddingEnd = 0;
    /**
     * These two are what getPaddingLeft and getPaddingRight return. setPadding does not set them,
     * so after setPadding(8) the getters keep their old values until applyRtlMargins copies start
     * and end into them.
     */
    public int resolvedPaddingLeft = 0;
    public int resolvedPaddingRight = 0;
    public boolean needsMeasure = false;
    public int measuredWidth = 0;
    public int measuredHeight = 0;
    /**
     * Reused for every child measurement, so its fields only describe the latest call and must not
     * be held across calls.
     */
    public WidgetMeasure.MeasureRequest measureRequest = new WidgetMeasure.MeasureRequest();
    /**
     * Taken from the parent on the first measureChild call that finds one, then kept.
     */
    public WidgetMeasure.Measurer measurer = null;

    // In RTL the start padding resolves to the right side and the end padding to the left.
    public void applyRtlMargins(boolean isRtl) {
        // Does nothing while start and end are both 0 or negative, keeping values from
        // setPaddingLeft or setPaddingRight. Example: start 4 and end 10 with isRtl true give left
        // 10 and right 4; with isRtl false, left 4 and right 10.
        if (paddingStart > 0 || paddingEnd > 0) {
            if (isRtl) {
                resolvedPaddingLeft = paddingEnd;
                resolvedPaddingRight = paddingStart;
            } else {
                resolvedPaddingLeft = paddingStart;
                resolvedPaddingRight = paddingEnd;
            }
        }
    }

    public abstract void measure(int widthMode, int widthSize, int heightMode, int heightSize);

    public void setMeasuredSize(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    public void setPadding(int i) {
        paddingLeft = i;
        paddingTop = i;
        paddingRight = i;
        paddingBottom = i;
        paddingStart = i;
        paddingEnd = i;
    }

    public void setPaddingBottom(int paddingVal) {
        paddingBottom = paddingVal;
    }

    public void setPaddingEnd(int paddingVal) {
        paddingEnd = paddingVal;
    }

    public void setPaddingLeft(int paddingVal) {
        paddingLeft = paddingVal;
        resolvedPaddingLeft = paddingVal;
    }

    public void setPaddingRight(int paddingVal) {
        paddingRight = paddingVal;
        resolvedPaddingRight = paddingVal;
    }

    /**
     * Writes the value to both resolved sides whatever the direction, so setPaddingStart(6)
     * reports 6 left and right until applyRtlMargins sorts start and end.
     */
    public void setPaddingStart(int paddingVal) {
        paddingStart = paddingVal;
        resolvedPaddingLeft = paddingVal;
        resolvedPaddingRight = paddingVal;
    }

    public void setPaddingTop(int paddingVal) {
        paddingTop = paddingVal;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingLeft() {
        return resolvedPaddingLeft;
    }

    public int getPaddingRight() {
        return resolvedPaddingRight;
    }

    @Override
    public void onLayoutUpdate(MeasurerProvider container) {
        invalidateChildren();
    }

    /**
     * Unlike measureChild, fetches the parent's measurer on each call without storing it; returns
     * false when there is no parent or it supplies none, and true otherwise, even if no child was
     * measured.
     */
    public boolean measureChildren() {
        WidgetMeasure.Measurer childMeasurer = null;

        if (this.parent != null) {
            childMeasurer = ((MeasurerProvider) this.parent).getMeasurer();
        }

        if (childMeasurer == null) {
            return false;
        }

        for (int i = 0; i < this.widgetsCount; ++i) {
            Widget childWidget = this.widgets[i];
            if (childWidget == null || childWidget instanceof GuidelineWidget) {
                continue;
            }

            Widget.DimensionBehaviour horizontalBehaviour = childWidget.getDimensionBehaviour(0);
            Widget.DimensionBehaviour verticalBehaviour = childWidget.getDimensionBehaviour(1);

            // Skipped only when both axes are MATCH_CONSTRAINT and neither default is 1; a child
            // with horizontal MATCH_CONSTRAINT, default 0, and a fixed vertical axis is still
            // measured.
            if (horizontalBehaviour == Widget.DimensionBehaviour.MATCH_CONSTRAINT
                    && childWidget.matchConstraintDefaultWidth != 1
                    && verticalBehaviour == Widget.DimensionBehaviour.MATCH_CONSTRAINT
                    && childWidget.matchConstraintDefaultHeight != 1) {
                continue;
            }

            // A remaining MATCH_CONSTRAINT axis is sent as WRAP_CONTENT, with the child's current
            // width and height as the dimensions.
            Widget.DimensionBehaviour resolvedHorizontal = horizontalBehaviour;
            if (resolvedHorizontal == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
                resolvedHorizontal = Widget.DimensionBehaviour.WRAP_CONTENT;
            }

            Widget.DimensionBehaviour resolvedVertical = verticalBehaviour;
            if (resolvedVertical == Widget.DimensionBehaviour.MATCH_CONSTRAINT) {
                resolvedVertical = Widget.DimensionBehaviour.WRAP_CONTENT;
            }

            this.measureRequest.horizontalBehaviour = resolvedHorizontal;
            this.measureRequest.verticalBehaviour = resolvedVertical;
            this.measureRequest.horizontalDimension = childWidget.getWidth();
            this.measureRequest.verticalDimension = childWidget.getHeight();

            childMeasurer.measure(childWidget, this.measureRequest);

            // The measured baseline distance is copied back, but unlike measureChild the
            // has-baseline flag is not.
            childWidget.setWidth(this.measureRequest.measuredWidth);
            childWidget.setHeight(this.measureRequest.measuredHeight);
            childWidget.setBaselineDistance(this.measureRequest.measuredBaseline);
        }

        return true;
    }

    public void measureChild(Widget widget, Widget.DimensionBehaviour dimensionBehaviour, int wSize, Widget.DimensionBehaviour dimensionBehaviour2, int hSize) {
        if (this.measurer == null && getParent() != null) {
            this.measurer = ((MeasurerProvider) getParent()).getMeasurer();
        }
        // Without a measurer the call returns silently and the widget keeps its size.
        if (this.measurer == null) {
            return;
        }
        this.measureRequest.horizontalBehaviour = dimensionBehaviour;
        this.measureRequest.verticalBehaviour = dimensionBehaviour2;
        this.measureRequest.horizontalDimension = wSize;
        this.measureRequest.verticalDimension = hSize;
        this.measurer.measure(widget, this.measureRequest);
        widget.setWidth(this.measureRequest.measuredWidth);
        widget.setHeight(this.measureRequest.measuredHeight);
        widget.setHasBaseline(this.measureRequest.measuredHasBaseline);
        widget.setBaselineDistance(this.measureRequest.measuredBaseline);
    }

    public boolean isNeedsMeasure() {
        return needsMeasure;
    }

    public void setNeedsMeasure(boolean needsMeasureVal) {
        needsMeasure = needsMeasureVal;
    }

    public void invalidateChildren() {
        for (int i = 0; i < this.widgetsCount; ++i) {
            Widget childWidget = this.widgets[i];
            if (childWidget != null) {
                childWidget.setInVirtualLayout(true);
            }
        }
    }

    /**
     * Linear scan over the children, returning true at the first one the set contains; with no
     * children or an empty set it returns false.
     */
    public boolean containsAny(HashSet set) {
        for (int i = 0; i < this.widgetsCount; ++i) {
            if (set.contains(this.widgets[i])) {
                return true;
            }
        }

        return false;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

}
