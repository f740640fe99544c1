/*
 * Stand-in for Google Play Services' availability check (play-services-base), which is not on the class
 * path. Only the one call the app makes; it reports Play Services as missing (ConnectionResult.SERVICE_MISSING),
 * so Google sign-in answers PLAY_SERVICES_UNAVAILABLE.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
