package com.eldador.tracker.location2;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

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
public class DummyLocationListener extends AsyncTask implements LocationListener{
    /**
     * Fixes are only logged and never forwarded to the service. The update request runs in
     * onPostExecute after a background step that does nothing.
     */
    private TrackerService service=null;
    private LocationManager locationManager;

    /**
     * The null checks let this run before register has set the fields.
     */
    public void unregister() {
        CommonUtil.logDebug("GpsLocationListenerDummy", "unregisterLocationListenerDummy");
        if (locationManager!=null){
            locationManager.removeUpdates(this);
        }
        if (service!=null) {
            service.setGpsLocationListenerDummy(null);
        }
    }

    /**
     * Call only once per instance, because AsyncTask.execute throws IllegalStateException on a
     * task that has already run.
     */
    public void register(final TrackerService trackerService) {
        CommonUtil.logDebug("GpsLocationListenerDummy","GpsLocationListener");
        this.service=trackerService;
        locationManager=trackerService.getLocationManager();
        execute();
    }

    /**
     * Always returns null, so requestUpdates receives null and does not read it.
     */
    protected String computeInBackground(Object... params){
        return null;
    }

    protected void requestUpdates(String cntFromBg) {

        if (!CommonUtil.hasPermission(service, Manifest.permission.ACCESS_FINE_LOCATION)) {
            CommonUtil.stopTracking(service, service.getString(R.string.PERMISSION_LOCATION));
            CommonUtil.showToast(service, service.getString(R.string.PERMISSION_LOCATION), Toast.LENGTH_LONG);
        } else {
            try {
                // Uses a fixed 5000 ms minimum interval and 20 m minimum distance, not the values
                // passed to GpsLocationListener.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 20, this);
            } catch (IllegalArgumentException e){

            }
        }

        CommonUtil.logDebug("GpsLocationListenerDummy","*****************Request Location Update Callled*************************");

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return computeInBackground(params);
    }

    /**
     * Only logs the fix, so nothing reaches the service from here.
     */
    @Override
    public void onLocationChanged(Location location) {
        CommonUtil.logDebug("GpsLocationListenerDummy", "Location--> Accuracy(" + location.hasAccuracy() + "):" + location.getAccuracy() + " Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude() + " at time- " + new Date(location.getTime()));
    }
    /**
     * Runs on the main thread after doInBackground, and that is where updates are requested.
     */
    @Override
    protected void onPostExecute(Object cntFromBg) {
        requestUpdates((String)cntFromBg);
    }
    @Override
    public void onProviderDisabled(String provider) {
        CommonUtil.logInfo("GpsLocationListenerDummy", "onProviderDisabled-" + provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        CommonUtil.logInfo("GpsLocationListenerDummy", "onProviderEnabled-" + provider);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        CommonUtil.logInfo("GpsLocationListenerDummy", "onStatusChanged: Provider-" + provider+" Status-"+status);
    }
}
