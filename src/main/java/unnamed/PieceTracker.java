package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the star count of each tracked piece across frames: a frame without a fresh star reading
 * (star 0) keeps the last one, and a piece not resolved for {@link #MAX_AGE_MS} is forgotten.
 */
public final class PieceTracker {
    public static final long MAX_AGE_MS = 5000L;

    public static final class Track {
        public final String group;
        public String label;
        public int stars;
        public long lastSeenMs;

        public Track(String group) {
            this.group = group;
        }
    }

    public final Map<String, Track> tracks = new HashMap<>();

    public synchronized void beginFrame() {
    }

    /** Returns the stable key of the piece (group|slot key) and records its label and stars. */
    public synchronized String resolveKey(String group, String label, String key, int star, long nowMs) {
        String stableKey = group + "|" + key;
        Track track = tracks.get(stableKey);
        if (track == null || (label != null && !label.equals(track.label))) {
            track = new Track(group);
            tracks.put(stableKey, track);
        }
        track.label = label;
        if (star > 0) {
            track.stars = star;
        }
        track.lastSeenMs = nowMs;
        return stableKey;
    }

    /** Last known star count of a piece, 0 when unknown. */
    public synchronized int starsOf(String stableKey) {
        Track track = tracks.get(stableKey);
        return track == null ? 0 : track.stars;
    }

    public synchronized void endFrame(long nowMs) {
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext(); ) {
            if (nowMs - it.next().lastSeenMs > MAX_AGE_MS) {
                it.remove();
            }
        }
    }

    public synchronized void clear() {
        tracks.clear();
    }
}
