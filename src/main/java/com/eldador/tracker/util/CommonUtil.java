package com.eldador.tracker.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.autostart.permission.AutoStartManager;
import com.eldador.collect.android.application.Collect;
import com.eldador.remindme.AlarmReceiver;
import com.eldador.remindme.Reminder;
import com.eldador.remindme.ReminderAddActivity;
import com.eldador.remindme.ReminderDatabase;
import com.eldador.remindme.ReminderEditActivity;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.network.CallToRecordTask;
import com.eldador.tracker.network.UdpBasedProtocol;
import com.eldador.tracker.receiver.GenericReceiver;
import com.eldador.tracker.receiver.TimerPhotoReceiver;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.ui.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.halooway.tracker.R;
import cmw.android.formgenerator.FormField;
import cmw.android.formgenerator.IdComparator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CommonUtil {

    public static long photoTimerInterval;
    public static FormField[] pendingTasks;

    public static boolean loggingEnabled = false;
    public static boolean debugMode = false;
    public static boolean syncOnResume = false;

    public static boolean restartPending = false;
    public static boolean gpsFixPending = false;
    public static boolean internetChecked = false;
    public static boolean playServicesChecked = false;

    private static long lastEventTimestamp = 0;

    public static boolean monitorPromptShown = false;
    public static boolean monitorAppAvailable = false;

    public static Dialog activeDialog = null;

    public static boolean trackingStopping = false;
    public static boolean locationReady = false;
    private static boolean internetConnected = false;
    private static String lastError = "";
    public static boolean trackingRestarted = false;

    public static boolean serviceRestartRequested = false;
    public static long lastConnectivityCheck = new Date().getTime();
    public static long lastStopPromptTime = new Date().getTime();

    private static long startServiceRequestTime = 0;
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    private static ScheduledFuture<?> photoTimerTask = null;
    private static PowerManager.WakeLock photoWakeLock = null;

    public static boolean airplaneModeOn = false;
    public static ArrayList<String> deviceAlerts = new ArrayList<String>();
    public static ArrayList<String> userActivities = new ArrayList<String>();
    public static HashMap<String, List<String>> userActivityDetails = new HashMap<String, List<String>>();

    private static DateFormat alertDateFormat = new SimpleDateFormat(
            "d-MM h:mm:ss a", Locale.US);

    private static File logFile = null;
    public static int notificationId = 5469;

    public static double distanceBetween(double lat1, double lon1, double lat2,
                                         double lon2) {
        Location locationA = new Location("");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);

        Location locationB = new Location("");

        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);

        float distance = locationA.distanceTo(locationB);
        return Math.abs(distance);
    }

    public synchronized static long saveEvent(SharedPreferences sharedPref, String event, boolean alertOnly) {
        return saveEventRecord(sharedPref, event, alertOnly, false);
    }

    // Stores the event under a timestamp key, merges legacy pending events into the key list
    // and commits everything in a single transaction.
    public synchronized static long saveEventRecord(SharedPreferences sharedPref, String event, boolean alertOnly, boolean synchronousSendRequired) {

        String pendingEventKeys;

        long currentTimestamp = new Date().getTime() / 1000;

        TrackerService trackerService = TrackerService.instance;
        if (trackerService != null) {
            checkBatteryLevel(trackerService, trackerService);
        }

        if (event != null) {
            event = event.replace(",", ";");
            String nextKey;
            SharedPreferences.Editor editor = sharedPref.edit();
            String pendingEvents = sharedPref.getString(
                    "ALL_USER_CREATED_PENDING_EVENTS", null);
            StringBuffer userPendingEvents = new StringBuffer();

            if (pendingEvents != null) {
                Pattern entrySeparator = Pattern.compile(Pattern
                        .quote("#$%"));
                Pattern keySeparator = Pattern.compile(Pattern
                        .quote("#$&"));
                String[] pendingEntries = entrySeparator.split(pendingEvents);

                if (pendingEntries != null && pendingEntries.length > 0) {
                    for (int i = 0; i < pendingEntries.length; i++) {
                        String[] eventAndKey = keySeparator.split(pendingEntries[i]);
                        editor.putString(eventAndKey[1], eventAndKey[0]);
                        if (i == 0) {
                            userPendingEvents.append(eventAndKey[1]);
                        } else {
                            userPendingEvents.append(",").append(eventAndKey[1]);
                        }
                    }
                }
                editor.remove("ALL_USER_CREATED_PENDING_EVENTS");
            }

            pendingEventKeys = userPendingEvents.toString();

            pendingEvents = sharedPref.getString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", null);
            if (pendingEventKeys == null || "".equals(pendingEventKeys)) {
                pendingEventKeys = pendingEvents;
            } else {
                if (pendingEvents != null)
                    pendingEventKeys = pendingEventKeys + "," + pendingEvents;
            }

            // keys must be unique, so an event at or before the last key's second gets the next one
            if (currentTimestamp <= lastEventTimestamp)
                currentTimestamp = lastEventTimestamp + 1;

            lastEventTimestamp = currentTimestamp;

            nextKey = (1000 * currentTimestamp) + "";

            editor.putString(nextKey, event);
            logDebug("CommonUtil", "Putting event string:" + nextKey + ":" + event);
            if (!"".equals(TrackerService.currentBatteryLevel)) {
                editor.putString(nextKey + "_BATT", TrackerService.currentBatteryLevel);
            }

            TrackPoint tempTrackPoint = getTempLocation(sharedPref);
            if (tempTrackPoint != null && !event.toLowerCase().contains("power off"))
                editor.putString(nextKey + "_GPS", tempTrackPoint.toString());
            if (pendingEventKeys == null)
                pendingEventKeys = nextKey;
            else
                pendingEventKeys = pendingEventKeys + "," + nextKey;
            if (!alertOnly) {
                tempTrackPoint = getTempLocation(sharedPref);
                if (tempTrackPoint != null) {
                    editor.remove("TEMP_LOCATION_BEFORE_SHUTDOWN");
                    editor.putString("TEMP_LOCATION_BEFORE_SHUTDOWN", tempTrackPoint.toString());
                }
            }

            editor.remove("ALL_USER_CREATED_PENDING_EVENTS_KEYS");
            editor.putString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", pendingEventKeys);
            editor.commit();

            if (isPendingEvent(event)) {
                String deviceAlertList = sharedPref.getString(
                        "DEVICE_ALERTS_LIST", "");
                String alertEntry = (1000 * currentTimestamp) + ":" + event;
                if (!"".equals(deviceAlertList)) {
                    deviceAlertList = alertEntry + "," + deviceAlertList;
                } else {
                    deviceAlertList = alertEntry;
                }

                editor = sharedPref.edit();
                editor.putString("DEVICE_ALERTS_LIST", deviceAlertList);
                editor.commit();
                loadDeviceAlerts(sharedPref);
            }
            logUserActivity(sharedPref, event, nextKey);
        }
        TrackerService service = TrackerService.instance;
        if (service != null) {
            sendPendingData(sharedPref, service, synchronousSendRequired);
        }
        return currentTimestamp * 1000;
    }

    public static Dialog showDialog(AlertDialog.Builder builder, Activity activity) {
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static String reverseGeocodeNominatim(double latitude, double longitude, SharedPreferences sharedPreferences) throws IOException {

        String responseBody = httpGetBody("https://nominatim.openstreetmap.org/reverse?format=json&zoom=18&addressdetails=1&lon=" + longitude + "&lat=" + latitude, sharedPreferences);
        String result = null;

        if (responseBody != null) {
            try {
                logDebug("CommonUtil :Nominatim", responseBody);
                JSONObject json = new JSONObject(responseBody);
                result = json.getString("display_name");
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String reverseGeocode(double latitude, double longitude, TrackerService trackerService) throws IOException {

        SharedPreferences sharedPreferences = trackerService.getSharePref();
        String result = null;
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true";
        String responseBody = null;

        try {
            // the Google geocoding request is disabled, so the Nominatim lookup is always used
            responseBody = null;
            if (responseBody != null) {
                logDebug("CommonUtil :GeoCoder", responseBody);
                JSONObject json = new JSONObject(responseBody);
                JSONArray results = json.getJSONArray("results");
                if (results == null || results.length() < 1) {
                    result = reverseGeocodeNominatim(latitude, longitude, sharedPreferences);
                } else {
                    JSONObject address = results.getJSONObject(0);
                    result = address.getString("formatted_address");
                }
            } else {
                result = reverseGeocodeNominatim(latitude, longitude, sharedPreferences);
            }
        } catch (Exception e) {
            result = reverseGeocodeNominatim(latitude, longitude, sharedPreferences);
        }

        if (result == null) {
            throw new IOException();
        }
        return result;
    }

    public static String buildStatusMessage(Context context, SharedPreferences sharedPreferences, int resourceId) {

        String deviceDesc =
                sharedPreferences.getString(context.getString(R.string.deviceDesc), null);

        String message = new SimpleDateFormat("EEE, d MMM h:mm a - ", Locale.US)
                .format(new Date())
                + deviceDesc + " " + context.getString(resourceId);

        return message;
    }

    private static String buildStatusMessageText(Context context, SharedPreferences sharedPreferences, String text) {

        String deviceDesc =
                sharedPreferences.getString(context.getString(R.string.deviceDesc), null);

        String message = new SimpleDateFormat("EEE, d MMM h:mm a - ", Locale.US)
                .format(new Date())
                + deviceDesc + " " + text;

        return message;
    }

    // Sets or updates a reminder 30 minutes before the deadline attached to the event.
    public static String applyScheduledReminder(Context context, SharedPreferences sharedPreferences, String eventStr, String taskName) {

        String result = eventStr;
        String[] tokens = eventStr.split("\\@\\$\\@\\$");

        if (tokens.length > 1) {
            String inputDate = tokens[tokens.length - 1].trim();

            // a deadline is attached as an epoch time in seconds, which has 10 digits
            if (inputDate.length() == 10) {

                long inputDateEpoch = 0;
                try {
                    inputDateEpoch = Long.parseLong(inputDate);
                } catch (Exception e) {
                    return result;
                }

                inputDateEpoch = inputDateEpoch * 1000;
                taskName = taskName.trim();

                Calendar calendar = Calendar.getInstance();

                if (inputDateEpoch < calendar.getTimeInMillis()) {
                    result = tokens[0];
                } else {

                    calendar.setTimeInMillis(inputDateEpoch);

                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String inputDateStr = format.format(calendar.getTime());

                    String[] dateTime = inputDateStr.split(" ");

                    String date = dateTime[0];
                    String time = dateTime[1];

                    String repeatNo = Integer.toString(10);
                    String repeat = "true";
                    String existingReminderId = sharedPreferences.getString(taskName, null);
                    long alarmTime = inputDateEpoch - 1800 * 1000;

                    syncPendingTasks(context, null);

                    if (pendingTasks != null && pendingTasks.length > 0) {
                        String title = null;
                        for (int i = 0; i < pendingTasks.length; i++) {
                            FormField task = pendingTasks[i];
                            if (task.getSummary() != null && taskName.trim().equals(task.getSummary().trim())) {
                                title = task.getDisplayLabel();
                                break;
                            }
                        }

                        if (title == null) {
                            return tokens[0];
                        }

                        String reminderTitle = title + "(#" + taskName + ")";

                        if (existingReminderId == null) {
                            long reminderId = ReminderAddActivity.addReminder(context, alarmTime, reminderTitle,
                                    date, time, repeat, repeatNo, "Minute", "true", 0, 0, 0, 0, 0);
                            saveReminderTask(sharedPreferences, taskName, "" + reminderId);
                        } else {
                            ReminderDatabase reminderDatabase = new ReminderDatabase(context);
                            Reminder old = reminderDatabase.getReminder(Integer.parseInt(existingReminderId));
                            if (old == null) {
                                long reminderId = ReminderAddActivity.addReminder(context, alarmTime, reminderTitle,
                                        date, time, repeat, repeatNo, "Minute", "true", 0, 0, 0, 0, 0);
                                saveReminderTask(sharedPreferences, taskName, "" + reminderId);
                            } else {
                                ReminderEditActivity.editReminder(context, old, alarmTime,
                                        reminderTitle, date, time, repeat, repeatNo, "Minute", "true", 0, 0, 0, 0, 0);
                            }
                        }
                        return tokens[0] + ".Reminder is set and task must start by " + inputDateStr;
                    }
                    result = tokens[0];
                }

            }
        }

        return result;
    }

    // Uploads the photo of the track point, retrying twice; returns the upload response
    // or the base64 image when every upload attempt failed.
    public static String encodeLocationPhoto(TrackPoint tpInfo, Context context,
                                             String accountNo, String deviceId, boolean isTimerPhoto) {

        String photoDirPath = getPhotoDirectory(context, false);
        String encodedImage = null;

        if (!"".equals(photoDirPath)) {
            File photoFile = new File(photoDirPath, tpInfo.getTime() + ".png");
            if (!photoFile.exists()) {
                logInfo("CommonUtil", "File does not exist and file name is: "
                        + photoFile.getName());
            } else {
                logInfo("CommonUtil", "File exists and file name is:  "
                        + photoFile.getName());

                Bitmap bp = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bp.compress(Bitmap.CompressFormat.JPEG, 85, bao);
                encodedImage = Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP);

                try {
                    bao.close();
                } catch (Exception e) {
                }

                try {
                    String responseMessage = "";
                    if (isTimerPhoto) {
                        responseMessage = TimerPhotoS3Uploader.uploadBase64Image(accountNo,
                                deviceId, encodedImage, null);
                        if ("".equals(responseMessage)) {
                            Thread.sleep(500);
                            responseMessage = TimerPhotoS3Uploader.uploadBase64Image(accountNo,
                                    deviceId, encodedImage, null);
                        }
                        if ("".equals(responseMessage)) {
                            Thread.sleep(500);
                            responseMessage = TimerPhotoS3Uploader.uploadBase64Image(accountNo,
                                    deviceId, encodedImage, null);
                        }
                    } else {
                        responseMessage = S3XmlUploader.uploadBase64Image(accountNo,
                                deviceId, encodedImage, null);
                        if ("".equals(responseMessage)) {
                            Thread.sleep(500);
                            responseMessage = S3XmlUploader.uploadBase64Image(accountNo,
                                    deviceId, encodedImage, null);
                        }
                        if ("".equals(responseMessage)) {
                            Thread.sleep(500);
                            responseMessage = S3XmlUploader.uploadBase64Image(accountNo,
                                    deviceId, encodedImage, null);
                        }
                    }
                    if ("".equals(responseMessage)) {
                        return encodedImage;
                    } else {
                        encodedImage = responseMessage;
                    }
                } catch (Exception e) {
                }
            }
        }

        return encodedImage;
    }

    public static String getAddress(TrackerService trackerService, double lat, double lng) {
        String add = "";

        Geocoder geocoder = new Geocoder(trackerService, Locale.getDefault());
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (IllegalArgumentException e) {
            add = "Invalid lattitude and longitude";
            logDebug("CommonUtil", add);
        } catch (Exception e) {
            logDebug("CommonUtil", "Service not available.");
            try {
                add = reverseGeocode(lat, lng, trackerService);
            } catch (Exception ex) {
                logDebug("CommonUtil", ex.getMessage());
                add = "Service not available.";
            }
        }

        if (addresses != null && addresses.size() != 0) {
            Address address = addresses.get(0);

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                add = add + " " + address.getAddressLine(i);
            }

            if ("".equals(add.trim())) {
                try {
                    add = reverseGeocode(lat, lng, trackerService);
                } catch (Exception e) {
                    logDebug("CommonUtil", "" + e.getMessage());
                    add = "Service not available.";
                }
                if (add.isEmpty()) {
                    add = "No address found.";
                    logDebug("CommonUtil", add);
                }
            } else {
                logDebug("CommonUtil", "Address found");
            }
        } else {
            try {
                add = reverseGeocode(lat, lng, trackerService);
            } catch (Exception e) {
                logDebug("CommonUtil", e.getMessage());
                add = "Service not available.";
            }
            if (add.isEmpty()) {
                add = "No address found.";
                logDebug("CommonUtil", add);
            }
        }

        return add.replace(",", ";");
    }

    public static String formatTimestamp(String epochtime) {
        long epoch = Long.parseLong(epochtime);
        Calendar c = Calendar.getInstance();
        TimeZone timeZone = c.getTimeZone();

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        sdf.setTimeZone(timeZone);
        String formattedDate = sdf.format(new Date(epoch));
        Date toDate = new Date();
        try {
            toDate = sdf.parse(formattedDate);
            c.setTime(toDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String day = c.get(Calendar.DAY_OF_MONTH) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                Locale.US);
        String hour = c.get(Calendar.HOUR_OF_DAY) + "";
        if (hour.length() == 1)
            hour = "0" + hour;
        String minutes = c.get(Calendar.MINUTE) + "";
        if (minutes.length() == 1)
            minutes = "0" + minutes;
        String seconds = c.get(Calendar.SECOND) + "";
        if (seconds.length() == 1)
            seconds = "0" + seconds;
        String result = month + " " + day + " " + hour + ":" + minutes + ":" + seconds;

        return result;
    }

    // Scales the photo to at most 1024 pixels per side and writes it to outputPath;
    // returns outputPath on success and the input path otherwise.
    public static String scalePhoto(String input, int scaleWidth, int scaleHeight, Context context, String outputPath, TrackPoint trackPoint) {
        String output = input;
        File file = null;
        try {
            file = new File(outputPath);
            String absolutePath = file.getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input, options);
            int height = options.outHeight;
            int width = options.outWidth;
            float aspectRatio = (float) width / (float) height;
            int compressedHeight = height;
            int compressedWidth = width;
            float maxHeight = 1024;
            float maxWidth = 1024;
            if (height > maxHeight || width > maxWidth) {
                if (aspectRatio < 1) {
                    compressedWidth = (int) (width * (maxHeight / height));
                    compressedHeight = (int) maxHeight;
                } else if (aspectRatio > 1) {
                    compressedHeight = (int) (maxWidth / width * height);
                    compressedWidth = (int) maxWidth;
                } else {
                    compressedHeight = (int) maxHeight;
                    compressedWidth = (int) maxWidth;
                }
            }
            Bitmap compressedBitmap = BitmapUtil.decodeScaledBitmap(input, compressedHeight, compressedWidth, BitmapUtil.ScaleMode.FIT);
            logInfo("TAG", "could scale the image and proceeding futher");
            Bitmap postBitmap = BitmapUtil.scaleBitmap(compressedBitmap, compressedBitmap.getWidth(), compressedBitmap.getHeight(), BitmapUtil.ScaleMode.FIT);
            compressedBitmap.recycle();

            FileOutputStream out = new FileOutputStream(file);
            postBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            postBitmap.recycle();
            output = absolutePath;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return output;
    }

    public static String readTaskFile(String uuid, Context context, boolean tryKmlFile) {
        String photoDirPath = getPhotoDirectory(context, false);

        String xmlString = null;

        if (!"".equals(photoDirPath)) {
            File xmlFile = new File(photoDirPath, uuid + ".xml");

            if (!xmlFile.exists() && tryKmlFile) {
                xmlFile = new File(photoDirPath, uuid + ".kml");
            }
            if (!xmlFile.exists()) {
                logInfo("CommonUtil", "File does not exist and file name is: "
                        + xmlFile.getName());
            } else {
                try {
                    xmlString = S3XmlUploader.readFile(xmlFile);
                } catch (IOException e) {
                }
            }
        }
        return xmlString;
    }

    public static String httpGetBody(String sUrl, SharedPreferences sharedPreferences) throws IOException {

        String result = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet httpGet = new HttpGet(sUrl);

        if (TrackerService.userAgent != null) {
            httpGet.addHeader("User-Agent", TrackerService.userAgent);
            httpGet.addHeader("accept-language", "en-GB,en-US;q=0.9,en;q=0.8");
        }

        try {
            HttpResponse response = httpClient.execute(httpGet);
            int resCode = response.getStatusLine().getStatusCode();

            if (resCode != HttpURLConnection.HTTP_OK) {
                logDebug("CommonUtil", "Error " + resCode + " for URL " + sUrl);
            } else {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }
            }
        } catch (IOException e) {
            logError("CommonUtil", "Error for URL by IO " + sUrl);
            logError("CommonUtil", e.getMessage());
            throw e;
        } catch (Exception e) {
            logError("CommonUtil", "Error for URL Exception " + sUrl);
            logError("CommonUtil", e.getMessage());
        }

        return result;
    }

    public static String httpPostBody(String sUrl, boolean failOnError) {
        String result = "";

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(sUrl);
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 5000);
            HttpResponse response = httpClient.execute(httpPost);

            if ((response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK && failOnError) ||
                    !failOnError) {
                HttpEntity entity = response.getEntity();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                baos.close();
                result = baos.toString();
            }
        } catch (Exception e) {
            if (!failOnError) {
                return e.getMessage();
            }
        }
        return result;
    }

    /*converts given JSONObject to a JSON string and
    posts it to sMessageUrl.
    returns success (or the internet status message) when the server reports status 200,
    otherwise the error message.*/
    public static String postJson(JSONObject inputJSONObject, String sMessageUrl, Context context) {

        String thisMethodResult;
        if (!isInternetAvailable(context)) {
            thisMethodResult = "Internet is not available";
        } else {
            thisMethodResult = "success";
        }

        String inputJSONText = inputJSONObject.toString();
        logDebug("CommonUtil", "The requested JSON String is : " + inputJSONText);
        HttpURLConnection httpURLConnection = null;
        try {
            logDebug("CommonUtil", "The final URL is : " + sMessageUrl);
            URL url = new URL(sMessageUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod("POST");
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(inputJSONText.getBytes());
            os.flush();
            int resCode = httpURLConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer httpResponse = new StringBuffer();
                logDebug("CommonUtil", "The response is read and now going for processing");

                while ((inputLine = in.readLine()) != null) {

                    httpResponse.append(inputLine);

                }

                in.close();
                httpURLConnection.disconnect();

                logDebug("CommonUtil", "The response JSON String is : " + httpResponse.toString());
                JSONObject httpResponseJSONObject = new JSONObject(httpResponse.toString());

                if (httpResponseJSONObject.getInt("status") == 200) {
                    return thisMethodResult;
                } else {
                    return httpResponseJSONObject.getString("message");
                }
            } else {
                return (resCode + "/" + httpURLConnection.getResponseMessage());
            }
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

    }

    public static void removeWebViews() {

        WebView taskDetailWebview = TaskFormGenerator.instance.getWebView();
        ImageView imageView = TaskFormGenerator.instance.getImageView();
        ListView registeredTaskList = TaskFormGenerator.instance.getListView();

        if (TaskFormGenerator.instance.getHomeLayout() != null) {
            TaskFormGenerator.instance.getHomeLayout().removeView(taskDetailWebview);
            TaskFormGenerator.instance.getHomeLayout().removeView(imageView);
            TaskFormGenerator.instance.getHomeLayout().removeView(registeredTaskList);
        }
    }

    public static void onPermissionsResult(int requestCode, final String[] permissions, int[] grantResults, final Activity activity) {

        if (requestCode == 105) {
            logDebug("CommonUtil", "Checking for GPS all the time permission");
            onLocationPermissionResult(requestCode, permissions, grantResults, activity);
        } else if (requestCode == 124) {

            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Fill with results
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            // Check for location, camera and storage permissions
            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Require Permissions To Start The App!");
                builder.setMessage("Press OK and select Permissions for Camera,Location and Storage then start the app again.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(i);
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

    public static void showNoInternetDialog(final Activity activity) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage("Application installed but internet not available. Please try registering after some time.");

            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            showDialog(builder, activity);
        }

    }

    public static void showBoosterDialog(final Activity host, final Activity finishing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(finishing);
        final SharedPreferences prefs = host.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean("BOOSTER_ENABLED", false);
        if (!isEnabled) {
            builder.setMessage("You can use booster option for better tracking results while on the move, especially for short distances. Enabling GPS booster for some devices might cause battery consumption at a faster rate than usual. It is advisable to use Powerbank wherever required.");
        } else {
            builder.setMessage("Are you sure that you want to disable the booster? It may show poor tracking results for devices with poor GPS reception.");
        }

        final boolean boosterEnabled = isEnabled;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int which) {
                String toastMessage;
                SharedPreferences.Editor editor = prefs.edit();
                if (!boosterEnabled) {
                    editor.putBoolean("BOOSTER_ENABLED", true);
                    toastMessage = host.getString(R.string.BOOSTER_ENABLE_MSG);
                } else {
                    editor.putBoolean("BOOSTER_ENABLED", false);
                    toastMessage = host.getString(R.string.BOOSTER_DISABLE_MSG);
                }
                editor.commit();
                saveEvent(prefs, toastMessage, true);
                serviceRestartRequested = true;
                // restart the tracker service so the booster setting takes effect
                host.stopService(new Intent(host, TrackerService.class));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    host.startForegroundService(new Intent(host, TrackerService.class));
                } else {
                    host.startService(new Intent(host, TrackerService.class));
                }
                dialog.dismiss();
                finishing.finish();
                CommonUtil.openHomePage(host, 0);
                CommonUtil.showToast(host, toastMessage, Toast.LENGTH_LONG);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        showDialog(builder, host);
    }


    public static void checkPlayServicesDialog(
            final Activity activity,

            Service service,
            boolean showAlertOnFirstFail,
            final Boolean finishFlag) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage("Google Location Service with High Accuracy may NOT be enabled. It is necessary to keep this option ON while logging into the app for Fieldtrack to work correctly. Else, log out from the app. Do you want to enable it now?");
            builder.setPositiveButton("YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(gpsOptionsIntent);
                            if (finishFlag)
                                activity.finish();
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    if (finishFlag) {
                        activity.finish();
                    }
                }
            });
            activeDialog = showDialog(builder, activity);
        } else if (service != null) {
            showToast(service,
                    "Either GPS is not enabled or Google location service with high accuracy and other related options are switched-off. It is necessary to keep these options on to work Fieldtrack app correctly.",
                    Toast.LENGTH_LONG);
            showToast(service,
                    "Either GPS is not enabled or Google location service with high accuracy and other related options are switched-off. It is necessary to keep these options on to work Fieldtrack app correctly.",
                    Toast.LENGTH_LONG);
        }
    }

    public static void openHomeScreen(Activity activity, Context context) {
        if (AutoStartManager.getInstance().isAutoStartEnabled(context)) {
            CommonUtil.openHomePage(context, 3);
        } else {
            CommonUtil.openHomePage(context, 0);
        }
    }

    public static void showAirplaneDialog(
            final Activity activity,

            Context context,
            boolean showAlertOnFirstFail,
            final Boolean finishFlag) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage("While airplane mode on, it is advisable to switch off the GPS to avoid battery drain.");
            builder.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(gpsOptionsIntent);
                            if (finishFlag)
                                activity.finish();
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    if (finishFlag) {
                        activity.finish();
                    }
                }
            });

            activeDialog = showDialog(builder, activity);

        } else if (context != null) {
            showToast(context,
                    "While airplane mode on, it is advisable to switch off the GPS to avoid battery drain.",
                    Toast.LENGTH_LONG);
            showToast(context,
                    "While airplane mode on, it is advisable to switch off the GPS to avoid battery drain.",
                    Toast.LENGTH_LONG);
        }
    }


    public static void showMessageDialog(final Activity activity, String message) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage(message);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });
            showDialog(builder, activity);
        }

    }

    public static void showAccuracyDialog(final Activity activity, String title, String description) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(description + ", Location Service with High Accuracy must be ON, and must remain ON throughout the working hours.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkPlayServicesDialog(activity, null, true, Boolean.valueOf(false));
            }
        });
        showDialog(builder, activity);
    }

    public static void showLocationUnavailableDialog(final Activity activity, boolean attendance) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (attendance) {
            builder.setTitle("Attendance Submit Failed!");
            builder.setMessage("To submit attendance, it is required that Location Service with High Accuracy must be ON and must remain ON throughout the working hours.");
        } else {
            builder.setTitle("Location Not Available!");
            builder.setMessage("Device is not able to acquire location. Make sure that GPS or Location Service with High Accuracy is switched on. Try under open sky to acquire location faster.");
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkPlayServicesDialog(activity, null, true, Boolean.valueOf(false));
            }
        });
        showDialog(builder, activity);

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void showDialogSafely(Dialog alertDialog, Activity activity) {
        alertDialog.show();
    }

    public static synchronized void cancelAlarm(PendingIntent sender,
                                                Context context) {
        if (context != null) {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(sender);
            }
        }
    }

    public static void notifyLowBattery(Context context, int level) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, context.getString(R.string.LOW_BATTERY_MSG)
                + " " + level + "% left.", true);

    }

    public static void launchMainActivity(Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent();
        }

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setComponent(new ComponentName(context, MainActivity.class));
        context.startActivity(intent);
    }

    public static void grantUriToApps(Context context, Intent intent, Uri destinationUri) {
        // grant Uri permission to all apps that handle the given intent
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo activity : activities) {
            context.grantUriPermission(activity.activityInfo.packageName, destinationUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }


    public static void notifyDeviceStart(Context context,
                                         SharedPreferences sharedPref) {
        saveEvent(sharedPref, context.getString(R.string.DEVICE_START_MSG), true);
    }

    public static void showFieldError(Context context, EditText editTxt,
                                      String errorMessage) {

        int color;
        ForegroundColorSpan fgcspan;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(context, R.color.errorColor);
        } else {
            color = context.getResources().getColor(R.color.errorColor);
        }
        fgcspan = new ForegroundColorSpan(color);

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
                errorMessage);
        ssbuilder.setSpan(fgcspan, 0, errorMessage.length(), 0);
        editTxt.setError(ssbuilder);
    }

    public static void checkBatteryLevel(Context context, TrackerService trackerService) {
        logDebug("CommonUtil", "checkBatteryLevelAndNotify");
        int level = -1;
        int scale = -1;
        int status = -1;
        int temperature = -1;
        int voltage = -1;

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        level = batteryIntent.getIntExtra("level", -1);
        scale = batteryIntent.getIntExtra("scale", -1);
        status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        level = (level * 100) / scale;
        temperature = batteryIntent
                .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

        TrackerService.currentBatteryLevel = level + "";

        logDebug("CommonUtil", "level is " + level + "/" + scale
                + ", temp is " + temperature + ", voltage is " + voltage);

        // notify once when the level reaches 15% or 5% while not charging
        if (level != 15 && level != 5) {
            trackerService.lowBatterySMSSent = false;
        } else if (!trackerService.lowBatterySMSSent
                && status != BatteryManager.BATTERY_STATUS_CHARGING) {
            trackerService.lowBatterySMSSent = true;
            notifyLowBattery(context, level);
        }
    }

    public static void sendSmsAlert(Context context, String text) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, text, true);
        sendSmsMessage(sharedPref.getString("masterMobileNumber", null),
                buildStatusMessageText(context, sharedPref, text), context);
    }

    public static void showToast(final Context context, final String text, final int duration) {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            logDebug("CommonUtil", "Showing the toast message" + text);
            if (context != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    }
                });
            }
        } catch (WindowManager.BadTokenException e) {
            // noop
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void showTaskDetail(final Context context, String url, FormField selectedForm) {
        CommonUtil.removeWebViews();

        final WebView webView = TaskFormGenerator.instance.getWebView();

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        final AlertDialog alertDialog = new AlertDialog.Builder(TaskFormGenerator.instance).create();

        final ProgressDialog pd = new ProgressDialog(TaskFormGenerator.instance);
        pd.setTitle("Task Detail");
        pd.setMessage("Loading...");
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        pd.show();

        webView.setWebViewClient(new WebViewClient() {
            boolean pageLoading = true;

            public void openUri(Activity activity, String uriString) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriString));
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    showToast(activity, "activity not found", Toast.LENGTH_SHORT);
                }
            }

            public void openNavigation(Activity activity, String locationString) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + locationString));
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    showToast(activity, "activity not found", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logDebug("CommonUtil", "Finished loading URL: " + url);
                pageLoading = false;
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (pageLoading) {
                            pd.dismiss();

                            alertDialog.setTitle("Alert!!");
                            alertDialog.setMessage("Connection timed out, something went wrong. Please try to load the task detail again.");
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
                    }
                };
                Handler h = new Handler(Looper.myLooper());
                h.postDelayed(timeoutRunnable, 120000);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageLoading = false;
                if (pd.isShowing()) {
                    try {
                        pd.dismiss();
                    } catch (Exception ex) {
                    }
                }
                logDebug("CommonUtil", "Error: " + description);
                String errorMessage = null;
                if (!isInternetAvailable(context)) {
                    errorMessage = "Task details can't be displayed because internet is not available. The task can still be submitted and will be updated to the server once internet is available.";
                } else {
                    errorMessage = description;
                }
                TaskFormGenerator.instance.getHomeLayout().removeView(TaskFormGenerator.instance.errorView);
                alertDialog.setTitle("Alert!!");
                alertDialog.setMessage(errorMessage);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:") && (url.contains("http:") || url.contains("https:"))) {
                    CallToRecordTask task = new CallToRecordTask();
                    String[] tokens = url.split("tel:");
                    if (tokens.length == 2) {
                        logDebug("CommonUtil", "URL String is" + tokens[1]);
                        task.execute(tokens[1], TaskFormGenerator.instance);
                    }
                } else if (url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    TaskFormGenerator.instance.startActivity(callIntent);
                } else if (url.contains("maps.google.com")) {
                    openUri(TaskFormGenerator.instance, url);
                } else if (url.startsWith("geo:")) {
                    String[] tokens = url.split("geo:");
                    if (tokens.length == 2) {
                        openNavigation(TaskFormGenerator.instance, tokens[1]);
                    }
                }
                return true;
            }
        });

        if (selectedForm == null) {

            SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
            String accountNo = sharedPref.getString("USER_NAME", null);
            String deviceName = sharedPref.getString("DEVICE_NAME", null);

            String modUrl = "task_deviceid=" + deviceName + "&task_accountid=" + accountNo;
            if (url != null && !"".equals(url.trim()))
                modUrl = modUrl + "&" + url;

            url = "http://tracker.example:8080/events/TaskMgrServ?" + modUrl;

            webView.loadUrl(url);

            if (isInternetAvailable(context)) {
                webView.setVisibility(View.VISIBLE);
                TaskFormGenerator.instance.getHomeLayout().addView(webView);
                webView.requestFocus();
            }
        } else {
            String description = selectedForm.getDescription();
            String taskName = selectedForm.getDisplayLabel();
            String localData = "Task Name: " + (taskName == null ? null : TextUtils.htmlEncode(taskName))
                    + "<br><br>" + description;
            ws.setJavaScriptEnabled(false);
            ws.setJavaScriptCanOpenWindowsAutomatically(false);
            webView.loadDataWithBaseURL("http://www.google.com", "<html><html>\n" +
                            "<head><h3><u>Task Description</u></h3></head>\n" +
                            "<body><body>" + localData + "</body></html>",
                    "text/html", "utf-8", null);
            logDebug("CommonUtil", "Task Desription is: " + selectedForm);
            webView.setVisibility(View.VISIBLE);
            TaskFormGenerator.instance.getHomeLayout().addView(webView);
            webView.requestFocus();
        }
    }

    // Draws the current time and coordinates onto the photo and overwrites the file.
    public static void stampPhoto(Context context, String imagePath, TrackPoint trackPoint) {

        try {
            if (trackPoint == null) {
                SharedPreferences sharedPreferences = MainActivity.getSharedPref(context);
                trackPoint = getTempLocation(sharedPreferences);
                if (trackPoint == null) {
                    trackPoint = getLatestLocation(sharedPreferences);
                }
            }
            String result = currentTimestamp();
            if (trackPoint != null) {
                result = result + "\n" + trackPoint.getLatitude() + "," + trackPoint.getLongitude();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bmpInput = BitmapFactory.decodeFile(imagePath, options);
            final float densityMultiplier = context.getResources().getDisplayMetrics().density;
            Bitmap.Config c = bmpInput.getConfig();

            if (c == null) {
                c = Bitmap.Config.ARGB_8888;
            }

            Bitmap bmpOutPut = bmpInput.copy(c, true);
            Canvas canvasOutput = new Canvas(bmpOutPut);
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.rgb(61, 61, 61));
            textPaint.setTextSize(16);
            textPaint.setShadowLayer(1, 0, 1, Color.WHITE);
            int textWidth = canvasOutput.getWidth()
                    - (int) (16 * densityMultiplier);
            StaticLayout textLayout = new StaticLayout(result, textPaint,
                    textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            textLayout.getHeight();
            canvasOutput.save();
            canvasOutput.translate(0, 0);
            textLayout.draw(canvasOutput);
            canvasOutput.restore();
            File file = new File(imagePath);
            FileOutputStream out = new FileOutputStream(file);
            bmpOutPut.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            bmpOutPut.recycle();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void showAlertsList(Context context, boolean focus) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        loadDeviceAlerts(sharedPref);

        CommonUtil.removeViews();

        ListView deviceAlertList = HomePage.instance.getListView();

        HomePage.instance.getHomeLayout().addView(deviceAlertList);

        String deviceName = sharedPref.getString("DEVICE_NAME", "");

        if (deviceAlertList.getHeaderViewsCount() == 0) {
            LinearLayout linearLayout = new LinearLayout(context);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(30, 20, 30, 20); // left, top, right, bottom

            Button button = new Button(context);

            button.setText("View Tracking On Map");
            button.setPadding(30, 30, 30, 30);
            button.setTextSize(21);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtil.showMap(HomePage.instance);
                }
            });

            linearLayout.addView(button, layoutParams);

            TextView textView = new TextView(HomePage.instance);
            textView.setText("   Last 20 Device Alerts!\n   For: " + deviceName + "\n   UUID: "
                    + TrackPoint.getUniqueId(context));
            textView.setPadding(0, 10, 0, 5);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            deviceAlertList.addHeaderView(textView);
            deviceAlertList.addHeaderView(linearLayout);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, deviceAlerts) {

            @Override
            public View getView(int position, View convertView, ViewGroup group) {
                View rowView = super.getView(position, convertView, group);
                TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
                textView.setBackgroundColor(Color.WHITE);
                if (textView.getText() != null && textView.getText().toString().contains("successfully")) {
                    textView.setTextColor(Color.rgb(154, 205, 50));
                } else {
                    textView.setTextColor(Color.RED);
                }
                textView.setTextSize(12);
                return rowView;
            }
        };

        deviceAlertList.setAdapter(adapter);
        deviceAlertList.setEnabled(false);
        measureListHeight(deviceAlertList);
        if (focus) {
            deviceAlertList.requestFocus();
        }
    }

    public static synchronized void ensureServiceRunning(Context context, boolean scheduledService, boolean skipMonitorBroadcast, boolean startService) {

        if (context != null) {
            SharedPreferences sharedPreferences = MainActivity.getSharedPref(context);
            String userName = sharedPreferences.getString("USER_NAME", "");

            if ("".equals(userName)) {
                PendingIntent pendingIntent = buildAlarmIntent(context);
                if (pendingIntent != null) {
                    cancelAlarm(pendingIntent, context);
                }
            } else {
                if (Collect.getInstance() != null) {
                    logError("CommonUtil", "collect instance is not null");
                } else {
                    logError("CommonUtil", "collect instance is null");
                }

                if (!isServiceRunning(context, TrackerService.class)) {
                    logError("CommonUtil", "service not running and starting it");
                    try {
                        Intent intent = new Intent();

                        if (scheduledService) {
                            intent.putExtra("message", "start service by scheduler");
                        }
                        if (startService) {
                            logError("CommonUtil", "service not running and starting it 1");
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    context.startForegroundService(new Intent(context, TrackerService.class));
                                    logError("CommonUtil", "service not running and starting it 5");

                                } else {

                                    context.startService(new Intent(context, TrackerService.class));
                                }
                                saveEvent(sharedPreferences, context.getString(R.string.PHONE_NOT_CONFIGURED), true);

                            } catch (Exception error) {
                            }
                        }
                        if (!startService) {
                            logError("CommonUtil", "service not running and starting it 5");
                            launchMainActivity(context, intent);
                        }
                    } catch (Exception ex) {
                        logDebug("CommonUtil", "Activity start has failed: " + ex.getMessage());
                        saveEvent(sharedPreferences, context.getString(R.string.SERVICE_START_FAILED), true);
                    }
                } else {
                    logError("CommonUtil", "service is already running");
                }
                if (!skipMonitorBroadcast) {
                    sendStartBroadcast(context);
                }
            }

        }

    }

    /**
     * loads the user activity list of the last 31 days from the shared preferences
     *
     * @param sharedPref
     */
    public static void loadUserActivities(SharedPreferences sharedPref) {
        String userActivityLogList = sharedPref.getString(
                "USER_ACTIVITY_LIST", "");
        StringBuffer userActivityLogStringBuffer = new StringBuffer("");
        userActivities = new ArrayList<String>();
        userActivityDetails = new HashMap<String, List<String>>();
        userActivities.add("No user activity found!");
        List<String> details = new ArrayList<String>();
        details.add("No user activity found!");
        userActivityDetails.put(userActivities.get(userActivities.size() - 1),
                details);

        if (!"".equals(userActivityLogList.trim())) {
            String[] tokens = userActivityLogList.split(",");

            userActivities = new ArrayList<String>();
            userActivityDetails = new HashMap<String, List<String>>();
            long calculatedTimeStamp = 0;

            for (int i = 0; i < tokens.length; i++) {
                String timestamp = tokens[i].split(":", 2)[0];

                calculatedTimeStamp = Long.parseLong(timestamp.trim());

                if (((new Date().getTime()) / 1000) <= (calculatedTimeStamp / 1000 + 3600 * 24 * 31)) {
                    if (!(tokens[i].split(":", 2)[1].contains(timestamp)) &&
                            !(tokens[i].split(":", 2)[1].contains("xml version="))) {
                        String fileName = findPhotoFileName(timestamp, TrackerService.instance);
                        if (fileName == null || "".equals(fileName)) {
                            fileName = readTaskFile(timestamp, TrackerService.instance, true);
                        }
                        if (fileName != null && !"".equals(fileName.trim())) {
                            tokens[i] = tokens[i] + "\n" + fileName.replaceAll(",", ";");
                        }
                    }

                    String originalDate = formatTimestamp(timestamp);
                    String activityText = tokens[i].split(":", 2)[1];
                    String sentStatus = "waiting to send";
                    if (TrackerService.doesActivityLogSent(calculatedTimeStamp, sharedPref)) {
                        sentStatus = "sent";
                    }

                    String verifyStatus = activityText.split(":", 2)[0];

                    String verifyStatus2 = activityText.split(":", -1)[1];
                    String showData;

                    if ("attendance".equals(verifyStatus)) {
                        showData = originalDate + " : " + activityText.split(":", 2)[0] + " : " + sentStatus;
                    } else if ("received".equals(verifyStatus) || "viewed".equals(verifyStatus)) {
                        showData = originalDate + " : " + activityText + " : " + sentStatus;
                    } else if ("login".equals(verifyStatus2) || "logout".equals(verifyStatus2)) {
                        showData = originalDate + " : " + verifyStatus2 + " : " + sentStatus;
                    } else if (!"".equals(activityText.split(":", 4)[2])) {
                        showData = originalDate + " : " + activityText.split(":", 4)[2] + " : " + sentStatus;
                    } else {
                        showData = originalDate + " : " + sentStatus;
                    }

                    userActivities.add(showData);

                    List<String> details1 = new ArrayList<String>();
                    details1.add(activityText);
                    userActivityDetails.put(
                            userActivities.get(userActivities.size() - 1),
                            details1);

                    if ("".equals(userActivityLogStringBuffer.toString())) {
                        userActivityLogStringBuffer.append(tokens[i]);
                    } else {
                        userActivityLogStringBuffer.append("," + tokens[i]);
                    }
                }
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("USER_ACTIVITY_LIST",
                    userActivityLogStringBuffer.toString());
            editor.commit();
        }

        logDebug("CommonUtil", "************The complete alert list is"
                + deviceAlerts.toString());
    }

    /**
     * Sends the given request type for this account and device to the server asynchronously.
     *
     * @param sharedPref
     * @param context
     * @param action
     */
    public static void sendServiceCommand(final SharedPreferences sharedPref,
                                          final Context context, final String action) {
        final String url = "http://tracker.example:8080/gprmc/Data?requesttype=" + action
                + "&acct=" + sharedPref.getString("USER_NAME", null) + "&dev=" + sharedPref.getString("DEVICE_NAME", null);

        final HttpParams httpParams = new BasicHttpParams();

        if (!isInternetAvailable(context)) {
            logError("CommonUtil",
                    "Sending FCM start service message but net is not available");
        } else {
            logError("CommonUtil", "Sending FCM start service message");
            if ("start_service".equals(action)) {
                startServiceRequestTime = 1;
            }
            AsyncTask<Void, Void, String> commandTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    try {
                        HttpResponse response = httpClient.execute(new HttpGet(url));

                        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                            HttpEntity entity = response.getEntity();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            entity.writeTo(baos);
                            baos.close();
                            return baos.toString();
                        }
                    } catch (ClientProtocolException e) {
                    } catch (IOException e) {
                    } catch (Exception ex) {
                    }
                    return null;
                }
            };
            commandTask.execute(null, null, null);
        }
    }

    public static void updateTimerFrequency(SharedPreferences sharedPreferences, TrackerService trackerService) {
        int newTimerFrequency = sharedPreferences.getInt("TIMER_FREQUENCY", -1);
        if (newTimerFrequency > 0) {
            TrackerService.MIN_HOURS_BW_SERVER_LOCATION_SYNC = 1;
        } else {
            TrackerService.MIN_HOURS_BW_SERVER_LOCATION_SYNC = 2;
        }
        if (newTimerFrequency == -1 && trackerService.timerForPhoto != null) {
            logDebug("CommonUtil", "Cancelling the timer.");
            trackerService.timerForPhoto.unregister();
            if (photoTimerTask != null) {
                photoTimerTask.cancel(true);
            }
            if (photoWakeLock != null && photoWakeLock.isHeld()) {
                photoWakeLock.release();
            }
        } else if (trackerService.timerForPhoto == null && newTimerFrequency > 0) {
            logDebug("CommonUtil", "Timer is getting started.With timer value as "
                    + newTimerFrequency * 1000);
            photoTimerInterval = newTimerFrequency * 1000;
            trackerService.timerForPhoto = TimerPhotoReceiver.registerTimerForPhoto(trackerService);
            Intent timerForPhotoIntent = new Intent("com.eldador.tracker.receiver.TIMER_FOR_PHOTO", null);
            PendingIntent.getBroadcast(trackerService,
                    (int) (System.currentTimeMillis() & 0xfffffff), timerForPhotoIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            if (photoTimerTask != null) {
                photoTimerTask.cancel(true);
            }
            if (photoWakeLock != null && photoWakeLock.isHeld()) {
                photoWakeLock.release();
            }
            PowerManager powerManager = (PowerManager) trackerService.getSystemService(Context.POWER_SERVICE);
            photoWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimerPhotoWakeLock");
            photoWakeLock.acquire();
            startPhotoTimer(trackerService, photoTimerInterval);
        }
    }

    public synchronized static void syncEvents(SharedPreferences sharedPref,
                                               TrackerService trackerService, boolean synchronousSendRequired) {
        saveEventRecord(sharedPref, null, true, synchronousSendRequired);
    }

    // Decodes the AWS credentials with the given key and hands them to both uploaders.
    public static void loadAwsCredentials(SharedPreferences sharedPref, String key) {
        CredentialDecoder.key = key.getBytes();
        String decoded = "";
        try {
            decoded = CredentialDecoder.decode(CredentialDecoder.encodedCredentials);
        } catch (Exception e) {
            saveEvent(sharedPref, "The exception is : " + e.getMessage(), true);
        }
        String[] parts = decoded.split("\\#\\$\\#");
        if (parts != null && parts.length >= 2) {
            S3XmlUploader.credentials = new BasicAWSCredentials(parts[0], parts[1]);
            TimerPhotoS3Uploader.credentials = new BasicAWSCredentials(parts[0], parts[1]);
        } else {
            saveEvent(sharedPref, "The key is not generating", true);
        }
    }

    public static void storePendingTasks(SharedPreferences sharedPref, String tasks, String excludedTaskId) {

        if ("".equals(tasks.trim())) {
            FormField task = new FormField("", "-1", "");
            pendingTasks = new FormField[1];
            pendingTasks[0] = task;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("PENDING_TASK_LIST", tasks);
            editor.putString("PENDING_TASK_LIST_WITH_DESC", tasks);
            editor.commit();
        } else {
            String[] entries = tasks.split(",");
            pendingTasks = new FormField[entries.length];
            int kept = 0;
            StringBuilder pendingTaskList = new StringBuilder("");
            StringBuilder pendingTaskListWithDesc = new StringBuilder("");
            for (int i = 0; i < entries.length; i++) {
                String desc = entries[i].split(":")[0];
                String taskId = entries[i].split(":")[1];

                if (excludedTaskId == null || !taskId.equals(excludedTaskId)) {
                    String descriptionOnly = "";
                    String taskName;
                    if (desc.contains("#desc#")) {
                        taskName = desc.split("#desc#", 2)[0];
                        descriptionOnly = desc.split("#desc#", 2)[1];
                        descriptionOnly = descriptionOnly.replace("#comma#", ",");
                        descriptionOnly = descriptionOnly.replace("#colan#", ":");
                        descriptionOnly = descriptionOnly.replace("#semicolan#", ";");
                    } else {
                        taskName = desc;
                    }

                    if (!"".equals(pendingTaskList.toString())) {
                        pendingTaskList.append(",");
                        pendingTaskListWithDesc.append(",");
                    }

                    pendingTaskListWithDesc.append(desc + ":" + taskId);
                    pendingTaskList.append(taskName + ":" + taskId);
                    FormField task = new FormField(taskName + " (#" + taskId + ")", taskId, descriptionOnly);

                    pendingTasks[kept++] = task;
                }
            }
            // the excluded task leaves no empty slot
            pendingTasks = Arrays.copyOf(pendingTasks, kept);
            logInfo("CommonUtil", "***just before saving in pref**** " + pendingTaskList.toString());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("PENDING_TASK_LIST", pendingTaskList.toString());
            editor.putString("PENDING_TASK_LIST_WITH_DESC", pendingTaskListWithDesc.toString());
            editor.commit();
        }
    }

    private static void resizeExpandableList(ExpandableListView listView, UserActivityAdapter userActivityAdapter) {

        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);

        int totalHeight = 0;

        for (int i = 0; i < userActivityAdapter.getGroupCount(); i++) {
            View groupItem = userActivityAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + 20 * 10;
        if (userActivityAdapter.getGroupCount() > 0)
            params.height += (listView.getDividerHeight() * (userActivityAdapter.getGroupCount() + 1));
        listView.setLayoutParams(params);
    }

    // Sends every pending user created event; events that could not be processed are kept
    // for the next attempt.
    public synchronized static void sendPendingUserEvents(TrackPoint tp,
                                                          TrackPoint tempTp, SharedPreferences sharedPref,
                                                          TrackerService trackerService, boolean synchronousSendRequired) {

        if (trackerService != null && tp != null && tempTp != null) {
            String pendingUserEventKeys = sharedPref.getString(
                    "ALL_USER_CREATED_PENDING_EVENTS_KEYS", null);

            if (pendingUserEventKeys != null) {

                logDebug("CommonUtil", "check for pending events");

                String[] pendingKeys = pendingUserEventKeys.split(",");

                if (pendingKeys != null && pendingKeys.length > 0) {

                    for (int i = 0; i < pendingKeys.length; i++) {
                        TrackPoint defaultTrackPoint = null;
                        String[] eventAndKey = new String[2];

                        eventAndKey[1] = pendingKeys[i];
                        eventAndKey[0] = sharedPref.getString(eventAndKey[1], "");
                        boolean isLocationEvent = isLocationEvent(eventAndKey[0]);
                        try {
                            if (isLocationEvent) {
                                defaultTrackPoint = tempTp;
                            } else {
                                defaultTrackPoint = tp;
                            }
                            boolean noSendAttempt = false;
                            if (!(eventAndKey[0] == null || "".equals(eventAndKey[0]))) {
                                logDebug("CommonUtil", "check for pending events and the vaule is " + eventAndKey[0]);
                                if (eventAndKey[0] != null && eventAndKey[0].toLowerCase().contains("power off") && isPendingEvent(eventAndKey[0])) {
                                    String powerdownTpString = sharedPref.getString(
                                            "TEMP_LOCATION_BEFORE_SHUTDOWN", null);
                                    TrackPoint powerdownTp = null;
                                    if (powerdownTpString != null)
                                        powerdownTp = TrackPoint.parse(powerdownTpString);
                                    if (powerdownTp != null)
                                        defaultTrackPoint = powerdownTp;
                                }

                                if (eventAndKey[0] != null
                                        && eventAndKey[0].equals("location sms peniding.")) {
                                    sendSosAlert(trackerService, "nogpscheck");
                                    noSendAttempt = true;
                                }

                                if (!noSendAttempt) {

                                    String user_generated_event_tp_string = sharedPref
                                            .getString(eventAndKey[1] + "_GPS", null);

                                    TrackPoint user_generated_event_tp = null;

                                    if (user_generated_event_tp_string != null) {
                                        user_generated_event_tp = TrackPoint
                                                .parse(user_generated_event_tp_string);
                                    }

                                    String user_generated_event_batt = sharedPref
                                            .getString(eventAndKey[1] + "_BATT", null);

                                    if (user_generated_event_batt == null) {
                                        user_generated_event_batt = TrackerService.currentBatteryLevel;
                                    }

                                    TrackPoint tp_tosend = null;
                                    if (user_generated_event_tp != null) {

                                        Long.valueOf(user_generated_event_tp
                                                .getTime());
                                        Long.valueOf(defaultTrackPoint.getTime());
                                        Long.valueOf(eventAndKey[1]);
                                        new Date().getTime();

                                        tp_tosend = new TrackPoint(
                                                user_generated_event_tp.getBearing(),
                                                user_generated_event_tp.getLatitude(),
                                                user_generated_event_tp.getLongitude(),
                                                "user_event",
                                                0.0f,
                                                Long.valueOf(eventAndKey[1]),
                                                user_generated_event_batt,
                                                eventAndKey[0],
                                                Boolean.toString(user_generated_event_tp.isMockLocation()));

                                    } else {
                                        tp_tosend = new TrackPoint(
                                                defaultTrackPoint.getBearing(),
                                                defaultTrackPoint.getLatitude(),
                                                defaultTrackPoint.getLongitude(),
                                                "user_event",
                                                0.0f,
                                                Long.valueOf(eventAndKey[1]),
                                                user_generated_event_batt,
                                                eventAndKey[0],
                                                Boolean.toString(defaultTrackPoint.isMockLocation()));

                                    }

                                    try {
                                        String status = TrackerService.processIndexRelatedData(tp_tosend, null, sharedPref, null);
                                        if (status == null || !"success".equals(status)) {
                                            logDebug("CommonUtil", "Request could not get processed at this time due to process is busy doing something else.");
                                            throw new Exception();
                                        }

                                    } catch (Exception e) {

                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        String pendingUserEventKeysTmp = sharedPref.getString(
                                                "ALL_USER_CREATED_PENDING_EVENTS_KEYS_TMP", null);
                                        if (pendingUserEventKeysTmp == null) {
                                            pendingUserEventKeysTmp = eventAndKey[1];
                                        } else {
                                            pendingUserEventKeysTmp = pendingUserEventKeysTmp + "," + eventAndKey[1];
                                        }
                                        editor.putString("ALL_USER_CREATED_PENDING_EVENTS_KEYS_TMP", pendingUserEventKeysTmp);
                                        editor.commit();

                                        continue;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            logDebug("CommonUtil", "Issue while parsing the string for user created message");
                        }
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove(eventAndKey[1]);
                        editor.remove(eventAndKey[1] + "_GPS");
                        editor.remove(eventAndKey[1] + "_BATT");
                        editor.commit();
                    }
                }
            }

            String tmpkeys = sharedPref.getString("ALL_USER_CREATED_PENDING_EVENTS_KEYS_TMP", null);
            if (tmpkeys != null || pendingUserEventKeys != null) {

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("ALL_USER_CREATED_PENDING_EVENTS_KEYS");
                editor.remove("ALL_USER_CREATED_PENDING_EVENTS_KEYS_TMP");
                if (tmpkeys != null)
                    editor.putString("ALL_USER_CREATED_PENDING_EVENTS_KEYS", tmpkeys);
                editor.commit();
            }
        }

    }

    public static void startPhotoTimer(final TrackerService trackerService, long intervalMillis) {

        final long initialDelay = 10L;  //in seconds
        final long period = intervalMillis / 1000;  //in seconds
        final Runnable takePictureTask = new Runnable() {
            public void run() {
                trackerService.timerForPhoto.takePictureOnTimer();
            }
        };
        photoTimerTask = scheduler.scheduleAtFixedRate(takePictureTask, initialDelay, period, TimeUnit.SECONDS);
    }

    public static void showMap(final HomePage activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        String user_name = sharedPref.getString("USER_NAME", null);
        String device_name = sharedPref.getString("DEVICE_NAME", null);

        WebView mapWebView = new WebView(activity);
        String url = "http://tracker.example:8080/events/gts.php?page=map.device&accounttype=corporate&account="
                + user_name + "&device=" + device_name;

        if (user_name != null && device_name != null) {
            loadMapPage(HomePage.instance, url, mapWebView);

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadMapPage(final HomePage activity, String url, final WebView mapWebView) {
        final AlertDialog alertDialog;
        final ProgressDialog progressDialog;

        mapWebView.setFocusable(true);
        mapWebView.setFocusableInTouchMode(true);
        mapWebView.setVerticalScrollBarEnabled(true);
        mapWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mapWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        String map_uuid = TrackPoint.getUniqueId(activity);
        WebSettings ws = mapWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(true);
        ws.setAppCachePath(activity.getCacheDir().getPath());
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        mapWebView.setWebChromeClient(new WebChromeClient());

        alertDialog = new AlertDialog.Builder(activity).create();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("");
        progressDialog.setMessage("Loading...");
        progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        progressDialog.show();

        mapWebView.setWebViewClient(new WebViewClient() {
            boolean pageLoading = true;
            boolean loadFailed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                logDebug("CommonUtil", "Finished loading URL: " + url);
                pageLoading = false;
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception exp) {
                    }
                }
                if (loadFailed) {
                    showAlertsList(activity, true);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                logDebug("CommonUtil", "OnPageStarted called");
                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (pageLoading) {
                            logDebug("CommonUtil", "Timeout happend while loading");
                            progressDialog.dismiss();

                            alertDialog.setTitle("Alert!!");
                            alertDialog.setMessage("Connection timed out, something went wrong. Please try again.");
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
                    }
                };
                new Handler(Looper.myLooper()).postDelayed(timeoutRunnable, 100000L);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logDebug("CommonUtil", "Error occured while loding view");
                pageLoading = false;
                loadFailed = true;
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception exp) {
                        logDebug("CommonUtil", "Error occured while opening the page: " + exp.getMessage());
                        exp.printStackTrace();
                    }
                }
                logDebug("CommonUtil", "Error: " + description);
                String errorMessage = description;
                if (!isInternetAvailable(activity)) {
                    errorMessage = "Internet is not available, page can't be loaded at this moment.";
                }
                alertDialog.setTitle("Alert!!");
                alertDialog.setMessage(errorMessage);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        String finalUrl = url + "&map_uuid=" + (map_uuid);
        logDebug("CommonUtil", "Going to load URL");
        mapWebView.loadUrl(finalUrl);
        logDebug("CommonUtil", "Load URL called");
        if (isInternetAvailable(activity)) {
            logDebug("CommonUtil", "Before removing view");
            removeViews();
            logDebug("CommonUtil", "After removing view");
            HomePage.instance.getHomeLayout().addView(mapWebView);
            logDebug("CommonUtil", "After adding new view");
            mapWebView.setVisibility(View.VISIBLE);
            logDebug("CommonUtil", "Requesting focus of view");
            HomePage.instance.webView = mapWebView;
            mapWebView.requestFocus();
            logDebug("CommonUtil", "Focus requested");
        }
    }

    public static void logError(String tag, String message) {
        if (loggingEnabled) {
            if (!debugMode) {
                Log.e(tag, message);
            }
            writeLogLine("E", tag, message);
        }
    }

    public static void sendSmsMessage(String mobileNumber, String message, Context context) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendMultipartTextMessage(mobileNumber, null, smsManager.divideMessage(message), null, null);
        } catch (Exception e) {
            logDebug("CommonUtil", "SMS sending has failed: " + e.getMessage());
        }
    }

    public static void logErrorWithException(String tag, String message,
                                              Exception e) {
        if (loggingEnabled) {
            if (!debugMode) {
                Log.e(tag, message, e);
            }
            writeLogLine("E", tag, message);
        }
    }

    private static void writeLogLine(String level, String tag, String message) {
        initLogFile();
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(logFile, true));
            fw.append(alertDateFormat.format(new Date()) + "\t" + level
                    + "\t" + tag + "\t" + message);
            fw.newLine();
            fw.flush();
            fw.close();
        } catch (IOException e) {
        }
    }

    public static synchronized void scheduleRepeatingAlarm(boolean startService, Context context) {

        SharedPreferences sharedPref =
                MainActivity.getSharedPref(context);

        sendServiceCommand(sharedPref, context, "start_service");

        PendingIntent sender = buildAlarmIntent(context);
        if (sender != null) {
            int repeatInMillis = 1000 * 60 * 5;  // 5 minutes
            long timeToRefresh = System.currentTimeMillis();
            if (startServiceRequestTime == 0) {
                timeToRefresh = timeToRefresh + 1000 * 10;
            } else {
                timeToRefresh = timeToRefresh + repeatInMillis;
            }

            if (context != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(sender);
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                        am.set(AlarmManager.RTC_WAKEUP, timeToRefresh, sender);
                    } else if (sdkVersion >= Build.VERSION_CODES.KITKAT && sdkVersion < Build.VERSION_CODES.M) {
                        am.setExact(AlarmManager.RTC_WAKEUP, timeToRefresh, sender);
                    } else if (sdkVersion >= Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToRefresh, sender);
                    }
                    logError("CommonUtil", "Repeating alarm is set");
                }
            }
        }
    }

    public static boolean checkPlayServices(Activity activity, Service service) {
        ContextWrapper context = activity;
        boolean hasPlayServices = false;
        if (activity == null) {
            context = service;
        }

        dismissActiveDialog();
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (resultCode != ConnectionResult.SUCCESS) {
            logDebug("CommonUtil", "checkPlayServices:status is not success");
            SharedPreferences sharedPref =
                    context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);

            saveEvent(sharedPref, context.getString(R.string.PLAY_SERVICE_IS_NOT_AVAILABLE), true);
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showToast(context, "Google Play Service is not avialable. Fieldtrack Application will not work as expected", Toast.LENGTH_LONG);
            } else {
                showToast(context, "This device is not supported.", Toast.LENGTH_LONG);
            }
        } else {
            hasPlayServices = true;
        }

        return hasPlayServices;
    }

    public static boolean canTrack(Activity activity,
                                   Service service,
                                   boolean isPlayServiceConfired,
                                   boolean finishFlag,
                                   boolean includeLockService) {

        boolean canTrack = false;
        Context context;
        if (activity == null) {
            context = service;
        } else {
            context = activity;
        }
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (sharedPref.getBoolean("STOP_TRACKING", false)) {
            saveEvent(sharedPref, context.getString(R.string.TRACKING_SERVICE_NOT_ENABLED_MSG), true);

            long thisTime = new Date().getTime();
            String notificationCheck = sharedPref.getString("showServiceStopOption", "true");
            if ("true".equals(notificationCheck) && ((thisTime - lastStopPromptTime) >= 1800000)) {
                lastStopPromptTime = thisTime;
                showTrackingDisabledDialog(null, service, true, Boolean.valueOf(finishFlag));
            }
        } else {
            boolean permissionCheck = MainActivity.checkForAllPermissions(context);
            if (airplaneModeOn) {
                saveEvent(sharedPref, context.getString(R.string.AIRPLANE_MODE_ON), true);
                permissionCheck = false;
            }

            if (!isTimeSettingsAuto(sharedPref, context))
                permissionCheck = false;

            if (!isGpsEnabled(context, locationManager)) {
                saveEvent(sharedPref, context.getString(R.string.GPS_NOT_ENABLED_MSG), true);
                permissionCheck = false;
            }

            if (isFakeLocationDetected(context, null, sharedPref)) permissionCheck = false;

            if (!isInternetAvailable(context)) {
                saveEvent(sharedPref, context.getString(R.string.INTERNET_SWITCHED_OFF_MSG), true);
                permissionCheck = false;
            }

            boolean canTrackSoFar = isPowerSaveMode(context, sharedPref) ? false : permissionCheck;

            canTrack = !checkPlayServices(activity, service) ? false : canTrackSoFar;
        }

        return canTrack;
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            if (netInfos != null) {
                for (int i = 0; i < netInfos.length; i++) {
                    if (netInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        internetConnected = true;
                        break;
                    }
                }

                if (internetConnected) {
                    logDebug("CommonUtil", "You are connected to Internet!");
                    internetConnected = false;
                    return true;
                }
            }
        }
        logDebug("CommonUtil", "You are not connected to Internet!");
        internetConnected = false;
        return false;
    }

    public static boolean isGpsEnabled(Context context, LocationManager locationManager) {
        boolean isGpsEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                logDebug("CommonUtil", "******************Location mode is************" + locationMode);
            } catch (Settings.SettingNotFoundException e) {
                logDebug("CommonUtil", "******************Currently Location Is Off************");
            }

            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isGpsEnabled = true;
            }
        } else {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isGpsEnabled;
    }


    public static boolean isFakeLocationDetected(Context context, TrackPoint latestTrackPoint, SharedPreferences sharedPref) {
        boolean isFake = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0")) {
            isFake = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (latestTrackPoint != null && latestTrackPoint.isMockLocation()) {
                isFake = true;
            }
        }
        if (isFake) {
            saveEvent(sharedPref, context.getString(R.string.DEVICE_FAKE_LOCATION), true);
        }

        return isFake;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean serviceRunning = false;
        if (TrackerService.instance == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager
                .getRunningServices(Integer.MAX_VALUE);
        if (runningServices != null) {
            for (ActivityManager.RunningServiceInfo runningService : runningServices) {
                if (context.getPackageName().equalsIgnoreCase(runningService.service.getPackageName()) &&
                        serviceClass.getName().equalsIgnoreCase(runningService.service.getClassName())) {
                    serviceRunning = true;
                    break;
                }
            }
        }
        return serviceRunning;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isTimeSettingsAuto(SharedPreferences sharedPref, Context context) {

        boolean isTimeSettingsAuto = true;
        boolean hideNotifications = sharedPref.getBoolean("STOP_TRACKING", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (Settings.System.getString(context.getContentResolver(),
                    Settings.System.AUTO_TIME).contentEquals("0")) {
                isTimeSettingsAuto = false;
                saveEvent(sharedPref, context.getString(R.string.TIME_SETTING_NOT_AUTO), true);
                if (!hideNotifications) {
                    showToast(context, context.getString(R.string.TIME_SETTING_NOT_AUTO), Toast.LENGTH_LONG);
                    showToast(context, context.getString(R.string.TIME_SETTING_NOT_AUTO), Toast.LENGTH_LONG);
                }
            }

            if (Settings.System.getString(context.getContentResolver(),
                    Settings.System.AUTO_TIME_ZONE).contentEquals("0")) {
                isTimeSettingsAuto = false;
                saveEvent(sharedPref, context.getString(R.string.TIME_ZONE_SETTING_NOT_AUTO), true);
                if (!hideNotifications) {
                    showToast(context, context.getString(R.string.TIME_ZONE_SETTING_NOT_AUTO), Toast.LENGTH_LONG);
                    showToast(context, context.getString(R.string.TIME_ZONE_SETTING_NOT_AUTO), Toast.LENGTH_LONG);
                }
            }
        }

        return isTimeSettingsAuto;
    }

    public static boolean measureListHeight(ListView listView) {

        boolean result = false;
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter != null) {
            int totalHeight = 0;
            int items = mAdapter.getCount();

            for (int i = 0; i < items; i++) {
                View mView = mAdapter.getView(i, null, listView);

                mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                totalHeight += mView.getMeasuredHeight();
            }
            int totalDividersHeight = listView.getDividerHeight() * (items - 1);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + totalDividersHeight + 200;
            listView.setLayoutParams(params);
            listView.requestLayout();
            result = true;
        }
        return result;
    }

    public static boolean isDeviceSupported(TrackerService service) {
        boolean isSupported = false;
        String hardware = Build.HARDWARE;
        boolean stopTracking = service.getSharePref().getBoolean("STOP_TRACKING", false);
        if (!stopTracking) {
            SharedPreferences preferences = service.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
            boolean boosterEnabled = preferences.getBoolean("BOOSTER_ENABLED", false);
            if (hardware != null && (!hardware.toLowerCase().toLowerCase().startsWith("qcom") || boosterEnabled))
                isSupported = true;
        }
        return isSupported;
    }

    public static boolean sendPendingKmlFiles(TrackerService trackerService, String user_name, String device_name) {

        boolean successful = false;

        String photoDirPath = getPhotoDirectory(trackerService, false);

        if (!"".equals(photoDirPath)) {
            SparseArray<TrackPoint> locations = trackerService.getPendingLocations();
            for (int i = 0; i < locations.size(); i++) {
                File kmlFile = new File(photoDirPath, locations.valueAt(i).getTime() + ".kml");
                if (kmlFile.exists()) {
                    successful = false;
                    try {
                        String fileContent = S3XmlUploader.readFile(kmlFile);
                        StringBuffer xmlContent = new StringBuffer();
                        xmlContent.append(fileContent);
                        ArrayList<File> files = new ArrayList<File>();
                        String xmlString = S3XmlUploader.uploadXmlWithFiles(trackerService, user_name, device_name,
                                xmlContent, files, locations.valueAt(i));
                        if ("".equals(xmlString)) return false;
                        kmlFile.delete();

                        File xmlFile = new File(photoDirPath, locations.valueAt(i).getTime() + ".xml");
                        if (xmlFile.exists()) {
                            xmlFile.delete();
                        }
                        xmlString = S3XmlUploader.prettyPrintXml(xmlString);

                        String[] tokens = xmlString.split("<data id=");
                        if (tokens.length == 2) {
                            xmlString = tokens[0] + "\n<data id=" + tokens[1];
                        }
                        logInfo("CommonUtil", "The final XML is : " + xmlString);
                        S3XmlUploader.writeFile(xmlString, xmlFile);
                        for (int j = 0; j < files.size(); j++) {
                            File attachmentFile = files.get(j);
                            attachmentFile.delete();
                        }
                    } catch (IOException e) {
                        return successful;
                    }

                }
            }
            successful = true;
        }
        return successful;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // Returns the tasks whose coordinates lie within radius meters of the current location,
    // sorted; a placeholder task is returned when none match.
    public static FormField[] filterNearbyTasks(FormField[] tasks, long radius, SharedPreferences sharedPref) {
        List<FormField> selectedTasks = new ArrayList<FormField>();

        TrackPoint trackPoint = getCurrentLocation(sharedPref);
        Pattern p = Pattern.compile("coordinates\\{(.*?)\\}");

        if (tasks != null && tasks.length > 0) {
            for (int i = 0; i < tasks.length; i++) {
                FormField task = tasks[i];
                Matcher m = p.matcher(task.getDisplayLabel());
                if (m.find()) {
                    try {
                        String taskCoordinates = m.group(1);

                        if (taskCoordinates != null) {
                            String[] latLngPair = taskCoordinates.split("/");
                            double latitude = Double.parseDouble(latLngPair[0]);
                            double longitude = Double.parseDouble(latLngPair[1]);

                            long metersFromLocation = (long) distanceBetween(trackPoint.getLatitude(),
                                    trackPoint.getLongitude(), latitude, longitude);
                            logDebug("CommonUtil", "The distance is coming: " + metersFromLocation);
                            if (metersFromLocation <= radius) {
                                selectedTasks.add(new FormField(task.getDisplayLabel(), task.getSummary(),
                                        task.getDescription(), metersFromLocation));
                            }
                        }
                    } catch (Exception e) {
                        logDebug("CommonUtil", "Error occured while matching: " + e.getMessage());

                    }
                }
            }
        }
        if (selectedTasks.size() > 0) {
            Collections.sort(selectedTasks, new IdComparator());
        } else {
            selectedTasks.add(new FormField("", "-1", ""));
        }
        return selectedTasks.toArray(new FormField[selectedTasks.size()]);
    }

    // Height of the list when the clicked group toggles its expanded state.
    private static int measureExpandableHeight(
            ExpandableListView listView, int clickedGroup) {
        UserActivityAdapter adapter = (UserActivityAdapter) listView.getExpandableListAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);

        int totalHeight = 0;

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View groupItem = adapter.getGroupView(i, false, null, listView);
            groupItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            if (clickedGroup >= 0
                    && ((listView.isGroupExpanded(i) && i != clickedGroup) || (!listView
                    .isGroupExpanded(i) && i == clickedGroup))) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View listItem = adapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }

        int height = totalHeight + 200;
        if (adapter.getGroupCount() > 0)
            height += listView.getDividerHeight() * (adapter.getGroupCount() + 1);

        return height;
    }

    public static String findReminderTaskId(SharedPreferences sharedPreferences, String reminderId) {

        String reminderTaskIds = sharedPreferences.getString("remindertaskids", null);
        if (reminderTaskIds != null) {
            String[] tokens = reminderTaskIds.split(";");
            for (int i = 0; i < tokens.length; i++) {
                String rid = sharedPreferences.getString(tokens[i], "");
                if (reminderId.equals(rid)) {
                    return tokens[i];
                }
            }
        }
        return null;
    }

    public static String findPhotoFileName(String uuid, Context context) {
        String photoDirPath = getPhotoDirectory(context, false);
        String photoFileName = null;

        if (!"".equals(photoDirPath)) {
            File photoFile = new File(photoDirPath, uuid + ".png");
            if (!photoFile.exists()) {
                logInfo("CommonUtil", "File does not exist and file name is: "
                        + photoFile.getName());
            } else {
                photoFileName = uuid + ".png";
            }
        }
        return photoFileName;
    }

    public static void removeViews() {
        ListView deviceAlertList = HomePage.instance.getListView();
        ExpandableListView userActivityList = HomePage.instance.getExpandableListView();
        WebView webView = HomePage.instance.getWebView();
        if (userActivityList != null) {
            userActivityList.setVisibility(View.GONE);
        }
        HomePage.instance.getHomeLayout().removeView(deviceAlertList);
        HomePage.instance.getHomeLayout().removeView(webView);
    }

    public static void onLocationPermissionResult(int requestCode, final String[] permissions, int[] grantResults, final Activity activity) {

        boolean isFinePermissionGranted = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        boolean isBackGroundGranted = ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION")
                == PackageManager.PERMISSION_GRANTED;

        // Check for GPS permission
        if (!isFinePermissionGranted || !isBackGroundGranted) {
            logDebug("CommonUtil", "Checking for GPS all the time permission and showing alert dialogue box");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Location Permission Required To Start The App!");
            builder.setMessage("Press OK and select Permissions->Location->Allow All The Time and try again");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(i);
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

    public static void showNotifyMasterDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Notify Master!");
        builder.setMessage("There is no Master Mobile configured to notify Master.\nLogin to platform and under Manage Profile or Manage Devices, update the Master Mobile.");
        builder.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(builder, activity);
    }

    public static void showTimerStopDialog(final Activity host, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final SharedPreferences prefs = host.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);

        builder.setMessage("Do you want to stop the timer? No pictures will be taken and sent to platform after selecting OK.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("TIMER_FREQUENCY", -1);
                editor.commit();
                String toastMessage = host.getString(R.string.TIMER_STOPPED_MSG);
                saveEvent(prefs, toastMessage, true);
                dialog.dismiss();
                activity.finish();
                CommonUtil.openHomePage(host, 0);
                CommonUtil.showToast(host, toastMessage, Toast.LENGTH_LONG);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        showDialog(builder, host);
    }

    public static void showTrackingDisabledDialog(
            final Activity activity,
            Service service,
            boolean showAlertOnFirstFail,
            final Boolean finishFlag) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage("Tracking service is not enabled. To start tracking of this device enable it now.");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            startTracking(activity, null);
                            if (finishFlag)
                                activity.finish();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    if (finishFlag)
                        activity.finish();
                }
            });

            activeDialog = showDialog(builder, activity);

        } else if (service != null) {
            showToast(service,
                    "Tracking service is not enabled!! To start tracking open the app and choose Start Tracking option?",
                    Toast.LENGTH_LONG);
            showToast(service,
                    "Tracking service is not enabled!! To start tracking open the app and choose Start Tracking option?",
                    Toast.LENGTH_LONG);
        }
    }

    public static void showSettingsDialog(final Activity activity, String title, String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(settingsIntent);
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        showDialog(builder, activity);
    }

    public static void openHomePage(Context context, int page) {
        dismissActiveDialog();
        Intent intent = new Intent(context, HomePage.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (page == 2) {
            intent.putExtra("id", "activity_log");
        } else if (page == 1) {
            intent.putExtra("id", "alert_log");
        } else if (page == 3) {
            intent.putExtra("id", "auto_start");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("ApplySharedPref")
    public static void syncPendingTasks(final Context context, final String excludedTaskId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);
        String account_id = sharedPref.getString("USER_NAME", "");
        String device_id = sharedPref.getString("DEVICE_NAME", "");

        String callUrl = null;
        try {
            account_id = URLEncoder.encode(account_id, "UTF-8");
            device_id = URLEncoder.encode(device_id, "UTF-8");
            StringBuffer url = new StringBuffer(
                    "http://tracker.example:8080/events/TaskMgrServ?requestfor=getAllPendingTasksAndDesc&"
                            + "accountid=" + account_id + "&deviceid="
                            + device_id);
            callUrl = url.toString();
            logInfo("CommonUtil", "***The complete calling URL is**** " + callUrl);
            String result = sharedPref.getString("PENDING_TASK_LIST_WITH_DESC", "");
            if ("".equals(result)) {
                result = sharedPref.getString("PENDING_TASK_LIST", "");
            }
            logInfo("CommonUtil", "***The complete pending task list is**** " + result);
            if (isInternetAvailable(context) && excludedTaskId == null) {
                String retVal = CommonUtil.httpPostBody(callUrl, true);
                result = retVal;
                logInfo("CommonUtil", "***The pending task list is **** " + result);
                if (retVal == null || "".equals(retVal.trim())) {
                    result = "";
                }
            }
            logInfo("CommonUtil", "***The complete pending task list is 1**** " + result);
            storePendingTasks(sharedPref, result, excludedTaskId);
            // drop reminders of tasks that are no longer pending
            CommonUtil.resendPendingReminders(context);
        } catch (Exception ioException) {
        }
    }

    public static void showActivityLog(Context context, boolean focus) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);

        loadUserActivities(sharedPref);

        CommonUtil.removeViews();

        ExpandableListView userActivityList = HomePage.instance.getExpandableListView();

        String deviceName = sharedPref.getString("DEVICE_NAME", "");

        String headerText = "   Last 31 Days User Activity Log!!\n   For: " + deviceName + "\n   UUID: " + TrackPoint.getUniqueId(context);

        if (userActivityList.getHeaderViewsCount() == 0) {
            TextView textView = new TextView(HomePage.instance);

            textView.setText(headerText);
            textView.setPadding(0, 10, 0, 5);
            textView.setTextSize(18);
            textView.setTypeface(null, Typeface.BOLD);
            userActivityList.addHeaderView(textView);
        }

        final UserActivityAdapter adapter = new UserActivityAdapter(context, userActivities, userActivityDetails);

        userActivityList.setAdapter(adapter);
        userActivityList.setVisibility(View.VISIBLE);
        resizeExpandableList(userActivityList, adapter);

        userActivityList
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        int height = measureExpandableHeight(parent,
                                groupPosition);
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        params.height = height;
                        parent.setLayoutParams(params);
                        parent.requestLayout();
                        return false;
                    }

                });

        userActivityList.requestLayout();
        if (focus) {
            userActivityList.requestFocus();
        }
    }

    // Loads the latest 20 device alerts and trims the stored list to them.
    public static void loadDeviceAlerts(SharedPreferences sharedPref) {
        String deviceAlertList = sharedPref.getString(
                "DEVICE_ALERTS_LIST", "");
        StringBuffer deviceAlertStringBuffer = new StringBuffer();

        deviceAlerts = new ArrayList<String>();
        deviceAlerts.add("No device alerts found!");

        if (!"".equals(deviceAlertList.trim())) {
            String[] tokens = deviceAlertList.split(",");

            deviceAlerts = new ArrayList<String>();
            for (int i = 0; i < tokens.length; i++) {
                String timestamp = tokens[i].split(":", 2)[0];
                timestamp = formatTimestamp(timestamp);
                String alertText = tokens[i].split(":", 2)[1];
                deviceAlerts.add(timestamp + " : " + alertText);
                if (i == 0) {
                    deviceAlertStringBuffer.append(tokens[i]);
                } else {
                    deviceAlertStringBuffer.append("," + tokens[i]);
                }
                if (i == 20 - 1)
                    break;
            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("DEVICE_ALERTS_LIST",
                    deviceAlertStringBuffer.toString());
            editor.commit();
        }

        logDebug("CommonUtil", "************The complete alert list is"
                + deviceAlerts.toString());
    }

    public static void requestGpsAidingReset(
            SharedPreferences sharedPref, TrackerService trackerService) {
        trackerService.updateLastSyncTime(sharedPref);
        LocationManager locationManager = trackerService.getLocationManager();
        locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
        Bundle bundle = new Bundle();
        locationManager.sendExtraCommand("gps", "force_xtra_injection", bundle);
        locationManager.sendExtraCommand("gps", "force_time_injection", bundle);
    }

    public synchronized static void sendPendingData(
            SharedPreferences sharedPref,
            TrackerService trackerService,
            boolean synchronousSendRequired) {
        TrackPoint latestOrTempLocation = getLatestLocation(sharedPref);
        TrackPoint tempLocation = getTempLocation(sharedPref);
        if (latestOrTempLocation == null) {
            latestOrTempLocation = tempLocation;
        }

        if (syncOnResume) updateTimerFrequency(sharedPref, trackerService);

        if (tempLocation == null) {
            trackerService.sendPendingLocations(sharedPref, synchronousSendRequired);
        } else {
            if (sharedPref.getString(
                    "ALL_USER_CREATED_PENDING_EVENTS_KEYS", null) != null) {
                logDebug("CommonUtil", "There are pending user events to send to the server");
                sendPendingUserEvents(latestOrTempLocation, tempLocation, sharedPref,
                        trackerService, synchronousSendRequired);
            } else {
                logDebug("CommonUtil", "There are no pending user events to send to the server");
            }
            trackerService.sendPendingLocations(sharedPref, synchronousSendRequired);
        }
    }

    public static void logUserActivity(SharedPreferences sharePref, String event, String eventTime) {
        if (isCompletedStatus(event)) {
            if (event == null || !event.startsWith("completed:timer_photo")) {
                event = event.replaceAll(",", ";");
                String userActivityLogList = sharePref.getString(
                        "USER_ACTIVITY_LIST", "");

                String activityEntry = eventTime + ":" + event;
                if (!"".equals(userActivityLogList)) {
                    userActivityLogList = activityEntry + "," + userActivityLogList;
                } else {
                    userActivityLogList = activityEntry;
                }

                SharedPreferences.Editor editor = sharePref.edit();
                editor.putString("USER_ACTIVITY_LIST", userActivityLogList);
                editor.commit();
                Log.d("CommonUtil", "The complete ativity list is:" + userActivityLogList);
            }
        }
    }

    // Switches between the GPS and the play service location listener when no location arrived.
    public static synchronized void checkLocationListeners(TrackerService trackerService) {
        if (trackerService != null) {
            SharedPreferences sharedPref = trackerService.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
            boolean stopTracking = sharedPref.getBoolean("STOP_TRACKING", false);

            long timeNow = (new Date()).getTime();
            if ((timeNow - lastConnectivityCheck) >= 300000) {
                lastConnectivityCheck = timeNow;
                if (!stopTracking && !pingWithRetries(trackerService)) {
                }
            }

            if (stopTracking) {
                trackerService.registerPlayServiceLocationListener();
            }

            checkBatteryLevel(trackerService, trackerService);

            syncEvents(sharedPref, trackerService, false);

            long lastLocTime = sharedPref.getLong("LOCATION_UPDATE_TRIGGER_TIMING", -1);
            Date now = new Date();

            if (!trackerService.gpsStatusListenerInvoked) {
                long startTime = sharedPref.getLong("GPS_LOCATION_START_TIME", -1);
                if (startTime != -1 && trackerService.isTimeDiffMore(startTime, now,
                        Calendar.MILLISECOND, 5 * 1000)) {
                    trackerService.gpsStatusListenerInvoked = true;
                    logDebug("CommonUtil", "GPS Status listner could not get invoked hence registering it with playservice location listner");
                    trackerService.registerPlayServiceLocationListener();
                    return;
                }
            }

            if (sharedPref.getInt("LOCATION_INDEX_KEY", -1) == -1) {
                logDebug("CommonUtil", "It is for the first time after registration");
                trackerService.registerPlayServiceLocationListener();
            } else if (lastLocTime != -1) {
                boolean isLocationTriggerOld =
                        trackerService.isTimeDiffMore(lastLocTime, now,
                                Calendar.MILLISECOND, 90000);
                Boolean useGPS = trackerService.isCurrentLocationListenerGps();

                if (isLocationTriggerOld) {
                    try {
                        logDebug("CommonUtil", "It has been more then 90 sec of silence");
                        if (!useGPS && trackerService.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            trackerService.registerGpsLocationListener();
                        } else {
                            trackerService.registerPlayServiceLocationListener();
                        }
                    } catch (Exception ex) {
                        logDebug("CommonUtil", "GPS Invocation has failed so it is going back to register the play service");
                        trackerService.registerPlayServiceLocationListener();
                    }
                }
            }
        }
    }

    public static void logWarning(String tag, String message) {
        if (loggingEnabled) {
            if (!debugMode) {
                Log.w(tag, message);
            }
            writeLogLine("C", tag, message);
        }

    }

    public static boolean isMobileDataEnabled(Context context) {
        boolean result = true;
        if (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) != 1) {
            result = false;
        }
        logDebug("CommonUtil", "***********is mobile data allowed:****** " + result);
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveMode(Context context, SharedPreferences sharedPref) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isPowerSaveMode()) {
                    saveEvent(sharedPref, context.getString(R.string.POWER_SAVER_MODE_ON), true);
                }
                return (powerManager.isPowerSaveMode());
            } catch (Exception ex) {
            }
        }
        return false;
    }


    public static boolean isAlphanumeric(String str) {
        return str.matches("^[a-z0-9]*$");
    }

    public static TrackPoint getLatestLocation(SharedPreferences sharedPref) {
        TrackPoint trackPoint = null;
        String tpString = sharedPref.getString("LATEST_LOCATION", null);
        if (tpString != null)
            trackPoint = TrackPoint.parse(tpString);

        return trackPoint;
    }

    // Returns the device user agent and records it as an event.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static String getUserAgent(Context context, SharedPreferences sharedPref) {
        String userAgent;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(context);
                saveEvent(sharedPref, "successfully 0: "
                        + sanitizeUserAgent(userAgent.replaceAll(";", "##").replaceAll(",", "**")), true);
                return userAgent;
            }
        } catch (Exception ex) {
            return null;
        }
        try {
            Class<?> webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
            Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(Context.class,
                    Class.forName("android.webkit.WebViewClassic"));
            constructor.setAccessible(true);
            userAgent = (String) webSettingsClassicClass.getMethod("getUserAgentString")
                    .invoke(constructor.newInstance(context, null));
            saveEvent(sharedPref, "successfully 1: "
                    + sanitizeUserAgent(userAgent.replaceAll(";", "##").replaceAll(",", "**")), true);
        } catch (Exception ex) {
            try {
                userAgent = new WebView(context).getSettings().getUserAgentString();
                saveEvent(sharedPref, "successfully 2: "
                        + sanitizeUserAgent(userAgent.replaceAll(";", "##").replaceAll(",", "**")), true);
            } catch (Exception ex1) {
                userAgent = null;
            }
        }

        return userAgent;
    }

    public static String getMonitorStatus(Context context, boolean autostart) {

        if (!isPackageInstalled("com.halooway.monitor", context)) {
            monitorAppAvailable = false;
            monitorPromptShown = false;
        } else {
            monitorAppAvailable = true;
            if (autostart && !monitorPromptShown) {
                sendStartBroadcast(context);
                monitorPromptShown = true;
            }
        }

        String result = " : Monitor Fieldtrack " + context.getString(R.string.MONITOR_SERVICE_NOT_AVAILABLE, true);

        if (monitorAppAvailable) {
            result = " : Monitor Fieldtrack " + (context.getString(R.string.MONITOR_SERVICE_AVAILABLE, true));
        }

        return result;
    }

    public static void dismissActiveDialog() {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
                activeDialog = null;
            } catch (Exception ex) {
            }
        }
    }

    public static void showNoInternetAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Internet Not Available!");
        builder.setMessage("Device is not connected to the internet .Make sure mobile data or Wi-Fi is enabled.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(builder, activity);
    }

    public static void showLogoutDialog(final Activity host, final Activity finishing) {
        logDebug("CommonUtil", "inside logout");
        AlertDialog.Builder builder = new AlertDialog.Builder(finishing);
        SharedPreferences preferences = MainActivity.getSharedPref(finishing);
        final String serverAddress = preferences.getString("address_server", "");
        final String accountId = preferences.getString("USER_NAME", null);
        final String deviceId = preferences.getString("DEVICE_NAME", null);
        logDebug("CommonUtil", "The server address is; " + serverAddress);
        builder.setMessage("Are you sure that you want to Logout? After selecting OK, location tracking of this device will be completely stopped until Logging back in again.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                logDebug("CommonUtil", "checking server address");
                // The post is network work, so it runs off the main thread; the failure message,
                // if any, comes back to the main thread.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        if (!"".equals(serverAddress)) {
                            logDebug("CommonUtil", "server address is available");
                            String notificationId = deviceId + "_" + accountId;
                            String remoteUrl = serverAddress.trim() + "post_lead.php";
                            try {
                                JSONObject object = new JSONObject();
                                object.put("account_id", notificationId);
                                object.put("message", "logout");
                                logDebug("CommonUtil", "json objet construted");
                                String result = postJson(object, remoteUrl, finishing);
                                if (!"success".equals(result)) {
                                    logDebug("CommonUtil", "Logout Error occured: " + result);
                                    return "Logout failed(" + result + ")";
                                }
                            } catch (Exception ex) {
                                logDebug("CommonUtil", "Logout Error occured: " + ex.getMessage());
                                return "Logout failed(" + ex.getMessage() + ")";
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String failure) {
                        if (failure != null) {
                            showMessageDialog(host, failure);
                            return;
                        }
                        String toastMessage = host.getString(R.string.TRACKING_STOP_MSG);
                        stopTracking(host, toastMessage);
                        saveEvent(MainActivity.getSharedPref(host), "completed:logout:::", true);
                        dialog.dismiss();
                        finishing.finish();
                        openHomePage(host, 1);
                    }
                }.execute();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        showDialog(builder, host);
    }

    public synchronized static void deleteReminder(Context context, int reminderId) {

        ReminderDatabase rb = new ReminderDatabase(context);
        AlarmReceiver alarmReceiver = new AlarmReceiver();

        // Delete reminder with ID
        Reminder reminder = rb.getReminder(reminderId);
        rb.deleteReminder(reminder);
        alarmReceiver.cancel(context, reminderId);

        SharedPreferences sharedPreferences = MainActivity.getSharedPref(context);
        String taskName = CommonUtil.findReminderTaskId(sharedPreferences, "" + reminderId);
        if (taskName != null) {
            CommonUtil.saveEvent(sharedPreferences, "viewed:appointment deleted:" + reminder.getTitle(), true);
            CommonUtil.removeReminderTask(sharedPreferences, taskName, "" + reminderId);
        }
    }

    public static synchronized void saveReminderTask(
            SharedPreferences sharedPref, String taskName, String rid) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(taskName, rid);
        String taskIds = sharedPref.getString("remindertaskids", null);
        if (taskIds == null) {
            editor.putString("remindertaskids", taskName);
        } else if (!(";" + taskIds + ";").contains(";" + taskName + ";")) {
            editor.putString("remindertaskids", taskIds + ";" + taskName);
        }
        editor.commit();
    }

    public static void logInfo(String tag, String message) {
        if (loggingEnabled) {
            if (!debugMode) {
                Log.i(tag, message);
            }
            writeLogLine("I", tag, message);
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * sends a SOS message to the mobile number configured in service tab.
     *
     * @param context
     */
    @SuppressLint("ApplySharedPref")
    public static boolean sendSosAlert(Context context, String sosMessage) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);
        String sosMobileNumber = sharedPref.getString(
                "sosMobileNumber", null);

        boolean alertNotSent = false;

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !"nogpscheck".equals(sosMessage)) {

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("TEMP_LOCATION");
            editor.remove("LATEST_LOCATION");
            editor.commit();

            checkPlayServicesDialog((Activity) context, null, true, Boolean.valueOf(false));
            alertNotSent = true;
        }

        if (!alertNotSent) {

            if (sosMobileNumber != null && !sosMobileNumber.trim().equals("")) {

                if (sosMessage != null && "nogpscheck".equals(sosMessage.trim())) {
                    sosMessage = "";
                }

                sosMessage = MainActivity.getSOSMessage(sharedPref, sosMessage);

                String message = buildStatusMessageText(context, sharedPref, sosMessage);

                sendSmsMessage(sosMobileNumber, message, context);

            } else {
                // only a screen can show the dialog; the tracker service sends pending alerts too
                if (context instanceof Activity)
                    showNotifyMasterDialog((Activity) context);
                alertNotSent = true;
            }
        }
        return alertNotSent;
    }

    public static boolean isPendingEvent(String event) {
        return event != null && !event.startsWith("completed")
                && !event.startsWith("pending") && !event.startsWith("canceled")
                && !event.startsWith("rejected") && !event.startsWith("attendance")
                && !event.startsWith("received") && !event.startsWith("viewed")
                && !event.startsWith("GCM_REG_ID:");
    }

    public static TrackPoint getTempLocation(SharedPreferences sharedPref) {
        String tpString = sharedPref.getString("TEMP_LOCATION", null);
        TrackPoint trackPoint = null;

        if (tpString != null) {
            trackPoint = TrackPoint.parse(tpString);
        }

        boolean stopTracking = sharedPref.getBoolean("STOP_TRACKING", false);

        if (trackPoint == null && stopTracking) {
            tpString = sharedPref.getString("TEMP_LOCATION_BEFORE_SHUTDOWN",
                    null);
            if (tpString != null)
                trackPoint = TrackPoint.parse(tpString);
        }
        return trackPoint;
    }

    public static String getPhotoDirectory(Context context, boolean checkForWritePermission) {
        String photoDirPath = "";

        if (context == null || hasStoragePermission(context, checkForWritePermission)) {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File photoDir = new File(downloadsDirectory.getAbsolutePath() + "/photo_capture/");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            photoDirPath = photoDir.getAbsolutePath();
        }
        return photoDirPath;
    }

    // In debug mode the logcat output is written to the log file.
    public static void startLogcatCapture() {
        if (debugMode) {
            initLogFile();
            try {
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f" + logFile);
            } catch (IOException e) {
            }
        }

    }

    public static void showTaskSubmitted(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit");
        builder.setCancelable(false);
        builder.setMessage("Task submitted successfully! Upon internet availability, it may take up to a couple of minutes to reflect in the system.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openHomePage(activity, 2);
            }
        });
        showDialog(builder, activity);
    }

    public static void startTracking(Activity activity, Activity alternateActivity) {

        SharedPreferences sharedPref = activity.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);

        if (MainActivity.checkVariousPermissions(true, alternateActivity, true)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("STOP_TRACKING", false);
            editor.remove("TEMP_LOCATION");
            editor.remove("LATEST_LOCATION");
            editor.commit();
            CommonUtil.sendTrackingStartMessage(activity);
            // restart the tracker service
            CommonUtil.trackingRestarted = true;
            activity.stopService(new Intent(activity, TrackerService.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(new Intent(activity, TrackerService.class));
            } else {
                activity.startService(new Intent(activity, TrackerService.class));
            }
            CommonUtil.canTrack(activity, null, true, false, false);

            boolean isGpsEnabled = CommonUtil.isGpsEnabled(activity, (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
            if (!isGpsEnabled) {
                CommonUtil.sendGpsOffMessage(activity);
            }

            if (alternateActivity != null) {
                alternateActivity.finish();
            }
            CommonUtil.openHomePage(activity, 0);
        }
    }

    public static void sendGpsOffMessage(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, context.getString(R.string.GPS_SWITCHED_OFF_MSG), true);
        String mobileNumber = sharedPref.getString("masterMobileNumber", null);
        sendSmsMessage(mobileNumber, buildStatusMessage(context, sharedPref, R.string.GPS_SWITCHED_OFF_MSG), context);
    }

    public static void stopTracking(Context context, String errorMessage) {
        logDebug("CommonUtil", "Tracking stopped may be because of permission.");
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.eldador.tracker", Context.MODE_PRIVATE);
        if (!sharedPref.getBoolean("STOP_TRACKING", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            TrackPoint tempLocation = CommonUtil
                    .getTempLocation(sharedPref);

            if (tempLocation != null) {
                editor.remove("TEMP_LOCATION_BEFORE_SHUTDOWN");
                editor.putString("TEMP_LOCATION_BEFORE_SHUTDOWN",
                        tempLocation.toString());
            }
            editor.putBoolean("STOP_TRACKING", true);
            editor.commit();
            sendSmsAlert(context, errorMessage);
            if (!"".equals(errorMessage)) {
                showToast(context, errorMessage, Toast.LENGTH_LONG);
            }
        }
    }

    public static synchronized void removeReminderTask(
            SharedPreferences sharedPref, String name, String id) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(name);
        String taskIds = sharedPref.getString("remindertaskids", null);
        if (taskIds != null) {
            String[] tokens = taskIds.split(";");
            String finalTaskIds = null;
            for (int i = 0; i < tokens.length; i++) {
                if (!name.equals(tokens[i])) {
                    if (finalTaskIds == null) {
                        finalTaskIds = tokens[i];
                    } else {
                        finalTaskIds = finalTaskIds + ";" + tokens[i];
                    }
                }
            }
            if (finalTaskIds != null)
                editor.putString("remindertaskids", finalTaskIds);
        }
        editor.commit();
    }

    public static void logDebug(String tag, String message) {
        if (loggingEnabled) {
            if (!debugMode) {
                Log.d(tag, message);
            }
            writeLogLine("D", tag, message);
        }
    }

    public static boolean isCompletedStatus(String event) {
        return event != null && (event.startsWith("completed") || event.startsWith("pending") ||
                event.startsWith("canceled") || event.startsWith("rejected") ||
                event.startsWith("attendance") || event.startsWith("received") ||
                event.startsWith("viewed"));
    }

    public static TrackPoint getCurrentLocation(SharedPreferences sharePref) {
        TrackPoint trackPoint = getTempLocation(sharePref);
        if (trackPoint == null) {
            trackPoint = getLatestLocation(sharePref);
            return trackPoint;
        } else {
            return trackPoint;
        }
    }

    public static void logHardwareInfo() {
        String versionRelease = Build.VERSION.RELEASE;
        String board = Build.BOARD;
        String bootLoader = Build.BOOTLOADER;
        String brand = Build.BRAND;
        String cpuabi = Build.CPU_ABI;
        String cpuabi2 = Build.CPU_ABI2;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String fingerprint = Build.FINGERPRINT;
        String hardware = Build.HARDWARE;
        String host = Build.HOST;
        String id = Build.ID;
        String manifacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String radio = Build.RADIO;
        String tags = Build.TAGS;
        String type = Build.TYPE;
        String user = Build.USER;
        logDebug("CommonUtil", "HardwareInfo ANDROID:" + versionRelease);
        logDebug("CommonUtil", "HardwareInfo BOARD:" + board);
        logDebug("CommonUtil", "HardwareInfo BOOTLOADER:" + bootLoader);
        logDebug("CommonUtil", "HardwareInfo BRAND:" + brand);
        logDebug("CommonUtil", "HardwareInfo CPU_ABI:" + cpuabi);
        logDebug("CommonUtil", "HardwareInfo CPU_ABI2:" + cpuabi2);
        logDebug("CommonUtil", "HardwareInfo DEVICE:" + device);
        logDebug("CommonUtil", "HardwareInfo DISPLAY:" + display);
        logDebug("CommonUtil", "HardwareInfo FINGERPRINT:" + fingerprint);
        logDebug("CommonUtil", "HardwareInfo HARDWARE:" + hardware);
        logDebug("CommonUtil", "HardwareInfo HOST:" + host);
        logDebug("CommonUtil", "HardwareInfo ID:" + id);
        logDebug("CommonUtil", "HardwareInfo MANUFACTURER:" + manifacturer);
        logDebug("CommonUtil", "HardwareInfo MODEL:" + model);
        logDebug("CommonUtil", "HardwareInfo PRODUCT:" + product);
        logDebug("CommonUtil", "HardwareInfo RADIO:" + radio);
        logDebug("CommonUtil", "HardwareInfo TAGS:" + tags);
        logDebug("CommonUtil", "HardwareInfo TYPE:" + type);
        logDebug("CommonUtil", "HardwareInfo USER:" + user);
    }

    public static void showTaskSubmitFailed(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("Internet is not available to submit the task.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(builder, activity);
    }

    public static void sendTrackingStartMessage(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, context.getString(R.string.TRACKING_START_MSG), true);
        String mobileNumber = sharedPref.getString("masterMobileNumber", null);
        sendSmsMessage(mobileNumber, buildStatusMessage(context, sharedPref, R.string.TRACKING_START_MSG), context);
    }

    public static void syncAccount(final Context context, final boolean registerGcm) {
        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
                if (registerGcm) {
                    registerGcm(context, true);
                }
                String accountId = sharedPref.getString("USER_NAME", null);
                String deviceId = sharedPref.getString("DEVICE_NAME", null);
                new UdpBasedProtocol().sendRegistration(accountId, deviceId);
                return null;
            }
        };
        updateTask.execute(null, null, null);
    }

    public static boolean hasPermission(Context context, String value) {
        return ContextCompat.checkSelfPermission(context, value) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEvent(String value) {
        return isCompletedStatus(value) || (value != null && value.contains("Info: Mobile device GPS location"));
    }

    public static String sanitizeUserAgent(String value) {
        value = value.replace(":", "/");
        value = value.replace(",", "/");
        value = value.replace(";", "/");
        return value;
    }

    public static void rebootDevice() {
        Process process = null;
        Runtime r = Runtime.getRuntime();
        OutputStreamWriter osw = null;

        try {
            process = r.exec("su");
            osw = new OutputStreamWriter(process.getOutputStream());
            osw.write("/system/bin/reboot");
            osw.flush();
            osw.close();
        } catch (IOException e) {
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                }
            }
        }

        try {
            if (process != null) {
                process.waitFor();
            }
        } catch (InterruptedException e) {
        }

        if (process != null && process.exitValue() != 0) {
        }
    }

    public static void showProjectMismatch(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("Project Name on Task and Project Name for which the Form is filled are different.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder, activity);
    }

    public static void notifyGpsOn(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("TEMP_LOCATION");
        editor.remove("LATEST_LOCATION");
        editor.commit();

        saveEvent(sharedPref, context.getString(R.string.GPS_SWITCHED_ON_MSG), true);
        String mobileNumber = sharedPref.getString("masterMobileNumber", null);
        sendSmsMessage(mobileNumber, buildStatusMessage(context, sharedPref, R.string.GPS_SWITCHED_ON_MSG), context);
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // Records the stored FCM id, or registers with GCM and stores the new id when none is stored.
    public static void registerGcm(Context context, boolean forceRegistration) {
        if (forceRegistration) {
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "com.eldador.tracker", Context.MODE_PRIVATE);
                String regId = sharedPref.getString("GCM_REG_ID_FCM", "");
                if (regId != null && !"".equals(regId.trim())) {
                    saveEvent(sharedPref, "GCM_REG_ID:" + regId, true);
                } else {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    logDebug("CommonUtil", "The sender id is YOUR_GCM_SENDER_ID");
                    String newRegId = gcm.register("YOUR_GCM_SENDER_ID");
                    if (newRegId != null && !"".equals(newRegId.trim())) {
                        String trimmedRegId = newRegId.trim();
                        saveEvent(sharedPref, "GCM_REG_ID:" + trimmedRegId, true);
                        if (!trimmedRegId.equals(sharedPref.getString("GCM_REG_ID_GCM", ""))) {
                            SharedPreferences.Editor editor = sharedPref
                                    .edit();
                            editor.putString("GCM_REG_ID_GCM", trimmedRegId);
                            editor.commit();
                            logDebug("CommonUtil", "The gcm reg key is updated");
                        }
                    }
                }
            } catch (Exception ex) {
                logDebug("CommonUtil", "Exception occured and the device is not registered");
                ex.printStackTrace();
            }
        }
    }

    public static Element parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }

        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()))
                .getDocumentElement();
    }

    public static void showModificationDenied(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("Task modification is not allowed, press the Reset button, select desired task from the list again and submit.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(builder, activity);
    }

    public static void pauseForSync(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, context.getString(R.string.SERVICE_STOP_MSG), false);
        try {
            Thread.sleep(1000);
            logDebug("CommonUtil", "sendPendingLocations : halt for few millisec before insert another event.");
        } catch (InterruptedException e) {
        }
    }

    public static boolean getLocationReady() {
        return locationReady;
    }

    public static boolean hasStoragePermission(Context context, boolean showAlert) {
        boolean hasPermission = false;
        if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (showAlert) {
                SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
                saveEvent(sharedPref, context.getString(R.string.PERMISSION_WRITE_LOG), true);
                showToast(context, context.getString(R.string.PERMISSION_WRITE_LOG), Toast.LENGTH_LONG);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    public static String currentTimestamp() {
        String timeStamp = "";
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            timeStamp = sdf.format(calendar.getTime());
        } catch (Exception ex) {
        }
        return timeStamp;
    }

    public static void showClientLocationRequired(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("This form can be submitted only at client location.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder, activity);
    }

    public static void logDeviceInfo(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        String serviceStartMessage = Build.MODEL + "#" + Build.HARDWARE;
        String apkVersion = " ";
        try {
            apkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }

        if (serviceStartMessage == null) {
            serviceStartMessage = "the device: " + apkVersion;
        } else {
            serviceStartMessage = serviceStartMessage + ": " + apkVersion;
        }

        saveEvent(sharedPref, "Info: For " + serviceStartMessage + " " + context.getString(R.string.SERVICE_START_MSG), true);
    }

    public static int getNotificationIcon() {
        int notificationIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIcon = R.drawable.logo32;
        } else {
            notificationIcon = R.drawable.logo32old;
        }
        return notificationIcon;
    }

    public static void showCoordinatesInvalid(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("The selected task does not have customer's location coordinates in the expected format.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder, activity);
    }

    public static void sendDeviceShutdown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        saveEvent(sharedPref, context.getString(R.string.DEVICE_SHUTDOWN_MSG), false);
        sendServiceCommand(sharedPref, context, "device_restart");
        String mobileNumber = sharedPref.getString("masterMobileNumber", null);

        synchronized (CommonUtil.class) {
            sendSmsMessage(mobileNumber, buildStatusMessage(context, sharedPref, R.string.DEVICE_SHUTDOWN_MSG), context);
        }
    }

    private static void initLogFile() {
        if (logFile == null) {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDirectory.exists()) {
                downloadsDirectory.mkdirs();
            }
            logFile = new File(downloadsDirectory, "AndroidGPSTracking.log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                }
            }
            Log.i("LOGFILE", logFile.getAbsolutePath());
        }
    }

    public static void showTaskFormRequired(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("This form can be submitted only after selecting the task from the list.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder, activity);
    }

    public static void openTaskForm(Context context) {
        dismissActiveDialog();
        SharedPreferences sharedPref = MainActivity.getSharedPref(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("form_status", "");
        editor.commit();
        Intent intent = new Intent(context, TaskFormGenerator.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showFormRequired(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Task Submit Failed!");
        builder.setCancelable(false);
        builder.setMessage("The selected task can be submitted only after filling the form.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder, activity);
    }

    public static void openAppCenter(Context context) {
        dismissActiveDialog();
        Intent intent = new Intent(context, AppCenter.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showAttendanceSubmitted(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Attendance Submit");
        builder.setMessage("Attendance submitted successfully! Upon internet availability, it may take up to a couple of minutes to reflect in the system.");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        openHomePage(activity, 2);
                    }
                });

        showDialog(builder, activity);
    }

    public static boolean isInternetAvailable(Context context) {
        return CommonUtil.hasInternet(context);
    }

    public static void showImageCreditOver(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Taking Picture Not Allowed!");
        builder.setMessage("Image upload credit is over for this account, kindly recharge image upload credit before this feature can be used!!");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(builder, activity);
    }

    // Up to three attempts to reach the server.
    public static boolean hasInternet(Context context) {
        return checkInternetAccess(context) ||
                checkInternetAccess(context) || checkInternetAccess(context);
    }

    public static void showMonitorInstallDialog(final Activity activity) {
        dismissActiveDialog();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fieldtrack");
            builder.setMessage("It is required to install the Monitor App(Monitor Fieldtrack) from Play Store before this app can be used. This Monitor App is supporting app to main app(Fieldtrack) and doesn't have any UI and no configuration required. Just install and open it once.");

            builder.setPositiveButton("Install Now",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            CommonUtil.openPlayStore(activity, "com.halooway.monitor");
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            CommonUtil.activeDialog = CommonUtil.showDialog(builder, activity);
        }
    }

    public static boolean checkInternetAccess(Context context) {

        boolean availability;
        logDebug("CommonUtil", "Checking for internet availability");

        try {
            logDebug("CommonUtil", "checking for Internet availablilty");
            int result = new ServerPingThread().probe(2000);
            availability = true;
            if (result == Integer.MIN_VALUE) {
                logDebug("CommonUtil", "Internet  not available and timed out");
                availability = false;
            }

            if (availability) {
                logDebug("CommonUtil", "internet is available");
            }
        } catch (Exception io) {
            logDebug("CommonUtil", "Internet  not available");
            availability = false;
        }

        return availability;
    }

    public static void showAutoStartDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Auto-Start Permission");
        builder.setCancelable(false);
        builder.setMessage("Enable Auto-Start permissions for Fieldtrack and Monitor Fieldtrack");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        try {
                            AutoStartManager.getInstance().openAutoStartSettings(activity);
                        } catch (Exception ex) {

                        }
                    }
                });

        showDialog(builder, activity);
    }

    public static boolean pingInternet(Context context) {

        boolean availability;
        logDebug("CommonUtil", "Pinging for internet availability");

        try {
            logDebug("CommonUtil", "Pinging for Internet availablilty");
            int result = new InternetPingThread().probe(2000);
            availability = true;
            if (result == Integer.MIN_VALUE) {
                logDebug("CommonUtil", "Ping Internet not available and timed out");
                availability = false;
            }
            if (availability) {
                logDebug("CommonUtil", "Ping internet is available");
            }
        } catch (Exception io) {
            logDebug("CommonUtil", "Ping Internet not available");
            availability = false;
        }

        return availability;
    }

    public static boolean pingWithRetries(Context context) {

        boolean reachable = pingInternet(context);
        if (reachable) return true;

        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        reachable = pingInternet(context);

        if (reachable) return true;

        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        reachable = pingInternet(context);

        return reachable;
    }

    public static boolean isBoosterEnabled(Context context) {
        return context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE)
                .getBoolean("BOOSTER_ENABLED", false);
    }

    public static void startServiceViaActivity(Context context) {
        CommonUtil.sendStartBroadcast(context);
        try {
            logError("CommonUtil", "service is not running and going to start it via activity route");
            Intent activityIntent = new Intent();
            activityIntent.putExtra("origin_from", "main_service");
            activityIntent.setClassName("com.halooway.monitor", "com.eldador.tracker.ui.MainActivity");
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        } catch (Exception ex) {
            logError("CommonUtil", "activity start route failed");
        }
    }

    public static void sendStartBroadcast(Context context) {
        logError("CommonUtil", "service is not running and going to start it");
        Intent broadcastIntent = new Intent("com.eldador.intent.action.GENERIC_MONITOR");
        broadcastIntent.putExtra("origin_from", "main_service");
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.setPackage("com.halooway.monitor");
        broadcastIntent.setComponent(new ComponentName("com.halooway.monitor", "com.eldador.tracker.receiver.GenericReceiver"));
        context.sendBroadcast(broadcastIntent);
    }

    public static NotificationCompat.Builder buildNotification(Context context) {
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel must exist before anything is posted to it
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("com.eldador.gps.tracker.ftm-01", context.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
            notificationBuilder = new NotificationCompat.Builder(
                    context, "com.eldador.gps.tracker.ftm-01");
        } else {
            notificationBuilder = new NotificationCompat
                    .Builder(context);
        }
        return notificationBuilder;
    }

    // Removes reminders whose task is no longer in the pending task list.
    public synchronized static void resendPendingReminders(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        ReminderDatabase db = new ReminderDatabase(context);
        List<Reminder> reminders = db.getAllReminders();

        if (!reminders.isEmpty()) {
            String pendingTaskList = sharedPreferences.getString("PENDING_TASK_LIST", "");
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            for (int n = 0; n < reminders.size(); n++) {
                Reminder reminder = reminders.get(n);
                String taskId = findReminderTaskId(sharedPreferences, "" + reminder.getId());
                if (taskId != null && !("," + pendingTaskList + ",").contains(":" + taskId + ",")) {
                    alarmReceiver.cancel(context, reminder.getId());
                    removeReminderTask(sharedPreferences, taskId, "" + reminder.getId());
                    db.deleteReminder(reminder);
                }
            }
        }
    }

    // Moves reminders that are more than 30 minutes overdue to the next day.
    public synchronized static void rescheduleReminders(Context context) {
        List<Reminder> reminders = new ReminderDatabase(context).getAllReminders();

        if (!reminders.isEmpty()) {
            SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            for (int n = 0; n < reminders.size(); n++) {
                try {
                    Reminder reminder = reminders.get(n);
                    Date date = dFormat.parse(reminder.getDate() + " " + reminder.getTime());
                    Calendar calendar = Calendar.getInstance();
                    long currentTime = calendar.getTimeInMillis();
                    calendar.setTime(date);

                    long reminderInMillis = calendar.getTimeInMillis();

                    if (currentTime > (reminderInMillis + 1000 * 60 * 30)) {
                        Calendar nextCalendar = Calendar.getInstance();
                        nextCalendar.setTimeInMillis(reminderInMillis + 1000 * 60 * 60 * 24);
                        String[] nextDateTime = dFormat.format(nextCalendar.getTime()).split(" ");
                        String nextDate = nextDateTime[0];
                        String time = nextDateTime[1];
                        ReminderEditActivity.editReminder(context, reminder, nextCalendar.getTimeInMillis() - 1000 * 60 * 30,
                                reminder.getTitle(), nextDate, time, "true", Integer.toString(10), "Minute",
                                "true", 0, 0, 0, 0, 0);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public static PendingIntent buildAlarmIntent(Context context) {
        PendingIntent pendingIntent;
        if (context != null) {
            Intent alarmIntent = new Intent(context, GenericReceiver.class);
            alarmIntent.setAction("com.eldador.intent.action.ALARM_RECEIVER");
            alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        return pendingIntent;
    }

}
