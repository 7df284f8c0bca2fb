/*
 * Times each GPS satellite search and tells TrackerService when it takes too long. create adds the
 * listener to the LocationManager and stop removes it. Start and stop events open and close a
 * search window. Each satellite status event checks signal-to-noise ratios and, once a window is
 * open, ends it with gpsTimedOut after 30 seconds with no strong satellite or after 55 seconds in
 * any case. Every event also sets the service flag gpsStatusListenerInvoked to true.
 */
package com.eldador.tracker.location2;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

import java.util.Date;
import java.util.Iterator;

/*
* GPS status listener that tracks satellite signal strength and search timeouts
*/
public class GpsStatusListener implements android.location.GpsStatus.Listener {
    private TrackerService service;

    private LocationManager locationManager;

    private GpsStatusListener(final TrackerService trackerService,LocationManager manager) {
        this.service=trackerService;
        this.locationManager=manager;
    }

    /**
     * -1 means no search window is open; otherwise the wall-clock millisecond time the window
     * opened.
     */
    private long searchStartTime=-1;
    /**
     * Sticky within a window: once any satellite passes the threshold it stays true until
     * setSearchStart clears it.
     */
    private boolean signalStrong=false;

    protected static GpsStatusListener create(final TrackerService trackerService,LocationManager manager) {
        GpsStatusListener gpsListener =new GpsStatusListener(trackerService,manager);
        manager.addGpsStatusListener(gpsListener);
        return gpsListener;
    }

    /**
     * A positive time opens a window and resets the service's update timing; -1 closes the window
     * without telling the service. Both clear signalStrong.
     */
    private void setSearchStart(long time) {
        if (time>0){
            service.resetLocationUpdateTiming(time,true);
        }
        searchStartTime=time;
        signalStrong=false;
    }

    protected void stop(){
        locationManager.removeGpsStatusListener(this);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        service.gpsStatusListenerInvoked =true;
        if (GpsStatus.GPS_EVENT_SATELLITE_STATUS==event){
            CommonUtil.logInfo("GpsStatusListener", "GPS_EVENT_SATELLITE_STATUS");
            // Passing null makes getGpsStatus return a fresh GpsStatus, whose satellites are read
            // here.
            Iterable<GpsSatellite> list=locationManager.getGpsStatus(null).getSatellites();
            if (list!=null) {
                Iterator<GpsSatellite> it = list.iterator();
                String info="";
                float snr=0;
                while (it.hasNext()) {
                    GpsSatellite gpsSatellite = it.next();
                    snr=gpsSatellite.getSnr();
                    // Strictly greater: a satellite exactly at maxSnrToAvoid does not count as
                    // strong.
                    if (snr > TrackerService.maxSnrToAvoid) {
                        //I have assume an arbitrary signal value here.
                        //we can adjust the value as per field results
                        signalStrong = true;
                    }
                    info += snr + ";";
                }
                CommonUtil.logInfo("GpsStatusListener", "SNR:" + info);
            }
            long now=new Date().getTime();
            // A status event with no open window, for example after a timeout, starts a new window
            // at now.
            if (searchStartTime ==-1) {
                // the satellites of this event belong to the search it starts
                boolean strongNow = signalStrong;
                setSearchStart(now);
                signalStrong = strongNow;
            } else {
                long diff = now - searchStartTime;
                // For a window opened at 0 ms, an event at 31000 ms times out if no strong
                // satellite was seen; with a strong one the search runs until an event after 55000
                // ms.
                if ((!signalStrong && diff > 30000L) || (diff > 55000L)) {
                    //check for timeout with 55 seconds
                    //And if we dont have strong signal with 30 seconds!
                    //then time out
                    CommonUtil.logInfo("GpsStatusListener", "GPS search timed-out now");
                    // Closing the window makes the next status event open a new one, so
                    // gpsTimedOut is called once per window and not on every later event.
                    setSearchStart(-1);
                    service.gpsTimedOut();
                }
            }
        }  else if (GpsStatus.GPS_EVENT_FIRST_FIX==event){
            CommonUtil.logInfo("GpsStatusListener", "GPS_EVENT_FIRST_FIX");
        }  else if (GpsStatus.GPS_EVENT_STARTED==event){
            // Opening the window here also resets the service's location update timing through
            // setSearchStart.
            setSearchStart(new Date().getTime());
            CommonUtil.logInfo("GpsStatusListener", "GPS_EVENT_STARTED");
        }  else if (GpsStatus.GPS_EVENT_STOPPED==event){
            setSearchStart(-1);
            CommonUtil.logInfo("GpsStatusListener", "GPS_EVENT_STOPPED");
        }
    }
}
