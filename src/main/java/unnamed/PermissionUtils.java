package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.List;

public abstract class PermissionUtils {
    public interface Callback {
        void onResult(boolean granted, boolean permanentlyDenied);
    }

    public static boolean hasNotificationPermission(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 33) {
            return NotificationAccess.from(context).areNotificationsEnabled();
        }
        return PermissionRequester.isGranted(context, PermissionSets.notifications());
    }

    public static boolean hasPermissionGroupD(Context context) {
        return context != null && PermissionRequester.isGranted(context, PermissionSets.primarySet());
    }

    public static boolean hasPermissionGroupF(Context context) {
        return context != null && PermissionRequester.isGranted(context, PermissionSets.secondarySet());
    }

    public static void requestNotificationPermission(Activity activity, Callback callback) {
        if (activity == null) {
            notifyResult(callback, false, false);
        } else if (Build.VERSION.SDK_INT < 33) {
            notifyResult(callback, NotificationAccess.from(activity).areNotificationsEnabled(), false);
        } else {
            requestPermissionGroup(activity, PermissionSets.notifications(), callback);
        }
    }

    public static void requestPermissionGroupB(Activity activity, Callback callback) {
        requestPermissionGroup(activity, PermissionSets.primarySet(), callback);
    }

    public static void requestPermissionGroupF(Activity activity, Callback callback) {
        requestPermissionGroup(activity, PermissionSets.secondarySet(), callback);
    }

    public static void requestPermissionGroup(Activity activity, PermissionSet permissionGroup, Callback callback) {
        if (activity == null) {
            notifyResult(callback, false, false);
            return;
        }
        PermissionRequester.with(activity).permissions(permissionGroup).request((request, result) -> {
            GrantResult grantResult = GrantResult.from(result);
            boolean granted = grantResult.allGranted();
            boolean permanentlyDenied = false;
            if (!granted) {
                permanentlyDenied = hasGrantedPermissions(activity, result);
            }
            PermissionUtils.notifyResult(callback, granted, permanentlyDenied);
        });
    }

    public static boolean hasGrantedPermissions(Activity activity, List permissions) {
        return permissions != null && !permissions.isEmpty() && PermissionRequester.isPermanentlyDenied(activity, permissions);
    }

    public static void notifyResult(Callback callback, boolean granted, boolean permanentlyDenied) {
        if (callback != null) {
            callback.onResult(granted, permanentlyDenied);
        }
    }
}
