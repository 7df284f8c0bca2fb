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

    // Missing (1), outdated (2) or disabled (3) services can be fixed by the user; others (e.g. 9,
    // an invalid install) cannot.
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == 2 || errorCode == 3;
    }
}
