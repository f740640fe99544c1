/*
 * Sorts an RGB color into a small integer class. Near-gray colors give 0. Otherwise the nearest
 * entry in CLUSTER_CENTERS by squared distance is found, and a match on center 0 or 2, or on 1 or
 * 3, is settled between that pair by hue predicates and the gap between the two distances.
 */
package unnamed;

public abstract class ColorClassifier {
  /**
   * With this array empty the loop never runs, bestDistance stays Integer.MAX_VALUE and classify
   * returns 0 for every non-neutral color.
   */
  public static final int[][] CLUSTER_CENTERS = new int[][] {};
  /**
   * Upper bound on the squared RGB distance to the nearest center; any color farther away is
   * unmatched.
   */
  private static final int MAX_CLUSTER_DISTANCE = 5500;

  // Returns 0 for neutral or unmatched colors, otherwise the class of the nearest cluster.
  public static int classify(int r, int g, int b) {
    if (isNeutral(r, g, b)) {
      return 0;
    } else {
      int[] distances = new int[CLUSTER_CENTERS.length];
      int bestIndex = 0;
      int bestDistance = Integer.MAX_VALUE;

      for (int index = 0; index < CLUSTER_CENTERS.length; ++index) {
        int distance = distanceSquared(r, g, b, CLUSTER_CENTERS[index]);
        distances[index] = distance;
        // Strict comparison keeps the lowest index when two distances are equal.
        if (distance < bestDistance) {
          bestDistance = distance;
          bestIndex = index;
        }
      }

      if (bestDistance > MAX_CLUSTER_DISTANCE) {
        return 0;
      } else {
        int result;
        switch (bestIndex) {
          case 0:
          case 2:
            // Both distances of the pair are passed so the refiner can judge how close the two
            // centers are to the color.
            result = refineEvenGroup(r, g, b, distances[0], distances[2]);
            break;
          case 1:
          case 3:
            result = refineOddGroup(r, g, b, distances[1], distances[3]);
            break;
          default:
            result = bestIndex + 1;
        }

        return result;
      }
    }
  }

  /**
   * Squared Euclidean distance with no square root; for example (10,20,30) against center
   * (13,24,30) gives 9+16+0=25.
   */
  public static int distanceSquared(int r, int g, int b, int[] center) {
    int dr = r - center[0];
    int dg = g - center[1];
    int db = b - center[2];
    return dr * dr + dg * dg + db * db;
  }

  public static boolean isOrange(int r, int g, int b) {
    return r > 150 && g >= 90 && g <= 165 && b < 120 && r > g && g > b && r - g > 30 && r - b > 60;
  }

  public static boolean isYellow(int r, int g, int b) {
    return r > 160 && g > 130 && b < 120 && r > g && g > b && r - b > 80;
  }

  public static boolean isBlue(int r, int g, int b) {
    return b > 180 && g > 150 && r < 170 && b > g && b > r && b - r > 50;
  }

  public static boolean isNeutral(int r, int g, int b) {
    int maxValue = Math.max(r, Math.max(g, b));
    int minValue = Math.min(r, Math.min(g, b));
    // A spread of at most 18 between the largest and smallest channel counts as gray; for example
    // (120,110,105) spans 15.
    return maxValue - minValue <= 18;
  }

  public static boolean isGreen(int r, int g, int b) {
    return r < 90 && g > 140 && b > 130 && g > r * 2 && b > r * 2 && Math.abs(g - b) < 80;
  }

  /**
   * Tests run in order and the first match wins; for example any color with r at least 98 that
   * passes the first test returns 2.
   */
  public static int refineOddGroup(int r, int g, int b, int dist1, int dist2) {
    boolean blue = isBlue(r, g, b);
    boolean green = isGreen(r, g, b);
    int greenBlueDiff = g - b;
    int blueGreenDiff = b - g;
    int greenBlueGap = Math.abs(greenBlueDiff);
    int clusterGap = Math.abs(dist1 - dist2);
    if (!blue && !green && clusterGap <= 900) {
      return 0;
    } else if (r >= 98) {
      return 2;
    } else if (blueGreenDiff >= 14 && b >= 185 && r >= 105) {
      return 2;
    } else if (r <= 82 && greenBlueGap <= 16 && g >= 160 && b >= 150) {
      return 4;
    } else if (blue && !green) {
      return 2;
    } else if (green && !blue) {
      return r <= 95 && greenBlueDiff >= -8 ? 4 : 2;
    } else if (clusterGap <= 3600) {
      return blueGreenDiff >= 10 ? 2 : (r <= 86 && greenBlueDiff >= -6 ? 4 : 2);
    } else {
      return dist2 + 1800 < dist1 ? 4 : 2;
    }
  }

  /**
   * Example: (200,120,60) passes isOrange but fails isYellow because g is not above 130, so 1 is
   * returned. When both predicates hold or neither does, a close pair of distances falls back to
   * blue and green thresholds, and otherwise the nearer center decides.
   */
  public static int refineEvenGroup(int r, int g, int b, int dist1, int dist2) {
    boolean orange = isOrange(r, g, b);
    boolean yellow = isYellow(r, g, b);
    int clusterGap = Math.abs(dist1 - dist2);
    if (orange && yellow && clusterGap <= 700) {
      return 0;
    } else if (orange && !yellow) {
      return 1;
    } else if (yellow && !orange) {
      return 3;
    } else {
      if (clusterGap <= 3200) {
        if (b >= 95 || g <= 160) {
          return 1;
        }

        if (b <= 88 && g >= 168) {
          return 3;
        }
      }

      return dist2 < dist1 ? 3 : 1;
    }
  }
}
