package com.eldador.tracker.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.location2.GpsStatusListener;
import com.eldador.tracker.util.CommonUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/** The tracking jobs of issue 3, from the service and its listeners as Android calls them. */
@RunWith(LegacyHttpClientRunner.class)
@Config(shadows = TrackingJobsTest.TargetRLocationManager.class)
public class TrackingJobsTest {
    /**
     * The app targets API 30, where the platform still serves GpsStatus listeners; Robolectric's
     * shadow refuses them on any API level above 30, so this one keeps them as the platform does.
     */
    @Implements(LocationManager.class)
    public static class TargetRLocationManager extends ShadowLocationManager {
        static final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return gpsStatusListeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsStatusListeners.remove(listener);
        }
    }

    static StandInServer server;
    ServiceController<TrackerService> controller;

    @BeforeClass
    public static void up() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        battery(app, 80);
        prefs().edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van1").commit();
        server.register("acme", "van1");
        server.points.clear();
        ShadowLocationManager lm = shadowOf(locationManager());
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (TrackerService.instance != null) {
            controller.destroy();
        }
    }

    static void battery(Context context, int level) {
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
        CommonUtil.loggingEnabled = true; org.robolectric.shadows.ShadowLog.stream = System.out;
        controller = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    static int fixTime = 0;

    /** A fix as the platform delivers it, each later than the last by more than any interval. */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis() + (fixTime += 120000));
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }

    /** Job 1: two fixes through Play services and one through GPS reach the server with addresses. */
    @Test
    public void trackingSendsEachFixWithItsAddress() {
        TrackerService service = start();
        assertFalse(service.isCurrentLocationListenerGps());
        fix(12.9716, 77.5946);
        fix(12.9352, 77.6245);
        service.registerGpsLocationListener();
        assertTrue(service.isCurrentLocationListenerGps());
        fix(19.0761, 72.8774);

        List<StandInServer.Point> points = server.points("acme", "van1");
        for (StandInServer.Point p : points) System.out.println("PT " + p.index + " " + p.provider + " " + p.address + " " + p.transport);
        assertEquals(3, points.size());
        assertEquals("http", points.get(0).transport);
        assertTrue(points.get(0).address, points.get(0).address.startsWith("address:MG Road"));
        assertTrue(points.get(1).address.startsWith("address:80 Feet Road"));
        assertTrue(points.get(2).address.startsWith("address:Chhatrapati Shivaji"));
        assertEquals(19.0761, CommonUtil.getTempLocation(prefs()).getLatitude(), 1e-9);
        assertEquals(0, service.getPendingLocations().size());
    }
}
