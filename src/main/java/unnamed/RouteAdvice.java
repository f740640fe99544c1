/*
 * Holds one route recommendation in final fields. The constructor turns every null string into
 * empty text and copies the reasons, so the string getters never return null. hasRoute sorts the
 * levels into four that carry a route and three waiting or fallback ones that carry none.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One route recommendation of RouteRecommendationEngine: how urgent it is, where the player is,
 * the next stop, the first waypoint towards it, the extract and the reasons.
 */
public final class RouteAdvice {

    /**
     * hasRoute counts RECOMMEND_NEXT_STOP through EXTRACT_NOW as routes, and WAIT_FOR_MATCH,
     * UNSUPPORTED_MAP and NEED_LOCATION as not. It lists each level by name, so enum order plays
     * no part.
     */
    public enum RouteLevel {
        WAIT_FOR_MATCH,
        UNSUPPORTED_MAP,
        NEED_LOCATION,
        RECOMMEND_NEXT_STOP,
        START_EXTRACT_ROUTE,
        MOVE_TO_EXTRACT,
        EXTRACT_NOW
    }

    /**
     * Unlike the strings, level is stored as passed even when null. A null level makes hasRoute
     * return false.
     */
    public final RouteLevel level;
    public final int priority;
    public final String title;
    public final String speech;
    public final String currentNodeId;
    public final String currentName;
    public final String targetNodeId;
    public final String nextStopName;
    public final String nextHopNodeId;
    public final String waypointName;
    public final String extractNodeId;
    public final String extractName;
    public final int estimatedSeconds;
    public final int riskTier;
    public final int exposureTier;
    /**
     * Holds the constructor's own copy of the list, so later changes to the caller's list don't
     * show here. It is empty when null was passed.
     */
    public final List<String> reasons;

    public RouteAdvice(RouteLevel level, int priority, String title, String speech, String currentNodeId,
                       String currentName, String targetNodeId, String nextStopName, String nextHopNodeId,
                       String waypointName, String extractNodeId, String extractName, int estimatedSeconds,
                       int riskTier, int exposureTier, List<String> reasons) {
        this.level = level;
        this.priority = priority;
        // Each string field gets empty text for null, so toString and callers can concatenate or
        // compare these fields without null checks.
        this.title = title == null ? "" : title;
        this.speech = speech == null ? "" : speech;
        this.currentNodeId = currentNodeId == null ? "" : currentNodeId;
        this.currentName = currentName == null ? "" : currentName;
        this.targetNodeId = targetNodeId == null ? "" : targetNodeId;
        this.nextStopName = nextStopName == null ? "" : nextStopName;
        this.nextHopNodeId = nextHopNodeId == null ? "" : nextHopNodeId;
        this.waypointName = waypointName == null ? "" : waypointName;
        this.extractNodeId = extractNodeId == null ? "" : extractNodeId;
        this.extractName = extractName == null ? "" : extractName;
        // Priority, seconds and both tiers are stored exactly as given. Nothing checks their
        // range, so zero or negative values pass through.
        this.estimatedSeconds = estimatedSeconds;
        this.riskTier = riskTier;
        this.exposureTier = exposureTier;
        this.reasons = reasons == null ? new ArrayList<>() : new ArrayList<>(reasons);
    }

    /** True for a real recommendation; the waiting and fallback levels carry none. */
    public boolean hasRoute() {
        // Membership is spelled out level by level, so a level added to the enum later counts as
        // having no route until it is listed here.
        return level == RouteLevel.RECOMMEND_NEXT_STOP || level == RouteLevel.START_EXTRACT_ROUTE
                || level == RouteLevel.MOVE_TO_EXTRACT || level == RouteLevel.EXTRACT_NOW;
    }

    public RouteLevel getLevel() {
        return level;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getSpeech() {
        return speech;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public String getNextStopName() {
        return nextStopName;
    }

    public String getNextHopNodeId() {
        return nextHopNodeId;
    }

    public String getWaypointName() {
        return waypointName;
    }

    public String getExtractNodeId() {
        return extractNodeId;
    }

    public String getExtractName() {
        return extractName;
    }

    public int getEstimatedSeconds() {
        return estimatedSeconds;
    }

    public int getRiskTier() {
        return riskTier;
    }

    public int getExposureTier() {
        return exposureTier;
    }

    /**
     * Returns a fresh list on every call, so edits by the caller never reach this advice.
     */
    public List<String> getReasons() {
        return new ArrayList<>(reasons);
    }

    @Override
    public String toString() {
        // Shows node ids but not the speech, names or waypoint. Reasons print through the list's
        // own toString, for example "[a, b]".
        return "RouteAdvice{level=" + level + ", priority=" + priority + ", title='" + title + "', current="
                + currentNodeId + ", target=" + targetNodeId + ", nextHop=" + nextHopNodeId + ", extract="
                + extractNodeId + ", seconds=" + estimatedSeconds + ", risk=" + riskTier + ", exposure="
                + exposureTier + ", reasons=" + reasons + "}";
    }
}
