/*
 * Guideline positioning run in a dependency-based layout solver. apply links startNode to the
 * parent's start or end anchor along the guideline's orientation, with a margin from relative
 * begin or end. update then resolves the value as a percentage of the first linked target.
 * applyToWidget copies the result to x or y. The widget's own runs are cleared at construction and
 * then linked as dependents of startNode.
 */
package unnamed;

public class RatioDimensionRule extends DependencyRun {
    public RatioDimensionRule(Widget widget) {
        super(widget);
        widget.horizontalRun.clear();
        widget.verticalRun.clear();
        // Casts to Guideline, so any other widget type throws ClassCastException here and in the
        // other methods.
        this.orientation = ((Guideline) widget).getOrientation();
    }

    @Override // unnamed.DependencyRun
    public void update(Dependency system) {
        AnchorNode dimension = this.startNode;
        // Resolves only once: the node must be ready, and an already resolved node is left alone.
        if (!dimension.readyToSolve || dimension.resolved) {
            return;
        }
        // This is the first target that apply added, so apply must run before update.
        AnchorNode resolved = (AnchorNode) dimension.targets.get(0);
        Guideline guideline = (Guideline) this.widget;
        // Adding 0.5 before truncation rounds to the nearest pixel; a target value of 300 at 0.25
        // gives 75.5, which becomes 75.
        int minSize = (int) ((resolved.value * guideline.getRelativePercent()) + 0.5f);
        this.startNode.resolve(minSize);
    }

    @Override // unnamed.DependencyRun
    public void apply() {
        Guideline guideline = (Guideline) this.widget;
        int beginPercent = guideline.getRelativeBegin();
        int endPercent = guideline.getRelativeEnd();
        guideline.getRelativePercent();
        // Orientation 1 works on horizontal runs and x; any other value uses vertical runs and y.
        if (guideline.getOrientation() == 1) {
            // -1 means unset, and a set begin offset takes precedence over end.
            if (beginPercent != -1) {
                this.startNode.targets.add(this.widget.parent.horizontalRun.startNode);
                this.widget.parent.horizontalRun.startNode.dependencies.add(this.startNode);
                this.startNode.margin = beginPercent;
            } else {
                AnchorNode node = this.startNode;
                if (endPercent != -1) {
                    node.targets.add(this.widget.parent.horizontalRun.endNode);
                    this.widget.parent.horizontalRun.endNode.dependencies.add(this.startNode);
                    // A negative margin places the guideline before the parent's end; an end
                    // offset of 20 gives margin -20.
                    this.startNode.margin = -endPercent;
                } else {
                    // With neither offset set, there is no margin; the node is flagged
                    // delegateToRun and linked to the parent's end, whose value update uses.
                    node.delegateToRun = true;
                    node.targets.add(this.widget.parent.horizontalRun.endNode);
                    this.widget.parent.horizontalRun.endNode.dependencies.add(this.startNode);
                }
            }
            // The widget's own start and end nodes depend on startNode, so they follow its
            // resolved value.
            linkAnchors(this.widget.horizontalRun.startNode);
            linkAnchors(this.widget.horizontalRun.endNode);
        } else {
            if (beginPercent != -1) {
                this.startNode.targets.add(this.widget.parent.verticalRun.startNode);
                this.widget.parent.verticalRun.startNode.dependencies.add(this.startNode);
                this.startNode.margin = beginPercent;
            } else {
                AnchorNode node = this.startNode;
                if (endPercent != -1) {
                    node.targets.add(this.widget.parent.verticalRun.endNode);
                    this.widget.parent.verticalRun.endNode.dependencies.add(this.startNode);
                    this.startNode.margin = -endPercent;
                } else {
                    node.delegateToRun = true;
                    node.targets.add(this.widget.parent.verticalRun.endNode);
                    this.widget.parent.verticalRun.endNode.dependencies.add(this.startNode);
                }
            }
            linkAnchors(this.widget.verticalRun.startNode);
            linkAnchors(this.widget.verticalRun.endNode);
        }
    }

    @Override // unnamed.DependencyRun
    public void applyToWidget() {
        int ratioMode = ((Guideline) this.widget).getOrientation();
        if (ratioMode == 1) {
            // Orientation 1 sets x, matching the horizontal links made in apply.
            this.widget.setX(startNode.value);
        } else {
            this.widget.setY(startNode.value);
        }
    }

    @Override // unnamed.DependencyRun
    public void clear() {
        this.startNode.clear();
    }

    public final void linkAnchors(AnchorNode targetAnchor) {
        AnchorNode node = this.startNode;
        node.dependencies.add(targetAnchor);
        // The link is stored on both sides: startNode lists the dependent, and the dependent lists
        // startNode as its target.
        targetAnchor.targets.add(node);
    }

    @Override // unnamed.DependencyRun
    public boolean supportsWrapComputation() {
        // Returning false keeps this run out of wrap-content size computation.
        return false;
    }
}
