/*
 * Runs as a sticky foreground service that keeps one location listener registered at a time, GPS
 * or Play services, and switches between them on the main thread through
 * scheduleListenerRegistration. Each fix passes through onLocationChanged, which stores it as the
 * current and latest location. Unless STOP_TRACKING is set, it also queues the fix under
 * PENDING_LOCATION_<n> in the same preferences file. sendPendingLocations reads that queue in
 * index order and hands it to a protocol task, and removePendingLocations drops the indexes the
 * server took. The queue methods are static synchronized, so they share the class lock with the
 * block in onLocationChanged and index numbering never interleaves with queue reads.
 */
package com.eldador.tracker.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.location2.DummyLocationListener;
import com.eldador.tracker.location2.GpsLocationListener;
import com.eldador.tracker.location2.PlayServiceLocationListener;
import com.eldador.tracker.network.AbstractProtocol;
import com.eldador.tracker.network.ServerAddressTask;
import com.eldador.tracker.receiver.TimerPhotoReceiver;
import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
 * The tracking service: keeps one location listener registered (GPS or Play services), queues each
 * fix under the next index and hands the queue to the protocol that sends it to the tracking server.
 */
public class TrackerService extends Service {
    /**
     * Set in onCreate and again on every onStartCommand, cleared in onDestroy. The runnable posted
     * by scheduleListenerRegistration compares its own service against it before switching
     * listeners.
     */
    public static TrackerService instance = null;
    public static String currentBatteryLevel = "";
    public static String userAgent = null;
    // A satellite above this SNR counts as a strong signal for the GPS search time-out.
    public static float maxSnrToAvoid = 30.0F;
    /**
     * Read by isServerSyncDue as the number of Calendar.HOUR units that must pass after
     * LAST_SERVER_SYNC_TIME before a sync is due.
     */
    public static int MIN_HOURS_BW_SERVER_LOCATION_SYNC = 2;

    /**
     * Each queued point is stored under this prefix plus its index, for example
     * PENDING_LOCATION_42, beside the other settings. getPendingLocations finds them by scanning
     * every key of the file.
     */
    private static final String PENDING_LOCATION_PREFIX = "PENDING_LOCATION_";

    /**
     * The GPS pair goes to GpsLocationListener.register. The PLAY and BOOSTER pairs are the
     * interval and fastest interval given to the Play services listener; the booster pair is used
     * only when CommonUtil.isBoosterEnabled is true, and PLAY_MIN_DISTANCE goes with both.
     */
    private static final long GPS_MIN_TIME = 30000;
    private static final float GPS_MIN_DISTANCE = 10;
    private static final long PLAY_INTERVAL = 60000;
    private static final long PLAY_FASTEST_INTERVAL = 30000;
    private static final long BOOSTER_INTERVAL = 10000;
    private static final long BOOSTER_FASTEST_INTERVAL = 5000;
    private static final float PLAY_MIN_DISTANCE = 0;

    public boolean gpsStatusListenerInvoked = false;
    public boolean lowBatterySMSSent = false;
    public TimerPhotoReceiver timerForPhoto = null;

    private GpsLocationListener gpsLocationListener = null;
    private PlayServiceLocationListener playServiceLocationListener = null;
    private DummyLocationListener gpsLocationListenerDummy = null;
    /**
     * Bound to the main looper in onCreate, so posted listener switches always run on the main
     * thread; onDestroy empties its queue.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        CommonUtil.logDebug("TrackerService", "onStartCommand");
        // Called first on every start. A service launched with startForegroundService on O and
        // later must call startForeground promptly or the system stops it, and the ongoing
        // notification keeps the service in the foreground.
        startForeground(CommonUtil.notificationId, CommonUtil.buildNotification(this)
                .setSmallIcon(CommonUtil.getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.SERVICE_START_MSG))
                .setOngoing(true)
                .build());

        SharedPreferences prefs = getSharePref();
        // The user agent is built once per process and kept in the static field for later starts.
        if (userAgent == null) {
            userAgent = CommonUtil.getUserAgent(this, prefs);
        }
        CommonUtil.logDeviceInfo(this);
        new ServerAddressTask().start(prefs.getString("DEVICE_NAME", ""), this);
        CommonUtil.checkLocationListeners(this);
        // A service just started holds no listener unless the rules above registered one.
        if (gpsLocationListener == null && playServiceLocationListener == null) {
            registerPlayServiceLocationListener();
        }
        // START_STICKY asks the system to recreate the service after it is killed. intent is never
        // read here, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CommonUtil.logDebug("TrackerService", "onDestroy");
        // Listeners and receivers are unregistered before the handler is cleared, which drops
        // listener switches posted but not yet run; instance is cleared last.
        unregisterListeners();
        if (gpsLocationListenerDummy != null) {
            gpsLocationListenerDummy.unregister();
        }
        if (timerForPhoto != null) {
            timerForPhoto.unregister();
        }
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SharedPreferences getSharePref() {
        return getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
    }

    public LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    public void setGpsLocationListener(GpsLocationListener listener) {
        gpsLocationListener = listener;
    }

    public void setPlayServiceLocationListener(PlayServiceLocationListener listener) {
        playServiceLocationListener = listener;
    }

    public void setGpsLocationListenerDummy(DummyLocationListener listener) {
        gpsLocationListenerDummy = listener;
    }

    /**
     * Called before every new registration, so neither listener stays active when the other is
     * registered.
     */
    private void unregisterListeners() {
        if (gpsLocationListener != null) {
            gpsLocationListener.unregister();
        }
        if (playServiceLocationListener != null) {
            playServiceLocationListener.unregister();
        }
    }

    /**
     * Replaces the current listener by the GPS listener; with GPS switched off Play services take
     * over.
     */
    public synchronized void registerGpsLocationListener() {
        CommonUtil.logDebug("TrackerService", "registerGpsLocationListener");
        // Both register methods are synchronized on the service, so a switch from the posted
        // runnable and one from another thread cannot interleave their unregister and register
        // steps.
        unregisterListeners();
        gpsLocationListener = GpsLocationListener.register(this, GPS_MIN_TIME, GPS_MIN_DISTANCE);
        // register gave no listener back, so the Play services path is taken; it runs its own
        // unregister first.
        if (gpsLocationListener == null) {
            registerPlayServiceLocationListener();
        }
    }

    /**
     * Replaces the current listener by the Play services listener: high accuracy with the booster
     * on (and the GPS engine kept warm by the dummy listener), balanced power otherwise.
     */
    public synchronized void registerPlayServiceLocationListener() {
        CommonUtil.logDebug("TrackerService", "registerPlayServiceLocationListener");
        unregisterListeners();
        if (CommonUtil.isBoosterEnabled(this)) {
            playServiceLocationListener = PlayServiceLocationListener.registerHighAccuracy(this,
                    BOOSTER_INTERVAL, BOOSTER_FASTEST_INTERVAL, PLAY_MIN_DISTANCE);
            // The dummy is created and registered only when the field is empty, so repeated
            // switches with the booster on reuse it instead of adding another registration.
            if (gpsLocationListenerDummy == null) {
                gpsLocationListenerDummy = new DummyLocationListener();
                gpsLocationListenerDummy.register(this);
            }
        } else {
            if (gpsLocationListenerDummy != null) {
                gpsLocationListenerDummy.unregister();
            }
            playServiceLocationListener = PlayServiceLocationListener.registerBalanced(this,
                    PLAY_INTERVAL, PLAY_FASTEST_INTERVAL, PLAY_MIN_DISTANCE);
        }
    }

    public Boolean isCurrentLocationListenerGps() {
        return gpsLocationListener != null;
    }

    /**
     * Switches listeners from the main thread once the caller (a listener being set up or called
     * back) has returned.
     */
    public void scheduleListenerRegistration(final boolean gps) {
        CommonUtil.logDebug("TrackerService", "scheduleListenerRegistration gps=" + gps);
        // Posting delays the switch until the current message has finished. A listener that asks
        // for a switch from its own main-thread callback is therefore not unregistered while that
        // callback is still running.
        handler.post(new Runnable() {
            public void run() {
                // A service destroyed, or replaced by a newer instance, after the post leaves the
                // switch undone.
                if (instance != TrackerService.this) {
                    return;
                }
                if (gps) {
                    registerGpsLocationListener();
                } else {
                    registerPlayServiceLocationListener();
                }
            }
        });
    }

    /** The GPS found no fix in time: Play services take over. */
    public void gpsTimedOut() {
        CommonUtil.logDebug("TrackerService", "gpsTimedOut");
        scheduleListenerRegistration(false);
    }

    /**
     * Moves the time of the last location trigger (which the 90 s silence rule reads) to time; with
     * forwardOnly a later stored time is kept.
     */
    public void resetLocationUpdateTiming(long time, boolean forwardOnly) {
        SharedPreferences prefs = getSharePref();
        // The default -1 lets any non-negative time through on a first write. With forwardOnly and
        // a stored 5000, a time of 4000 is dropped and 6000 is written; without forwardOnly, 4000
        // replaces 5000.
        if (!forwardOnly || prefs.getLong("LOCATION_UPDATE_TRIGGER_TIMING", -1) < time) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LOCATION_UPDATE_TRIGGER_TIMING", time);
            editor.commit();
        }
    }

    public Location getLatestLocationFromNetworkProvider() {
        // Stays null when neither location permission is held, when the network provider has no
        // last fix, or when the lookup throws, for example because the device has no such
        // provider.
        Location location = null;
        try {
            if (CommonUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || CommonUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                location = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            CommonUtil.logDebug("TrackerService", "No network location: " + e.getMessage());
        }
        return location;
    }

    /** Whether now is later than startTime plus amount of the Calendar field. */
    public boolean isTimeDiffMore(long startTime, Date now, int field, int amount) {
        // Works in calendar time: a startTime of 23:00 plus 2 hours gives 01:00 the next day, and
        // only a now strictly after that instant returns true.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.add(field, amount);
        return now.after(calendar.getTime());
    }

    public void updateLastSyncTime(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as wall-clock milliseconds; isServerSyncDue compares the current time against
        // this value.
        editor.putLong("LAST_SERVER_SYNC_TIME", new Date().getTime());
        editor.commit();
    }

    /** Whether MIN_HOURS_BW_SERVER_LOCATION_SYNC hours have passed since the last server sync. */
    public boolean isServerSyncDue(SharedPreferences prefs) {
        long lastSync = prefs.getLong("LAST_SERVER_SYNC_TIME", -1);
        // -1 marks a file that never stored a sync time, which counts as due at once. With a sync
        // at 10:00 and the default of 2, the sync is due from just after 12:00.
        return lastSync == -1 || isTimeDiffMore(lastSync, new Date(), Calendar.HOUR,
                MIN_HOURS_BW_SERVER_LOCATION_SYNC);
    }

    /** After the settings sync: records the sync time and refreshes the GPS aiding data. */
    public void postSyncup(String loginName, String deviceName, SharedPreferences prefs) {
        CommonUtil.logDebug("TrackerService", "Synced settings of " + loginName + "/" + deviceName);
        // Only logs the two names and asks CommonUtil to reset the GPS aiding data.
        // LAST_SERVER_SYNC_TIME is written by updateLastSyncTime, not here.
        CommonUtil.requestGpsAidingReset(prefs, this);
    }

    /**
     * A new fix: stores it as the current location, queues it while tracking is on and lets the
     * pending events and points go. Returns the new record.
     */
    public TrackPoint onLocationChanged(Location location, TrackPoint lastRecord) {
        SharedPreferences prefs = getSharePref();
        TrackPoint record = new TrackPoint(location);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TEMP_LOCATION", record.toString());
        editor.putString("LATEST_LOCATION", record.toString());
        // Written unconditionally, unlike resetLocationUpdateTiming with forwardOnly, so every fix
        // moves the trigger time to now.
        editor.putLong("LOCATION_UPDATE_TRIGGER_TIMING", new Date().getTime());
        // This is the same lock the static synchronized queue methods take, so the nested call
        // re-enters it. No other queue call can run between the index read and the commit below.
        synchronized (TrackerService.class) {
            // With tracking stopped, the fix still updates both stored locations and the trigger
            // time, but it is not queued.
            if (!prefs.getBoolean("STOP_TRACKING", false)) {
                processIndexRelatedData(record, lastRecord, prefs, editor);
            }
            // One commit writes the locations, the timing and the queued point together.
            // Committing inside the lock keeps the next call from reading the old
            // LOCATION_INDEX_KEY and reusing an index.
            editor.commit();
        }
        CommonUtil.syncEvents(prefs, this, false);
        return record;
    }

    /**
     * Queues the point under the next index (LOCATION_INDEX_KEY). A fix equal to lastRecord is not
     * queued twice. With an editor the caller commits; without one it is committed here. Answers
     * "success" when the point is queued.
     */
    public static synchronized String processIndexRelatedData(TrackPoint trackPoint, TrackPoint lastRecord,
                                                              SharedPreferences prefs, SharedPreferences.Editor editor) {
        if (trackPoint == null || prefs == null) {
            return "failed";
        }
        // Only the same time together with the same formatted position counts as a duplicate; a
        // repeated position with a new time is queued again.
        if (lastRecord != null && lastRecord.getTime() == trackPoint.getTime()
                && lastRecord.formatLocation().equals(trackPoint.formatLocation())) {
            return "duplicate";
        }
        // A missing counter reads as -1, so the first point gets index 0. A stored 41 gives 42 and
        // the key PENDING_LOCATION_42.
        int index = prefs.getInt("LOCATION_INDEX_KEY", -1) + 1;
        trackPoint.setIndex(index);
        // The counter is read from prefs, not from the caller's editor. A caller that passes an
        // editor must therefore commit before the next call, as onLocationChanged does inside the
        // class lock.
        boolean commit = editor == null;
        if (commit) {
            editor = prefs.edit();
        }
        editor.putInt("LOCATION_INDEX_KEY", index);
        editor.putString(PENDING_LOCATION_PREFIX + index, trackPoint.toString());
        // A failed commit of its own editor reports failed. With a caller's editor, success only
        // means the point was put into that editor.
        if (commit && !editor.commit()) {
            return "failed";
        }
        CommonUtil.logDebug("TrackerService", "Queued point " + index);
        return "success";
    }

    public SparseArray<TrackPoint> getPendingLocations() {
        return getPendingLocations(getSharePref());
    }

    /** The queue in index order. */
    public static synchronized SparseArray<TrackPoint> getPendingLocations(SharedPreferences prefs) {
        // SparseArray keeps its keys sorted, so iterating by position gives ascending index order.
        // A second entry with the same index replaces the first.
        SparseArray<TrackPoint> pending = new SparseArray<TrackPoint>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The prefix test and the String check skip every other setting stored in the same
            // file.
            if (entry.getKey().startsWith(PENDING_LOCATION_PREFIX) && entry.getValue() instanceof String) {
                try {
                    TrackPoint point = TrackPoint.parse((String) entry.getValue());
                    pending.put(point.getIndex(), point);
                } catch (Exception e) {
                    CommonUtil.logDebug("TrackerService", "Unreadable queued point " + entry.getKey());
                }
            }
        }
        return pending;
    }

    /** Drops the points that the server took from the queue. */
    public static synchronized void removePendingLocations(SharedPreferences prefs, Iterable<Integer> indexes) {
        // All removals go through one editor and one commit; an index with no stored point has
        // nothing to remove.
        SharedPreferences.Editor editor = prefs.edit();
        for (Integer index : indexes) {
            editor.remove(PENDING_LOCATION_PREFIX + index);
        }
        editor.commit();
    }

    /**
     * Hands the queue to the protocol's task: http while the photo folder exists, else udp. A
     * synchronous send waits for it. While a timer picture is being named the points wait.
     */
    public void sendPendingLocations(SharedPreferences prefs, boolean synchronousSendRequired) {
        SparseArray<TrackPoint> pending = getPendingLocations(prefs);
        String loginName = prefs.getString("USER_NAME", null);
        String deviceName = prefs.getString("DEVICE_NAME", null);
        // Nothing is sent without a queue, or without the account and device names that
        // registration stores.
        if (pending.size() == 0 || loginName == null || deviceName == null) {
            return;
        }
        // The queue is left as it is, so a later call sends these points.
        if (TimerPhotoReceiver.isSavingPicture()) {
            CommonUtil.logDebug("TrackerService", "A timer picture is being saved, the points wait for the next send.");
            return;
        }
        // An empty photo directory path chooses udp; any other path chooses http.
        String protocol = "".equals(CommonUtil.getPhotoDirectory(this, false)) ? "udp" : "http";
        AsyncTask<Object, Void, String> task = AbstractProtocol.getTask(protocol);
        // getTask may return null, which the log treats as a send already running; the queue is
        // kept for the next call.
        if (task == null) {
            CommonUtil.logDebug("TrackerService", "A send is in progress, the points wait for the next one.");
            return;
        }
        boolean imageSend = "true".equals(prefs.getString("takeImageAllowed", "false"));
        // The task runs on the shared thread pool. Its parameters are the two names, the queue,
        // the takeImageAllowed flag, the inverse of synchronousSendRequired and this service.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginName, deviceName, pending,
                imageSend, !synchronousSendRequired, this);
        if (synchronousSendRequired) {
            try {
                // Blocks the calling thread for at most 120 seconds. A timeout, interruption or
                // task failure is only logged, and a timed-out task keeps running.
                task.get(120, TimeUnit.SECONDS);
            } catch (Exception e) {
                CommonUtil.logDebug("TrackerService", "Synchronous send did not finish: " + e.getMessage());
            }
        }
    }

    /**
     * Whether the user event saved under this key has left the device: it is no longer pending and
     * its point is no longer queued.
     */
    public static boolean doesActivityLogSent(long timestamp, SharedPreferences prefs) {
        // The event is looked up under its timestamp as decimal text in a comma-separated key
        // list. Each piece is trimmed, so the list "99, 1234" matches timestamp 1234 and the
        // method returns false.
        String key = String.valueOf(timestamp);
        String pendingKeys = prefs.getString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", "");
        for (String pendingKey : pendingKeys.split(",")) {
            if (key.equals(pendingKey.trim())) {
                return false;
            }
        }
        // Even an event that is no longer pending counts as unsent while any queued point carries
        // the same time; the scan reads the whole queue through getPendingLocations.
        SparseArray<TrackPoint> pending = getPendingLocations(prefs);
        for (int i = 0; i < pending.size(); i++) {
            if (pending.valueAt(i).getTime() == timestamp) {
                return false;
            }
        }
        return true;
    }
}
