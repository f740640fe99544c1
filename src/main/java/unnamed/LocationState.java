/*
 * Process-wide holder of the current, previous and route location names, with "unknown" as the
 * empty marker. updateLocation shifts the current name into previous before storing the new one.
 * reset puts all three back to "unknown" and clears the route flag.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Tracks the recognized current and previous locations and the route location.
 */
public final class LocationState {

    public static final LocationState INSTANCE = new LocationState();

    public volatile String currentLocation = "unknown";

    public volatile String previousLocation = "unknown";

    public volatile String routeLocation = "unknown";

    /** True once the route location was set through setRouteLocationAndMark. */
    public volatile boolean routeLocationSet = false;

    public static LocationState getInstance() {
        return INSTANCE;
    }

    /** True for null, blank or "unknown" text. */
    public static boolean isBlank(String value) {
        // Lowercasing with Locale.ROOT makes "UNKNOWN" or " Unknown " count as blank whatever the
        // device locale.
        String normalized = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return TextUtils.isEmpty(normalized) || "unknown".equals(normalized);
    }

    /** Trims the text, turning null into an empty string. */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public String describeLocation() {
        // This goes through isBlank, so null, blank text or any casing of "unknown" gives the
        // prompt instead of a name.
        if (isCurrentUnknown()) {
            return "我还没看出来这是哪里。你左右晃晃视角，我再瞅瞅。";
        } else {
            return "道友，你处在" + currentLocation + "";
        }
    }

    public String getRouteLocation() {
        return routeLocation;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public String getPreviousLocation() {
        return previousLocation;
    }

    public boolean isRouteLocationSet() {
        return routeLocationSet;
    }

    public boolean isRouteUnknown() {
        return isBlank(routeLocation);
    }

    public boolean isCurrentUnknown() {
        return isBlank(currentLocation);
    }

    /** reset location state。 */
    public void reset() {
        currentLocation = "unknown";
        previousLocation = "unknown";
        routeLocation = "unknown";
        routeLocationSet = false;
        AppLogger.info("DeltaLocationState", "DELTA_ROUTE location_state_reset");
    }

    /**
     * Unlike setRouteLocationAndMark, this leaves routeLocationSet as it was.
     */
    public void setRouteLocation(String location) {
        routeLocation = location;
    }

    public void setRouteLocationAndMark(String location) {
        routeLocation = location;
        routeLocationSet = true;
    }

    /** Records a newly recognized location and keeps the one before it. */
    public void updateLocation(String location) {
        String normalized = trimOrEmpty(location);
        // The comparison is trimmed and case-insensitive, so repeating the current name, such as "
        // a " after "A", leaves both fields alone and keeps previousLocation from being
        // overwritten.
        if (normalized.equalsIgnoreCase(currentLocation)) {
            return;
        }
        previousLocation = currentLocation;
        // Blank input still shifts the names. After "A", an empty string leaves previous "A" and
        // current "unknown", and a second empty string then overwrites previous with "unknown".
        currentLocation = TextUtils.isEmpty(normalized) ? "unknown" : normalized;
        AppLogger.info("DeltaLocationState","当前识别地点: " + LocationState.getInstance().getCurrentLocation());
        AppLogger.info("DeltaLocationState","上一个识别地点: " + LocationState.getInstance().getPreviousLocation());


        AppLogger.info("DeltaLocationState", ""  + LocationState.getInstance().getRouteLocation());
    }
}
