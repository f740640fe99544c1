/*
 * Stand-in for the buffer queue between the phone's screen (ShadowScreen) and the app's ImageReader (a device):
 * Robolectric's native ImageReader, whose acquire on SDK 35 finds an image even when none was queued, so
 * acquireLatestImage never ends. Here it takes the frames the screen has shown since the last call and gives the
 * latest, or none, as a phone's queue does.
 */
package device;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowCaptureBuffers extends ShadowNativeImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        Image latest = null;
        while (ShadowScreen.takeFrame(reader.getSurface())) {
            if (latest != null) {
                latest.close();
            }
            latest = reader.acquireNextImage();
        }
        return latest;
    }
}
