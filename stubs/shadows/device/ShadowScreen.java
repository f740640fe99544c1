/*
 * Stand-in for the phone's screen as a MediaProjection captures it (a device): the virtual display the app
 * creates shows, one after another at the capture rate, the image files of the folder named by the system property
 * gameskill.frames (in name order; a file added later in its turn), each drawn over the display's surface, which the
 * app's ImageReader reads.
 * With the property unset the screen stays blank and no frame comes. Drawing needs Robolectric's NATIVE graphics;
 * ShadowCaptureBuffers hands each shown frame to the reader once.
 */
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjection.class)
public class ShadowScreen {
    public static final String FRAMES_PROPERTY = "gameskill.frames";
    /** The capture rate: a new screen every half second. */
    public static final long FRAME_INTERVAL_MS = 500;

    /** Frames shown on each display surface and not yet taken by its reader. */
    private static final Map<Surface, AtomicInteger> shown = new ConcurrentHashMap<>();

    @RealObject
    private MediaProjection realProjection;
    private volatile Thread screen;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = reflector(Projection.class, realProjection)
                .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        String folder = System.getProperty(FRAMES_PROPERTY);
        if (display != null && surface != null && folder != null) {
            screen = new Thread(() -> show(new File(folder), surface), "screen-standin");
            screen.setDaemon(true);
            screen.start();
        }
        return display;
    }

    @Implementation
    protected void stop() {
        Thread running = screen;
        if (running != null) {
            running.interrupt();
        }
        reflector(Projection.class, realProjection).stop();
    }

    private static void show(File folder, Surface surface) {
        try {
            for (int next = 0; ; ) {
                Thread.sleep(FRAME_INTERVAL_MS);
                // The folder is read at each frame, so a file added while the screen runs is shown in its turn.
                File[] files = folder.listFiles(File::isFile);
                if (files == null || files.length <= next) {
                    continue;
                }
                Arrays.sort(files);
                Bitmap image = BitmapFactory.decodeFile(files[next++].getPath());
                if (image == null) {
                    continue;
                }
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                shown.computeIfAbsent(surface, s -> new AtomicInteger()).incrementAndGet();
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (InterruptedException | RuntimeException stopped) {
            // The projection stopped or its surface was released: nothing captures this screen any more.
        }
    }

    /** Takes one frame shown on the surface, if there is one. */
    static boolean takeFrame(Surface surface) {
        AtomicInteger frames = shown.get(surface);
        return frames != null && frames.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler);

        @Direct
        void stop();
    }
}
