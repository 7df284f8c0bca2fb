package com.eldador.tracker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.HomePage;
import com.halooway.tracker.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The launcher: registration of an unregistered device, then services and the home page. */
@RunWith(LegacyHttpClientRunner.class)
public class MainActivityTest {
    static StandInServer server;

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
    public void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void fill(MainActivity a, String account, String device) {
        ((EditText) a.findViewById(R.id.account)).setText(account);
        ((EditText) a.findViewById(R.id.device)).setText(device);
        a.findViewById(R.id.register).performClick();
    }

    static CharSequence error(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Job 1: empty form refused; a valid one is stored, registered at the server, home page opened. */
    @Test
    public void registersAndStarts() throws Exception {
        MainActivity a = launch();
        assertSame(a, MainActivity.mainActivityForService);
        fill(a, "", "");
        assertNotNull(error(a, R.id.account));
        assertNotNull(error(a, R.id.device));

        fill(a, "acme", "van7");
        SharedPreferences prefs = MainActivity.getSharedPref(a);
        assertEquals("acme", prefs.getString("USER_NAME", null));
        assertEquals("van7", prefs.getString("DEVICE_NAME", null));
        for (int i = 0; i < 100 && server.devices.get("van7") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("acme", server.devices.get("van7").account);
        assertEquals(TrackerService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing());

        HomePage page = Robolectric.buildActivity(HomePage.class, home).setup().get();
        assertTrue(page.getListView().getAdapter().getCount() > 2); // two headers and the alerts
    }

    /** A registered device skips the form: services, home page, finish. */
    @Test
    public void registeredDeviceGoesStraightHome() {
        MainActivity.getSharedPref(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_NAME", "acme").putString("DEVICE_NAME", "van7").commit();
        MainActivity a = launch();
        assertNull(a.findViewById(R.id.register));
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        assertEquals(HomePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Failure order: each wrong field is marked before internet is checked; then no internet refuses. */
    @Test
    public void fieldErrorsComeBeforeTheInternetCheck() throws Exception {
        server.stop();
        try {
            MainActivity a = launch();
            fill(a, "acme", "van 7");
            assertNull(error(a, R.id.account));
            assertNotNull(error(a, R.id.device));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            fill(a, "acme", "van7");
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .contains("internet not available"));
            assertNull(MainActivity.getSharedPref(a).getString("USER_NAME", null));
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            server.start();
        }
    }
}
