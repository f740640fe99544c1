/*
 * Tests the Google button on the English chooser: a sign-in that opens main, a cancel by the user,
 * and a device without Play services. googleOnDevice sets static Play-services and
 * GoogleAccountProvider state before the tap, and noGoogle puts it back after each test so no
 * Google account carries over into the next one. tapGoogle waits for the button, accepts the terms
 * and taps it.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.View;

import com.cyrato.gameskill.ui.activity.LoginActivity;
import com.cyrato.gameskill.ui.activity.MainActivity;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import backend.GoogleAccountProvider;
import unnamed.DialogContentBinding;
import unnamed.StringRes;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest extends AccountsTestBase {

    /**
     * A device with Play services and a Google account: with no platform credential service, Credential
     * Manager takes the provider Play services names in its meta-data, here the account stand-in.
     */
    private void googleOnDevice(String email) {
        // Without the platform service, the provider lookup has to go through the Play-services
        // holder registered below.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // 0 counts as Play services available; noGoogle sets 1, which the test without Play
        // services depends on.
        GoogleApiAvailability.status = 0;
        // The provider answers from the test server's accounts with the given email, which
        // googleAccountLogsInAndOpensMain then looks up.
        GoogleAccountProvider.google = server.accounts;
        GoogleAccountProvider.accountEmail = email;
        ServiceInfo holder = new ServiceInfo();
        holder.packageName = app.getPackageName();
        holder.name = "androidx.credentials.playservices.CredentialProviderMetadataHolder";
        holder.metaData = new Bundle();
        holder.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccountProvider.class.getName());
        // Registering the holder in the shadow package manager is what lets the lookup find it and
        // load the named provider.
        shadowOf(app.getPackageManager()).addOrUpdateService(holder);
    }

    /**
     * Runs after every test, so statics set by googleOnDevice or by a test, such as userCancels,
     * do not leak into the next test.
     */
    @After
    public void noGoogle() {
        GoogleApiAvailability.status = 1;
        GoogleAccountProvider.google = null;
        GoogleAccountProvider.userCancels = false;
    }

    /**
     * cancelButton is the Google button; it appears only after the server config arrives, hence
     * the wait, and agreeing first keeps the tap from stopping at the terms toast.
     */
    private DialogContentBinding tapGoogle() {
        setLanguage("en");
        LoginActivity login = startAtLogin();
        DialogContentBinding binding = (DialogContentBinding) login.binding;
        assertTrue(waitUntil(() -> binding.cancelButton.getVisibility() == View.VISIBLE));
        binding.checkBox.setChecked(true);
        binding.cancelButton.performClick();
        return binding;
    }

    @Test
    public void googleAccountLogsInAndOpensMain() {
        googleOnDevice("ann@gmail.com");
        tapGoogle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertToast(app.getString(StringRes.loginSuccess));
        // The stored user id must be that of the server user created for the Google email.
        long id = server.accounts.findBy(u -> "ann@gmail.com".equals(u.email)).id;
        assertEquals(Long.valueOf(id), UserStore.getInstance().getLoginData().getUserId());
    }

    @Test
    public void cancelShowsNothingAndFreesTheButtons() {
        googleOnDevice("ann@gmail.com");
        GoogleAccountProvider.userCancels = true;
        DialogContentBinding binding = tapGoogle();
        // After a cancel the container shown during the request is hidden again, the button is
        // usable, and no toast or session results.
        assertTrue(waitUntil(() -> binding.container.getVisibility() == View.GONE));
        assertTrue(binding.cancelButton.isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(UserStore.getInstance().isLoggedIn());
    }

    @Test
    public void withoutPlayServicesTheErrorIsShown() {
        // googleOnDevice is not called, so Play services count as unavailable and the tap ends
        // with that message and no session.
        tapGoogle();
        assertToast(app.getString(StringRes.playServicesUnavailable));
        assertFalse(UserStore.getInstance().isLoggedIn());
    }
}
