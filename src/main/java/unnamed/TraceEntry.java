package unnamed;

/** One entry of a trace; TraceLabels keys a list of them by their values. */
public final class TraceEntry {
    public final String value;

    public TraceEntry(String value) {
        this.value = value;
    }
}
