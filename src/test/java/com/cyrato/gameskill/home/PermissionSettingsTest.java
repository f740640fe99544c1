/*
 * Tests the permission settings screen, which shows a grant icon per permission and acts on row
 * clicks. icon() gives the resource a drawable was loaded from, so assertions compare resource
 * ids. The first test opens the screen from the drawer and checks that the icons start denied. It
 * then expects a microphone request from a denied row, icons re-read on resume after grants,
 * settings pages from granted rows, and a screen-capture consent with code 100. The second test
 * feeds a denial back and expects the app's settings page.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.cyrato.gameskill.ui.activity.MainActivity;
import com.cyrato.gameskill.ui.activity.PermissionSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActivityPermissionSettingsBinding;
import unnamed.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingsTest {

    @After
    public void tearDown() {
        Home.signOut();
    }

    /**
     * Uses Robolectric's record of the resource id the drawable was created from.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The drawer row opens the screen; four icons follow the grants, re-read on resume; rows ask or open settings. */
    @Test
    public void rowsShowGrantsAndOpenTheirRequests() {
        MainActivity main = Home.start("用户71", "13800007171").get();
        main.binding.drawerSection.permissionRow.performClick();
        // Waits for the drawer click to start the screen and builds it from that same intent.
        Intent open = Home.nextStarted(PermissionSettingsActivity.class);
        ActivityController<PermissionSettingsActivity> controller =
                Robolectric.buildActivity(PermissionSettingsActivity.class, open).setup();
        PermissionSettingsActivity screen = controller.get();
        ActivityPermissionSettingsBinding b = (ActivityPermissionSettingsBinding) screen.binding;
        // Nothing has been granted yet in this test, so all three icons start denied.
        assertEquals(ResourceIds.ic_permission_denied, icon(b.accessIcon));
        assertEquals(ResourceIds.ic_permission_denied, icon(b.overlayIcon));
        assertEquals(ResourceIds.ic_permission_denied, icon(b.screenCaptureIcon));

        // Denied microphone: the row asks for it.
        b.accessRow.performClick();
        Home.idle();
        // The request made for the denied row carries RECORD_AUDIO first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Granted in system settings meanwhile: the icons change on return.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Grants made elsewhere show only after the icons are re-read on resume.
        controller.pause().resume();
        assertEquals(ResourceIds.ic_permission_granted, icon(b.accessIcon));
        assertEquals(ResourceIds.ic_permission_granted, icon(b.overlayIcon));

        // Granted microphone: the row opens the app's settings page instead.
        shadowOf(screen).clearNextStartedActivities();
        b.accessRow.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        b.overlayRow.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());

        // Screen capture: the consent dialog, and its answer shown.
        b.screenCaptureRow.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // This screen uses request code 100, unlike the code 0 of the game-start path.
        assertEquals(100, consent.requestCode);
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // An OK answer flips the icon and shows a confirmation toast.
        assertEquals(ResourceIds.ic_permission_granted, icon(b.screenCaptureIcon));
        assertEquals("录屏/投屏已授权", ShadowToast.getTextOfLatestToast());
    }

    /** Microphone refused and the system no longer asks (permanently denied): the app's settings page opens. */
    @Test
    public void permanentlyDeniedMicrophoneOpensAppSettings() {
        Home.start("用户72", "13800007272");
        // Built directly, without the drawer, but still after Home.start for the login.
        PermissionSettingsActivity screen = Robolectric.buildActivity(PermissionSettingsActivity.class).setup().get();
        ((ActivityPermissionSettingsBinding) screen.binding).accessRow.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Clears older starts so the next read comes from the denial handling.
        shadowOf(screen).clearNextStartedActivities();
        // Feeds a denial back through the callback, using the code and permissions of the request
        // just made.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // After the denial, the icon stays on the denied drawable.
        assertEquals(ResourceIds.ic_permission_denied, icon(((ActivityPermissionSettingsBinding) screen.binding).accessIcon));
    }
}
