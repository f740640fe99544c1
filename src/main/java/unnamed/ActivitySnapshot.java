package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One evacuation assessment (see ActivityFormatter.build): how urgently to extract, a score,
 * a title, a one-line summary and the reasons.
 */
public final class ActivitySnapshot {

    public enum EvacuationLevel {
        KEEP_LOOTING,
        MOVE_TO_EXTRACT,
        EXTRACT_NOW
    }

    public final EvacuationLevel evacuationLevel;
    public final int score;
    public final String title;
    public final String summary;
    public final List<String> reasons;

    public ActivitySnapshot(EvacuationLevel evacuationLevel, int score, String title, String summary, List<String> reasons) {
        this.evacuationLevel = evacuationLevel;
        this.score = score;
        this.title = title == null ? "" : title;
        this.summary = summary == null ? "" : summary;
        this.reasons = reasons == null ? new ArrayList<>() : new ArrayList<>(reasons);
    }

    /** True when the assessment advises to move towards or take an extract. */
    public boolean hasEvacuation() {
        return evacuationLevel != null && evacuationLevel != EvacuationLevel.KEEP_LOOTING;
    }

    public EvacuationLevel getEvacuationLevel() {
        return evacuationLevel;
    }

    public int getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public List<String> getReasons() {
        return new ArrayList<>(reasons);
    }
}
