/*
 * Plugin interface whose event, telemetry, flush and shutdown hooks default to doing nothing or
 * returning null.
 */
package unnamed;

public interface TelemetrySink extends GamePlugin {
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
