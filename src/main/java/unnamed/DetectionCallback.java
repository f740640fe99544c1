/*
 * Extends TelemetrySink with two getters, getItems and getTitle, and supplies do-nothing defaults
 * for every sink callback, with getTelemetry returning null.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.List;

public interface DetectionCallback extends TelemetrySink {
    @Override
    default void onEvent(FrameData frameData) {
    }

    @Override
    default void recycle(Bitmap bitmap) {
    }

    List getItems();

    String getTitle();

    @Override
    default MarkupFormatter getTelemetry() {
        return null;
    }

    @Override
    default void flush() {
    }

    @Override
    default void shutdown() {
    }
}
