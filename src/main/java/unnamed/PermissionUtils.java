/*
 * Checks and requests notification, microphone and camera permissions and reports each request to
 * a Callback as (granted, permanentlyDenied). A null context or activity gives false. Below API
 * 33, notifications are judged by whether they are enabled. Requests go through
 * PermissionRequester, and its result lambda forwards the outcome; a null callback is skipped.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

public abstract class PermissionUtils {
    public interface Callback {
        void onResult(boolean granted, boolean permanentlyDenied);
    }

    public static boolean hasNotificationPermission(Context context) {
        if (context == null) {
            return false;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices fall back
        // to the enabled setting.
        if (Build.VERSION.SDK_INT < 33) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return PermissionRequester.isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return context != null && PermissionRequester.isGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission(Context context) {
        return context != null && PermissionRequester.isGranted(context, Manifest.permission.CAMERA);
    }

    public static void requestNotificationPermission(Activity activity, Callback callback) {
        if (activity == null) {
            notifyResult(callback, false, false);
        } else if (Build.VERSION.SDK_INT < 33) {
            // No dialog is shown below API 33: the current enabled state is reported, and
            // permanentlyDenied is false.
            notifyResult(callback, NotificationManagerCompat.from(activity).areNotificationsEnabled(), false);
        } else {
            requestPermissionGroup(activity, Manifest.permission.POST_NOTIFICATIONS, callback);
        }
    }

    public static void requestRecordAudioPermission(Activity activity, Callback callback) {
        requestPermissionGroup(activity, Manifest.permission.RECORD_AUDIO, callback);
    }

    public static void requestCameraPermission(Activity activity, Callback callback) {
        requestPermissionGroup(activity, Manifest.permission.CAMERA, callback);
    }

    public static void requestPermissionGroup(Activity activity, String permissionGroup, Callback callback) {
        if (activity == null) {
            notifyResult(callback, false, false);
            return;
        }
        // The lambda's result list feeds both GrantResult and the permanent-denial check.
        PermissionRequester.with(activity).permissions(permissionGroup).request((request, result) -> {
            GrantResult grantResult = GrantResult.from(result);
            boolean granted = grantResult.allGranted();
            boolean permanentlyDenied = false;
            // permanentlyDenied is looked up only after a refusal, so a grant always reports
            // (true, false).
            if (!granted) {
                permanentlyDenied = hasGrantedPermissions(activity, result);
            }
            PermissionUtils.notifyResult(callback, granted, permanentlyDenied);
        });
    }

    public static boolean hasGrantedPermissions(Activity activity, List permissions) {
        // A null or empty list yields false without asking PermissionRequester.
        return permissions != null && !permissions.isEmpty() && PermissionRequester.isPermanentlyDenied(activity, permissions);
    }

    public static void notifyResult(Callback callback, boolean granted, boolean permanentlyDenied) {
        if (callback != null) {
            callback.onResult(granted, permanentlyDenied);
        }
    }
}
