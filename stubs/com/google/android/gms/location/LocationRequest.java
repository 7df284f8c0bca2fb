// Stand-in for Google Play services' LocationRequest (host service of the phone), under the member
// names the app calls: LocationRequest.a() creates one, a(long) sets the interval, a(int) the
// priority, b(long) the fastest interval.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }
}
