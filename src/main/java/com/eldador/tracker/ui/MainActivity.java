/*
 * Chooses at launch between registration and the app: a stored USER_NAME means the device is
 * registered. Registration validates the account and device names, stores them and starts an
 * account sync. It then takes the same path as a registered start: start TrackerService, schedule
 * the repeating alarm, open the home screen and finish. The static helpers check the location,
 * camera and storage permissions from an activity or from background code, and build the SOS text
 * from the stored location.
 */
package com.eldador.tracker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldador.collect.android.application.Collect;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. An unregistered device is registered to an account here; a registered one starts
 * its services and goes on to the home page.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set on every onCreate; nothing in this class clears it.
     */
    public static MainActivity mainActivityForService = null;

    /**
     * Checked in this order, so the first missing one picks the toast text in
     * checkVariousPermissions.
     */
    private static final String[] CORE_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * This is the same file TrackerService.getSharePref opens, so the names stored here are the
     * ones the service reads.
     */
    public static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivityForService = this;
        CommonUtil.logInfo("MainActivity", "onCreate");

        SharedPreferences sharedPref = getSharedPref(this);
        if (sharedPref.getString("USER_NAME", null) == null) {
            showRegistration();
        } else {
            openApp();
        }
    }

    private void showRegistration() {
        setContentView(R.layout.register);
        final EditText accountText = (EditText) findViewById(R.id.account);
        final EditText deviceText = (EditText) findViewById(R.id.device);
        Button register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(accountText, deviceText);
            }
        });
    }

    private void register(EditText accountText, EditText deviceText) {
        String account = accountText.getText().toString().trim();
        String device = deviceText.getText().toString().trim();

        // Both fields are checked before returning, so both errors show at once.
        boolean valid = true;
        if ("".equals(account) || !CommonUtil.isAlphanumeric(account)) {
            CommonUtil.showFieldError(this, accountText, "Enter the account: lower-case letters and digits only.");
            valid = false;
        }
        if ("".equals(device) || !CommonUtil.isAlphanumeric(device)) {
            CommonUtil.showFieldError(this, deviceText, "Enter the device name: lower-case letters and digits only.");
            valid = false;
        }
        if (!valid) {
            return;
        }
        // Nothing is stored while offline, so the user stays on the form and can try again.
        if (!CommonUtil.isInternetAvailable(this)) {
            CommonUtil.showNoInternetDialog(this);
            return;
        }

        // The names are committed before startServices runs, because it returns at once while
        // USER_NAME is absent.
        SharedPreferences.Editor editor = getSharedPref(this).edit();
        editor.putString("USER_NAME", account);
        editor.putString("DEVICE_NAME", device);
        editor.commit();
        CommonUtil.logInfo("MainActivity", "registered " + account + "/" + device);
        CommonUtil.syncAccount(this, true);
        openApp();
    }

    private void openApp() {
        startServices(true);
        CommonUtil.openHomeScreen(this, this);
        // finish takes the launcher off the back stack, so pressing back on the home screen does
        // not return here.
        finish();
    }

    /**
     * Starts the tracker service (in the foreground from O on) and the repeating alarm that keeps it
     * running.
     */
    public void startServices(boolean startService) {
        SharedPreferences sharedPref = getSharedPref(this);
        if (sharedPref.getString("USER_NAME", null) == null) {
            return;
        }
        // startService true always sends a start, which reruns onStartCommand on a service already
        // running; false only starts a service that is not running.
        if (startService || !CommonUtil.isServiceRunning(this, TrackerService.class)) {
            try {
                // From O on, this start needs startForegroundService, and TrackerService calls
                // startForeground in onStartCommand as that requires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, TrackerService.class));
                } else {
                    startService(new Intent(this, TrackerService.class));
                }
            } catch (Exception ex) {
                // A refused start is logged and saved as an event instead of being thrown to the
                // caller.
                CommonUtil.logDebug("MainActivity", "Service start has failed: " + ex.getMessage());
                CommonUtil.saveEvent(sharedPref, getString(R.string.SERVICE_START_FAILED), true);
            }
        }
        // The alarm is scheduled whether or not the start succeeded.
        CommonUtil.scheduleRepeatingAlarm(startService, this);
    }

    /**
     * True when location, camera and storage may be used. A null activity only checks (through the
     * application). Otherwise, with request set, asks for the missing ones (request code 124, answered in
     * CommonUtil.onPermissionsResult); with alert set, also tells which one is missing.
     */
    public static boolean checkVariousPermissions(boolean request, Activity activity, boolean alert) {
        // Without an activity the application context is used; when that is also missing, every
        // permission counts as granted.
        Context context = activity != null ? activity : Collect.getInstance();
        if (context == null) {
            return true;
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : CORE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Background callers get false without a toast or a request, since both need an activity.
        if (activity == null) {
            return false;
        }
        if (alert) {
            // For example, with only CAMERA missing, the user sees the photo message and the
            // request asks for CAMERA alone.
            Toast.makeText(activity, activity.getString(permissionMessage(missing.get(0))), Toast.LENGTH_LONG).show();
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 124);
        }
        return false;
    }

    /**
     * Checks the same permissions from a service or receiver, recording each missing one as an
     * alert.
     */
    public static boolean checkForAllPermissions(Context context) {
        boolean granted = true;
        SharedPreferences sharedPref = getSharedPref(context);
        for (String permission : CORE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Each call records one event per missing permission, so repeated checks record
                // the same message again.
                CommonUtil.saveEvent(sharedPref, context.getString(permissionMessage(permission)), true);
                granted = false;
            }
        }
        return granted;
    }

    private static int permissionMessage(String permission) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return R.string.PERMISSION_LOCATION;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return R.string.PERMISSION_PHOTO;
        }
        // Every permission other than location and camera, which here means
        // WRITE_EXTERNAL_STORAGE, gets the log-writing message.
        return R.string.PERMISSION_WRITE_LOG;
    }

    /**
     * The SOS text followed by the current (or else the latest) location and its map link.
     */
    public static String getSOSMessage(SharedPreferences sharedPref, String text) {
        TrackPoint trackPoint = CommonUtil.getTempLocation(sharedPref);
        if (trackPoint == null) {
            trackPoint = CommonUtil.getLatestLocation(sharedPref);
        }
        // A null text leaves only the SOS prefix and a space. The coordinates go into the map
        // query as latitude,longitude.
        String message = "SOS! " + (text == null ? "" : text);
        if (trackPoint != null) {
            message = message + " Location: http://maps.google.com/maps?q="
                    + trackPoint.getLatitude() + "," + trackPoint.getLongitude();
        } else {
            message = message + " Location: not available";
        }
        return message;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every request code, 124 included, goes to CommonUtil.onPermissionsResult.
        CommonUtil.onPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
