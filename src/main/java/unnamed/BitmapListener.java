/*
 * A TelemetrySink whose onEvent, recycle and shutdown default to no-ops, so implementers override
 * only the ones they use.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapListener extends TelemetrySink {
    @Override
    default void onEvent(FrameData frameData) {
    }

    @Override
    default void recycle(Bitmap bitmap) {
    }

    @Override
    default void shutdown() {
    }
}
