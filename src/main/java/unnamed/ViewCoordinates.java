/*
 * Maps a rectangle from a descendant view's coordinates into an ancestor's coordinates. The
 * mapping accounts for view positions, parent scroll offsets and each view's own transform matrix.
 * Each thread reuses one Matrix and one RectF held in thread-local caches.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ViewCoordinates {
  public static final ThreadLocal matrixCache = new ThreadLocal();

  public static final ThreadLocal rectCache = new ThreadLocal();

  public static void getBoundsInAncestor(ViewGroup ancestor, View descendant, Rect out) {
    out.set(0, 0, descendant.getWidth(), descendant.getHeight());
    mapRectToAncestor(ancestor, descendant, out);
  }

  public static void prepareMatrix(ViewParent ancestor, View view, Matrix matrix) {
    ViewParent parent = view.getParent();
    // The recursion climbs parents until it reaches the ancestor or a parent that is not a View,
    // so the finished matrix maps from this view's local space up to that ancestor.
    if (parent instanceof View && parent != ancestor) {
      View parentView = (View) parent;
      prepareMatrix(ancestor, parentView, matrix);
      matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
    }

    matrix.preTranslate(view.getLeft(), view.getTop());
    if (!view.getMatrix().isIdentity()) {
      matrix.preConcat(view.getMatrix());
    }

  }

  public static void mapRectToAncestor(ViewGroup ancestor, View descendant, Rect rect) {
    Matrix matrix = (Matrix) matrixCache.get();
    if (matrix == null) {
      matrix = new Matrix();
      matrixCache.set(matrix);
    } else {
      // The cached matrix must be reset because prepareMatrix only multiplies onto it.
      matrix.reset();
    }

    prepareMatrix(ancestor, descendant, matrix);
    RectF rectF = (RectF) rectCache.get();
    if (rectF == null) {
      rectF = new RectF();
      rectCache.set(rectF);
    }

    rectF.set(rect);
    matrix.mapRect(rectF);
    // Adding 0.5 before truncation rounds positive coordinates to the nearest integer: 10.4
    // becomes 10 and 10.6 becomes 11.
    rect.set((int) (rectF.left + 0.5F), (int) (rectF.top + 0.5F), (int) (rectF.right + 0.5F), (int) (rectF.bottom + 0.5F));
  }
}
