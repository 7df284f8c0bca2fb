package com.eldador.remindme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldador.tracker.util.CommonUtil;
import com.eldador.tracker.util.HomePage;
import com.halooway.tracker.R;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;


// The jobs of the reminders, each from its start; task syncs fetch the pending tasks from the stand-in.
@RunWith(LegacyHttpClientRunner.class)
public class ReminderJobsTest extends StandInServerTest {
    static final long MINUTE = 60 * 1000L;
    static String taskId;

    Application app;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.eldador.tracker", 0);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs.edit().putString("USER_NAME", "acme").putString("DEVICE_NAME", "van7").commit();
        server.tasks.clear();
        taskId = server.addTask("acme", "van7", "Visit shop", "").id;
    }

    // a deadline in whole seconds, as a push carries it
    static long deadline(long fromNow) {
        return (System.currentTimeMillis() + fromNow) / 1000 * 1000;
    }

    static String format(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millis));
    }

    String push(String text, long deadline, String taskId) {
        return CommonUtil.applyScheduledReminder(app, prefs, text + "@$@$" + deadline / 1000, taskId);
    }

    List<Reminder> stored() {
        return new ReminderDatabase(app).getAllReminders();
    }

    @Test
    public void deadlineSetsReminderHalfAnHourBeforeAndSameTaskMovesIt() {
        long due = deadline(120 * MINUTE);
        assertEquals("Visit the shop.Reminder is set and task must start by " + format(due),
                push("Visit the shop", due, taskId));

        Reminder reminder = stored().get(0);
        assertTrue(reminder.getTitle(), reminder.getTitle().startsWith("Visit shop")
                && reminder.getTitle().endsWith("(#" + taskId + ")"));
        assertEquals(format(due), reminder.getDate() + " " + reminder.getTime());
        assertEquals("" + reminder.getId(), prefs.getString(taskId, null));
        assertEquals(due - 30 * MINUTE, alarms.getNextScheduledAlarm().getTriggerAtMs());

        long later = deadline(300 * MINUTE);
        push("Moved", later, taskId);
        assertEquals(1, stored().size());
        assertEquals(format(later), stored().get(0).getDate() + " " + stored().get(0).getTime());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(later - 30 * MINUTE, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void appointmentButtonListsStoredReminders() throws Exception {
        push("Visit the shop", deadline(120 * MINUTE), taskId);
        server.addTask("acme", "van7", "Call back", "");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();

        home.findViewById(R.id.appointment).performClick();
        // the task sync runs off the main thread; the list opens after it
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, CommonUtil.pendingTasks.length);

        MainActivity list = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ListView view = (ListView) list.findViewById(R.id.reminderList);
        assertEquals(1, view.getAdapter().getCount());
        View row = view.getAdapter().getView(0, null, view);
        Reminder reminder = stored().get(0);
        assertEquals(reminder.getTitle(), ((TextView) row.findViewById(android.R.id.text1)).getText());
        assertEquals(reminder.getDate() + " " + reminder.getTime(),
                ((TextView) row.findViewById(android.R.id.text2)).getText());
        assertEquals(View.GONE, list.findViewById(R.id.noReminderText).getVisibility());
    }

    @Test
    public void deletingFromTheListRemovesReminderAlarmAndTaskLink() {
        push("Visit the shop", deadline(120 * MINUTE), taskId);
        String title = stored().get(0).getTitle();
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.reminderList);

        view.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(stored().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(prefs.getString(taskId, null));
        assertTrue(prefs.getAll().containsValue("viewed:appointment deleted:" + title));
        assertEquals(0, view.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.noReminderText).getVisibility());
    }

    @Test
    public void taskSyncDropsReminderOfTaskNoLongerPending() {
        push("Visit the shop", deadline(120 * MINUTE), taskId);
        server.addTask("acme", "van7", "Call back", "");
        server.tasks.remove(server.task(taskId));

        CommonUtil.syncPendingTasks(app, null);

        assertTrue(stored().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(prefs.getString(taskId, null));
    }

    @Test
    public void firedAlarmNotifiesTitle() throws Exception {
        push("Visit the shop", deadline(120 * MINUTE), taskId);
        String title = stored().get(0).getTitle();
        PendingIntent operation = alarms.getNextScheduledAlarm().operation;

        operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, stored().size());
    }
}
