package unnamed;

public abstract class FlowAdapters {
    /**
     * Wraps the given producer in a {@link ValueSource}.
     */
    public static ValueSource toSharedFlow(FlowProducer flow) {
        return new ProducerValueSource(flow, null, 2, null);
    }
}
