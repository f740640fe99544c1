package unnamed;

public interface TelemetrySink extends ue0 {
    default void onEvent(FrameData frame) {
    }

    default MarkupFormatter getTelemetry() {
        return null;
    }

    default void flush() {
    }

    @Override
    default void shutdown() {
    }
}
