/*
 * Drives TrackerService and its location listeners as Android calls them, against the shared
 * server from StandInServerTest, with two custom shadows: TargetRLocationManager keeps GpsStatus
 * listeners and reports satellites from a settable SNR array, and PhoneGeocoder answers with a
 * settable address list. setUp makes AsyncTasks run inline, grants location and storage
 * permissions, sets the battery to 80 %, registers the device locally and on the server and
 * enables both providers. tearDown clears the static listener set and destroys any running
 * service. The helpers start the service, simulate fixes 120 s apart and read back the server's
 * non-event points. The tests cover sending, queueing, user events, GPS timeouts, server settings,
 * SMS, battery alerts and listener switching.
 */
package com.eldador.tracker.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.SparseArray;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.network.AbstractProtocol;
import com.eldador.tracker.network.HttpBasedProtocol;
import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The tracking jobs of issue 3, from the service and its listeners as Android calls them. */
@RunWith(LegacyHttpClientRunner.class)
@Config(shadows = {TrackingJobsTest.TargetRLocationManager.class, TrackingJobsTest.PhoneGeocoder.class})
public class TrackingJobsTest extends StandInServerTest {
    /**
     * The app targets API 30, where the platform still serves GpsStatus listeners; Robolectric's
     * shadow refuses them on any API level above 30, so this one keeps them as the platform does.
     */
    @Implements(LocationManager.class)
    public static class TargetRLocationManager extends ShadowLocationManager {
        /**
         * Static so tests can reach the listener the service registered, whichever shadow instance
         * took it; insertion order makes iterator().next() the first one added. tearDown clears
         * it.
         */
        static final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Returns false when the same listener is already registered.
            return gpsStatusListeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsStatusListeners.remove(listener);
        }

        /** The satellites in view, one a signal-to-noise value. */
        static float[] snrs = {};

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // A GnssStatus is built fresh on every call from the current snrs, so changing the
            // array changes the next reading.
            GnssStatus.Builder gnss = new GnssStatus.Builder();
            for (int i = 0; i < snrs.length; i++) {
                // Each SNR becomes a GPS satellite numbered i + 1 at elevation 30 and azimuth 90,
                // with ephemeris, almanac and used-in-fix all true.
                gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, snrs[i], 30, 90, true, true, true, false, 0, false, 0);
            }
            // The status argument is ignored; the GpsStatus comes from the hidden static create
            // method, reached through reflection.
            return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                    ReflectionHelpers.ClassParameter.from(GnssStatus.class, gnss.build()),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }

    /** The phone's own geocoder: it knows the places given here, none by default. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static and shared by all tests; the empty list means the phone's geocoder knows no
         * place, and a test that sets it restores it in finally.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same list is returned for any coordinates and any maxResults.
            return addresses;
        }
    }

    ServiceController<TrackerService> controller;

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so a send started by a fix has finished when fix
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted by default; pointsWaitWhileTheServerIsDown denies it to
        // change the transport.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 80 % keeps the battery check from raising a low-battery alert during tracking tests.
        battery(app, 80);
        prefs().edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van1").commit();
        server.register("acme", "van1");
        // The server is shared across tests, so earlier points are cleared before counting.
        server.points.clear();
        ShadowLocationManager lm = shadowOf(locationManager());
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        TargetRLocationManager.gpsStatusListeners.clear();
        // Destroys only a service this test started that is still running, so a test that already
        // destroyed it is not destroyed twice.
        if (controller != null && TrackerService.instance != null) {
            controller.destroy();
        }
    }

    static void battery(Context context, int level) {
        // Level over scale gives the percentage: level 80 with scale 100 reads as 80 %.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.eldador.tracker", 0);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TrackerService start() {
        // The controller is kept for tearDown and for restartedServiceSendsTheNextFix, which
        // destroys and restarts through it.
        controller = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    // Never reset, so it keeps growing across tests; only the 120 s step between fixes matters.
    static long fixTime = 0;

    /** A fix as the platform delivers it, each later than the last by more than any interval. */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        // 120 s per fix is more than the 90 s silence window, so every fix counts as new.
        fixTime += 120000;
        // Wall time and elapsed realtime advance together: after three fixes both are 360000 ms
        // ahead, the latter as 360000000000 ns.
        l.setTime(System.currentTimeMillis() + fixTime);
        l.setElapsedRealtimeNanos(fixTime * 1000000);
        // The shadow hands the fix to the registered listeners; idling runs what they post to the
        // main looper.
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }

    /** The points of the fixes (not of user events) that the server holds for acme/van1. */
    static List<StandInServer.Point> fixes() {
        List<StandInServer.Point> list = new ArrayList<>();
        for (StandInServer.Point p : server.points("acme", "van1")) {
            // User events are stored as points with provider user_event and are left out here.
            if (!"user_event".equals(p.provider)) {
                list.add(p);
            }
        }
        return list;
    }

    /** Job 1: two fixes through Play services and one through GPS reach the server with addresses. */
    @Test
    public void trackingSendsEachFixWithItsAddress() {
        TrackerService service = start();
        // The service starts on the Play services listener, not GPS.
        assertFalse(service.isCurrentLocationListenerGps());
        fix(12.9716, 77.5946);
        fix(12.9352, 77.6245);
        service.registerGpsLocationListener();
        assertTrue(service.isCurrentLocationListenerGps());
        fix(19.0761, 72.8774);

        List<StandInServer.Point> points = fixes();
        assertEquals(3, points.size());
        assertEquals("http", points.get(0).transport);
        // With PhoneGeocoder empty the stored address starts "address:" and the place, with no
        // space; the geocoder case below yields a space after the colon.
        assertTrue(points.get(0).address, points.get(0).address.startsWith("address:MG Road"));
        assertTrue(points.get(1).address.startsWith("address:80 Feet Road"));
        assertEquals("gps", points.get(2).provider);
        assertTrue(points.get(2).address.startsWith("address:Chhatrapati Shivaji"));
        // The last fix, the GPS one, is kept as the temporary location.
        assertEquals(19.0761, CommonUtil.getTempLocation(prefs()).getLatitude(), 1e-9);
        // A successful send leaves nothing queued.
        assertEquals(0, service.getPendingLocations().size());

        // the phone's geocoder answers with one line: that line is the address
        Address known = new Address(Locale.US);
        known.setAddressLine(0, "12 Brigade Road");
        PhoneGeocoder.addresses = Arrays.asList(known);
        // finally restores the empty list even if the fix fails, so later tests keep an empty
        // geocoder.
        try {
            fix(12.9719, 77.6070);
        } finally {
            PhoneGeocoder.addresses = new ArrayList<>();
        }
        // Index 3 is the fourth fix, the first answered by PhoneGeocoder.
        assertEquals("address: 12 Brigade Road", fixes().get(3).address);
    }

    /** Job 1, the send in progress was cancelled but still runs: a new send takes the next fixes. */
    @Test
    public void cancelledRunningSendIsReplaced() {
        start();
        // A protocol task is put into the state the executor leaves it in, without starting it.
        AsyncTask<Object, Void, String> cancelled = new HttpBasedProtocol();
        // as after executeOnExecutor: running, its doInBackground begun
        ReflectionHelpers.setField(cancelled, "mStatus", AsyncTask.Status.RUNNING);
        ((AtomicBoolean) ReflectionHelpers.getField(cancelled, "mTaskInvoked")).set(true);
        // cancel(false) marks the task cancelled without interrupting it; it stays RUNNING.
        cancelled.cancel(false);
        // Installing it as the static currentTask means the next fixes find a cancelled task still
        // running.
        ReflectionHelpers.setStaticField(AbstractProtocol.class, "currentTask", cancelled);
        fix(12.9716, 77.5946);
        fix(12.9352, 77.6245);
        // Both fixes must arrive, so the cancelled task cannot hold back later sends.
        assertEquals(2, fixes().size());
    }

    /** Job 1, restarted (as the booster dialog does) within 90 s of a fix, booster on and off: the next fix goes at once. */
    @Test
    public void restartedServiceSendsTheNextFix() {
        start();
        fix(12.9716, 77.5946);
        // The service is destroyed and restarted twice, once with the booster on and once off,
        // with one fix after each restart.
        for (boolean booster : new boolean[]{true, false}) {
            controller.destroy();
            prefs().edit().putBoolean("BOOSTER_ENABLED", booster).commit();
            start();
            fix(12.9352, 77.6245);
        }
        // One fix before the loop plus one per restart gives 3 points.
        assertEquals(3, fixes().size());
    }

    /** Job 1, server down (and no photo folder, so UDP): the points wait and go with the next send. */
    @Test
    public void pointsWaitWhileTheServerIsDown() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackerService service = start();
        // The server is stopped only around the first fix; finally starts it again even when the
        // assert fails.
        server.stop();
        try {
            fix(12.9716, 77.5946);
            // The unsent fix is kept in the queue.
            assertTrue(service.getPendingLocations().size() > 0);
        } finally {
            server.start();
        }
        // The next fix after the server returns sends the queued point too: the first point keeps
        // its original latitude and went by UDP.
        fix(28.6139, 77.2090);
        List<StandInServer.Point> points = fixes();
        assertEquals(2, points.size());
        assertEquals("udp", points.get(0).transport);
        assertEquals(12.9716, points.get(0).latitude, 1e-9);
        assertTrue(points.get(1).address.startsWith("address:Rajpath"));
        assertEquals(0, service.getPendingLocations().size());
    }

    /** Job 2: an event saved while tracking reaches the server as a user_event point, then counts as sent. */
    @Test
    public void userEventRidesWithThePoints() {
        start();
        fix(12.9716, 77.5946);
        // saveEvent returns the key that the server point must carry as its time.
        long key = CommonUtil.saveEvent(prefs(), "completed:short note:message:gate closed", true);
        // Idling lets the send triggered by the event run.
        idle();
        StandInServer.Point event = null;
        for (StandInServer.Point p : server.points("acme", "van1")) {
            // The event is found by time equal to the key; if none matches, event stays null and
            // the next line throws.
            if (p.time == key) {
                event = p;
            }
        }
        assertEquals("user_event", event.provider);
        assertEquals("completed:short note:message:gate closed", event.address);
        // The event takes the position of the last fix.
        assertEquals(12.9716, event.latitude, 1e-9);
        assertTrue(TrackerService.doesActivityLogSent(key, prefs()));
    }

    /** Job 3: a GPS search without a fix times out after 30 s (weak signal) or 55 s (strong): Play services take over. */
    @Test
    public void gpsSearchTimeOutMovesToPlayServices() {
        TrackerService service = start();
        // Pairs just inside and just past each limit: 29 s and 31 s with the weaker satellites, 54
        // s and 56 s once one reports 35.
        assertFalse(gpsSearchTimesOut(service, new float[]{12, 20}, 29000));
        assertTrue(gpsSearchTimesOut(service, new float[]{12, 20}, 31000));
        assertFalse(gpsSearchTimesOut(service, new float[]{12, 35}, 54000));
        assertTrue(gpsSearchTimesOut(service, new float[]{12, 35}, 56000));
    }

    /** Registers GPS, starts a search that began ago ms before, reports the satellites; whether GPS gave up. */
    static boolean gpsSearchTimesOut(TrackerService service, float[] snrs, long ago) {
        // GPS is registered on every call, because a timeout moves the service to Play services.
        service.registerGpsLocationListener();
        // Takes the first listener registered, in insertion order.
        GpsStatus.Listener status = TargetRLocationManager.gpsStatusListeners.iterator().next();
        TargetRLocationManager.snrs = snrs;
        // GPS_EVENT_STARTED begins the search; the start time is then moved back by ago ms through
        // the private field.
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        ReflectionHelpers.setField(status, "searchStartTime", System.currentTimeMillis() - ago);
        // The satellite status event makes the listener read getGpsStatus, which reports snrs, and
        // compare the search time with the limit.
        status.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        idle();
        // True when the service no longer listens through GPS.
        return !service.isCurrentLocationListenerGps();
    }

    /** Job 4: the account's settings and lead address from the server are stored. */
    @Test
    public void serverSettingsAreStored() {
        // Account and device fields are changed on the server before start so the service reads
        // them.
        StandInServer.Account account = server.account("acme");
        account.masterMobile = "+919900011122";
        account.takeImage = false;
        account.showServiceStop = false;
        account.leadAddress = "http://lead.example/acme";
        server.devices.get("van1").description = "Blue van";
        try {
            start();
            // The lead address is stored on start, before any fix.
            assertEquals("http://lead.example/acme", prefs().getString("address_server", null));
            fix(12.9716, 77.5946);
            SharedPreferences prefs = prefs();
            assertEquals("+919900011122", prefs.getString("masterMobileNumber", null));
            assertEquals("Blue van", prefs.getString("DEVICE_DESC", null));
            assertEquals("false", prefs.getString("takeImageAllowed", null));
            assertEquals("false", prefs.getString("showServiceStopOption", null));
            // trackWhenGPSOn is not set here, yet it must be stored as "true".
            assertEquals("true", prefs.getString("trackWhenGPSOn", null));
            assertTrue(prefs.getLong("LAST_SERVER_SYNC_TIME", -1) > 0);

            // a pending SOS goes as an SMS to the master's number from these settings
            // Robolectric has no SMS service to name the SIM that divides a message: subscription 1 stands in
            ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
            // The event text must match as written for the SOS to be sent.
            CommonUtil.saveEvent(prefs, "location sms peniding.", true);
            idle();
            // The SMS goes as a multipart message; its parts are joined before checking the text.
            ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            assertEquals("+919900011122", sms.getDestinationAddress());
            // The text ends with the device description and a map link with the last fix's
            // coordinates, 12.9716 and 77.5946.
            assertTrue(String.join("", sms.getParts()).endsWith(
                    "Blue van SOS!  Location: http://maps.google.com/maps?q=12.9716,77.5946"));
        } finally {
            // Removing and registering again puts the account back to the server's values, so
            // later tests do not see these settings.
            server.accounts.remove("acme");
            server.register("acme", "van1");
        }
    }

    /** Queue: indexes count up, a repeated fix is not queued twice, what is left keeps its order. */
    @Test
    public void queueKeepsIndexesAndOrder() {
        SharedPreferences prefs = prefs();
        TrackPoint a = point(1000);
        TrackPoint b = point(2000);
        // Traced: a gets index 0; another point with a's time after a is "duplicate"; b gets 1 and
        // the 3000 point gets 2.
        assertEquals("success", TrackerService.processIndexRelatedData(a, null, prefs, null));
        assertEquals("duplicate", TrackerService.processIndexRelatedData(point(1000), a, prefs, null));
        assertEquals("success", TrackerService.processIndexRelatedData(b, a, prefs, null));
        assertEquals("success", TrackerService.processIndexRelatedData(point(3000), b, prefs, null));
        // The key holds the last index used, 2.
        assertEquals(2, prefs.getInt("LOCATION_INDEX_KEY", -1));
        // A queued point's time does not count as sent until its index is removed.
        assertFalse(TrackerService.doesActivityLogSent(2000, prefs));
        TrackerService.removePendingLocations(prefs, Arrays.asList(1));
        assertTrue(TrackerService.doesActivityLogSent(2000, prefs));
        // After index 1 is removed the 4000 point gets index 3, so indexes are not reused and the
        // queue keys are 0, 2 and 3.
        TrackerService.processIndexRelatedData(point(4000), null, prefs, null);
        SparseArray<TrackPoint> queue = TrackerService.getPendingLocations(prefs);
        assertEquals(3, queue.size());
        assertEquals(Arrays.asList(0, 2, 3), Arrays.asList(queue.keyAt(0), queue.keyAt(1), queue.keyAt(2)));
        assertEquals(1000, queue.valueAt(0).getTime());
        assertEquals(4000, queue.valueAt(2).getTime());
    }

    static TrackPoint point(long time) {
        // Only the time differs between points, so duplicates are judged by time.
        return new TrackPoint(0, 12.97, 77.59, "gps", 0, time, "50", "0", "false");
    }

    /** Battery: one alert when the level reaches 15 % and one at 5 %, none while charging. */
    @Test
    public void lowBatteryAlertsAtFifteenAndFivePercent() {
        // Created but not started, so no listeners run; only the battery check is exercised.
        TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
        Context app = RuntimeEnvironment.getApplication();
        // Traced: 16 gives nothing, the first 15 alerts, the second 15 and 14 do not, 5 alerts, 6
        // does not; charging at 5 then adds nothing, 2 alerts in all.
        int[] levels = {16, 15, 15, 14, 5, 6};
        for (int level : levels) {
            battery(app, level);
            CommonUtil.checkBatteryLevel(service, service);
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("scale", 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        CommonUtil.checkBatteryLevel(service, service);
        String alerts = prefs().getString("DEVICE_ALERTS_LIST", "");
        // The stored alert has its commas turned into semicolons, so the expected text is changed
        // the same way.
        String low = app.getString(R.string.LOW_BATTERY_MSG).replace(",", ";");
        // split with limit -1 keeps trailing empty strings, so the number of parts minus one is
        // the number of occurrences.
        assertEquals(2, alerts.split(Pattern.quote(low), -1).length - 1);
        assertTrue(alerts.contains(low + " 15% left."));
        assertTrue(alerts.contains(low + " 5% left."));
        // The static level holds the last reading, 5.
        assertEquals("5", TrackerService.currentBatteryLevel);
    }

    /** Silence: no fix for more than 90 s moves to the other listener; 89 s does not. */
    @Test
    public void ninetySecondsOfSilenceSwitchListeners() {
        TrackerService service = start();
        fix(12.9716, 77.5946);
        // 89 s is inside the 90 s window, so the listener stays on Play services.
        silence(89000);
        CommonUtil.checkLocationListeners(service);
        assertFalse(service.isCurrentLocationListenerGps());
        // 91 s is past the window, so the service moves to GPS.
        silence(91000);
        CommonUtil.checkLocationListeners(service);
        assertTrue(service.isCurrentLocationListenerGps());
        // With gpsStatusListenerInvoked set, the next 91 s of silence moves GPS back to Play
        // services.
        service.gpsStatusListenerInvoked = true;
        silence(91000);
        CommonUtil.checkLocationListeners(service);
        idle();
        assertFalse(service.isCurrentLocationListenerGps());
    }

    static void silence(long ms) {
        // Backdates the last update time by ms milliseconds, as if no fix had come since.
        prefs().edit().putLong("LOCATION_UPDATE_TRIGGER_TIMING", System.currentTimeMillis() - ms).commit();
    }

    /** Failures: the fifth registration without a fix hands over, GPS to Play services and back. */
    @Test
    public void fifthFailedRegistrationSwitchesListeners() {
        TrackerService service = start();
        // With 3 failures stored, the next registration is the fourth and stays on GPS; the one
        // after is the fifth and hands over.
        prefs().edit().putLong("COUNT_GPS_INVOKE_FAILURE", 3).commit();
        service.registerGpsLocationListener();
        idle();
        assertTrue(service.isCurrentLocationListenerGps());
        service.registerGpsLocationListener();
        idle();
        assertFalse(service.isCurrentLocationListenerGps());
        // The handover from GPS logs the GPS-not-available alert.
        assertTrue(prefs().getString("DEVICE_ALERTS_LIST", "").contains(
                service.getString(R.string.PERMISSION_GPS_IS_NOT_AVAILABLE)));
        // With 4 Play services failures stored, the next registration is the fifth and moves back
        // to GPS.
        prefs().edit().putLong("COUNT_PLAY_SERVICE_INVOKE_FAILURE", 4).commit();
        service.registerPlayServiceLocationListener();
        idle();
        assertTrue(service.isCurrentLocationListenerGps());
    }
}
