/*
 * Tests the keep-alive alarm end to end under Robolectric. fireAlarm schedules the repeating alarm
 * through CommonUtil, takes it off the shadow AlarmManager, sends its PendingIntent and idles the
 * main looper so the broadcast is handled. It then checks that a JobScheduler job for
 * AlarmJobIntentService was queued and calls onHandleWork itself with the fired intent. With a
 * registered device the handling must set the alarm again, start TrackerService and log an alert;
 * without one, no alarm is left and nothing starts.
 */
package com.eldador.tracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.util.CommonUtil;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


/** The keep-alive loop: the repeating alarm fires into GenericReceiver, which enqueues AlarmJobIntentService. */
@RunWith(LegacyHttpClientRunner.class)
public class AlarmJobTest extends StandInServerTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps each service's JobScheduler in a static map: drop the previous test's
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is read through reflection with get(null).
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarm, then runs the job that the receiver enqueued, as JobScheduler would. */
    private void fireAlarm() throws Exception {
        // Scheduling first guarantees an alarm exists to fire, whatever an earlier test left.
        CommonUtil.scheduleRepeatingAlarm(true, app);
        // getNextScheduledAlarm removes the alarm, so a later peekNextScheduledAlarm sees only an
        // alarm set while the work was handled.
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;  // taken off the list
        // The intent is read before send so the same intent can be handed to onHandleWork, because
        // nothing here runs the queued job.
        Intent fired = shadowOf(alarm).getSavedIntent();
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) throws when the receiver enqueued no job, so a missing enqueue fails here rather
        // than at the later asserts.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(AlarmJobIntentService.class.getName(), job.getService().getClassName());
        // Runs the work synchronously on the test thread; its results are visible as soon as this
        // returns.
        Robolectric.buildService(AlarmJobIntentService.class).create().get().onHandleWork(fired);
    }

    @Test
    public void alarmReschedulesItselfAndRestartsTheService() throws Exception {
        // Only USER_NAME and DEVICE_NAME mark the device as registered; the other test omits both.
        app.getSharedPreferences("com.eldador.tracker", 0).edit()
                .putString("USER_NAME", "acme").putString("DEVICE_NAME", "dev1").commit();

        fireAlarm();

        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertEquals("com.eldador.intent.action.ALARM_RECEIVER", shadowOf(next.operation).getSavedIntent().getAction());
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // The empty default makes a missing alert list fail the contains check.
        assertTrue(app.getSharedPreferences("com.eldador.tracker", 0).getString("DEVICE_ALERTS_LIST", "")
                .contains("Alert: the phone let the tracking service stop; it was started again."));
    }

    @Test
    public void unregisteredDeviceHasItsAlarmCancelled() throws Exception {
        fireAlarm();

        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
