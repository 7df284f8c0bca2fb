// Stand-in for Google Play services' ConnectionResult (host service of the phone): the outcome of a
// client's connection, under the member names the app calls (a() has a resolution, c() the error
// code, d() the resolution intent).
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean a() {
        return errorCode != SUCCESS && resolution != null;
    }

    public int c() {
        return errorCode;
    }

    public PendingIntent d() {
        return resolution;
    }
}
