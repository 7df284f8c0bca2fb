/*
 * Receives fused location updates from Google Play services and passes them to TrackerService,
 * with a balanced or high-accuracy priority chosen by the static factories. The constructor starts
 * an asynchronous client connection, and onConnected then requests updates with the prepared
 * LocationRequest. Like the GPS listener, it counts constructions in shared preferences and resets
 * the count on each fix; every fifth construction without a fix asks the service to register the
 * GPS listener. Each fix is counted per location key in the common preferences. The first and
 * second sightings of a key are forwarded, and later repeats go through useNetworkLocation, which
 * can swap in a newer network-provider location.
 */
package com.eldador.tracker.location2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.halooway.tracker.R;

import java.util.Calendar;
import java.util.Date;

/*
* Receives location updates from Google Play services and forwards them to the tracker service.
*/
public class PlayServiceLocationListener implements TrackerLocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private TrackerService service=null;
    private boolean connected=false;
    /**
     * Last TrackPoint returned by the service, passed back with each forwarded fix; null before
     * the first one.
     */
    private TrackPoint lastRecord=null;

    private long interval;
    private float minDistance;
    private int priority;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;

    @SuppressLint("ApplySharedPref")
    private PlayServiceLocationListener(final TrackerService trackerService,long interval,long fastestInterval,float distance,int priority){
        CommonUtil.logDebug("PlayServiceLocationListener", "PlayServiceLocationListener");
        connected=false;
        this.service=trackerService;
        this.interval=interval;
        this.minDistance=distance;
        this.priority=priority;
        // Create the location request to start receiving updates
        locationRequest = LocationRequest.create();
        // interval is the desired update period in milliseconds, and fastestInterval caps how
        // often updates from other requests may be delivered.
        locationRequest.setInterval(interval);
        locationRequest.setPriority(priority);
        locationRequest.setFastestInterval(fastestInterval);

        this.apiClient=new GoogleApiClient.Builder(service)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns at once; updates are requested in onConnected, not here.
        this.apiClient.connect();

        SharedPreferences sp=trackerService.getSharePref();
        // Counts constructions since the last fix: onLocationChanged writes 0 back, so the value
        // only grows while no fix arrives.
        long counter= sp.getLong("COUNT_PLAY_SERVICE_INVOKE_FAILURE", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("COUNT_PLAY_SERVICE_INVOKE_FAILURE", ++counter);
        editor.commit();

        // On the 5th, 10th, and later multiples, GPS is tried as well, but only when the GPS
        // provider is enabled; otherwise nothing is scheduled.
        if (counter%5==0){
            CommonUtil.logDebug("PlayServiceLocationListener", "Invoke of play service has failed multiple times hence directly going for GPS invoke");
            boolean gpsIsEnabled = service.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsIsEnabled){
                trackerService.scheduleListenerRegistration(true);
            }
        }

        CommonUtil.logDebug("PlayServiceLocationListener", "PlayServiceLocationListener - end");
    }

    /**
     * Returns null after showing a toast when Play services are unavailable, so callers must
     * handle a null listener.
     */
    public static PlayServiceLocationListener registerBalanced(final TrackerService trackerService,long interval,long fastestInterval,float distance) {
        CommonUtil.logDebug("PlayServiceLocationListener", "registerLocationListener");

        PlayServiceLocationListener lis=null;
        if (CommonUtil.isPlayServicesAvailable(trackerService)) {
            lis=new PlayServiceLocationListener(trackerService,interval,fastestInterval,distance,LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            CommonUtil.showToast(trackerService,"To make work tracking service correctly Google Play Service application must be up & running in your device", Toast.LENGTH_LONG);
        }
        return lis;
    }

    /**
     * Same as registerBalanced but with high-accuracy priority, which onLocationChanged uses to
     * mark first-time fixes as "passive".
     */
    public static PlayServiceLocationListener registerHighAccuracy(final TrackerService trackerService,long interval,long fastestInterval,float distance) {
        CommonUtil.logDebug("PlayServiceLocationListener", "registerLocationListener");

        PlayServiceLocationListener lis=null;
        if (CommonUtil.isPlayServicesAvailable(trackerService)) {
            lis=new PlayServiceLocationListener(trackerService,interval,fastestInterval,distance,LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            CommonUtil.showToast(trackerService,"To make work tracking service correctly Google Play Service application must be up & running in your device", Toast.LENGTH_LONG);
        }
        return lis;
    }


    /**
     * getErrorPendingIntent may return null for codes with no matching activity, and then nothing
     * is scheduled; 9000 is the request code.
     */
    private void scheduleErrorIntent(int errorCode){
        PendingIntent errorPendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(errorCode,
                service, 9000);
        if (errorPendingIntent!=null) {
            AlarmManager am=(AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
            // An RTC_WAKEUP alarm at the current time fires at once, launching the error intent
            // even if the device is asleep.
            am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),errorPendingIntent);
        }
    }

    /*
     * Disconnects the Play services client and stops location updates
     */
    @Override
    public void unregister() {
        CommonUtil.logDebug("PlayServiceLocationListener", "unregisterLocationListener");
        if (apiClient!=null) {
            if (apiClient.isConnected()) {
                apiClient.unregisterConnectionCallbacks(this);
                apiClient.unregisterConnectionFailedListener(this);

                // Updates are only requested in onConnected, so only a connected client has any to
                // remove.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            } else {
                // still connecting: no updates to remove, but the callbacks go and the connect stops
                apiClient.unregisterConnectionCallbacks(this);
                apiClient.unregisterConnectionFailedListener(this);
                apiClient.disconnect();
            }
        }
        // Runs whether or not a client existed, so the service always drops its reference to this
        // listener.
        service.setPlayServiceLocationListener(null);
        CommonUtil.logDebug("PlayServiceLocationListener", "unregisterLocationListener - end");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (service!=null){
            CommonUtil.logDebug("PlayServiceLocationListener", "Play Service Location--> Accuracy(" + location.hasAccuracy() + "):" + location.getAccuracy() + " Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude() + " at time- " + new Date(location.getTime()));

            // The network provider's last known location is read only to judge this fix and to log
            // it.
            Location networkLocation=service.getLatestLocationFromNetworkProvider();

            SharedPreferences.Editor editor = service.getSharePref().edit();
            // Any fix resets the construction counter checked in the constructor.
            editor.putLong("COUNT_PLAY_SERVICE_INVOKE_FAILURE", 0);
            editor.commit();

            if (networkLocation!=null){
                LocationManager locationManager=service.getLocationManager();
                // Either coordinate matching exactly counts, so a fix sharing only its latitude
                // with the network location is also flagged with 5000 m accuracy.
                if (networkLocation.getLatitude()==location.getLatitude() || networkLocation.getLongitude()==location.getLongitude()){
                    CommonUtil.logDebug("PlayServiceLocationListener", "Setting accuracy to 5000 as a very special case as the location might be influenced by network provider");
                    //be cautious as the co ordinates can be from the network......
                    location.setAccuracy(5000.0F);
                }
                if (locationManager!=null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                }
                CommonUtil.logDebug("PlayServiceLocationListener", "Network Location--> Accuracy(" + networkLocation.hasAccuracy() + "):" + networkLocation.getAccuracy() + " Latitude:" + networkLocation.getLatitude() + " Longitude:" + networkLocation.getLongitude() + " at time- " + new Date(networkLocation.getTime()));
            }

            SharedPreferences commonPreferences=service.getSharedPreferences("com.eldador.tracker",Context.MODE_PRIVATE);
            CommonUtil.checkBatteryLevel(service, service);
            // The key comes from the fix before its time and provider are overwritten on the next
            // two lines.
            TrackPoint toBeComparedPoint=new TrackPoint(location);
            // Forwarded fixes carry the receive time, not the fix time, and start out labelled
            // "network".
            location.setTime(Calendar.getInstance().getTimeInMillis());
            location.setProvider("network");
            // Only one key's counter is kept: LOCATION_COUNTS names the latest new key, and a new
            // key removes the previous one's count.
            int count=commonPreferences.getInt(toBeComparedPoint.formatLocation(), 0);
            if (count<1) {
                SharedPreferences.Editor commonEditor = commonPreferences.edit();
                CommonUtil.logDebug("PlayServiceLocationListener", "onLocationChanged:provider is not GPS hence dealing with count");
                String locationKey = toBeComparedPoint.formatLocation();
                // Dropping the old key's counter means returning to an earlier spot after a
                // different one starts again from 0.
                commonEditor.remove(commonPreferences.getString("LOCATION_COUNTS", null));
                commonEditor.putString("LOCATION_COUNTS", locationKey);
                commonEditor.putInt(locationKey, ++count);
                CommonUtil.logDebug("PlayServiceLocationListener", "onLocationChanged:incrementing countOccured by 1:" + count);
                commonEditor.commit();

                //good to consider only when i get zeroth(that is count is 1)
                CommonUtil.logDebug("PlayServiceLocationListener", "Count is 0, sending this fresh data for review");

                // A first sighting at high priority whose accuracy was not set to 5000 above is
                // relabelled "passive" before being forwarded.
                if (priority==LocationRequest.PRIORITY_HIGH_ACCURACY && location.getAccuracy()!=5000.0F){
                    //Seems to be a GPS Provider
                    CommonUtil.logDebug("PlayServiceLocationListener", "Comming for the first time with high accuracy and changed location data so it is good idea to consider this GPS Provider");
                    location.setProvider("passive");
                }
                this.lastRecord = service.onLocationChanged(location, this.lastRecord);
            } else {
                SharedPreferences.Editor commonEditor = commonPreferences.edit();
                String locationKey = toBeComparedPoint.formatLocation();
                // Counts repeats of the same key; for example, the second sighting makes 2 and is
                // forwarded, the third makes 3 and goes to useNetworkLocation.
                commonEditor.putInt(locationKey, ++count);
                commonEditor.commit();
                CommonUtil.logDebug("PlayServiceLocationListener", "Repetition Count is more so calling network provider:" + count);
                if (count <=2) {
                    location.setProvider("network");
                    this.lastRecord = service.onLocationChanged(location, this.lastRecord);
                } else {
                    useNetworkLocation(service, location, commonPreferences);
                }
            }
            // Runs after every fix from the service, whichever branch handled it.
            CommonUtil.syncEvents(commonPreferences, service, false);
            CommonUtil.logDebug("PlayServiceLocationListener", "onLocationChanged - end");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        CommonUtil.logDebug("PlayServiceLocationListener", "onConnected");

        // Without fine-location permission tracking is stopped and no updates are requested,
        // though the listener still marks itself connected.
        if (!CommonUtil.hasPermission(service, Manifest.permission.ACCESS_FINE_LOCATION)) {
            CommonUtil.stopTracking(service, service.getString(R.string.PERMISSION_LOCATION));
            CommonUtil.showToast(service, service.getString(R.string.PERMISSION_LOCATION), Toast.LENGTH_LONG);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }

        CommonUtil.logDebug("PlayServiceLocationListener", "Location update started ..............: ");
        connected=true;
        CommonUtil.logDebug("PlayServiceLocationListener", "onConnected - end");
    }

    /**
     * Called for a key seen three or more times. The fix's time was set to the receive time in
     * onLocationChanged, so a network location only replaces it when its time is later still.
     */
    public void useNetworkLocation(final TrackerService trackerService,Location location,SharedPreferences commonPreferences){
        try {
            if (service!=null) {
                Location lastLocation = service.getLatestLocationFromNetworkProvider();
                if (lastLocation != null) {
                    CommonUtil.logDebug("PlayServiceLocationListener", "From last known locarion--> Accuracy(" + lastLocation.hasAccuracy() + "):" + lastLocation.getAccuracy() + " Latitude:" + lastLocation.getLatitude() + " Longitude:" + lastLocation.getLongitude() + " at time- " + new Date(lastLocation.getTime()));
                } else {
                    CommonUtil.logDebug("PlayServiceLocationListener", "From last known locarion--> Null");
                }
                if (lastLocation != null && lastLocation.getTime() > location.getTime()) {
                    CommonUtil.logDebug("PlayServiceLocationListener", "valid data and Sending location from network provider");
                    //the current last known location is newer than the repeated one, so use it instead.
                    lastLocation.setProvider("network");
                    lastLocation.setAccuracy(5000.0F);
                    // Feeds the network location back through onLocationChanged, where its own key
                    // is counted and the construction counter is reset again.
                    onLocationChanged(lastLocation);
                } else {
                    CommonUtil.logDebug("PlayServiceLocationListener", "Network Location Found Null or data was old");
                    // Otherwise the repeated fix is forwarded as it is, still labelled "network".
                    this.lastRecord = trackerService.onLocationChanged(location, this.lastRecord);
                }
            }
        } catch (Exception e){
            // Any exception while handling the repeat is logged and dropped, so the fix may not
            // reach the service.
            CommonUtil.logDebug("PlayServiceLocationListener", "The repeated fix could not be handled: " + e.getMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        CommonUtil.logDebug("PlayServiceLocationListener", "onConnectionFailed");
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, schedule its PendingIntent
        // to start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution()) {
            // The resolution intent fires immediately through an RTC_WAKEUP alarm at the current
            // time, as in scheduleErrorIntent.
            PendingIntent pendingIntent = connectionResult.getResolution();
            AlarmManager am=(AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),pendingIntent);
        } else {
            // If no resolution is available, schedule the error intent.
            scheduleErrorIntent(connectionResult.getErrorCode());
        }
        CommonUtil.logDebug("PlayServiceLocationListener", "onConnectionFailed - end");
    }
}
