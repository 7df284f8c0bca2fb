/*
 * Turns incoming Firebase data messages into app behaviour. onMessageReceived picks one text field
 * and hands it to showNotification. That method reschedules the repeating alarm for control
 * strings, and posts a notification for any other text. When the text names a task, tapping the
 * notification opens the task form for that task. Supervisor task messages that mention predictive
 * dialling are acknowledged to the configured server. Message handling and token storage both
 * share state with the rest of the app through SharedPreferences.
 */
package com.eldador.tracker.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.eldador.tracker.ui.MainActivity;
import com.eldador.tracker.util.CommonUtil;
import com.eldador.tracker.util.TaskFormGenerator;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    public static int defaultNotificationId = 1000;
    private static String logTag="FCMMessagingService";

    /**
     * Assigned inside showNotification just before it is used, so it holds nothing until the first
     * non-control message arrives.
     */
    NotificationManager notificationManager;

    private void showNotification(String msg) {
        // These exact strings are wake-up signals rather than user text. They only re-arm the
        // alarm, and no notification is shown.
        if ("Device Rebooted".equals(msg) ||"start service".equals(msg) ||"open app now".equals(msg)) {

            CommonUtil.logError(logTag, "FCM is called with message: " + msg);
            CommonUtil.scheduleRepeatingAlarm(true,this);


        } else {

            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);

            int notificationId = 0;
            NotificationCompat.Builder builder = CommonUtil.buildNotification(this);

            // The notification body is set from the raw message, so line breaks still show. The
            // copy below is flattened only for matching and parsing.
            builder.setSmallIcon(CommonUtil.getNotificationIcon())
                    .setOngoing(false)
                    .setContentTitle("Fieldlink")
                    .setTicker("Fieldlink")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg);
            // Java's . does not match line terminators, so a multi-line message would fail the
            // matches() test. That is why CR and LF are turned into spaces first.
            if (msg != null) {
                msg = msg.replaceAll("\n", " ");
                msg = msg.replaceAll("\r", " ");
            }
            String taskId="";
            String taskMessage="";
            // For example, "New task #42: Fix pump" splits on # and then on : to give 42. "Ann
            // replied (#17) ok" splits on (# and then on ) to give 17.
            if ((msg != null && msg.matches(".*\\(#\\d+\\).*")) || (msg.startsWith("New task #"))) {
                CommonUtil.logInfo(logTag, "The messaage received is: " + msg);
                String[] taskIdSplit = {};
                //for new task
                if (msg.startsWith("New task #")) {
                    taskIdSplit = msg.split("#", 0)[1].split(":", 0);
                    CommonUtil.logInfo(logTag, "The task id new task: " + taskIdSplit[0]);
                //For new comment
                } else {
                    taskIdSplit = msg.split("\\(#", 0)[1].split("\\)", 0);
                    CommonUtil.logInfo(logTag, "The task id new comment: " + taskIdSplit[0]);
                }

                // Clears form_status before the task form is launched from this notification.
                SharedPreferences sharedPref = MainActivity.getSharedPref(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("form_status", "");
                editor.commit();
                Intent intent = new Intent(this, TaskFormGenerator.class);

                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK, on
                // API 11+, drops any existing task so the form opens fresh.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("task_id", taskIdSplit[0].trim());
                taskId = taskIdSplit[0].trim();
                // From here on, msg is whatever applyScheduledReminder returns. The later
                // supervisor and predictive-dial checks test that returned text.
                msg = CommonUtil.applyScheduledReminder(this,sharedPref, msg, taskId);
                // Used as the PendingIntent request code. Intents that differ only in extras count
                // as equal, so a fresh code stops an older pending intent with another task_id
                // from being reused.
                notificationId = (int) (System.currentTimeMillis() & 0xFFFFFFF);
                // Supervisor messages are passed on to the task screen and recorded
                if (msg!=null && msg.toLowerCase().startsWith("supervisor message**")) {
                    taskMessage=CommonUtil.sanitizeUserAgent(msg);
                    intent.putExtra("task_message",taskMessage);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

                    CommonUtil.saveEvent(sharedPref, "received::"+taskMessage, true);
                }
                appPendingIntent = PendingIntent.getActivity(this, notificationId,
                        intent, 0);
            }
            builder.setContentIntent(appPendingIntent);

            SharedPreferences sharedPref = MainActivity.getSharedPref(this);
            // The default ID comes from the truncated clock. When the task ID parses as an int, it
            // is used instead, so a later message for task 42 replaces task 42's earlier
            // notification. A non-numeric ID such as "12a" keeps the clock-based ID.
            notificationId = (int) System.currentTimeMillis();
            if (!"".equals(taskId)) {
                try{
                    notificationId = Integer.parseInt(taskId);
                } catch (Exception e){
                    CommonUtil.logDebug(logTag,"the exception is:"+e.getMessage());
                }
            }

            notificationManager.notify(notificationId,builder.build());
            CommonUtil.logDebug(logTag,"the notification id is:"+notificationId);
            //Acknowledge a received predictive-dial task to the server
            String address = sharedPref.getString("address_server", "");
            // Needs a server address and a message that contains predictive_dial and starts with
            // "supervisor message**new task", ignoring case.
            if (!"".equals(address) &&  msg.contains("predictive_dial") && msg.toLowerCase().startsWith("supervisor message**new task")) {
                // For example, "Supervisor message**New task $$ 555 (#17) predictive_dial" gives
                // the text before (#. Its last $$ segment, trimmed, is the lead ID 555.
                String newMessageSplit[]=msg.split("\\(#",-1);
                String leadIDWithAgentName[]  = newMessageSplit[0].split("\\$\\$",-1);
                String leadID = leadIDWithAgentName[leadIDWithAgentName.length-1].trim();
                String agentName =  sharedPref.getString("USER_NAME", null);
                String account_id = sharedPref.getString("DEVICE_NAME", null) + "_" + agentName;
                // The script name is appended straight to the stored address, so the address must
                // already end with its path separator.
                String serverURLNewLead = address.trim() + "post_lead.php";
                JSONObject jsonObject = new JSONObject();
                try{

                        jsonObject.put("account_id", account_id);
                        jsonObject.put("lead_id", leadID);
                        jsonObject.put("message", "task_received");
                        String response=CommonUtil.postJson(jsonObject, serverURLNewLead,this);
                        // Any reply other than the exact string success counts as a failure. It is
                        // recorded as an event and shown to the user, the same way a thrown
                        // exception is handled below.
                        if (!"success".equals(response)) {
                            CommonUtil.saveEvent(sharedPref, "received::Task acknowledgement failed-"+taskMessage+"("+response+")", true);
                            CommonUtil.showToast(this,"Task received acknowledgement to the server failed("+response+")",Toast.LENGTH_LONG);
                        }

                }catch(Exception e){
                    CommonUtil.saveEvent(sharedPref, "received::Task acknowledgement failed-"+taskMessage+"("+e.getMessage()+")", true);
                    CommonUtil.showToast(this, "Task received acknowledgement to the server failed("+e.getMessage()+")",Toast.LENGTH_LONG);
                }
            }
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Runs before the message is inspected, so every incoming push also checks that the app's
        // background service is running.
        CommonUtil.ensureServiceRunning(this, true, false, false);
        CommonUtil.logInfo(logTag, "FCM on message is called");
        if (remoteMessage.getNotification() != null) {
            remoteMessage.getNotification().getTitle();
        }

        String title = null;
        String body = null;
        String message =null;
        if ( remoteMessage.getData() != null) {
             title = remoteMessage.getData().get("title");
             body = remoteMessage.getData().get("body");
            message = remoteMessage.getData().get("message");
        }

        // Fields are tried in order: body, then title, then message, then the whole data map as
        // text. showNotification gets exactly one string.
        if (body != null) {
           showNotification(body);
        } else if (title != null) {
            showNotification(title);
        } else if (message != null) {
            showNotification(message);
        } else if (remoteMessage.getData() != null) {
            showNotification(remoteMessage.getData().toString());
        } else {
            showNotification("notification service not working");
        }
    }

    /**
     * Stores the new FCM registration id.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Saves the token under GCM_REG_ID_FCM and also records it as an event.
        SharedPreferences sharedPreferences = getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("GCM_REG_ID_FCM",token);
        editor.commit();
        CommonUtil.saveEvent(sharedPreferences, "GCM_REG_ID:"+token, true);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Also runs the service check when the messaging service is first created, not only when a
        // message arrives.
        CommonUtil.ensureServiceRunning(this, true, false, false);
    }

}
