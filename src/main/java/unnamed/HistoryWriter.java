/*
 * Holds at most one recommendation and one entity reference, each in a volatile field that a write
 * replaces whole. A reader passes a season or mode and gets the stored value only on an exact
 * match. A newer entry for another season or mode therefore hides the older one instead of sitting
 * beside it. clear drops both.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The TFT assistant's short memory of what it said: the last spoken augment recommendation (per
 * season mode) and the entity the last question was about, for pronoun follow-ups.
 */
public final class HistoryWriter {
    public static final HistoryWriter INSTANCE = new HistoryWriter();

    public static final class RecommendationRecord {
        public final String season;
        public final String recommended;
        public final List<String> options;
        public final String round;
        public final long time;
        public final String reason;

        public RecommendationRecord(String season, String recommended, List<String> options, String round,
                                    long time, String reason) {
            this.season = season;
            this.recommended = recommended;
            // Options are copied before wrapping, so later changes to the caller's list don't
            // reach the record.
            this.options = Collections.unmodifiableList(new ArrayList<>(options));
            this.round = round == null ? "" : round;
            this.time = time;
            this.reason = reason == null ? "" : reason;
        }
    }

    public static final class EntityReference {
        public final String mode;
        public final String type;
        public final String name;
        public final String id;
        public final String source = "remembered_reference";

        public EntityReference(String mode, String type, String name, String id) {
            this.mode = mode;
            this.type = type;
            this.name = name;
            this.id = id == null ? "" : id;
        }
    }

    public volatile RecommendationRecord lastRecommendation;
    public volatile EntityReference pendingReference;

    public static HistoryWriter getInstance() {
        return INSTANCE;
    }

    /** Records a spoken recommendation; a blank pick is not a recommendation and is ignored. */
    public void record(String season, String recommended, List<String> options, String round, long time, String reason) {
        if (recommended == null || recommended.trim().isEmpty()) {
            return;
        }
        // Example: record("s1", " X ", null, null, t, null) stores pick "X", an empty option list
        // and empty round and reason. It replaces any earlier record, whatever that record's
        // season.
        lastRecommendation = new RecommendationRecord(season, recommended.trim(),
                options == null ? Collections.<String>emptyList() : options, round, time, reason);
    }

    public RecommendationRecord getLastRecommendation(String season) {
        // The volatile field is read once into a local, so the season check and the return refer
        // to the same record even if another thread writes in between.
        RecommendationRecord record = lastRecommendation;
        // A null season on either side never matches; after recording for "s1", a lookup for "s2"
        // returns null.
        return record != null && record.season != null && record.season.equals(season) ? record : null;
    }

    public void clear() {
        lastRecommendation = null;
        pendingReference = null;
    }

    public EntityReference getPendingReference(String mode) {
        EntityReference reference = pendingReference;
        return reference != null && reference.mode != null && reference.mode.equals(mode) ? reference : null;
    }

    public void rememberReference(String mode, String type, String name, String id) {
        // Overwrites without checks; only a null id is normalised, to an empty string.
        pendingReference = new EntityReference(mode, type, name, id);
    }

    public void clearPendingReference() {
        pendingReference = null;
    }
}
