/*
 * Groups widgets into a numbered chain along one orientation and measures the chain's extent with
 * a Measurer. absorb merges chains: it copies this chain's widgets into another chain, retags each
 * widget's horizontal or vertical chain id and records the target in mergedInto. resolveGroup
 * repeats that merge for a merged chain and removes an empty chain from the list. measureWidgets
 * sends the parent container and every widget to the measurer, applies chain styles, solves, keeps
 * one MeasureState per widget and returns the resolved span.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WidgetChain {
  public ArrayList<Widget> widgets = new ArrayList<>();
  public boolean locked = false;
  public ArrayList<MeasureState> measures = null;
  /**
   * Id of the chain this one was absorbed into, or -1 while unmerged.
   */
  public int mergedInto = -1;
  public int id;
  public int orientation;
  /**
   * Shared counter that gives each new chain the next id, starting at 0.
   */
  public static int nextId = 0;

  public WidgetChain(int orientation) {
    this.orientation = orientation;
    this.id = nextId++;
  }

  /**
   * A widget already in the chain, by equals, is not added again; the result tells whether it was
   * added.
   */
  public boolean addWidget(Widget widget) {
    if (widgets.contains(widget)) {
      return false;
    }
    widgets.add(widget);

    return true;
  }

  /**
   * A merged chain that still has widgets is absorbed again into the chain whose id equals
   * mergedInto, and a chain with no widgets removes itself from the list. absorb does not empty
   * this chain, so the count read first stays correct.
   */
  public void resolveGroup(ArrayList<WidgetChain> chains) {
    int widgetCount = widgets.size();
    if (mergedInto != -1 && widgetCount > 0) {
      for (int i = 0; i < chains.size(); i++) {
        WidgetChain chain = chains.get(i);
        if (mergedInto == chain.id) {
          absorb(orientation, chain);
        }
      }
    }
    if (widgetCount == 0) {
      chains.remove(this);
    }
  }

  public int getId() {
    return id;
  }

  public int getOrientation() {
    return orientation;
  }

  /**
   * Maps 0, 1 and 2 to Horizontal, Vertical and Both, and any other value to Unknown.
   */
  public final String getOrientationName() {
    if (orientation == 0) {
      return "Horizontal";
    } else if (orientation == 1) {
      return "Vertical";
    }
    if (orientation == 2) {
      return "Both";
    }
    return "Unknown";
  }

  /**
   * An empty chain returns 0 without touching the measurer, which keeps widgets.get(0) in
   * measureWidgets from failing.
   */
  public int measure(Measurer measurer, int orientation) {
    if (widgets.size() == 0) {
      return 0;
    }
    return measureWidgets(measurer, widgets, orientation);
  }

  /**
   * Copies every widget into the target, skipping ones it already holds, and points each widget's
   * chain id at the target: the horizontal id for orientation 0, the vertical id for any other
   * value. This chain keeps its own list.
   */
  public void absorb(int orientation, WidgetChain chain) {
    for (Widget widget : widgets) {
      chain.addWidget(widget);
      if (orientation == 0) {
        widget.horizontalChainId = chain.getId();
      } else {
        widget.verticalChainId = chain.getId();
      }
    }
    mergedInto = chain.id;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  /**
   * Needs a non-empty list whose first widget's parent is a WidgetContainer; that parent serves
   * for all widgets. The measurer is reset, given the container and widgets, solved, read into new
   * MeasureState objects that replace measures, and reset again. For example, a horizontal chain
   * whose container left and right resolve to 10 and 250 returns 240.
   */
  public final int measureWidgets(Measurer measurer, ArrayList<Widget> widgets, int orientation) {
    int start = 0;
    int end = 0;
    WidgetContainer container = (WidgetContainer) widgets.get(0).getParent();
    measurer.reset();
    container.measure(measurer, false);
    for (int i = 0; i < widgets.size(); i++) {
      widgets.get(i).measure(measurer, false);
    }
    // A chain style above 0 for the matching orientation adds chain constraints before solving;
    // orientation 2 matches neither test.
    if (orientation == 0 && container.horizontalChainStyle > 0) {
      ChainHelper.applyChain(container, measurer, widgets, 0);
    }
    if (orientation == 1 && container.verticalChainStyle > 0) {
      ChainHelper.applyChain(container, measurer, widgets, 1);
    }
    // A solver exception is printed and measuring goes on, reading whatever values the measurer
    // then resolves.
    try {
      measurer.solve();
    } catch (Exception e) {
      e.printStackTrace();
    }
    measures = new ArrayList<>();
    for (int i = 0; i < widgets.size(); i++) {
      Widget widget = widgets.get(i);
      MeasureState state = new MeasureState(widget, measurer, orientation);
      measures.add(state);
    }
    // Orientation 0 spans left to right; any other value spans top to bottom.
    if (orientation == 0) {
      start = measurer.resolve(container.left);
      end = measurer.resolve(container.right);
      measurer.reset();
    } else {
      start = measurer.resolve(container.top);
      end = measurer.resolve(container.bottom);
      measurer.reset();
    }
    return end - start;
  }

  @Override
  public String toString() {
    // For example, vertical chain 3 with widgets a and b prints "Vertical [3] < a b >".
    String str = getOrientationName() + " [" + id + "] <";
    for (Widget widget : widgets) {
      str += " " + widget.debugName();
    }
    str += " >";
    return str;
  }

  /**
   * Holds one widget's resolved edges and baseline after a solve, tagged with the orientation that
   * was measured. The widget is held through a WeakReference, so get() may return null once the
   * widget has been collected.
   */
  public class MeasureState {
    public WeakReference<Widget> widget;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int baseline;

    public int direction;

    public MeasureState(Widget widget, Measurer measurer, int orientation) {
      this.widget = new WeakReference<>(widget);
      left = measurer.resolve(widget.left);
      top = measurer.resolve(widget.top);
      right = measurer.resolve(widget.right);
      bottom = measurer.resolve(widget.bottom);
      baseline = measurer.resolve(widget.baseline);
      direction = orientation;
    }
  }
}
