/*
 * Stand-in for Google Play services (play-services-base), which no registry here serves. The
 * stand-in device has Play services, so the check always succeeds.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability ISTANZA = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return ISTANZA;
    }

    /**
     * The context is ignored here. The real method inspects the device's Play services and can
     * return error codes.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
