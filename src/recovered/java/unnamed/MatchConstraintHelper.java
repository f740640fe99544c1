/*
 * Fixes the edges of a MATCH_PARENT widget directly in a constraint system. It handles each axis
 * where the provider is not WRAP_CONTENT. On such an axis it creates solver variables for both
 * anchors, adds equalities that place them at the margins, records resolution 2 and sets the
 * widget's frame. hasFlags is a separate bit-mask test.
 */
package unnamed;

public abstract class MatchConstraintHelper {
    public static boolean[] flags = new boolean[3];

    // Pins a MATCH_PARENT child straight to the parent's edges when the parent is not WRAP_CONTENT.
    public static void applyMatchConstraints(MeasurerProvider measurerProvider, ax0 system, Widget widget) {
        // Both resolutions are reset to -1 first, so an axis left unpinned reads -1 afterwards.
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        if (measurerProvider.dimensionBehaviours[0] != Widget.b.WRAP_CONTENT && widget.dimensionBehaviours[0] == Widget.b.MATCH_PARENT) {
            int i = widget.left.margin;
            // The right edge sits at the provider's width minus the right margin; width 400 with
            // margins 16 and 24 puts left at 16 and right at 376.
            int width = measurerProvider.getWidth() - widget.right.margin;
            fo leftAnchor = widget.left;
            leftAnchor.solverVariable = system.createVariable(leftAnchor);
            fo rightAnchor = widget.right;
            rightAnchor.solverVariable = system.createVariable(rightAnchor);
            system.addEquality(widget.left.solverVariable, i);
            system.addEquality(widget.right.solverVariable, width);
            widget.horizontalResolution = 2;
            widget.setHorizontalFrame(i, width);
        }
        // Index 1 is the vertical axis, handled like index 0 but with the top and bottom anchors.
        if (measurerProvider.dimensionBehaviours[1] != Widget.b.WRAP_CONTENT && widget.dimensionBehaviours[1] == Widget.b.MATCH_PARENT) {
            int i2 = widget.top.margin;
            int height = measurerProvider.getHeight() - widget.bottom.margin;
            fo topAnchor = widget.top;
            topAnchor.solverVariable = system.createVariable(topAnchor);
            fo bottomAnchor = widget.bottom;
            bottomAnchor.solverVariable = system.createVariable(bottomAnchor);
            system.addEquality(widget.top.solverVariable, i2);
            system.addEquality(widget.bottom.solverVariable, height);
            // 8 is the gone visibility
            if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
                // The baseline is pinned at top margin plus baselineDistance; for example, 16 + 12
                // puts it at 28.
                fo baselineAnchor = widget.baseline;
                baselineAnchor.solverVariable = system.createVariable(baselineAnchor);
                system.addEquality(widget.baseline.solverVariable, i2 + widget.baselineDistance);
            }
            widget.verticalResolution = 2;
            widget.setVerticalFrame(i2, height);
        }
    }

    /**
     * True when every bit of i2 is set in i; 6 with 2 gives true, 6 with 1 gives false, and an i2
     * of 0 always gives true.
     */
    public static final boolean hasFlags(int i, int i2) {
        return (i & i2) == i2;
    }
}
