/*
 * Runs the whole first start from end to end against a StandInServer it starts itself. It submits
 * the launcher form empty and then filled, and polls until the server records the device. It then
 * builds the tracker service from the intent the launcher started, and opens the home page that
 * the service launches. The page's title, buttons and alert rows are printed. screenshot idles the
 * looper and renders each screen's decor view to a PNG. The server is stopped in finally, so a
 * failed assertion never leaves it running.
 */
package com.eldador.tracker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.HomePage;
import com.halooway.tracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * Job 1 (register and start) and the start command: the stand-in server up, the launcher refuses
 * an empty form, then registers the account and device given as -Daccount=... -Ddevice=...
 * (default acme / van7); the home page is printed and each screen left as a PNG in
 * target/screenshots/.
 */
@RunWith(LegacyHttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h960dp-xhdpi")
public class StartAppTest {

    @Test
    public void registerAndStart() throws Exception {
        // System properties let a run register another account or device without editing the test,
        // and the defaults apply when none is given.
        String account = System.getProperty("account", "acme");
        String device = System.getProperty("device", "van7");
        StandInServer server = new StandInServer();
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // By the end of setup the launcher must have put itself in the static field.
            assertSame(main, MainActivity.mainActivityForService);
            // A click with both fields empty must mark both of them, and the first screenshot
            // records those marks.
            main.findViewById(R.id.register).performClick();
            assertNotNull(((EditText) main.findViewById(R.id.account)).getError());
            assertNotNull(((EditText) main.findViewById(R.id.device)).getError());
            screenshot(main, "1-register-empty");
            ((EditText) main.findViewById(R.id.account)).setText(account);
            ((EditText) main.findViewById(R.id.device)).setText(device);
            screenshot(main, "2-register");
            main.findViewById(R.id.register).performClick();
            // The preferences are read right after the click. When they stay null, the assertion
            // below reports the refusal with its message rather than as a bare null.
            String user = MainActivity.getSharedPref(main).getString("USER_NAME", null);
            String name = MainActivity.getSharedPref(main).getString("DEVICE_NAME", null);
            System.out.println("registered: account=" + user + " device=" + name);
            assertNotNull("registration refused (letters and digits only)", user);
            // Registration reaches the server off the test thread, so this polls up to 100 times
            // 50 ms, about five seconds, before the lookup below is asserted.
            for (int i = 0; i < 100 && server.devices.get(name) == null; i++) {
                Thread.sleep(50);
            }
            System.out.println("stand-in server knows device " + name + ": "
                    + (server.devices.get(name) != null ? "account " + server.devices.get(name).account : "no"));
            assertEquals(user, server.devices.get(name).account);
            // Robolectric records the start request but does not create the service, so it is
            // built below from this same intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
            assertTrue(main.isFinishing());
            // the service runs as the phone would start it, with the phone's battery state
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
            // create followed by startCommand with flags 0 and start id 1 drives the lifecycle the
            // system would. Idling the looper then runs what the service posted, including the
            // home page start that is read next.
            Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();

            Intent home = shadowOf(app).getNextStartedActivity();
            assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
            // The page is built from the intent the service started, so it receives the same
            // extras.
            HomePage page = Robolectric.buildActivity(HomePage.class, home).setup().get();
            ShadowLooper.idleMainLooper();
            screenshot(page, "3-home");

            System.out.println("home page '" + page.getSupportActionBar().getTitle() + "' buttons:");
            ViewGroup layout = page.getHomeLayout();
            // Only direct Button children are printed, and other views in the layout are skipped.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (v instanceof Button) {
                    System.out.println("  [" + ((Button) v).getText() + "]");
                }
            }
            System.out.println("alerts list:");
            ListAdapter list = page.getListView().getAdapter();
            for (int i = 0; i < list.getCount(); i++) {
                // Each row is drawn through the adapter with no recycled view. A text row is
                // printed with its lines indented. A group whose first child is a button is
                // printed as that button's label. Any other row is printed through its item's
                // toString.
                View row = list.getView(i, null, page.getListView());
                if (row instanceof TextView) {
                    System.out.println("  " + ((TextView) row).getText().toString().replace("\n", "\n  "));
                } else if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof Button) {
                    System.out.println("  [" + ((Button) ((ViewGroup) row).getChildAt(0)).getText() + "]");
                } else {
                    System.out.println("  " + list.getItem(i));
                }
            }
            assertTrue(list.getCount() > 2);
        } finally {
            server.stop();
        }
    }

    /**
     * Idles the main looper first so that posted layout changes and dialogs are applied. It then
     * draws the decor view into an ARGB bitmap at its laid-out size, which the w360dp-h960dp-xhdpi
     * qualifier fixes at 720 by 1920 pixels. The NATIVE graphics mode is what makes the draw
     * produce real pixels.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // next to test-classes: target/screenshots (or the -Dbuild.dir given)
        File dir = new File(new File(ClassLoader.getSystemResource("com/eldador/tracker/ui/StartAppTest.class")
                .toURI()).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile()
                .getParentFile(), "screenshots");
        // The six parent steps above climb from the class file through ui, tracker, eldador, com
        // and test-classes to the build folder. mkdirs returning false for an existing folder is
        // ignored, so repeated runs overwrite the same files.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
