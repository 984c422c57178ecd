/*
 * Stand-in for Google Play services (not served by any registry here): Play services are
 * reported available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real check can report services missing.
        return ConnectionResult.SUCCESS;
    }
}
