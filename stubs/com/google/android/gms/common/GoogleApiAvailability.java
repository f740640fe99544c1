/*
 * Stand-in for Google Play Services' availability check (play-services-base), which is not on the class
 * path. Only the one call the app makes; it reports Play Services as missing (ConnectionResult.SERVICE_MISSING),
 * so Google sign-in answers PLAY_SERVICES_UNAVAILABLE, unless a run sets {@link #status} to 0 (SUCCESS) to
 * play a device that has them.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The answer of the check: 1 = SERVICE_MISSING, 0 = SUCCESS. */
    public static volatile int status = 1;

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
