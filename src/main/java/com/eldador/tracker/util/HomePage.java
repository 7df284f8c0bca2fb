/*
 * Runs the app's home screen. It picks one of several layouts from the STOP_TRACKING preference
 * and two CommonUtil flags, then binds a click listener to each button that layout holds.
 * initListeners builds every listener and sets the static instance field, which the listeners and
 * their dialogs use as the activity instead of an enclosing reference. Most listeners first check
 * permissions, high-accuracy location and automatic time, record a failure event in shared
 * preferences and show a dialog when a check fails, and otherwise hand off to CommonUtil helpers
 * or start another activity. onCreate then reads the intent's "id" extra to choose which log or
 * alert list opens on top.
 */
package com.eldador.tracker.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.ui.MainActivity;
import com.halooway.tracker.R;

import org.json.JSONObject;

public class HomePage extends AppCompatActivity{
    /**
     * The listener fields are null until initListeners runs; initViews binds them, so it must call
     * initListeners before any setOnClickListener.
     */
    private View.OnClickListener attendanceListener,checkGpsListener,viewAlertsListener,viewActivityListener;
    private View.OnClickListener stopTrackingListener,manageTaskListener,submitPictureListener,closeAppListener,startTrackingListener,notifyMasterListener,fillFormListener,gpsBoosterListener;
    private View.OnClickListener appointmentListener,timerListener;
    /**
     * Static handle to the current home screen, set in onCreate, initListeners and onResume.
     * Listeners read it at click time, so they act on the most recently created or resumed
     * instance rather than on the one that built them.
     */
    public static HomePage instance = null;
    ExpandableListView expandableListView;
    public ListView listView;
    public WebView webView;
    /**
     * Read once, when the activity object is constructed, from MainActivity's static field; it can
     * be null, which closeAppListener checks before use.
     */
    private MainActivity mainActivity = MainActivity.mainActivityForService;


    /**
     * Picks the layout, then binds buttons. The layout checks run in a fixed order: syncOnResume
     * beats gpsFixPending, which beats the booster. For example, with tracking on, syncOnResume
     * false and gpsFixPending true, main_lite is used whatever BOOSTER_ENABLED holds.
     */
    private void initViews(){
        // Must come first: the bindings below read the listener fields, and with null fields the
        // buttons would get no handler.
        initListeners();
        CommonUtil.logInfo("HomePage", "onCreate:Creating new Home Page");
        SharedPreferences sharedPreferences = MainActivity.getSharedPref(this);
        // A missing key reads as false, so a fresh install gets one of the tracking layouts.
        boolean isStopTracking = sharedPreferences.getBoolean("STOP_TRACKING",false);
        if (!isStopTracking) {
            if (CommonUtil.syncOnResume) {
                setContentView(R.layout.main_with_timer);
            } else if (CommonUtil.gpsFixPending) {
                setContentView(R.layout.main_lite);
            } else if(sharedPreferences.getBoolean("BOOSTER_ENABLED",false)){
                setContentView(R.layout.main);
            } else{
                setContentView(R.layout.main_no_booster);
            }
        }else{
            if(CommonUtil.gpsFixPending){
                setContentView(R.layout.main_stop_tracking_lite);
            }else {
                setContentView(R.layout.main_stop_tracking);
            }
        }
        // Looked up in every layout; getExpandableListView repeats the lookup if this is still
        // null.
        expandableListView = (ExpandableListView) findViewById(R.id.lvExp);

        // Each findViewById here assumes the chosen layout holds that id; a missing id gives null
        // and the setOnClickListener call throws. The guards therefore mirror the layout choice
        // above.
        if(!isStopTracking) {
            final Button attendanceButton = (Button) findViewById(R.id.attendance);
            attendanceButton.setOnClickListener(attendanceListener);

            final Button checkGpsButton = (Button) findViewById(R.id.chekgps);
            checkGpsButton.setOnClickListener(checkGpsListener);

            final Button appointmentButton = (Button) findViewById(R.id.appointment);
            appointmentButton.setOnClickListener(appointmentListener);

            final Button stopTrackingButton = (Button) findViewById(R.id.stoptracking);
            stopTrackingButton.setOnClickListener(stopTrackingListener);

            // Skipped when gpsFixPending is set, the same case that picks a lite layout.
            if (!CommonUtil.gpsFixPending) {
                final Button manageTaskButton = (Button) findViewById(R.id.managetask);
                manageTaskButton.setOnClickListener(manageTaskListener);
            }
            final Button submitPictureButton = (Button) findViewById(R.id.submitpicture);
            submitPictureButton.setOnClickListener(submitPictureListener);

            // notifymaster and fillform share the managetask guard, so the lite layouts need
            // neither button.
            if (!CommonUtil.gpsFixPending) {
                final Button notifyMasterButton = (Button) findViewById(R.id.notifymaster);
                notifyMasterButton.setOnClickListener(notifyMasterListener);

                final Button fillFormButton = (Button) findViewById(R.id.fillform);
                fillFormButton.setOnClickListener(fillFormListener);
            }

            // The booster button stands in every tracking layout and is always bound. Its text
            // changes only when the booster is on. Otherwise the layout's own text stays.
            final Button gpsBoosterButton = (Button) findViewById(R.id.gpsbooster);
            gpsBoosterButton.setOnClickListener(gpsBoosterListener);
            if(sharedPreferences.getBoolean("BOOSTER_ENABLED",false)){
                gpsBoosterButton.setText("Disable Booster");
            }

            // The timer button is bound only under syncOnResume, the one case that picks
            // main_with_timer.
            if(CommonUtil.syncOnResume){
                final Button timerButton = (Button) findViewById(R.id.timer);
                timerButton.setOnClickListener(timerListener);
                // -1 is the marker for "no timer"; any stored value, including 60 or more written
                // by the timer dialog, makes the button offer to disable it.
                int trackingTimerValue = sharedPreferences.getInt("TIMER_FREQUENCY",-1);
                if(trackingTimerValue == -1){
                    timerButton.setText("enable timer");
                }else{
                    timerButton.setText("disable timer");
                }
            }
        }

        // viewalerts is bound in tracking and stopped layouts alike, but viewactivity only while
        // tracking; both are skipped in the lite layouts.
        if (!CommonUtil.gpsFixPending) {
            final Button viewAlertsButton = (Button) findViewById(R.id.viewalerts);
            viewAlertsButton.setOnClickListener(viewAlertsListener);

            if(!isStopTracking) {
                final Button viewActivityButton = (Button) findViewById(R.id.viewactivity);
                viewActivityButton.setOnClickListener(viewActivityListener);
            }
        }

        // Bound unconditionally, so every layout variant must contain closeapp.
        final Button closeAppButton = (Button) findViewById(R.id.closeapp);
        closeAppButton.setOnClickListener(closeAppListener);

        // Only the stop-tracking layouts are expected to hold starttracking.
        if(isStopTracking){
            final Button startTrackingButton = (Button) findViewById(R.id.starttracking);
            startTrackingButton.setOnClickListener(startTrackingListener);
        }



    }

    /**
     * listView and webView are created fresh in onCreate; these getters hand out those same
     * objects to callers.
     */
    public ListView getListView(){
        return listView;
    }

    public WebView getWebView(){
        return webView;
    }

    /**
     * Lazy lookup, so a caller reaching here before initViews still gets the view once a layout is
     * set.
     */
    public ExpandableListView getExpandableListView(){
        if(expandableListView == null){
            expandableListView = (ExpandableListView) findViewById(R.id.lvExp);
        }
        return expandableListView;
    }


    /**
     * Each call does a new lookup; the cast assumes homepage is a LinearLayout in the current
     * layout, and the result is null if that id is absent.
     */
    public LinearLayout getHomeLayout(){
        return (LinearLayout) findViewById(R.id.homepage);
    }

    public void initListeners(){
        // Set before any listener exists, so every listener below can rely on instance being this
        // activity.
        instance = this;

        // Attendance needs granted permissions, high-accuracy location and automatic time; only
        // then is an event recorded and a confirmation shown.
        attendanceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                CommonUtil.isPowerSaveMode(HomePage.instance,MainActivity.getSharedPref(HomePage.instance));
                boolean isTimeSettingsAuto = CommonUtil.isTimeSettingsAuto(MainActivity.getSharedPref(HomePage.instance), HomePage.instance);

                // The location and time reads above happen first; if permissions are not granted
                // the click does nothing further here.
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    // Failures are checked in order, so location wins: with location off and
                    // manual time, only the location reason is recorded and only the location
                    // dialog shown.
                    if (gpsEnabled && isTimeSettingsAuto) {
                        // The two trailing false flags passed to saveEventRecord differ from the
                        // true passed to saveEvent for failures; their meaning lives in
                        // CommonUtil.
                        CommonUtil.saveEventRecord(MainActivity.getSharedPref(HomePage.instance), "attendance::::", false, false);
                        CommonUtil.showAttendanceSubmitted(HomePage.instance);
                    } else if (!gpsEnabled) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_ATTENDANCE_SUBMIT_FAIL) + " reason:location with high accuracy is not enabled.", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, true);
                    } else if(!isTimeSettingsAuto){
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_ATTENDANCE_SUBMIT_FAIL) + " reason:time and time zone not set to automatic.", true);
                        CommonUtil.showSettingsDialog(HomePage.instance,"Attendance Submit Failed!",
                                "To submit attendance, it is required that Time and Time Zone settings must be AUTOMATIC, and must remain AUTOMATIC throughout the working hours.");
                    }
                }
            }
        };

        // Verifies the last stored location and opens it on a map. It fails when no point is
        // stored, location is off, or the stored point is flagged as fake.
        checkGpsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = MainActivity.getSharedPref(HomePage.instance);
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                    // The point comes from shared preferences, not from a fresh fix, so it
                    // reflects whatever was last saved there.
                    TrackPoint currentTrackPoint = CommonUtil.getTempLocation(sharedPreferences);
                    boolean fakeLocationFlag = CommonUtil.isFakeLocationDetected(HomePage.instance,currentTrackPoint,sharedPreferences);
                    if (currentTrackPoint == null || !gpsEnabled || fakeLocationFlag) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:location not acquired", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, false);
                        return;
                    } else {
                        // Internet only decides which event is recorded and whether the
                        // no-internet alert shows; the map is still opened in both cases.
                        if (!CommonUtil.isInternetAvailable(HomePage.instance)) {
                            CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:no internet", true);
                            CommonUtil.showNoInternetAlert(HomePage.instance);
                        } else {
                            CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_PASS), true);
                        }
                        // The query is "latitude,longitude" from the stored point, e.g. 12.9,77.6
                        // gives q=12.9,77.6.
                        Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + currentTrackPoint.getLatitude() + "," + currentTrackPoint.getLongitude()));
                        // Pinning the package sends the intent only to the maps app; when it is
                        // not installed, resolveActivity returns null and nothing opens.
                        navIntent.setPackage("com.google.android.apps.maps");
                        if (navIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(navIntent);
                        }
                    }
                }
            }
        };

        // The true flag here, as in onCreate's "alert_log" case, differs from the false used for
        // the default alert list.
        viewAlertsListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtil.showAlertsList(HomePage.instance,true);
            }
        };

        // Syncs pending tasks, then opens the reminders activity.
        appointmentListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The task sync is network work, so it runs off the main thread; the reminders
                // open after it.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The View's context is used for the sync, with null as the second
                        // argument.
                        CommonUtil.syncPendingTasks(v.getContext(),null);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        Intent i = new Intent(v.getContext(), com.eldador.remindme.MainActivity.class);

                        // CLEAR_TASK needs API 11 and works together with NEW_TASK, so the
                        // reminders activity starts as the root of a fresh task.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }.execute();
            }
        };

        // Shows the activity log, first syncing events when it can.
        viewActivityListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final SharedPreferences prefs =  MainActivity.getSharedPref(HomePage.instance);
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    // Unlike checkGpsListener, only a missing point fails here; location being off
                    // or a fake point does not stop the log.
                    TrackPoint currentTrackPoint = CommonUtil.getTempLocation(prefs);
                    if (currentTrackPoint == null) {
                        CommonUtil.saveEvent(prefs, instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:location not acquired", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, false);
                    } else {
                        if (!CommonUtil.isInternetAvailable(HomePage.instance)) {
                            CommonUtil.saveEvent(prefs, instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:no internet", true);
                            CommonUtil.showNoInternetAlert(HomePage.instance);
                        }
                    }

                    // The sync runs only when the tracker service is running, a point is stored
                    // and the internet is up. Otherwise the log opens at once with whatever is
                    // already stored.
                    if (TrackerService.instance != null
                            && currentTrackPoint != null
                            && CommonUtil.isInternetAvailable(HomePage.instance)) {
                        try {
                            AsyncTask<Void, Void, Void> loadActivity = new AsyncTask<Void, Void, Void>() {
                                // Built when the task object is created on the main thread, so it
                                // takes the instance current at click time.
                                ProgressDialog progressDialog = new ProgressDialog(HomePage.instance);

                                protected void onPreExecute() {
                                    progressDialog.setTitle("Activity Detail");
                                    progressDialog.setMessage("Loading...");
                                    // Cancel only dismisses the dialog; the background sync keeps
                                    // going and the log still opens afterward.
                                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    progressDialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // TrackerService.instance is read again on the background
                                    // thread, after the null check made on the main thread.
                                    CommonUtil.syncEvents(prefs, TrackerService.instance, true);
                                    try {
                                        // Off the main thread too, this keeps the progress dialog
                                        // up for 5000 ms after the sync ends before the log
                                        // appears.
                                        Thread.sleep(5000);
                                    } catch (Exception e) {
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // The dialog may already be gone through Cancel, hence the
                                    // isShowing check before dismiss.
                                    if (progressDialog != null
                                            && progressDialog.isShowing()) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Exception ee) {
                                        }
                                    }
                                    // Reached whether or not the user cancelled, so the log opens
                                    // once the wait ends.
                                    CommonUtil.showActivityLog(HomePage.instance, true);
                                }

                            };
                            // Any exception from building or starting the task is swallowed, and
                            // then no log is shown.
                            loadActivity.execute();
                        } catch (Exception e) {
                        }
                    } else {
                        CommonUtil.showActivityLog(HomePage.instance, true);
                    }
                }
            }
        };

        // Uses the same checks and failure order as attendance, but a pass shows the logout dialog
        // instead of recording an event.
        stopTrackingListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                CommonUtil.isPowerSaveMode(HomePage.instance,MainActivity.getSharedPref(HomePage.instance));
                boolean isTimeSettingsAuto = CommonUtil.isTimeSettingsAuto(MainActivity.getSharedPref(HomePage.instance), HomePage.instance);

                // Permission is checked after the location and time reads; without it the click
                // ends silently.
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    if (gpsEnabled && isTimeSettingsAuto) {
                        CommonUtil.showLogoutDialog(HomePage.instance, HomePage.instance);
                    } else if (!gpsEnabled) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_LOGOUT_FAIL) + " reason:location with high accuracy is not enabled.", true);
                        CommonUtil.showAccuracyDialog(HomePage.instance, "Logout Failed!", "To logout");
                    }  else if(!isTimeSettingsAuto){
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_LOGOUT_FAIL) + " reason:time or time zone not set to automatic.", true);
                        CommonUtil.showSettingsDialog(HomePage.instance,"Logout Failed!",
                                "To logout, it is required that Time and Time Zone settings must be AUTOMATIC, and must remain AUTOMATIC throughout the working hours.");
                    }
                }
            }
        };

        // Enabling or disabling the booster is left to the dialog helper, which receives this
        // activity twice.
        gpsBoosterListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtil.showBoosterDialog(HomePage.instance,HomePage.instance);
            }
        };

        // Toggles the periodic timer: a stored frequency leads to the stop dialog, otherwise a
        // prompt for a new frequency after the camera and storage checks.
        timerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // TIMER_FREQUENCY is read here from the "com.eldador.tracker" file, while
                    // initViews reads it through MainActivity.getSharedPref. Both must name the
                    // same file, or the button label and this check disagree.
                    final SharedPreferences prefs = HomePage.instance.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
                    int trackingTimerValue = prefs.getInt("TIMER_FREQUENCY", -1);
                    if (trackingTimerValue != -1) {
                        CommonUtil.showTimerStopDialog(HomePage.instance, HomePage.instance);
                    } else {
                        // Camera is checked before storage, so with both missing only the photo
                        // message is shown and recorded.
                        boolean hasCamera = CommonUtil.hasPermission(HomePage.instance, android.Manifest.permission.CAMERA);
                        if(!hasCamera){
                            CommonUtil.showToast(HomePage.instance, instance.getString(R.string.PERMISSION_PHOTO),Toast.LENGTH_LONG);
                            CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.PERMISSION_PHOTO),true);
                        } else if(!CommonUtil.hasStoragePermission(HomePage.instance,true)){
                            CommonUtil.showToast(HomePage.instance, instance.getString(R.string.PERMISSION_WRITE_LOG),Toast.LENGTH_LONG);
                            CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.PERMISSION_WRITE_LOG),true);
                        }else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomePage.instance);
                            builder.setTitle("Setup Timer!!");

                            // Set up the input
                            final EditText input = new EditText(HomePage.instance);
                            // Specify the type of input expected;
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // Six digits cap the input at 999999, which parseInt handles without
                            // overflow.
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                            input.setHint("frequency in seconds\n(minimum 60 sec.).");
                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @SuppressLint("ApplySharedPref")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String timerVal = input.getText().toString();
                                    // Empty or all-blank input sets nothing; the dialog closes
                                    // with a toast and the timer stays off.
                                    if (timerVal != null && !"".equals(timerVal.trim())) {
                                        int timerValint = Integer.parseInt(timerVal);
                                        // Values under 60 are raised to 60: an entry of 45 stores
                                        // 60, while 300 stores 300.
                                        if (timerValint < 60) {
                                            timerValint = 60;
                                        }
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("TIMER_FREQUENCY", timerValint);
                                        // commit writes before returning, so the value is on disk
                                        // when the screen is finished and openHomePage runs, and
                                        // initViews reading TIMER_FREQUENCY sees it.
                                        editor.commit();
                                        // The message ends with the stored value, e.g. "
                                        // 60seconds." for an entry of 45.
                                        String toastMsg =  instance.getString(R.string.TIMER_STARTED_MSG) + " " + timerValint + "seconds.";

                                        CommonUtil.saveEvent(prefs,toastMsg,true);
                                        dialog.dismiss();
                                        // finish runs before openHomePage with 0, and the toast
                                        // goes through instance after both.
                                        HomePage.instance.finish();
                                        CommonUtil.openHomePage(HomePage.instance, 0);
                                        CommonUtil.showToast(HomePage.instance, toastMsg, Toast.LENGTH_LONG);
                                    } else {
                                        dialog.dismiss();
                                        CommonUtil.showToast(HomePage.instance, "No value for timer is set.", Toast.LENGTH_LONG);
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();
                        }
                    }
            }
        };


        // Only permissions and high-accuracy location gate the task form; no stored point is
        // needed.
        manageTaskListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                    if (!gpsEnabled) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:location not acquired", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, false);
                        return;
                    } else {
                        CommonUtil.openTaskForm(HomePage.instance);
                    }
                }
            }
        };


        // Opens the form activity in picture mode after four gates in order: location, image
        // credit, camera, then storage.
        submitPictureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = MainActivity.getSharedPref(HomePage.instance);
                LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    if (!gpsEnabled) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:location not acquired", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, false);
                    } else {
                        // Stored as text; anything but the exact string "true", including a
                        // missing key, counts as no credit left.
                        String takeImageAllowed = MainActivity.getSharedPref(HomePage.instance).getString("takeImageAllowed", "false");
                        boolean takeImageAllowedFlag = "true".equals(takeImageAllowed);

                        if (!takeImageAllowedFlag) {
                            CommonUtil.showImageCreditOver(HomePage.instance);
                        } else {
                            boolean hasCamera = CommonUtil.hasPermission(HomePage.instance, android.Manifest.permission.CAMERA);
                            if(!hasCamera){
                                CommonUtil.showToast(HomePage.instance, instance.getString(R.string.PERMISSION_PHOTO),Toast.LENGTH_LONG);
                                CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.PERMISSION_PHOTO),true);
                            } else if(!CommonUtil.hasStoragePermission(HomePage.instance,true)){
                                CommonUtil.showToast(HomePage.instance, instance.getString(R.string.PERMISSION_WRITE_LOG),Toast.LENGTH_LONG);
                                CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.PERMISSION_WRITE_LOG),true);
                            } else {
                                // form_status is reset and committed before the form activity
                                // starts, so it reads the cleared value.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("form_status", "");

                                editor.commit();

                                Intent i = new Intent(HomePage.instance, TaskFormGenerator.class);

                                // CLEAR_TASK on API 11 and up, with NEW_TASK, makes the form the
                                // root of a fresh task.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // This extra, "submitpicture" here against "fillform" in
                                // fillFormListener, is the only difference in the intent the two
                                // listeners build.
                                i.putExtra("id", "submitpicture");
                                HomePage.instance.startActivity(i);
                            }
                        }
                    }
                }
            }
        };


        // Finishes up to three activities, each only when its handle is non-null, then syncs the
        // account.
        closeAppListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mainActivity != null) {
                    mainActivity.finish();
                }

                if (HomePage.instance != null) {
                    HomePage.instance.finish();
                }

                if (TaskFormGenerator.instance != null) {
                    TaskFormGenerator.instance.finish();
                }
                // instance still points at this activity after finish, so syncAccount gets a
                // finished activity as its context.
                CommonUtil.syncAccount(HomePage.instance,false);
            }
        };

        // Login: checks location and time, posts a login message to the server when an address is
        // set, then shows a disclaimer whose Agree button starts tracking.
        startTrackingListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonUtil.logDebug("HomePage","inside login");
                LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                SharedPreferences sharedPreferences = MainActivity.getSharedPref(HomePage.instance);
                // A missing address reads as the empty string, which skips the server post below.
                String serverAddress = sharedPreferences.getString("address_server","");
                String userName = sharedPreferences.getString("USER_NAME",null);
                String mobile = sharedPreferences.getString("DEVICE_NAME",null);
                CommonUtil.logDebug("HomePage","The server address is; "+serverAddress);
                CommonUtil.isPowerSaveMode(HomePage.instance,MainActivity.getSharedPref(HomePage.instance));
                boolean isTimeSettingsAuto = CommonUtil.isTimeSettingsAuto(MainActivity.getSharedPref(HomePage.instance), HomePage.instance);

                // Permissions are not checked here; that happens only after the user agrees to the
                // disclaimer.
                if (gpsEnabled && isTimeSettingsAuto) {
                    CommonUtil.logDebug("HomePage","checking server address");
                    // The post is network work, so it runs off the main thread; the disclaimer, or
                    // the failure's SMS alert, comes back to the main thread.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            // With no address the task returns null, so the disclaimer shows
                            // without any server contact.
                            if(!"".equals(serverAddress)){
                                CommonUtil.logDebug("HomePage","server address is available");
                                // Device name, then user name, joined by "_": "d1" and "ann" give
                                // "d1_ann". A missing value appears as the text "null".
                                String accountId = mobile+"_"+userName;
                                // The file name is appended directly, so the stored address must
                                // end in a separator: "host/api/" gives "host/api/post_lead.php".
                                String address = serverAddress.trim() + "post_lead.php";
                                try {
                                    JSONObject leadParams = new JSONObject();
                                    leadParams.put("account_id", accountId);
                                    leadParams.put("message", "login");
                                    CommonUtil.logDebug("HomePage","json object constructed");

                                    String result = CommonUtil.postJson(leadParams, address,HomePage.instance);
                                    // Only the exact reply "success" lets login continue. Any other reply,
                                    // or an exception, gives the failure for the SMS alert, which then
                                    // stands in place of the disclaimer.
                                    if (!"success".equals(result)) {
                                        CommonUtil.logDebug("HomePage","Login Error : " + result);
                                        // The reply is kept in the message: a reply of "denied"
                                        // gives "Login failed(denied)".
                                        return "Login failed(" + result + ")";
                                    }
                                } catch (Exception e) {
                                    CommonUtil.logDebug("HomePage","Login Error : " + e.getMessage());
                                    return "Login failed(" + e.getMessage() + ")";
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String failure) {
                            // A non-null result means the post failed; the SMS alert is sent and
                            // the disclaimer is not shown.
                            if (failure != null) {
                                CommonUtil.sendSmsAlert(HomePage.instance, failure);
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomePage.instance);
                            builder.setTitle("Disclaimer");
                            // The disclaimer text is built line by line and describes location use
                            // from login until logout.
                            String msg = "";
                            String appName = "Fieldmate";
                            msg = msg + "" + appName + " app is designed for corporate employee use.\n";
                            msg = msg + "After Login, this app will need to access location even if the app is closed, or not in use until the employee presses Logout.\n";
                            msg = msg + "Location data collected will be used for:\n";
                            msg = msg + "1. Ensuring Safety & Security of the employees when on field related work.\n";
                            msg = msg + "2. Calculating total distance travelled and complete route covered by the employee from Login till Logout.\n";
                            msg = msg + "3. Efficient work allocation based on current location of the employees.";
                            builder.setMessage(msg);

                            builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Permissions are checked only after Agree; if they are not
                                    // granted, tracking does not start and nothing is recorded.
                                    boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                                    if(corePermissionsGranted) {
                                        CommonUtil.startTracking(HomePage.instance, HomePage.instance);
                                        // The login event is saved only after startTracking has
                                        // been called.
                                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), "completed:login:::", true);
                                    }
                                }
                            });

                            builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        }
                    }.execute();
                } else if (!gpsEnabled) {
                    CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.DEVICE_LOGIN_FAIL)  + " reason:location with high accuracy is not enabled.", true);
                    CommonUtil.showAccuracyDialog(HomePage.instance, "Login Failed!", "To login");
                } else if(!isTimeSettingsAuto){
                    CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance),  instance.getString(R.string.DEVICE_LOGIN_FAIL) + " reason:time and time zone not set to automatic.", true);
                    CommonUtil.showSettingsDialog(HomePage.instance,"Login Failed!",
                            "To login, it is required that Time and Time Zone settings must be AUTOMATIC, and must remain AUTOMATIC throughout the working hours.");
                }
            }
        };

        // The same flow as submitPictureListener without the image credit, camera and storage
        // gates, opening the form in "fillform" mode.
        fillFormListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = MainActivity.getSharedPref(HomePage.instance);
                LocationManager locationManager = (LocationManager) HomePage.instance.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = CommonUtil.isGpsEnabled(HomePage.instance, locationManager);
                boolean corePermissionsGranted = MainActivity.checkVariousPermissions(true,instance,true);
                if(corePermissionsGranted) {
                    if (!gpsEnabled) {
                        CommonUtil.saveEvent(MainActivity.getSharedPref(HomePage.instance), instance.getString(R.string.DEVICE_CURRENT_LOCATION_VERIFICATION_FAIL) + " reason:location not acquired", true);
                        CommonUtil.showLocationUnavailableDialog(HomePage.instance, false);
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("form_status", "");

                        editor.commit();

                        Intent i = new Intent(HomePage.instance, TaskFormGenerator.class);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("id", "fillform");

                        HomePage.instance.startActivity(i);
                    }
                }
            }
        };

        // Lets the user send a short note of up to 150 characters, saved as an event.
        notifyMasterListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomePage.instance);
                builder.setTitle("Short Note");

                // Set up the input
                final EditText input = new EditText(HomePage.instance);
                // Specify the type of input expected;
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
                builder.setView(input);
                // Captured when the dialog is built, so the toast goes to that activity even if
                // instance changes before OK.
                final Activity activity = HomePage.instance;
                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The note is saved to the same "com.eldador.tracker" file that the timer
                        // reads directly.
                        final SharedPreferences prefs= HomePage.instance.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
                        // The text passes through sanitizeUserAgent before it joins the
                        // "completed:short note:message:" prefix; an empty note is still saved.
                        CommonUtil.saveEvent(prefs,"completed:short note:message:"+CommonUtil.sanitizeUserAgent(input.getText().toString()),true);
                        CommonUtil.showToast(activity,"Short note submitted successfully.", Toast.LENGTH_LONG);
                        dialog.dismiss();
                        // Calls openHomePage with 2, where the timer dialog passes 0.
                        CommonUtil.openHomePage(HomePage.instance,2);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

       CommonUtil.logInfo("HomePage", "Invoking Create");
        // Set before super.onCreate, so anything reached during creation already sees this
        // instance.
        HomePage.instance = this;
        super.onCreate(savedInstanceState);
        // Created here and never added to a layout in this class; other code gets them through the
        // getters.
        listView = new ListView(this);
        webView = new WebView(this);

        // The third argument is false here, while the click handlers pass true.
        MainActivity.checkVariousPermissions(true,this,false);

        // Must run before the toolbar lookup, which needs the layout set by initViews.
        initViews();

        // Every layout variant must hold a toolbar id for the action bar to be set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String intentMsg = "";
        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra gives null when the extra is missing; the equals checks below put the
            // literal first, so null falls to the default branch.
            intentMsg = intent.getStringExtra("id");
        }
        // "activity_log" opens the activity log, "alert_log" the full alert list, "auto_start" a
        // short alert list plus the auto-start dialog, and anything else just the short alert
        // list.
        if("activity_log".equals(intentMsg)){
            CommonUtil.showActivityLog(HomePage.instance,true);
        } else if("alert_log".equals(intentMsg)){
            CommonUtil.showAlertsList(HomePage.instance,true);
        } else if("auto_start".equals(intentMsg)){
            CommonUtil.showAlertsList(HomePage.instance,false);
            CommonUtil.showAutoStartDialog(this);
        } else{
            CommonUtil.showAlertsList(HomePage.instance,false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        String policyUrl = "https://fieldmate.example/privacy-policy/";
        if (!"".equals(policyUrl.trim())) {
            menu.add(Menu.NONE, 1, Menu.NONE, "Terms Of Use & Privacy Policy");
        }
        return true;
    }

    @Override
    public void onDestroy() {

        CommonUtil.logInfo("HomePage","Invoking Destroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Item 0 does nothing; item 1 opens the policy page in whatever app handles a VIEW intent
        // for it.
        switch (item.getItemId()) {
            case 0: // NOP
                break;
            case 1: // Privacy Menu
                intent = new Intent(Intent.ACTION_VIEW);
                String policyUrl = "https://fieldmate.example/privacy-policy/";
                intent.setData(Uri.parse(policyUrl.trim()));
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // All permission results, from any request code, go to one shared handler in CommonUtil.
        CommonUtil.onPermissionsResult(requestCode, permissions,
                grantResults, this);
    }

    @Override
    protected void onRestart() {
        CommonUtil.logInfo("HomePage", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        CommonUtil.logInfo("HomePage", "onResume");
        super.onResume();
        // Each resume asks the main activity, if one exists, to start its services again with
        // false.
        if (MainActivity.mainActivityForService != null) {
            MainActivity.mainActivityForService.startServices(false);
        }
        // Reset on every resume so listeners target the screen that is now visible.
        HomePage.instance = this;
    }

    @Override
    protected void onStop() {
        CommonUtil.logInfo("HomePage", "onStop");
        super.onStop();
    }
}
