package unnamed;

import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;

/**
 * Whether a short-memory snapshot may still be shown as the current game state: it is fresh until
 * its recognition cache expiry (24 h after recognition), or 24 h after it was last seen when it has
 * no expiry.
 */
public final class SnapshotFreshness {
    public enum FreshnessStatus {
        FRESH,
        MISSING,
        EXPIRED
    }

    public static FreshnessStatus evaluate(ShortMemorySnapshotPayloadVO snapshot, long nowMillis) {
        if (snapshot == null) {
            return FreshnessStatus.MISSING;
        }
        Long expireAt = snapshot.getRecognitionMeta() == null ? null : snapshot.getRecognitionMeta().getCacheExpireAt();
        if (expireAt == null && snapshot.getLastSeenAt() != null) {
            expireAt = snapshot.getLastSeenAt() + 86400000L;
        }
        return expireAt != null && nowMillis > expireAt ? FreshnessStatus.EXPIRED : FreshnessStatus.FRESH;
    }

    public static boolean isFresh(ShortMemorySnapshotPayloadVO snapshot, long nowMillis) {
        return evaluate(snapshot, nowMillis) == FreshnessStatus.FRESH;
    }
}
