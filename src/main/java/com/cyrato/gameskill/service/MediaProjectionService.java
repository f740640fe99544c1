/*
 * Runs screen capture as a foreground service. onStartCommand posts the notification, turns the
 * consent result held in the static fields into a MediaProjection, creates the
 * OrchestrationHostImpl, and mirrors the screen into an ImageReader. Frames from the reader are
 * converted to Bitmaps on a dedicated handler thread and passed to the active plugin. The static
 * instance field is what the static getters read, so session and match ids exist only while a
 * service with a host is running. Benchmark settings must be configured before the start they
 * apply to. onDestroy releases capture resources, detaches the host and flushes the memory
 * session.
 */
package com.cyrato.gameskill.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.cyrato.gameskill.llm.LocalLlmBenchmarkRunner;

import java.nio.ByteBuffer;

import unnamed.AppLogger;
import unnamed.GamePlugin;
import unnamed.PluginRegistry;
import unnamed.RecognitionLauncher;
import unnamed.ScreenCaptureController;
import unnamed.TelemetrySink;

/**
 * Foreground service holding the screen projection. It gets the consent result through the statics
 * ScreenCaptureController sets, hands the active game plugin its host (OrchestrationHostImpl) and
 * pushes every captured frame into the plugin. The session ids of the running match are read from
 * here by the memory code.
 */
public class MediaProjectionService extends Service {
    private static final String TAG = "MediaProjectionSvc";
    private static final String CHANNEL_ID = "CHANNEL_ID_SCREEN_CAPTURE";
    private static final int FOREGROUND_ID = 3;

    /**
     * Read by onStartCommand; it must be filled before the service starts, or no projection is
     * obtained and the service stops itself.
     */
    public static volatile int resultCode;
    public static volatile Intent resultData;
    public static volatile boolean isProjecting;
    /** 0 = screenshot, 1 = projection (YOLO), 2 = screen recording; chosen on the panels screen. */
    public static volatile int captureMode;
    /** Where the last start came from; 1 = RecognitionLauncher. */
    public static volatile int launchSource;
    /**
     * Set only after a projection was obtained. onDestroy clears it only if it still points at
     * this service.
     */
    public static volatile MediaProjectionService instance;

    /** Local LLM load test run alongside a projection started from the panels screen. */
    public static volatile boolean llmBenchmarkEnabled;
    public static volatile int llmBenchmarkRuns;
    public static volatile long llmBenchmarkTimeoutMs;
    public static volatile String llmBenchmarkPrompt;

    /**
     * Volatile because the static getters read it from other threads through instance.
     */
    public volatile OrchestrationHostImpl host;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public HandlerThread frameThread;
    public LocalLlmBenchmarkRunner benchmarkRunner;

    /**
     * Each static getter returns null when no service is running or its host is already gone, so
     * callers must handle null.
     */
    public static String current() {
        OrchestrationHostImpl host = currentHost();
        return host == null ? null : host.getProjectionSessionId();
    }

    public static SessionState.Snapshot getSessionSnapshot() {
        OrchestrationHostImpl host = currentHost();
        return host == null ? null : host.getMatchSession();
    }

    public static String getMatchId() {
        OrchestrationHostImpl host = currentHost();
        return host == null ? null : host.getMatchId();
    }

    public static String getSessionId() {
        return current();
    }

    /** The state key of the running match ("current_<season>"), else the configured one. */
    public static String getCurrentSeason() {
        OrchestrationHostImpl host = currentHost();
        return host == null ? SessionState.currentStateKey() : host.getStateKey();
    }

    public static OrchestrationHostImpl currentHost() {
        MediaProjectionService service = instance;
        return service == null ? null : service.host;
    }

    /**
     * stopSelf leads to onDestroy later on the main thread, so the getters can still return values
     * right after this call returns.
     */
    public static void stopProjection() {
        MediaProjectionService service = instance;
        if (service != null) {
            service.stopSelf();
        }
    }

    /**
     * Read once at the next onStartCommand; changing the values afterwards does not affect a test
     * that is already running.
     */
    public static void configureLlm(boolean enabled, int runs, long timeoutMs, String prompt) {
        llmBenchmarkEnabled = enabled;
        llmBenchmarkRuns = runs;
        llmBenchmarkTimeoutMs = timeoutMs;
        llmBenchmarkPrompt = prompt;
    }

    public static void clearLlmConfig() {
        configureLlm(false, 0, 0L, null);
    }

    /**
     * Lets a running test end after its current generation and keeps later starts from creating a
     * new test.
     */
    public static void disableBenchmark() {
        llmBenchmarkEnabled = false;
        MediaProjectionService service = instance;
        if (service != null && service.benchmarkRunner != null) {
            service.benchmarkRunner.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while a projection exists is ignored, so the existing capture and host
        // stay in place.
        if (projection != null) {
            return START_NOT_STICKY;
        }
        try {
            // The projection type needs Q or later, and the consent result must already be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The foreground service of the media-projection type is posted before asking for
                // the projection. A failure in either step is only logged, so the null check below
                // can stop the service.
                startForeground(FOREGROUND_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(FOREGROUND_ID, buildNotification());
            }
            projection = ScreenCaptureController.getProjectionManager().getMediaProjection(resultCode, resultData);
        } catch (Throwable t) {
            AppLogger.error(TAG, "projection start failed", t);
        }
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // instance and host are published before the launcher check, so the abort path below still
        // clears them through stopSelf and onDestroy.
        instance = this;
        host = new OrchestrationHostImpl(this);
        isProjecting = true;
        // A start from RecognitionLauncher (launchSource 1) runs its pending request; the host exists
        // before it runs, so its session id is the one memory observes. Any other start (the panels
        // test screen) captures for whatever plugin is active.
        boolean fromLauncher = launchSource == 1;
        // Reset so that a later start from elsewhere is not mistaken for a launcher start.
        launchSource = 0;
        if (fromLauncher && !RecognitionLauncher.isRecognitionActive(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        RecognitionLauncher.completePending();
        unnamed.RtcManager.schedulePrewarm(this);
        GamePlugin plugin = PluginRegistry.getInstance().getActivePlugin();
        // A TelemetrySink plugin receives the host here and null in onDestroy.
        if (plugin instanceof TelemetrySink) {
            ((TelemetrySink) plugin).onEvent(host);
        }
        startCapture();
        // The benchmark's status lines go only to the log here.
        if (llmBenchmarkEnabled) {
            benchmarkRunner = new LocalLlmBenchmarkRunner(this, status -> AppLogger.info(TAG, "llm benchmark: " + status));
            benchmarkRunner.start2(llmBenchmarkRuns, llmBenchmarkTimeoutMs, llmBenchmarkPrompt);
        }
        AppLogger.info(TAG, "projection started: captureMode=" + captureMode + ", fromLauncher=" + fromLauncher);
        return START_NOT_STICKY;
    }

    public final void startCapture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Projection and frame callbacks run on this thread, which keeps frame conversion off the
        // main thread.
        frameThread = new HandlerThread("projection-frames");
        frameThread.start();
        Handler frameHandler = new Handler(frameThread.getLooper());
        // When the projection is ended from outside, the service stops itself and onDestroy
        // releases the rest.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, frameHandler);
        // Two images at most: one can be converted while the next fills. readFrame copies the RGBA
        // bytes unchanged into an ARGB_8888 bitmap.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // Frames are read on the frame thread one at a time; acquireLatestImage drops the ones
        // that arrived while the plugin was busy.
        imageReader.setOnImageAvailableListener(reader -> onFrame(readFrame(reader)), frameHandler);
        // AUTO_MIRROR mirrors the display content into the reader's surface at the full screen
        // size and density.
        virtualDisplay = projection.createVirtualDisplay("game-capture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null,
                frameHandler);
    }

    /** Hands one captured frame to the active game plugin; a frame arriving after stop is dropped. */
    public final void onFrame(Bitmap frame) {
        GamePlugin plugin = PluginRegistry.getInstance().getActivePlugin();
        // onDestroy clears isProjecting first, so frames still queued on the frame thread are not
        // passed on.
        if (frame != null && plugin != null && isProjecting) {
            plugin.recycle(frame);
        }
    }

    public static Bitmap readFrame(ImageReader reader) {
        // try-with-resources closes the Image, which frees its slot in the two-image reader;
        // otherwise the reader would stop delivering new images.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null) {
                return null;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            // Rows can be wider than the image. For example, width 1080, pixel stride 4 and row
            // stride 4352 give 4352 - 4320 = 32 bytes of padding. The bitmap is then 1080 + 8 =
            // 1088 pixels wide, which matches the buffer, and it is cropped back to 1080 below.
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap padded = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            // With no padding the buffer already has the image's shape, so no crop or second
            // bitmap is needed.
            if (rowPadding == 0) {
                return padded;
            }
            Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            padded.recycle();
            return frame;
        } catch (RuntimeException e) {
            AppLogger.warning(TAG, "frame read failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so onFrame ignores frames that arrive during teardown.
        isProjecting = false;
        // The display is released before the reader it draws into, and the frame thread is stopped
        // after both.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (frameThread != null) {
            frameThread.quitSafely();
            frameThread = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (benchmarkRunner != null) {
            benchmarkRunner.close();
            benchmarkRunner = null;
        }
        GamePlugin plugin = PluginRegistry.getInstance().getActivePlugin();
        if (plugin instanceof TelemetrySink) {
            ((TelemetrySink) plugin).onEvent(null);
        }
        // These run while instance and host are still set, so anything they read through current()
        // or getMatchId() during the call still sees this session.
        unnamed.MidMatchMemoryStore.endSessionAsync(this);
        unnamed.PlatformMemoryFlow.flushSession(this);
        if (host != null) {
            host.close();
            host = null;
        }
        // The guard keeps an older service being destroyed from clearing a newer instance.
        if (instance == this) {
            instance = null;
        }
        // The plugin is stopped through the stop callback RecognitionLauncher installs.
        ScreenCaptureController.notifyCallbackStopped();
        ScreenCaptureController.reset();
        AppLogger.info(TAG, "projection stopped");
    }

    public final Notification buildNotification() {
        // The channel is created only when it does not exist yet; versions before O have no
        // channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "游戏画面识别",
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The small icon reuses the application icon.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("游戏助手")
                .setContentText("正在识别游戏画面");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }
}
