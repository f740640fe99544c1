/*
 * Converts detection boxes into integer rectangles that lie inside a bitmap, and crops bitmaps
 * from such rectangles. cropSortedRegions goes through toRect and clampRect for every box. It can
 * keep only the highest scores, then returns the rectangles ordered by left edge. cropSplitRegions
 * takes those rectangles, passes each through expandOrClampRect, and trims it at the midpoints
 * toward its horizontal neighbours before cropping. cropRegions only clamps and crops. Every
 * method returns an empty list, or drops the item, instead of failing on null, recycled or
 * degenerate input.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Utilities for turning detector output into bitmap regions. */
public abstract class BitmapRegionUtils {

  /**
   * Returns the clamped regions of the detections, limited to the {@code maxRegions} highest
   * scores when positive, ordered from left to right.
   */
  public static List<Rect> cropSortedRegions(
      Bitmap bitmap, List<DetectionBox> detections, int maxRegions) {
    // A null or recycled bitmap, or no detections, gives the immutable empty list, so callers must
    // not add to the result.
    if (bitmap == null || bitmap.isRecycled() || detections == null || detections.isEmpty()) {
      return Collections.emptyList();
    }

    List<DetectionBox> candidates = new ArrayList<>();
    for (DetectionBox detection : detections) {
      if (detection == null) {
        continue;
      }
      // toRect returns null for a box that rounds to zero width or height, and clampRect passes
      // that null on, so the check below covers both.
      Rect rect = toRect(detection);
      rect = clampRect(bitmap, rect);
      if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
        continue;
      }
      // Each candidate is rebuilt from the clamped integer rectangle, and its centre is recomputed
      // from it. The later sorts therefore see in-bounds coordinates, not the raw detector values.
      candidates.add(
          new DetectionBox(
              detection.classId,
              detection.score,
              rect.left,
              rect.top,
              rect.right,
              rect.bottom,
              (rect.left + rect.right) / 2f,
              (rect.top + rect.bottom) / 2f));
    }

    if (candidates.isEmpty()) {
      return Collections.emptyList();
    }

    // The limit applies only when maxRegions is positive and exceeded. For example, 5 candidates
    // with maxRegions 3 are sorted by descending score and the first 3 are kept. List.sort is
    // stable, so tied scores keep their input order.
    if (maxRegions > 0 && candidates.size() > maxRegions) {
      candidates.sort((left, right) -> Float.compare(right.score, left.score));
      candidates = new ArrayList<>(candidates.subList(0, maxRegions));
    }

    // Sorts by left edge, ascending, whether or not the score cut ran.
    candidates.sort((left, right) -> Float.compare(left.left, right.left));
    List<Rect> regions = new ArrayList<>(candidates.size());
    for (DetectionBox detection : candidates) {
      // The coordinates are already integers inside the bitmap, so this yields the same rectangle;
      // the size filter is kept as a guard.
      Rect rect = toRect(detection);
      rect = clampRect(bitmap, rect);
      if (rect == null || rect.width() <= 1 || rect.height() <= 1) {
        continue;
      }
      regions.add(rect);
    }
    return regions;
  }

  /**
   * Crops each region, expanded or kept by {@link #expandOrClampRect}, and trims it at the
   * midpoints towards the horizontally neighbouring regions.
   */
  public static List<Bitmap> cropSplitRegions(
      Bitmap source, List<Rect> enclosingRegions) {
    if (source == null || source.isRecycled() || enclosingRegions == null || enclosingRegions.isEmpty()) {
      return Collections.emptyList();
    }

    List<Bitmap> output = new ArrayList<>(enclosingRegions.size());
    for (Rect enclosing : enclosingRegions) {
      if (enclosing == null || enclosing.width() <= 1 || enclosing.height() <= 1) {
        continue;
      }
      // Returns null for regions too small to use, which skips them. Otherwise the result lies
      // within the source bounds, so the createBitmap call below stays in range.
      Rect halfRect = expandOrClampRect(enclosing, source.getWidth(), source.getHeight());
      if (halfRect == null) {
        continue;
      }

      // Every other region trims this one at the rounded midpoint of their centres. With centres
      // 100 and 300 the seam is 200, so the left region's right edge becomes at most 200. A region
      // with the same centre X trims nothing.
      float centerX = enclosing.exactCenterX();
      for (Rect other : enclosingRegions) {
        if (other == null || other == enclosing || other.width() <= 1) {
          continue;
        }
        float otherCenterX = other.exactCenterX();
        int seam = Math.round((centerX + otherCenterX) / 2f);
        if (otherCenterX < centerX) {
          halfRect.left = Math.max(halfRect.left, seam);
        } else if (otherCenterX > centerX) {
          halfRect.right = Math.min(halfRect.right, seam);
        }
      }

      // Trimming may leave no width; the height is not rechecked because expandOrClampRect already
      // guarantees more than one pixel.
      if (halfRect.width() <= 1) {
        continue;
      }
      output.add(
          Bitmap.createBitmap(
              source, halfRect.left, halfRect.top, halfRect.width(), halfRect.height()));
    }
    return output;
  }

  /**
   * Keeps a region that is tall and narrow relative to the bitmap; otherwise widens it on both
   * sides and extends it upwards. The result is limited to the bitmap bounds.
   */
  public static Rect expandOrClampRect(Rect expanded, int bitmapWidth, int bitmapHeight) {
    if (expanded == null
        || expanded.width() <= 1
        || expanded.height() <= 1
        || bitmapWidth <= 1
        || bitmapHeight <= 1) {
      return null;
    }

    // A region is taken as already sized when it is at least 55% of the bitmap height and 14% to
    // 40% of its width. For example, on a 1000x800 bitmap a 200x500 region passes (500 ≥ 440, 140
    // ≤ 200 ≤ 400).
    boolean likelyAlreadyHalf =
        expanded.height() >= bitmapHeight * 0.55f
            && expanded.width() >= bitmapWidth * 0.14f
            && expanded.width() <= bitmapWidth * 0.40f;
    if (likelyAlreadyHalf) {
      Rect clamped =
          new Rect(
              Math.max(0, expanded.left),
              Math.max(0, expanded.top),
              Math.min(bitmapWidth, expanded.right),
              Math.min(bitmapHeight, expanded.bottom));
      if (clamped.width() <= 1 || clamped.height() <= 1) {
        return null;
      }
      return clamped;
    }

    // Otherwise it grows by 60% of its width on each side and 50% of its height upward only. For
    // example, a 100x80 region at (300,400) becomes left 240, right 460, top 360, with the bottom
    // kept at 480, all limited to the bitmap.
    int verticalExpandPx = Math.round(expanded.height() * 0.50f);
    int horizontalExpandPx = Math.round(expanded.width() * 0.60f);

    int fallbackLeft = Math.max(0, expanded.left - horizontalExpandPx);
    int fallbackTop = Math.max(0, expanded.top - verticalExpandPx);
    int fallbackRight = Math.min(bitmapWidth, expanded.right + horizontalExpandPx);
    int fallbackBottom = Math.min(bitmapHeight, expanded.bottom);

    if (fallbackRight - fallbackLeft <= 1 || fallbackBottom - fallbackTop <= 1) {
      return null;
    }

    return new Rect(
        fallbackLeft,
        fallbackTop,
        fallbackRight,
        fallbackBottom);
  }

  /** Copies each region from {@code source} into a standalone bitmap. */
  public static List<Bitmap> cropRegions(Bitmap source, List<Rect> regions) {
    if (source == null || source.isRecycled() || regions == null || regions.isEmpty()) {
      return Collections.emptyList();
    }
    List<Bitmap> output = new ArrayList<>(regions.size());
    for (Rect region : regions) {
      if (region == null || region.width() <= 1 || region.height() <= 1) {
        continue;
      }
      // Clamping keeps the crop inside the source. Bitmap.createBitmap throws for a rectangle
      // outside the bitmap.
      Rect safeRegion = clampRect(source, region);
      if (safeRegion == null) {
        continue;
      }
      output.add(
          Bitmap.createBitmap(
              source,
              safeRegion.left,
              safeRegion.top,
              safeRegion.width(),
              safeRegion.height()));
    }
    return output;
  }

  /**
   * Pins left and top to [0, size-1] and keeps right and bottom at least one pixel past them, so a
   * non-null result is never empty. A rectangle fully outside collapses to a one-pixel strip at
   * the edge: left 1200 on a 1000-wide bitmap gives left 999, right 1000. Callers then drop it
   * with their width ≤ 1 checks.
   */
  public static Rect clampRect(Bitmap bitmap, Rect rect) {
    if (bitmap == null || rect == null) {
      return null;
    }
    int left = Math.max(0, Math.min(bitmap.getWidth() - 1, rect.left));
    int top = Math.max(0, Math.min(bitmap.getHeight() - 1, rect.top));
    int right = Math.max(left + 1, Math.min(bitmap.getWidth(), rect.right));
    int bottom = Math.max(top + 1, Math.min(bitmap.getHeight(), rect.bottom));
    if (right <= left || bottom <= top) {
      return null;
    }
    return new Rect(left, top, right, bottom);
  }

  /**
   * Takes min and max of each coordinate pair, so boxes with swapped corners still work. It
   * returns null when rounding leaves zero width or height, for example left 10.2 and right 10.4.
   */
  public static Rect toRect(DetectionBox detection) {
    if (detection == null) {
      return null;
    }
    int left = Math.round(Math.min(detection.left, detection.right));
    int top = Math.round(Math.min(detection.top, detection.bottom));
    int right = Math.round(Math.max(detection.left, detection.right));
    int bottom = Math.round(Math.max(detection.top, detection.bottom));
    if (right <= left || bottom <= top) {
      return null;
    }
    return new Rect(left, top, right, bottom);
  }
}
