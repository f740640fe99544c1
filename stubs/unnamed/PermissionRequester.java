/*
 * Stand-in for the XXPermissions-style runtime permission requester the app was built with (not served by
 * the registries here), over ContextCompat/ActivityCompat and the activity result registry. Only the members
 * PermissionUtils calls. A request hands its callback the permissions still denied afterwards.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionRequester {

    public interface Callback {
        void onResult(PermissionRequester request, List<String> denied);
    }

    private static final AtomicInteger nextKey = new AtomicInteger();
    private final Activity activity;
    private String[] permissions = new String[0];

    private PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequester with(Activity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(Callback callback) {
        List<String> denied = denied(activity, permissions);
        if (denied.isEmpty() || !(activity instanceof ComponentActivity)) {
            callback.onResult(this, denied);
            return;
        }
        List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
        launcher.add(((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_request_" + nextKey.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher.get(0).unregister();
                    callback.onResult(this, denied(activity, permissions));
                }));
        launcher.get(0).launch(denied.toArray(new String[0]));
    }

    public static boolean isGranted(Context context, String... permissions) {
        return denied(context, permissions).isEmpty();
    }

    /** True when one of the permissions is denied and the system will no longer ask for it. */
    public static boolean isPermanentlyDenied(Activity activity, List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> denied(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
