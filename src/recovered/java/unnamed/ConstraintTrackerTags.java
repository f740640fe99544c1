/*
 * Holds one tag string, computed once at class load by m01.i from the text "ConstraintTracker",
 * and returns it.
 */
package unnamed;

public abstract class ConstraintTrackerTags {
    public static final String TAG = m01.i("ConstraintTracker");

    public static final String getTag() {
        return TAG;
    }
}
