package com.eldador.remindme;

import static com.eldador.remindme.ReminderJobsTest.MINUTE;
import static com.eldador.remindme.ReminderJobsTest.format;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;

// The rules the reminder jobs rest on: the 10-digit deadline, the 30-minute rules, the task links.
@RunWith(LegacyHttpClientRunner.class)
public class ReminderRulesTest {

    Application app;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;
    ReminderDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.eldador.tracker", 0);
        prefs.edit().putString("PENDING_TASK_LIST_WITH_DESC", "Visit shop:42").commit();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        db = new ReminderDatabase(app);
    }

    String apply(String text, String taskId) {
        return CommonUtil.applyScheduledReminder(app, prefs, text, taskId);
    }

    @Test
    public void onlyTenDigitEpochAfterMarkerIsADeadline() {
        long future = (System.currentTimeMillis() + 120 * MINUTE) / 1000;
        assertEquals("Call@$@$" + future / 10, apply("Call@$@$" + future / 10, "42"));
        assertEquals("Call@$@$" + future + "1", apply("Call@$@$" + future + "1", "42"));
        assertEquals("Call@$@$12345abcde", apply("Call@$@$12345abcde", "42"));
        assertEquals("Call " + future, apply("Call " + future, "42"));
        assertTrue(db.getAllReminders().isEmpty());
    }

    @Test
    public void pastDeadlineOrUnknownTaskSetsNoReminder() {
        long past = System.currentTimeMillis() / 1000 - 60;
        long future = past + 7200;
        assertEquals("Call", apply("Call@$@$" + past, "42"));
        assertEquals("Call", apply("Call@$@$" + future, "99"));
        assertTrue(db.getAllReminders().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void taskLinkToAVanishedReminderGetsANewReminder() {
        CommonUtil.saveReminderTask(prefs, "42", "7");
        apply("Call@$@$" + (System.currentTimeMillis() / 1000 + 7200), "42");

        Reminder reminder = db.getAllReminders().get(0);
        assertEquals("" + reminder.getId(), prefs.getString("42", null));
        // the alarm repeats every 10 minutes from half an hour before the deadline
        assertEquals(10 * MINUTE, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void reminderMoreThanHalfAnHourOverdueMovesToNextDay() throws Exception {
        SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String[] late = format(System.currentTimeMillis() - 40 * MINUTE).split(" ");
        String[] recent = format(System.currentTimeMillis() - 20 * MINUTE).split(" ");
        ReminderAddActivity.addReminder(app, 0, "late", late[0], late[1], "true", "10", "Minute", "true", 0, 0, 0, 0, 0);
        ReminderAddActivity.addReminder(app, 0, "recent", recent[0], recent[1], "true", "10", "Minute", "true", 0, 0, 0, 0, 0);

        CommonUtil.rescheduleReminders(app);

        long nextDay = dFormat.parse(late[0] + " " + late[1]).getTime() + 24 * 60 * MINUTE;
        Reminder moved = db.getAllReminders().get(0);
        assertEquals(format(nextDay), moved.getDate() + " " + moved.getTime());
        assertEquals(recent[0] + " " + recent[1],
                db.getAllReminders().get(1).getDate() + " " + db.getAllReminders().get(1).getTime());
        assertEquals(nextDay - 30 * MINUTE, alarms.getScheduledAlarms().get(1).getTriggerAtMs());
    }

    @Test
    public void taskLinksMatchWholeTaskIds() {
        CommonUtil.saveReminderTask(prefs, "42", "1");
        CommonUtil.saveReminderTask(prefs, "4", "2");
        assertEquals("4", CommonUtil.findReminderTaskId(prefs, "2"));

        CommonUtil.removeReminderTask(prefs, "42", "1");
        assertNull(CommonUtil.findReminderTaskId(prefs, "1"));
        assertEquals("4", CommonUtil.findReminderTaskId(prefs, "2"));
    }

    @Test
    public void reminderStaysOnlyWhileItsOwnTaskIdIsPending() {
        int kept = (int) ReminderAddActivity.addReminder(app, 0, "a", "01/01/2030", "10:00", "true", "10", "Minute", "true", 0, 0, 0, 0, 0);
        int dropped = (int) ReminderAddActivity.addReminder(app, 0, "b", "01/01/2030", "10:00", "true", "10", "Minute", "true", 0, 0, 0, 0, 0);
        CommonUtil.saveReminderTask(prefs, "7", "" + kept);
        CommonUtil.saveReminderTask(prefs, "42", "" + dropped);
        prefs.edit().putString("PENDING_TASK_LIST", "Visit shop:142,Call back:7").commit();

        CommonUtil.resendPendingReminders(app);

        assertEquals(1, db.getAllReminders().size());
        assertEquals(kept, db.getAllReminders().get(0).getId());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmOfADeletedReminderNotifiesNothing() {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("Reminder_ID", 5));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
