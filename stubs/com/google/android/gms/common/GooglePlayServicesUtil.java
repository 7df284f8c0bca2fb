// Stand-in for Google Play services' availability check (host service of the phone). It reports
// the services available (ConnectionResult.SUCCESS); a test sets `status` to another code to run the
// app on a phone without them. getErrorPendingIntent gives the PendingIntent that lets the user fix
// unavailable services (their store page), or null when there is nothing to fix.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
