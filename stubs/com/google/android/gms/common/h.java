// Stand-in for Google Play services' error-resolution helper (renamed `h`): h.a(code, ctx, request)
// gives the PendingIntent that lets the user fix an unavailable Play services app (its store page),
// or null when there is nothing to fix.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class h {
    public static PendingIntent a(int errorCode, Context context, int requestCode) {
        if (!GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
