package com.eldador.remindme;

import android.content.Context;

// Adds reminders. Nothing opens this as a screen: the app adds reminders through addReminder.
public class ReminderAddActivity {

    /**
     * Stores a reminder and sets its alarm at alarmTime; returns the reminder's id.
     * When repeat is "true" the alarm repeats every repeatNo repeatType ("Minute", "Hour" or "Day");
     * it is set only when active is "true". The callers give the alarm in milliseconds and pass
     * year, month, day, hour and minute as 0: they are not used.
     */
    public static long addReminder(Context context, long alarmTime, String title, String date, String time,
                                   String repeat, String repeatNo, String repeatType, String active,
                                   int year, int month, int day, int hour, int minute) {
        int id = new ReminderDatabase(context).addReminder(title, date, time);
        if ("true".equals(active)) {
            new AlarmReceiver().setAlarm(context, alarmTime, id, repeatMillis(repeat, repeatNo, repeatType));
        }
        return id;
    }

    static long repeatMillis(String repeat, String repeatNo, String repeatType) {
        if (!"true".equals(repeat)) {
            return 0;
        }
        long unit = 60 * 1000L;
        if ("Hour".equals(repeatType)) {
            unit = 60 * 60 * 1000L;
        } else if ("Day".equals(repeatType)) {
            unit = 24 * 60 * 60 * 1000L;
        }
        return Integer.parseInt(repeatNo) * unit;
    }
}
