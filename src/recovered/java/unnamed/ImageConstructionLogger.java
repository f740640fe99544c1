/*
 * Records how long an input image took to construct, logging it under
 * EventCode.INPUT_IMAGE_CONSTRUCTION. reportImageConstruction builds the event and logs it in one
 * call.
 */
package unnamed;

import android.os.SystemClock;

public abstract class ImageConstructionLogger {

    public static void reportImageConstruction(EventLogger logger, int inputFormat, int inputWidth,
            long startTimestampMs, int outputFormat, int inputImageSourceInfo,
            int inputHeight, int errorCode) {

        ImageEvent event = buildImageEvent(inputFormat, inputWidth, startTimestampMs,
                outputFormat, inputImageSourceInfo, inputHeight, errorCode);

        logger.log(event, EventCode.INPUT_IMAGE_CONSTRUCTION);
    }

    public static ImageEvent buildImageEvent(int inputFormat, int inputWidth,
            long startTimestampMs, int outputFormat, int inputImageSourceInfo,
            int inputHeight, int errorCode) {

        // startTimestampMs must come from SystemClock.elapsedRealtime(). For example, a start of
        // 1000 and a current value of 1250 give 250 ms.
        long elapsedMs = SystemClock.elapsedRealtime() - startTimestampMs;

        // ImageEvent takes height third, right after width, not in the order used by this method's
        // parameters.
        return new ImageEvent(
                inputFormat,
                inputWidth,
                inputHeight,
                outputFormat,
                inputImageSourceInfo,
                elapsedMs,
                errorCode);
    }
}
