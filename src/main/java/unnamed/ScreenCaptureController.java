/*
 * Coordinates the screen-capture permission request and the lifetime of MediaProjectionService
 * through static flags. requestCapture() launches the system consent screen with request code 0.
 * onActivityResult() then either starts the service or reports failure, and stopCapture() cancels
 * an open request or stops a running service. requesting and permissionPending cover the time the
 * consent screen is open, projectionStarted covers a started service, and stopPending makes a late
 * consent result be ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.cyrato.gameskill.App;
import com.cyrato.gameskill.service.MediaProjectionService;

public abstract class ScreenCaptureController {
    /**
     * Initialised when the class loads, so App.getInstance() must already be set by then.
     */
    public static final MediaProjectionManager projectionManager =
            (MediaProjectionManager) App.getInstance().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    public static final Intent projectionIntent = new Intent(App.getInstance(), MediaProjectionService.class);

    public static boolean projectionStarted = false;
    public static boolean requesting = false;
    public static boolean stopPending = false;
    public static ProjectionCallback callback;

    public static volatile boolean permissionPending = false;
    public static volatile long startCount = 0L;

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the code requestCapture() uses, is handled.
        if (requestCode != 0) {
            return;
        }
        requesting = false;
        clearPending();
        // A stop arrived while the consent screen was open, so the grant is dropped and no service
        // starts.
        if (stopPending) {
            stopPending = false;
            return;
        }
        // -1 is Activity.RESULT_OK; the grant is handed to the service through its static fields
        // before the service starts.
        if (resultCode == -1) {
            ScreenCaptureController.startCount++;
            MediaProjectionService.resultCode = resultCode;
            MediaProjectionService.resultData = data;
            // API 26 and later start the service as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) {
                App.getInstance().startForegroundService(projectionIntent);
            } else {
                App.getInstance().startService(projectionIntent);
            }
            projectionStarted = true;
            return;
        }
        // Denied or cancelled: listeners are told capture stopped, the RTC state is reset, a toast
        // is shown and the failure is recorded.
        notifyCallbackStopped();
        RtcManager.reset();
        ToastUtil.show("录制服务启动失败");
        ActionTracker.onCaptureFailed();
        permissionPending = false;
    }

    public interface ProjectionCallback {
        void onStopped();
    }

    public static void setCallback(ProjectionCallback cb) {
        callback = cb;
    }

    /**
     * True from the moment a request is made until reset, and also while the service itself
     * reports projecting.
     */
    public static boolean isCapturing() {
        return projectionStarted || requesting || permissionPending || MediaProjectionService.isProjecting;
    }

    public static boolean isPending() {
        return permissionPending;
    }

    public static void markPending() {
        permissionPending = true;
    }

    public static void clearPending() {
        permissionPending = false;
    }

    /**
     * Returns false without doing anything while a request is open or capture has started. Flags
     * are set before the activity is launched and rolled back if launching throws, so a failed
     * call leaves no request open.
     */
    public static boolean requestCapture(Activity activity) {
        if (projectionStarted || requesting) {
            return false;
        }
        requesting = true;
        stopPending = false;
        try {
            markPending();
            RtcManager.logProjectionStartup(activity.getApplicationContext());
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(captureIntent, 0);
            return true;
        } catch (RuntimeException e) {
            requesting = false;
            clearPending();
            throw e;
        }
    }

    public static void stopCapture() {
        boolean stopped = false;
        if (requesting || permissionPending) {
            // A permission request is still open; its result will be discarded
            stopPending = true;
            requesting = false;
            clearPending();
            stopped = true;
        }
        // Without a started service, the callback and RTC reset fire only if an open request was
        // cancelled above.
        if (!projectionStarted) {
            if (stopped) {
                notifyCallbackStopped();
                RtcManager.reset();
            }
            return;
        }
        App.getInstance().stopService(projectionIntent);
        reset();
    }

    public static void notifyCallbackStopped() {
        ProjectionCallback cb = callback;
        if (cb != null) {
            cb.onStopped();
        }
    }

    /**
     * Clears every flag except stopPending, then cancels pending recognition and resets RTC.
     */
    public static void reset() {
        projectionStarted = false;
        requesting = false;
        clearPending();
        RecognitionLauncher.cancelPending();
        RtcManager.reset();
    }

    public static MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public static long getStartCount() {
        return startCount;
    }
}
