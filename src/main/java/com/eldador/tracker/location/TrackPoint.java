/*
 * Holds one location fix together with the battery level, an address and a mock-location flag, and
 * converts it to and from a semicolon-separated line. toString writes ten fields in the order
 * index, bearing, latitude, longitude, provider, speed, time, battery, address, mock flag, and
 * parse reads such a line back, filling defaults when a shorter line lacks the last fields. The
 * Location constructor captures a live fix, while parse builds points through the field
 * constructor. getUniqueId keeps one short per-install identifier, cached in a static field and
 * persisted in private preferences.
 */
package com.eldador.tracker.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.eldador.tracker.services.TrackerService;

import java.util.Locale;
import java.util.UUID;

public class TrackPoint {
    private float bearing;
    private double latitude;
    private double longitude;
    private String provider;
    private float speed;
    private long time;
    private int index;
    private String battery;
    /**
     * Shared by all instances and filled once by getUniqueId, so preferences are read at most once
     * per process.
     */
    private static String uniqueId = null;
    private String address;
    private boolean mockLocation = false;

    public TrackPoint(Location location) {
        super();
        // Below API 18 the flag cannot be read and stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.mockLocation = location.isFromMockProvider();
        }
        this.bearing = location.getBearing();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.provider = location.getProvider();
        this.speed = location.getSpeed();
        this.time = location.getTime();
        // Copies the battery level held by TrackerService at the moment the point is built, not
        // when it is sent.
        this.battery = TrackerService.currentBatteryLevel;
        // "0" marks the address as unresolved; AbstractProtocol.resolveAddress looks it up only
        // for "0" or "".
        this.address = "0";
    }

    public TrackPoint(float bearing, double latitude, double longitude,
                      String provider, float speed, long time, String battery,
                      String address, String mockLocation) {
        super();
        this.bearing = bearing;
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.speed = speed;
        this.time = time;
        this.battery = battery;
        this.address = address;
        // Only the exact string "true" sets the flag; null or any other text leaves it false.
        if ("true".equals(mockLocation)) {
            this.mockLocation = true;
        }
    }

    public static TrackPoint parse(String str) {
        TrackPoint point = null;
        if (str != null) {
            // toString ends with ";", but split drops trailing empty strings, so a full line
            // yields exactly ten fields, indexes 0 to 9.
            String[] fields = str.split(";");
            // The branches choose by field count: ten or more is a full line, nine has no mock
            // flag, eight also has no address, and anything shorter also gets battery "0". Fields
            // 0 to 6 are read in every branch, so the line needs at least seven.
            if (fields.length > 9) {
                point = new TrackPoint(Float.valueOf(fields[1]), Double
                        .valueOf(fields[2]), Double.valueOf(fields[3]),
                        fields[4], Float.valueOf(fields[5]), Long
                        .valueOf(fields[6]), fields[7], fields[8],
                        fields[9]);
            } else if (fields.length > 8) {
                point = new TrackPoint(Float.valueOf(fields[1]), Double
                        .valueOf(fields[2]), Double.valueOf(fields[3]),
                        fields[4], Float.valueOf(fields[5]), Long
                        .valueOf(fields[6]), fields[7], fields[8],
                        "false");
            } else if (fields.length == 8) {
                point = new TrackPoint(Float.valueOf(fields[1]), Double
                        .valueOf(fields[2]), Double.valueOf(fields[3]),
                        fields[4], Float.valueOf(fields[5]), Long
                        .valueOf(fields[6]), fields[7], "0", "false");
            } else {
                point = new TrackPoint(Float.valueOf(fields[1]), Double
                        .valueOf(fields[2]), Double.valueOf(fields[3]),
                        fields[4], Float.valueOf(fields[5]), Long
                        .valueOf(fields[6]), "0", "0", "false");
            }
            // The constructors take no index, so it is set last from field 0; a non-numeric value
            // here or in any numeric field throws NumberFormatException out of parse.
            point.setIndex(Integer.valueOf(fields[0]));
        }
        return point;
    }

    /**
     * Synchronized so that two first callers cannot each create and store a different id. A UUID
     * string is 36 characters, so only its first 10 are kept and persisted, and the same id is
     * returned across restarts.
     */
    public synchronized static String getUniqueId(Context context) {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                if (uniqueId.length() > 10) {
                    uniqueId = uniqueId.substring(0, 10);
                }
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    /**
     * Locale.US keeps a dot as the decimal separator; provider "gps" with 12.3456789 and 7.1 gives
     * "gps:12.345679/7.100000".
     */
    public String formatLocation() {
        StringBuffer locStrBuf = new StringBuffer();
        String latitude = String.format(Locale.US, "%.6f", this.latitude);
        String longitude = String.format(Locale.US, "%.6f", this.longitude);

        locStrBuf.append(this.provider).append(":").append(latitude)
                .append("/").append(longitude);
        return locStrBuf.toString();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getBearing() {
        return bearing;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public String getBattery() {
        return battery;
    }

    public int getIndex() {
        return index;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        StringBuffer locStrBuf = new StringBuffer();
        locStrBuf.append(index).append(";");
        locStrBuf.append(this.bearing).append(";");
        locStrBuf.append(this.latitude).append(";");
        locStrBuf.append(this.longitude).append(";");
        locStrBuf.append(this.provider).append(";");
        locStrBuf.append(this.speed).append(";");
        locStrBuf.append(this.time).append(";");
        locStrBuf.append(this.battery).append(";");
        locStrBuf.append(this.address).append(";");
        locStrBuf.append((this.mockLocation) ? "true" : "false").append(";");
        return locStrBuf.toString();
    }

    public boolean isMockLocation() {

        return mockLocation;
    }
}
