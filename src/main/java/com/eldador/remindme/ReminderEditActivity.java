package com.eldador.remindme;

import android.content.Context;

// Edits reminders. Nothing opens this as a screen: the app edits reminders through editReminder.
public class ReminderEditActivity {

    /**
     * Updates the reminder's title, date and time and moves its alarm to alarmTime; the other
     * parameters mean what they mean to ReminderAddActivity.addReminder.
     */
    public static void editReminder(Context context, Reminder reminder, long alarmTime, String title,
                                    String date, String time, String repeat, String repeatNo,
                                    String repeatType, String active,
                                    int year, int month, int day, int hour, int minute) {
        new ReminderDatabase(context).updateReminder(reminder.getId(), title, date, time);
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.cancel(context, reminder.getId());
        if ("true".equals(active)) {
            alarmReceiver.setAlarm(context, alarmTime, reminder.getId(),
                    ReminderAddActivity.repeatMillis(repeat, repeatNo, repeatType));
        }
    }
}
