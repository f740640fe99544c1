/*
 * Shows four permission rows, each with a granted or denied icon, and opens the right request or
 * settings screen when a row is tapped. Notification and record-audio rows ask through
 * PermissionUtils when the permission is missing and open system settings when it is already
 * granted or permanently denied. The overlay row opens the overlay settings page, and the
 * screen-capture row asks for MediaProjection consent with request code 100.
 * refreshPermissionStates recomputes every icon on init, on resume after returning from settings,
 * and after each result.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.cyrato.gameskill.service.MediaProjectionService;

import unnamed.BaseActivity;
import unnamed.ActivityPermissionSettingsBinding;
import unnamed.PermissionUtils;
import unnamed.ResourceIds;
import unnamed.LayoutResourceIds;
import unnamed.ToastUtil;

public class PermissionSettingsActivity extends BaseActivity {

    /**
     * Records only whether the last consent dialog returned RESULT_OK; the returned data itself is
     * not kept.
     */
    public boolean screenCaptureGranted = false;

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_permission_settings;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        ((ActivityPermissionSettingsBinding) binding).backButton.setOnClickListener(this::onBackClick);
        ((ActivityPermissionSettingsBinding) binding).notificationRow.setOnClickListener(this::onNotificationClick);
        ((ActivityPermissionSettingsBinding) binding).accessRow.setOnClickListener(this::onAccessClick);
        ((ActivityPermissionSettingsBinding) binding).overlayRow.setOnClickListener(this::onOverlayClick);
        ((ActivityPermissionSettingsBinding) binding).screenCaptureRow.setOnClickListener(this::onScreenCaptureClick);
        refreshPermissionStates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used in toggleScreenCapture. Other codes go to the superclass.
        if (requestCode == 100) {
            screenCaptureGranted = resultCode == RESULT_OK;
            ToastUtil.show(screenCaptureGranted ? "录屏/投屏已授权" : "未授权录屏/投屏");
            refreshPermissionStates();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPermissionStates();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onNotificationClick(View view) {
        requestNotificationPermission();
    }

    private void onAccessClick(View view) {
        requestAccessPermission();
    }

    private void onOverlayClick(View view) {
        openOverlaySettings();
    }

    public final void onScreenCaptureClick(View view) {
        toggleScreenCapture();
    }

    /**
     * When permission is refused for good, the app details page is the only place left to grant
     * it. The icons refresh in every case.
     */
    public final void onAccessPermissionResult(boolean granted, boolean permanentlyDenied) {
        if (!granted && permanentlyDenied) {
            openAppDetailsSettings();
        }
        refreshPermissionStates();
    }

    public final void onNotificationPermissionResult(boolean granted, boolean permanentlyDenied) {
        if (!granted && permanentlyDenied) {
            openNotificationSettings();
        }
        refreshPermissionStates();
    }

    /**
     * When record audio is already granted, the tap opens the app details page instead of asking
     * again.
     */
    public final void requestAccessPermission() {
        if (PermissionUtils.hasRecordAudioPermission(this)) {
            openAppDetailsSettings();
            return;
        }
        PermissionUtils.requestRecordAudioPermission(this, this::onAccessPermissionResult);
    }

    /**
     * Follows the same pattern as requestAccessPermission, but opens the app's notification
     * settings when the permission is already granted.
     */
    public final void requestNotificationPermission() {
        if (PermissionUtils.hasNotificationPermission(this)) {
            openNotificationSettings();
            return;
        }
        PermissionUtils.requestNotificationPermission(this, this::onNotificationPermissionResult);
    }

    public final void openOverlaySettings() {
        try {
            // If the overlay settings page can't be started, startActivity throws and the app
            // details page opens instead.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            openAppDetailsSettings();
        }
    }

    public final void toggleScreenCapture() {
        // Turning this off clears only the local flag. The icon still shows granted while
        // MediaProjectionService.isProjecting is true.
        if (screenCaptureGranted || MediaProjectionService.isProjecting) {
            screenCaptureGranted = false;
            refreshPermissionStates();
            ToastUtil.show("已关闭录屏/投屏授权状态");
            return;
        }
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A null manager means the projection service is unavailable, so a toast is shown and no
        // dialog starts.
        if (manager == null) {
            ToastUtil.show("当前设备不支持录屏/投屏");
            return;
        }
        try {
            // The consent result comes back in onActivityResult with code 100. A launch failure
            // only shows a toast.
            startActivityForResult(manager.createScreenCaptureIntent(), 100);
        } catch (Exception e) {
            ToastUtil.show("无法发起录屏/投屏授权");
        }
    }

    public final void openAppDetailsSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            ToastUtil.show("无法打开系统设置");
        }
    }

    public final void openNotificationSettings() {
        try {
            // If this page can't be opened, the code falls back to the app details page, which in
            // turn shows a toast if it also fails.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            openAppDetailsSettings();
        }
    }

    /**
     * Three icons come from live system checks. Screen capture comes from the local flag or the
     * service's projecting state.
     */
    public final void refreshPermissionStates() {
        setPermissionIcon(((ActivityPermissionSettingsBinding) binding).notificationIcon,
                PermissionUtils.hasNotificationPermission(this));
        setPermissionIcon(((ActivityPermissionSettingsBinding) binding).accessIcon,
                PermissionUtils.hasRecordAudioPermission(this));
        setPermissionIcon(((ActivityPermissionSettingsBinding) binding).overlayIcon, Settings.canDrawOverlays(this));
        setPermissionIcon(((ActivityPermissionSettingsBinding) binding).screenCaptureIcon, screenCaptureGranted
                || MediaProjectionService.isProjecting);
    }

    public final void setPermissionIcon(ImageView imageView, boolean granted) {
        imageView.setImageResource(granted
                ? ResourceIds.ic_permission_granted
                : ResourceIds.ic_permission_denied);
    }
}
