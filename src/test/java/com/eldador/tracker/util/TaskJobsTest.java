/*
 * Tests the task form and photo capture screens. They cover the task list and detail fetched from
 * the server, a pushed task, the photo flow through PhotoCapture, a submitted task's upload to S3
 * and the links in a task's detail page. setUp runs AsyncTasks inline and resets the statics held
 * by FileProvider and S3XmlUploader, so each test starts from its own storage folder and a fresh
 * client. camera acts as the camera app by writing a JPEG where the capture URI points and then
 * delivering the result. goOffline and restart stop and start the shared server around the offline
 * cases.
 */
package com.eldador.tracker.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;
import android.widget.ListView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.ui.MainActivity;
import com.halooway.tracker.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.OutputStream;

import cmw.android.formgenerator.PhotoCapture;

/** The task and photo jobs of issue 5, each from the screen that starts it. */
@RunWith(LegacyHttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskJobsTest extends StandInServerTest {
    @BeforeClass
    public static void addTasks() throws Exception {
        // Two tasks go to van7, one with a phone number and one with coordinates, and a third goes
        // to another device that the list must leave out.
        server.addTask("acme", "van7", "Deliver parcel", "Leave at gate, ring: twice").phone = "+4411122233";
        server.addTask("acme", "van7", "Collect cheque", "Office; 2nd floor").coordinates = "12.97,77.59";
        server.addTask("acme", "other", "Not mine", "");
    }

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so their results are in place when the call
        // that starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van7").commit();
        // A fixed key and secret give the uploader credentials to sign with.
        S3XmlUploader.credentials = new BasicAWSCredentials("key", "secret");
        // as on a device, the public Download folder lies in the external storage (FileProvider's root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        try {
            // FileProvider keeps the roots of the first call; each test has its own storage folder
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            // the uploader makes its client once, with the credentials of that moment
            Field client = S3XmlUploader.class.getDeclaredField("s3Client");
            client.setAccessible(true);
            // Clearing the static client makes the next upload build one from the credentials set
            // above.
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of leaving an old cache or client in place.
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return MainActivity.getSharedPref(RuntimeEnvironment.getApplication());
    }

    static TaskFormGenerator open(Intent intent) {
        TaskFormGenerator a = Robolectric.buildActivity(TaskFormGenerator.class, intent).setup().get();
        // Idling after setup lets posted work, such as the list load, finish before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Intent intent(String name, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), TaskFormGenerator.class).putExtra(name, value);
    }

    static String lastDialogMessage() {
        // String.valueOf turns a missing message into the text null, so comparisons with it fail
        // instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The camera: writes a 2000x1000 JPEG (EXIF orientation given) where the capture URI points. */
    static PhotoCapture camera(TaskFormGenerator form, int resultCode, int orientation) throws Exception {
        // The form must have started PhotoCapture, and that same intent is replayed to build it.
        Intent start = shadowOf(form).getNextStartedActivity();
        assertEquals(PhotoCapture.class.getName(), start.getComponent().getClassName());
        PhotoCapture capture = Robolectric.buildActivity(PhotoCapture.class, start).setup().get();
        // The capture activity asks for ACTION_IMAGE_CAPTURE and names the target in EXTRA_OUTPUT.
        Intent cameraIntent = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        Uri uri = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A file is written only for RESULT_OK, so a cancelled camera leaves nothing at the URI.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap shot = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
            shot.eraseColor(0xff3366cc);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] b = jpeg.toByteArray();
            // an APP1 Exif segment holding only the orientation, right after the SOI marker
            byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
            // the provider's "photos" root is the Download folder of the external storage
            assertEquals("com.halooway.tracker.provider", uri.getAuthority());
            // The /photos prefix of the URI path is replaced by Download under the external
            // storage, so /photos/a.jpg becomes Download/a.jpg.
            File target = new File(Environment.getExternalStorageDirectory(), "Download" + uri.getPath().substring("/photos".length()));
            try (OutputStream out = new FileOutputStream(target)) {
                // The extra segment goes right after the first two bytes of the JPEG, ahead of the
                // rest of the encoded image.
                out.write(b, 0, 2);
                out.write(exif);
                out.write(b, 2, b.length - 2);
            }
        }
        // The result is delivered as the camera app's answer would be, with no data intent.
        shadowOf(capture).receiveResult(cameraIntent, resultCode, null);
        return capture;
    }

    @Test
    public void manageTaskListsServerTasksShowsDetailAndFallsBackToStoredList() throws Exception {
        TaskFormGenerator form = open(new Intent(RuntimeEnvironment.getApplication(), TaskFormGenerator.class));
        ListView list = form.getListView();
        // Only the two van7 tasks are listed, and the other device's task is not.
        assertEquals(2, list.getAdapter().getCount());
        // An item reads as its title followed by its task number in brackets, 101 for the first
        // task added.
        assertEquals("Deliver parcel (#101)", list.getAdapter().getItem(0).toString());
        assertEquals(form.getHomeLayout(), list.getParent());

        // Tapping a row takes the list out of the home layout and puts in the web view with that
        // task's description.
        list.performItemClick(null, 0, 0);
        WebView web = form.getWebView();
        assertEquals(form.getHomeLayout(), web.getParent());
        assertNull(list.getParent());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Leave at gate, ring: twice"));

        // While offline, the form still lists both tasks, from the list kept at the first load.
        goOffline();
        try {
            form = open(new Intent(RuntimeEnvironment.getApplication(), TaskFormGenerator.class));
            assertEquals(2, form.getListView().getAdapter().getCount());
            assertEquals("Collect cheque (#102)", form.getListView().getAdapter().getItem(1).toString());
        } finally {
            restart();
        }
    }

    /** Stops the server and waits until its port refuses connections. */
    static void goOffline() throws Exception {
        server.stop();
        // Makes up to 50 tries. Each accepted connection waits 50 ms, and the first refusal
        // returns. After that it gives up without failing.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                Thread.sleep(50);
            } catch (IOException refused) {
                return;
            }
        }
    }

    static void restart() {
        try {
            server.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushedTaskLoadsServerPageAndShowsMessage() {
        // task_id loads the server page for that task, with device, account and id as query
        // parameters. task_message is shown unchanged in a dialog, asterisks included.
        TaskFormGenerator form = open(intent("task_id", "102").putExtra("task_message", "supervisor message**call the office"));
        assertEquals("http://tracker.example:8080/events/TaskMgrServ?task_deviceid=van7&task_accountid=acme&task_id=102",
                shadowOf(form.getWebView()).getLastLoadedUrl());
        assertEquals(form.getHomeLayout(), form.getWebView().getParent());
        assertEquals("supervisor message**call the office", lastDialogMessage());
    }

    @Test
    public void submitPictureShowsResizedRotatedPhotoAndCancelLeavesNone() throws Exception {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // With takeImageAllowed false, the button shows a refusal and starts no activity.
        prefs().edit().putString("takeImageAllowed", "false").commit();
        home.findViewById(R.id.submitpicture).performClick();
        assertEquals("Taking Picture Not Allowed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(home).getNextStartedActivity());
        prefs().edit().putString("takeImageAllowed", "true").commit();
        home.findViewById(R.id.submitpicture).performClick();
        TaskFormGenerator form = open(shadowOf(home).getNextStartedActivity());
        // Orientation 6 turns the 2000 by 1000 shot a quarter turn, and it is scaled by 0.512: it
        // is shown 512 wide and 1024 tall, the long side coming down from 2000 to 1024.
        PhotoCapture capture = camera(form, Activity.RESULT_OK, 6);
        assertTrue(capture.isFinishing());
        Bitmap shown = ((BitmapDrawable) TaskFormGenerator.photoWidget.getImageView().getDrawable()).getBitmap();
        assertEquals(512, shown.getWidth());
        assertEquals(1024, shown.getHeight());
        assertEquals(form.getHomeLayout(), TaskFormGenerator.photoWidget.getImageView().getParent());
        assertTrue(new File(CommonUtil.getPhotoDirectory(form, false), "test.png").exists());

        form = open(intent("id", "submitpicture"));
        // A cancelled camera finishes the capture and leaves the widget with no drawable.
        capture = camera(form, Activity.RESULT_CANCELED, 0);
        assertTrue(capture.isFinishing());
        assertNull(TaskFormGenerator.photoWidget.getImageView().getDrawable());
    }

    /** Recreated while the camera is open, the capture opens no second camera; a shot it cannot read shows none. */
    @Test
    public void recreatedCaptureWaitsForItsCameraAndUnreadableShotShowsNone() {
        TaskFormGenerator form = open(intent("id", "submitpicture"));
        ActivityController<PhotoCapture> capture = Robolectric.buildActivity(PhotoCapture.class,
                shadowOf(form).getNextStartedActivity()).setup();
        Intent cameraIntent = shadowOf(capture.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        // Recreating the activity while the camera is open must not start a second camera.
        capture.recreate();
        assertNull(shadowOf(capture.get()).getNextStartedActivity());
        // the camera app wrote nothing where the capture URI points
        shadowOf(capture.get()).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        assertTrue(capture.get().isFinishing());
        // An unreadable file still gives the widget a drawable, but its bitmap is null, unlike the
        // cancelled case that leaves no drawable at all.
        assertNull(((BitmapDrawable) TaskFormGenerator.photoWidget.getImageView().getDrawable()).getBitmap());
    }

    @Test
    public void submittedTaskPhotoReachesS3OnSendAndStaysForLaterWhenUploadFails() throws Exception {
        TaskFormGenerator form = open(intent("id", "submitpicture"));
        camera(form, Activity.RESULT_OK, 1);
        form.findViewById(R.id.submitTaskButton).performClick();
        // Submitting before a task is picked from the list is refused.
        assertEquals("This form can be submitted only after selecting the task from the list.", lastDialogMessage());

        form.findViewById(R.id.taskListButton).performClick();
        // Position 1 is Collect cheque, task 102.
        form.getListView().performItemClick(null, 1, 0);
        form.findViewById(R.id.submitTaskButton).performClick();
        assertTrue(lastDialogMessage().startsWith("Task submitted successfully!"));

        // The newest key is the text after the last comma in the key list, so a,b,c gives c.
        String key = prefs().getString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", "").replaceAll(".*,", "");
        // The event holds completed, the task id and the title, each followed by a colon.
        assertEquals("completed:102:Collect cheque:", prefs().getString(key, null));
        File dir = new File(CommonUtil.getPhotoDirectory(form, false));
        File kml = new File(dir, key + ".kml");
        // The kml named after the key points to the photo saved under that same key.
        assertTrue(S3XmlUploader.readFile(kml).contains("<photo>" + key + ".jpg</photo>"));

        // the event becomes a pending point with the key as its time; the send uploads the kml's files
        TrackPoint point = new TrackPoint(0f, 12.97, 77.59, "user_event", 0f, Long.parseLong(key), "80", "completed", "false");
        TrackerService.processIndexRelatedData(point, null, prefs(), null);
        // The service is only constructed, with no lifecycle call, and is passed to the send.
        TrackerService service = Robolectric.buildService(TrackerService.class).get();

        goOffline();
        try {
            // With the server down, the send reports false and the kml stays for a later try.
            assertFalse(CommonUtil.sendPendingKmlFiles(service, "acme", "van7"));
            assertTrue(kml.exists());
        } finally {
            restart();
        }
        // Once the send succeeds, both the kml and its jpg are removed locally.
        assertTrue(CommonUtil.sendPendingKmlFiles(service, "acme", "van7"));
        assertFalse(kml.exists());
        assertFalse(new File(dir, key + ".jpg").exists());
        String xml = CommonUtil.readTaskFile(key, form, true);
        // In the stored task text, the photo element now holds the uploaded object's address
        // instead of the file name.
        String url = xml.replaceAll("(?s).*<photo>(.*)</photo>.*", "$1");
        assertTrue(url, url.startsWith("https://fieldtask.s3.amazonaws.com/acme/van7/") && url.endsWith(".jpg"));
        assertTrue(xml.contains("<deviceid>van7</deviceid>"));
        // Dropping the scheme and the S3 host suffix turns the address into
        // bucket/account/device/file, the form of key the server stores objects under.
        byte[] stored = server.s3Objects.get(url.replace("https://", "").replace(".s3.amazonaws.com", ""));
        // The first two stored bytes are the JPEG start marker, so the upload holds the JPEG file.
        assertEquals((byte) 0xff, stored[0]);
        assertEquals((byte) 0xd8, stored[1]);

        // Loading fills the static userActivities list and its details map. Entry 0 must be the
        // submitted task, and its details must carry the uploaded address.
        CommonUtil.loadUserActivities(prefs());
        String entry = CommonUtil.userActivities.get(0);
        assertTrue(entry, entry.contains(" : Collect cheque : "));
        assertTrue(CommonUtil.userActivityDetails.get(entry).get(0).contains(url));
    }

    @Test
    public void taskDetailLinksCallRecordDialNavigate() throws Exception {
        TaskFormGenerator form = open(intent("task_id", "101"));
        WebView web = form.getWebView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // A tel: link that wraps a server address asks the server to call back for the task
        // instead of dialing. The server records the task id and the phone number.
        client.shouldOverrideUrlLoading(web, "tel:http://tracker.example:8080/events/CallToRecordServ?task_id=101");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection successful, please wait for call back.", lastDialogMessage());
        assertEquals("101:+4411122233", server.calls.get(server.calls.size() - 1));

        client.shouldOverrideUrlLoading(web, "tel:http://tracker.example:8080/events/CallToRecordServ?task_id=102");
        shadowOf(Looper.getMainLooper()).idle();
        // Task 102 has no phone number, so the refusal is shown instead of a call.
        assertEquals("No phone number for this task.", lastDialogMessage());

        goOffline();
        try {
            client.shouldOverrideUrlLoading(web, "tel:http://tracker.example:8080/events/CallToRecordServ?task_id=101");
            shadowOf(Looper.getMainLooper()).idle();
            // While offline, the call-back request fails with the connectivity message.
            assertEquals("Internet is not available! please check internet connectivity and try again.", lastDialogMessage());
        } finally {
            restart();
        }

        // A plain number opens the dialer with that number, without placing the call.
        client.shouldOverrideUrlLoading(web, "tel:+4411122233");
        Intent dial = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4411122233", dial.getDataString());
        // A geo: link becomes a navigation intent for the same coordinates.
        client.shouldOverrideUrlLoading(web, "geo:12.97,77.59");
        assertEquals("google.navigation:q=12.97,77.59", shadowOf(form).getNextStartedActivity().getDataString());
    }
}
