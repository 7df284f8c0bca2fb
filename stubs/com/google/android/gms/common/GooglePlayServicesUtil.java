// Stand-in for Google Play services' availability check (host service of the phone). It reports
// the services available (ConnectionResult.SUCCESS); a test sets `status` to another code to run the
// app on a phone without them.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static volatile int status = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    // Missing, outdated or disabled services can be fixed by the user (install or update them).
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == 2 || errorCode == 3;
    }
}
