package com.eldador.remindme;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

// Sets and cancels the alarm of a reminder; when the alarm fires, shows the reminder's title.
public class AlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_REMINDER_ID = "Reminder_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_REMINDER_ID, -1);
        Reminder reminder = new ReminderDatabase(context).getReminder(id);
        CommonUtil.logInfo("AlarmReceiver", "reminder alarm " + id);
        if (reminder == null) {
            return;
        }

        Intent listIntent = new Intent(context, MainActivity.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, listIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = CommonUtil.buildNotification(context);
        builder.setSmallIcon(CommonUtil.getNotificationIcon())
                .setContentTitle(context.getString(R.string.reminder_notification_title))
                .setContentText(reminder.getTitle())
                .setTicker(reminder.getTitle())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        manager.notify(id, builder.build());
    }

    // Sets the alarm of the reminder at alarmTime; it repeats every repeatMillis when that is above 0.
    public void setAlarm(Context context, long alarmTime, int id, long repeatMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildIntent(context, id);
        if (repeatMillis > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, repeatMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    public void cancel(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildIntent(context, id);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent buildIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_REMINDER_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
