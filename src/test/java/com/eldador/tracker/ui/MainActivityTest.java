/*
 * Robolectric tests of the launcher activity, run against the server that the shared base class
 * starts. They drive its register form and check which path it takes for each stored state and in
 * what order failures are reported. Before each test, location, camera and storage are granted, so
 * every launch starts with those permissions already allowed.
 */
package com.eldador.tracker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.util.HomePage;
import com.halooway.tracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/** The launcher's rules (job 1 itself runs in StartAppTest): which path for which state, the failure order. */
@RunWith(LegacyHttpClientRunner.class)
public class MainActivityTest extends StandInServerTest {
    @Before
    public void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume until it is visible, so the
        // form is laid out and its views can be found and clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void fill(MainActivity a, String account, String device) {
        ((EditText) a.findViewById(R.id.account)).setText(account);
        ((EditText) a.findViewById(R.id.device)).setText(device);
        // The click runs validation at once. Callers read the field errors right after it and idle
        // the looper only for work the click posted.
        a.findViewById(R.id.register).performClick();
    }

    static CharSequence error(MainActivity a, int id) {
        // Null means the field passed validation, and any non-null text is an error mark.
        return ((EditText) a.findViewById(id)).getError();
    }

    /** A registered device skips the form: services, home page, finish. */
    @Test
    public void registeredDeviceGoesStraightHome() {
        // These are written before launch so that onCreate already finds a registered account and
        // device. commit writes synchronously, so they are in place when the activity reads them.
        MainActivity.getSharedPref(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_NAME", "acme").putString("DEVICE_NAME", "van7").commit();
        MainActivity a = launch();
        // A missing register button shows that the form layout was never shown.
        assertNull(a.findViewById(R.id.register));
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        assertEquals(HomePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Failure order: each wrong field is marked before internet is checked; then no internet refuses. */
    @Test
    public void fieldErrorsComeBeforeTheInternetCheck() throws Exception {
        // Stopping the server makes the internet check fail. finally starts it again so later
        // tests in the class find it running.
        server.stop();
        try {
            MainActivity a = launch();
            // The space in the device name is rejected while the account passes. No alert appears,
            // which shows that validation stopped before the internet check was reached.
            fill(a, "acme", "van 7");
            assertNull(error(a, R.id.account));
            assertNotNull(error(a, R.id.device));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            fill(a, "acme", "van7");
            // The no-internet dialog is posted to the main looper, so the looper is idled before
            // the dialog is read.
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .contains("internet not available"));
            // Nothing is saved and no activity starts, so a refused registration leaves the device
            // unregistered.
            assertNull(MainActivity.getSharedPref(a).getString("USER_NAME", null));
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            server.start();
        }
    }
}
