package unnamed;

public interface TelemetrySink extends BitmapPool2 {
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
