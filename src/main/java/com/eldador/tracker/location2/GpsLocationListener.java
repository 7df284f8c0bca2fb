/*
 * Registers a GPS-provider location listener with the platform LocationManager and passes each fix
 * on to TrackerService. The static register method builds the listener and asks for updates when
 * fine-location permission is held. It then attaches a GpsStatusListener to time the satellite
 * search and counts registrations in shared preferences. onLocationChanged resets that count and
 * stops the status listener, so the count measures registrations since the last fix, and every
 * fifth one without a fix makes the service schedule a new registration. unregister undoes
 * register and clears the service's reference to this listener.
 */
package com.eldador.tracker.location2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

import java.util.Date;

/*
* The LocationListener interface allows an application to respond to position changes. There are four methods to this interface:

onLocationChanged(Location location) -> Called when the location is changed
onProviderDisabled(String provider) -> Called when the provider is disabled by the user
onProviderEnabled(String provider) -> Called when the provider is enabled
onStatusChanged(String provider, int status, Bundle extras) -> Called when the provider status changes. For example, if a provider was out of service but is now available again.
*/
public class GpsLocationListener implements LocationListener, TrackerLocationListener {
    private TrackerService service=null;
    private GpsStatusListener gpsStatusListener;
    private LocationManager locationManager;

    private long minTime;
    private float minDistance;
    /**
     * Holds the TrackPoint the service returned for the previous fix and is handed back with the
     * next one; null until the first fix arrives.
     */
    private TrackPoint lastRecord=null;


    private GpsLocationListener(final TrackerService trackerService,long time,float distance,LocationManager manager){
        CommonUtil.logDebug("GpsLocationListener","GpsLocationListener");
        this.service=trackerService;
        this.minTime=time;
        this.minDistance=distance;
        this.locationManager=manager;
    }

    @SuppressLint("ApplySharedPref")
    public static GpsLocationListener register(final TrackerService trackerService,long time,float distance) {
        CommonUtil.logDebug("GpsLocationListener", "registerLocationListener");
        LocationManager locationManager=trackerService.getLocationManager();
        GpsLocationListener lis=null;
        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        SharedPreferences sp=trackerService.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);

        if (gpsIsEnabled) {
            lis=new GpsLocationListener(trackerService,time,distance,locationManager);
            if (!CommonUtil.hasPermission(trackerService, Manifest.permission.ACCESS_FINE_LOCATION)) {
                CommonUtil.stopTracking(trackerService,trackerService.getString(R.string.PERMISSION_LOCATION));
                CommonUtil.showToast(trackerService, trackerService.getString(R.string.PERMISSION_LOCATION), Toast.LENGTH_LONG);
            } else {
                try {
                    // time and distance go straight to the platform as the minimum milliseconds
                    // and metres between updates.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, lis);
                } catch (IllegalArgumentException e){

                }
            }
            // The status listener is attached in both permission branches, and GpsLocationListener
            // keeps it so that a fix or unregister can stop it.
            lis.setGpsStatusListener(GpsStatusListener.create(trackerService,locationManager));

            // Cleared here and set to true by GpsStatusListener on any GPS status event, so the
            // service can tell whether this registration produced satellite activity.
            trackerService.gpsStatusListenerInvoked=false;
            // The count grows by one per registration and only returns to 0 in onLocationChanged,
            // so it counts registrations since the last fix.
            long counter= sp.getLong("COUNT_GPS_INVOKE_FAILURE", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("COUNT_GPS_INVOKE_FAILURE", ++counter);

            editor.putLong("GPS_LOCATION_START_TIME", new Date().getTime());
            // commit writes synchronously, so the new count and start time are stored before the
            // check below reads the counter.
            editor.commit();

            // Fires on the 5th, 10th, 15th registration without a fix; for example, counter 4 does
            // nothing and counter 5 records the event and asks the service to schedule another
            // registration with false.
            if (counter%5==0){
                CommonUtil.saveEvent(sp,trackerService.getString(R.string.PERMISSION_GPS_IS_NOT_AVAILABLE),true);
                CommonUtil.logDebug("GpsLocationListener", "Permission to get location is not available or GPS is not avialable place request for location listner");
                trackerService.scheduleListenerRegistration(false);
            }
            CommonUtil.logDebug("GpsLocationListener", "requestLocationUpdates - done");
        }
        return lis;
    }

    /*
     * Unregisters this listener and its GPS status listener
     */
    @Override
    public void unregister() {
        CommonUtil.logDebug("GpsLocationListener", "unregisterLocationListener");
        // Relies on register having set gpsStatusListener, which it does for every listener it
        // returns.
        gpsStatusListener.stop();
        locationManager.removeUpdates(this);
        service.setGpsLocationListener(null);
    }


    public void setGpsStatusListener(GpsStatusListener gpsStatusListener) {
        this.gpsStatusListener = gpsStatusListener;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onLocationChanged(Location location) {
        CommonUtil.logDebug("GpsLocationListener", "Location--> Accuracy(" + location.hasAccuracy() + "):" + location.getAccuracy() + " Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude() + " at time- " + new Date(location.getTime()));
        SharedPreferences.Editor editor = service.getSharePref().edit();
        // Any fix proves GPS works, so the failure count in register starts again from zero.
        editor.putLong("COUNT_GPS_INVOKE_FAILURE", 0);
        editor.commit();

        // The first fix ends the satellite search, so timeouts stop once locations arrive; later
        // fixes repeat the removal.
        gpsStatusListener.stop();
        // The service decides what to record and returns the record to compare the next fix
        // against.
        lastRecord = service.onLocationChanged(location, lastRecord);
    }

    @Override
    public void onProviderDisabled(String provider) {
        CommonUtil.logInfo("GpsLocationListener", "onProviderDisabled-" + provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        CommonUtil.logInfo("GpsLocationListener", "onProviderEnabled-" + provider);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
         CommonUtil.logInfo("GpsLocationListener", "onStatusChanged: Provider-" + provider+" Status-"+status);
    }
}
