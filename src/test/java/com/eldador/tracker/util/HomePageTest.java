/*
 * Drives each home page button against the shared server and checks what it stores, posts and
 * starts. Every test begins with a registered device, location and automatic time on, and the
 * account and device names stored. reset returns the static CommonUtil flags and HomePage.instance
 * to their defaults, so one test's state never reaches the next. Helpers open the page with an
 * optional id extra, click and idle the looper, press the buttons of the latest alert, and take
 * the next started activity or service. Login and logout answers arrive from another thread, so
 * awaitPost polls while it pumps the main looper.
 */
package com.eldador.tracker.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.ui.MainActivity;
import com.halooway.tracker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The home page's jobs, each from its button, and the rules they rest on. */
@RunWith(LegacyHttpClientRunner.class)
public class HomePageTest extends StandInServerTest {
    /**
     * The Robolectric application, taken again before each test.
     */
    Application app;

    @BeforeClass
    public static void registerDevice() throws Exception {
        // Registered once for the whole class, before any test opens the page.
        server.register("acme", "van7");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Location and automatic time start on, so the attendance checks pass unless a test turns
        // them off.
        settings(true, true);
        prefs().edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van7").commit();
    }

    @After
    public void reset() {
        // These statics choose the home layout, as eachStateOpensItsLayoutWithButtonsBound shows,
        // so they go back to false after every test.
        CommonUtil.syncOnResume = false;
        CommonUtil.gpsFixPending = false;
        // Clearing the static instance keeps a page from one test from being seen by the next.
        HomePage.instance = null;
    }

    void settings(boolean gps, boolean autoTime) {
        ContentResolver cr = app.getContentResolver();
        // High accuracy counts as location on. Off is the first failure that attendance reports.
        Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE,
                gps ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        // Automatic time is stored as the text 1 or 0. AUTO_TIME_ZONE is always 1, so only the
        // time flag varies between tests.
        Settings.System.putString(cr, Settings.System.AUTO_TIME, autoTime ? "1" : "0");
        Settings.System.putString(cr, Settings.System.AUTO_TIME_ZONE, "1");
    }

    SharedPreferences prefs() {
        return MainActivity.getSharedPref(RuntimeEnvironment.getApplication());
    }

    String stored() {
        // Joins every stored value into one string, so a test can look for an event text without
        // knowing the key it was saved under.
        return prefs().getAll().values().toString();
    }

    HomePage open(String id) {
        Intent intent = new Intent(app, HomePage.class);
        // Without an id the page opens on its home layout. Tests pass alert_log or auto_start to
        // open another view.
        if (id != null) {
            intent.putExtra("id", id);
        }
        return Robolectric.buildActivity(HomePage.class, intent).setup().get();
    }

    void click(HomePage page, int id) {
        page.findViewById(id).performClick();
        // Idling runs what the click posted, such as dialogs and toasts, before the test inspects
        // them.
        ShadowLooper.idleMainLooper();
    }

    AlertDialog dialog() {
        // Null until some alert has been shown in the current test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Null when no service was started. Each call consumes one recorded start.
     */
    String nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Login and logout post off the main thread; their result comes back through the main looper. */
    static void awaitPost(BooleanSupplier done) {
        // Runs up to 100 rounds of 50 ms, about five seconds. It returns early once the condition
        // holds. When time runs out it just stops, leaving the caller's assertion to fail with its
        // own message.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Job 2: the login post reaches post_lead.php; Agree turns tracking on. */
    @Test
    public void loginPostsAndStartsTracking() {
        // With STOP_TRACKING true the page shows the start button, and the stored server address
        // gives the login post its target.
        prefs().edit().putBoolean("STOP_TRACKING", true).putString("address_server", "http://tracker.example:8080/crm/").commit();
        HomePage page = open(null);
        click(page, R.id.starttracking);
        awaitPost(() -> dialog() != null);
        // The account id joins device and account with an underscore, so van7 and acme give
        // van7_acme.
        assertTrue(server.leadPosts.toString().contains("\"account_id\":\"van7_acme\",\"message\":\"login\""));
        assertEquals("Disclaimer", shadowOf(dialog()).getTitle());
        // Agreeing to the disclaimer is the step that clears STOP_TRACKING and starts
        // TrackerService.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("STOP_TRACKING", true));
        assertEquals(TrackerService.class.getName(), nextService());
        // The login is also kept among the stored values as a completed event.
        assertTrue(stored().contains("completed:login:::"));
    }

    /** Job 2, refused: an unknown account gets the login-failed alert and no disclaimer. */
    @Test
    public void refusedLoginSendsAlert() {
        // The server never registered van9, so the login is refused.
        prefs().edit().putBoolean("STOP_TRACKING", true).putString("DEVICE_NAME", "van9")
                .putString("address_server", "http://tracker.example:8080/crm/").commit();
        HomePage page = open(null);
        click(page, R.id.starttracking);
        awaitPost(() -> prefs().getString("DEVICE_ALERTS_LIST", "").contains("Login failed"));
        // The reason the server gave appears in brackets after the failure text.
        assertTrue(prefs().getString("DEVICE_ALERTS_LIST", "").contains("Login failed(unknown account)"));
        assertNull(dialog());
        // STOP_TRACKING keeps its true value, so tracking stays off.
        assertTrue(prefs().getBoolean("STOP_TRACKING", false));
    }

    /** Job 3: logout posts, stops tracking and opens the alert log. */
    @Test
    public void logoutStopsTracking() {
        prefs().edit().putString("address_server", "http://tracker.example:8080/crm/").commit();
        HomePage page = open(null);
        click(page, R.id.stoptracking);
        // Logout asks for confirmation first, and the positive button sends it.
        press(DialogInterface.BUTTON_POSITIVE);
        // The page finishes only once the logout answer is back, so finishing is the condition
        // polled.
        awaitPost(page::isFinishing);
        assertTrue(server.leadPosts.toString().contains("\"message\":\"logout\""));
        assertTrue(prefs().getBoolean("STOP_TRACKING", false));
        assertTrue(stored().contains("completed:logout:::"));
        // After logout the page opens itself again on the alert log through the id extra.
        assertEquals("alert_log", nextActivity().getStringExtra("id"));
    }

    /** Job 4: attendance is saved and confirmed. */
    @Test
    public void attendanceIsSubmitted() {
        HomePage page = open(null);
        click(page, R.id.attendance);
        // Attendance is stored as an event text that begins with attendance followed by four
        // colons.
        assertTrue(stored().contains("attendance::::"));
        assertEquals("Attendance Submit", shadowOf(dialog()).getTitle());
    }

    /** Failure order: location is reported before the time setting; the time alone when location is on. */
    @Test
    public void attendanceFailureReasonsInOrder() {
        // With both location and automatic time off, only the location reason is reported and
        // nothing is saved.
        settings(false, false);
        HomePage page = open(null);
        click(page, R.id.attendance);
        String alerts = prefs().getString("DEVICE_ALERTS_LIST", "");
        assertTrue(alerts.contains("reason:location with high accuracy is not enabled."));
        assertFalse(alerts.contains("reason:time"));
        assertFalse(stored().contains("attendance::::"));

        // With location now on, the time reason comes up and the dialog title reports the failure.
        settings(true, false);
        click(page, R.id.attendance);
        assertTrue(prefs().getString("DEVICE_ALERTS_LIST", "").contains("reason:time and time zone not set to automatic."));
        assertEquals("Attendance Submit Failed!", shadowOf(dialog()).getTitle());
        // the events of both taps, several within one second, each under its own key
        List<String> keys = Arrays.asList(prefs().getString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", "").split(","));
        // Two taps leave at least three keys. A list with no duplicates has the same size as the
        // set built from it.
        assertTrue(keys.size() >= 3);
        assertEquals(keys.size(), new HashSet<>(keys).size());
    }

    /** Job 5: a known location opens the maps app at q=lat,lon; none gives the failure dialog. */
    @Test
    public void checkGpsOpensMapsOrFails() {
        HomePage page = open(null);
        click(page, R.id.chekgps);
        // No TEMP_LOCATION is stored yet, so there is no location to show.
        assertEquals("Location Not Available!", shadowOf(dialog()).getTitle());

        // The point is stored in its toString form with latitude 12.5 and longitude 77.6, which
        // the page reads back.
        prefs().edit().putString("TEMP_LOCATION",
                new TrackPoint(0, 12.5, 77.6, "gps", 0, 1000, "90", "0", "false").toString()).commit();
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=12.5,77.6"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Maps";
        // The package manager is told that an activity handles this exact intent, so the page's
        // maps intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maps, info);
        click(page, R.id.chekgps);
        // The coordinates become q as latitude,longitude, so 12.5 and 77.6 give q=12.5,77.6.
        assertEquals("http://maps.google.com/maps?q=12.5,77.6", nextActivity().getDataString());
        // A successful check is also recorded as the verification-pass event text.
        assertTrue(stored().contains(app.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_PASS)));
    }

    /** Job 6: the alerts list with its map button; the activity log with groups and details. */
    @Test
    public void alertsMapAndActivityLog() {
        // An event is saved first, so the log has content when the page opens.
        CommonUtil.saveEvent(prefs(), "completed:short note:message:hello", true);
        HomePage page = open("alert_log");
        ListView list = page.getListView();
        assertTrue(list.getAdapter().getCount() > 2);
        // Row 1 of the alert list is a group whose first child is the map button.
        ViewGroup header = (ViewGroup) list.getAdapter().getView(1, null, list);
        Button map = (Button) header.getChildAt(0);
        assertEquals("View Tracking On Map", map.getText().toString());
        map.performClick();
        // The map address carries the stored account and device names, and only its start is
        // compared.
        assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith(
                "http://tracker.example:8080/events/gts.php?page=map.device&accounttype=corporate&account=acme&device=van7"));

        click(page, R.id.viewactivity);
        // The activity log's adapter must have groups, the first group must have children, and a
        // child row must inflate.
        UserActivityAdapter log = (UserActivityAdapter) page.getExpandableListView().getExpandableListAdapter();
        assertTrue(log.getGroupCount() > 0);
        assertTrue(log.getChildrenCount(0) > 0);
        assertNotNull(log.getChildView(0, 0, false, null, page.getExpandableListView()));
    }

    /** Job 6, tracking on: the log waits for the event sync behind its progress dialog, and the main thread stays free. */
    @Test
    public void activityLogAfterSyncLeavesMainThreadFree() throws Exception {
        prefs().edit().putString("TEMP_LOCATION",
                new TrackPoint(0, 12.5, 77.6, "gps", 0, 1000, "90", "0", "false").toString()).commit();
        // The sticky battery broadcast, 80 of a scale of 100, is in place before the service is
        // created.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // A created tracker service that is running while the log opens is the tracking-on case.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        try {
            HomePage page = open(null);
            // There is no idling after the click: the progress dialog taken next must be the one
            // the click put up.
            page.findViewById(R.id.viewactivity).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            long longest = 0;
            // Each pass idles the main looper and times it. 600 passes of at least 50 ms allow
            // about 30 seconds for the sync.
            for (int i = 0; i < 600 && progress.isShowing(); i++) {
                long begun = System.nanoTime();
                ShadowLooper.idleMainLooper();
                longest = Math.max(longest, System.nanoTime() - begun);
                Thread.sleep(50);
            }
            assertFalse(progress.isShowing());
            // No single idle may take two seconds or more. Nanoseconds are divided by a million to
            // give milliseconds for the message.
            assertTrue("main thread held " + longest / 1000000 + " ms", longest < 2000000000L);
            assertTrue(page.getExpandableListView().getExpandableListAdapter().getGroupCount() > 0);
        } finally {
            // Destroying the service in finally ends it even when an assertion fails.
            service.destroy();
        }
    }

    /** Job 7: the short note is saved as an event and the page reopens on the activity log. */
    @Test
    public void shortNoteIsSaved() {
        HomePage page = open(null);
        click(page, R.id.notifymaster);
        ((EditText) shadowOf(dialog()).getView()).setText("gate, closed");
        press(DialogInterface.BUTTON_POSITIVE);
        // The comma in the note is stored as a slash, so gate, closed becomes gate/ closed.
        assertTrue(stored().contains("completed:short note:message:gate/ closed"));
        // After saving, the page opens again on the activity log.
        assertEquals("activity_log", nextActivity().getStringExtra("id"));
    }

    /** Job 8: the booster switches on from the plain layout and off again; the service restarts. */
    @Test
    public void boosterOnAndOff() {
        HomePage page = open(null);
        // From the plain layout, confirming turns the booster on: the flag is saved, an event is
        // kept and the service is started again.
        click(page, R.id.gpsbooster);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("BOOSTER_ENABLED", false));
        assertTrue(stored().contains(app.getString(R.string.BOOSTER_ENABLE_MSG)));
        assertEquals(TrackerService.class.getName(), nextService());

        // A fresh page reads BOOSTER_ENABLED, so its button now offers to disable the booster.
        page = open(null);
        assertEquals("Disable Booster", ((Button) page.findViewById(R.id.gpsbooster)).getText().toString());
        click(page, R.id.gpsbooster);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("BOOSTER_ENABLED", true));
        assertTrue(stored().contains(app.getString(R.string.BOOSTER_DISABLE_MSG)));
    }

    /** Job 9: a value under 60 is stored as 60, an empty one refused, and the timer stops again. */
    @Test
    public void timerSetRefusedAndStopped() {
        // syncOnResume true selects the layout that has the timer button.
        CommonUtil.syncOnResume = true;
        HomePage page = open(null);
        assertEquals("enable timer", ((Button) page.findViewById(R.id.timer)).getText().toString());
        click(page, R.id.timer);
        // Confirming with the field empty shows a toast and stores nothing, so the default of -1
        // comes back.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No value for timer is set.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, prefs().getInt("TIMER_FREQUENCY", -1));

        click(page, R.id.timer);
        ((EditText) shadowOf(dialog()).getView()).setText("30");
        press(DialogInterface.BUTTON_POSITIVE);
        // 30 is below the minimum and is raised to 60.
        assertEquals(60, prefs().getInt("TIMER_FREQUENCY", -1));

        // A page reopened with a stored frequency offers to disable the timer.
        page = open(null);
        assertEquals("disable timer", ((Button) page.findViewById(R.id.timer)).getText().toString());
        click(page, R.id.timer);
        press(DialogInterface.BUTTON_POSITIVE);
        // Disabling stores -1 rather than removing the key, since the default of 0 here would show
        // if the key were gone.
        assertEquals(-1, prefs().getInt("TIMER_FREQUENCY", 0));
    }

    /** Job 10: closing finishes the page and runs the account sync (the device registers again). */
    @Test
    public void closeAppFinishesAndSyncs() throws Exception {
        // The entry held before the close, which is compared by identity below.
        StandInServer.Device before = server.devices.get("van7");
        HomePage page = open(null);
        click(page, R.id.closeapp);
        assertTrue(page.isFinishing());
        // Waits up to about five seconds for the server to replace the van7 entry with a new
        // Device, which is the sign that the device registered again.
        for (int i = 0; i < 100 && server.devices.get("van7") == before; i++) {
            Thread.sleep(50);
        }
        assertNotSame(before, server.devices.get("van7"));
    }

    /** Job 11: the privacy item opens the policy; auto_start adds the auto-start dialog. */
    @Test
    public void privacyMenuAndAutoStart() {
        // auto_start as the id shows the auto-start dialog over the page.
        HomePage page = open("auto_start");
        assertEquals("Auto-Start Permission", shadowOf(dialog()).getTitle());
        // Menu item id 1 is the privacy entry, which starts a view of the policy page.
        page.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("https://fieldmate.example/privacy-policy/", nextActivity().getDataString());
    }

    /** Job 12 and the layout rule: each state's layout, with every button it holds bound. */
    @Test
    public void eachStateOpensItsLayoutWithButtonsBound() {
        // Each call opens a fresh page for the state set just before it, and layouts are told
        // apart by their count of buttons.
        assertLayout(12, "attendance", "gpsbooster");                          // main_no_booster
        // BOOSTER_ENABLED stays true from here on, so every later layout is chosen with the
        // booster on.
        prefs().edit().putBoolean("BOOSTER_ENABLED", true).commit();
        assertLayout(12, "attendance", "gpsbooster");                          // main
        CommonUtil.syncOnResume = true;
        assertLayout(13, "timer");                                             // main_with_timer
        CommonUtil.syncOnResume = false;
        // gpsFixPending selects the lite layouts, with 7 buttons while tracking runs.
        CommonUtil.gpsFixPending = true;
        assertLayout(7, "attendance", "gpsbooster");                           // main_lite
        // STOP_TRACKING is never reset, so the last two layouts both come from the stopped state,
        // and gpsFixPending separates 2 buttons from 3.
        prefs().edit().putBoolean("STOP_TRACKING", true).commit();
        assertLayout(2, "starttracking");                                      // main_stop_tracking_lite
        CommonUtil.gpsFixPending = false;
        assertLayout(3, "starttracking", "viewalerts");                       // main_stop_tracking
    }

    /**
     * Counts only the direct Button children of the home layout and fails on the first one with no
     * click listener, naming it by its resource entry name.
     */
    void assertLayout(int buttons, String... ids) {
        HomePage page = open(null);
        ViewGroup home = page.getHomeLayout();
        int count = 0;
        for (int i = 0; i < home.getChildCount(); i++) {
            View v = home.getChildAt(i);
            if (v instanceof Button) {
                count++;
                assertTrue(page.getResources().getResourceEntryName(v.getId()) + " not bound", v.hasOnClickListeners());
            }
        }
        assertEquals(buttons, count);
        for (String id : ids) {
            // Each id is resolved in the app package's resources and must be present in the opened
            // page.
            assertNotNull(id, page.findViewById(page.getResources().getIdentifier(id, "id", "com.halooway.tracker")));
        }
        // Every layout must come with the support action bar.
        assertNotNull(page.getSupportActionBar());
    }
}
