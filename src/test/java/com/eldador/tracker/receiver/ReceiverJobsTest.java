package com.eldador.tracker.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;
import com.eldador.tracker.util.TimerPhotoS3Uploader;
import com.halooway.tracker.R;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;

import standin.StandInServer;

/** The receivers' jobs of issue 3: the repeating alarm, device broadcasts and the photo timer. */
@RunWith(LegacyHttpClientRunner.class)
@Config(shadows = ReceiverJobsTest.PictureCamera.class)
public class ReceiverJobsTest extends StandInServerTest {
    /** The camera of the device: Robolectric's, handing over a 1600x1200 JPEG as the picture. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xff336699);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @BeforeClass
    public static void registerDevice() throws Exception {
        server.register("acme", "van1");
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 70).putExtra("scale", 100));
        prefs().edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van1").commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.eldador.tracker", 0);
    }

    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 5: the repeating alarm restarts a stopped service. */
    @Test
    public void alarmRestartsAStoppedService() {
        assertNull(TrackerService.instance);
        broadcast("com.eldador.intent.action.ALARM_RECEIVER");
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
    }

    /** Job 5: boot, shutdown and GPS on/off are saved as events and show in the alerts list. */
    @Test
    public void deviceBroadcastsAreRecorded() {
        Context app = RuntimeEnvironment.getApplication();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_SHUTDOWN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();

        String alerts = String.valueOf(CommonUtil.deviceAlerts);
        int[] messages = {R.string.DEVICE_START_MSG, R.string.DEVICE_SHUTDOWN_MSG,
                R.string.GPS_SWITCHED_OFF_MSG, R.string.GPS_SWITCHED_ON_MSG};
        for (int message : messages) {
            assertTrue(alerts, alerts.contains(app.getString(message)));
        }
        assertTrue(server.commands.contains("device_restart:acme:van1"));
    }

    /** Job 6: the timer's picture is kept as <event key>.png and goes up with the next send. */
    @Test
    public void timerPhotoIsTakenKeptAndUploaded() {
        prefs().edit().putInt("TIMER_FREQUENCY", 600).putString("takeImageAllowed", "true").commit();
        TimerPhotoS3Uploader.credentials = new BasicAWSCredentials("key", "secret");
        CommonUtil.syncOnResume = true;
        ServiceController<TrackerService> controller = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        TrackerService service = controller.get();
        try {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(12.9716);
            l.setLongitude(77.5946);
            l.setTime(System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(service.getLocationManager()).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(service.timerForPhoto);

            broadcast("com.eldador.tracker.receiver.TIMER_FOR_PHOTO");
            assertEquals(1, service.getPendingLocations().size());
            CommonUtil.syncEvents(prefs(), service, false);
            shadowOf(Looper.getMainLooper()).idle();

            StandInServer.Point photoPoint = null;
            for (StandInServer.Point p : server.points("acme", "van1")) {
                if (p.address.startsWith("completed:timer_photo")) {
                    photoPoint = p;
                }
            }
            assertTrue(new File(CommonUtil.getPhotoDirectory(service, false), photoPoint.time + ".png").exists());
            assertTrue(photoPoint.photo, photoPoint.photo.startsWith("https://fieldtask-timerphoto.s3.amazonaws.com/acme/van1/"));
            String key = photoPoint.photo.substring("https://".length()).replace(".s3.amazonaws.com", "");
            assertTrue(server.s3Objects.get(key).length > 0);
        } finally {
            prefs().edit().putInt("TIMER_FREQUENCY", -1).commit();
            CommonUtil.updateTimerFrequency(prefs(), service);
            CommonUtil.syncOnResume = false;
            controller.destroy();
        }
    }
}
