/*
 * Maps a rectangle from a descendant view's local coordinates into an ancestor ViewGroup's
 * coordinates. On the way up it applies each view's position, its parent's scroll and its
 * transform matrix. Each thread reuses one cached Matrix and RectF, so calls after the first on a
 * thread allocate nothing.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ViewBoundsMapper {
    public static final ThreadLocal matrixCache = new ThreadLocal();
    public static final ThreadLocal rectFCache = new ThreadLocal();

    public static void getDescendantRect(ViewGroup viewGroup, View view, Rect rect) {
        rect.set(0, 0, view.getWidth(), view.getHeight());
        ViewBoundsMapper.mapRectToGroup(viewGroup, view, rect);
    }

    /**
     * Recurses upward first, so the ancestor's transforms end up outermost; the walk stops below
     * the given parent or at a parent that is not a View.
     */
    public static void concatMatrixFromAncestor(ViewParent viewParent, View view, Matrix matrix) {
        Matrix matrix2;
        ViewParent viewParent2 = view.getParent();
        if (viewParent2 instanceof View && viewParent2 != viewParent) {
            View parentView = (View)viewParent2;
            ViewBoundsMapper.concatMatrixFromAncestor(viewParent, parentView, matrix);
            matrix.preTranslate((float)(-parentView.getScrollX()), (float)(-parentView.getScrollY()));
        }
        matrix.preTranslate((float)view.getLeft(), (float)view.getTop());
        matrix2 = view.getMatrix();
        if (!matrix2.isIdentity()) {
            matrix.preConcat(matrix2);
        }
    }

    public static void mapRectToGroup(ViewGroup viewGroup, View view, Rect rect) {
        RectF rectF;
        Matrix matrix = (Matrix)matrixCache.get();
        if (matrix == null) {
            matrix = new Matrix();
            matrixCache.set((Object)matrix);
        } else {
            // The cached matrix still holds the previous call's transform, so it is cleared before
            // the new one is built.
            matrix.reset();
        }
        ViewBoundsMapper.concatMatrixFromAncestor(viewGroup, view, matrix);
        RectF rectF2 = rectF = (RectF)rectFCache.get();
        if (rectF == null) {
            rectF2 = new RectF();
            rectFCache.set((Object)rectF2);
        }
        rectF2.set(rect);
        matrix.mapRect(rectF2);
        // Adding 0.5 before the int cast rounds non-negative edges to the nearest pixel; for
        // example, 10.6 becomes 11.
        rect.set((int)(rectF2.left + 0.5f), (int)(rectF2.top + 0.5f), (int)(rectF2.right + 0.5f), (int)(rectF2.bottom + 0.5f));
    }
}
