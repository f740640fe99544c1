/*
 * Immutable result of one recognition pass: a mode, tags, summary text, time and a list of augment
 * slots, plus a state saying how far recognition got. The shorter constructors default to no items
 * and CONFIRMED.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecognitionSnapshot {
    public final String mode;
    public final List<String> tags;
    public final String summary;
    public final long timestampMs;
    public final List<AugmentSlot> items;
    public final RecognitionState state;

    public RecognitionSnapshot(String mode, List<String> tags, String summary, long timestampMs) {
        this(mode, tags, summary, timestampMs, Collections.<AugmentSlot>emptyList());
    }

    public RecognitionSnapshot(String mode, List<String> tags, String summary, long timestampMs, List<AugmentSlot> items) {
        this(mode, tags, summary, timestampMs, items, RecognitionState.CONFIRMED);
    }

    public RecognitionSnapshot(String mode, List<String> tags, String summary, long timestampMs,
                          List<AugmentSlot> items, RecognitionState state) {
        this.mode = mode == null ? "" : mode;
        // Tags are copied and then wrapped, so later changes to the caller's list don't show
        // through; null becomes an empty list.
        this.tags = tags == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(tags));
        this.summary = summary == null ? "" : summary;
        this.timestampMs = timestampMs;
        // Items are copied the same way but with no null check; a null list makes the ArrayList
        // copy throw NullPointerException.
        this.items = Collections.unmodifiableList(new ArrayList<AugmentSlot>(items));
        // Stored as given; a null state is kept.
        this.state = state;
    }

    public RecognitionState getState() {
        return state;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<AugmentSlot> getItems() {
        return items;
    }

    public String getSummary() {
        return summary;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public enum RecognitionState {
        CONFIRMED,
        RECOGNIZING,
        UNSTABLE,
        OCR_FAILED,
        OCR_DISABLED,
        ABSENT
    }
}
