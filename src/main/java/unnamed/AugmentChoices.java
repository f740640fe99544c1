package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AugmentChoices {
    public final String mode;
    public final List<String> tags;
    public final String summary;
    public final long timestampMs;
    public final List<NamedResult> items;
    public final RecognitionState state;

    public AugmentChoices(String mode, List<String> tags, String summary, long timestampMs) {
        this(mode, tags, summary, timestampMs, Collections.<NamedResult>emptyList());
    }

    public AugmentChoices(String mode, List<String> tags, String summary, long timestampMs, List<NamedResult> items) {
        this(mode, tags, summary, timestampMs, items, RecognitionState.CONFIRMED);
    }

    public AugmentChoices(String mode, List<String> tags, String summary, long timestampMs,
                          List<NamedResult> items, RecognitionState state) {
        this.mode = mode == null ? "" : mode;
        this.tags = tags == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(tags));
        this.summary = summary == null ? "" : summary;
        this.timestampMs = timestampMs;
        this.items = Collections.unmodifiableList(new ArrayList<NamedResult>(items));
        this.state = state;
    }

    public RecognitionState getState() {
        return state;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<NamedResult> getItems() {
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
