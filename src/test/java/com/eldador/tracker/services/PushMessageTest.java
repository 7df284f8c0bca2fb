/*
 * Tests GCMIntentService as the messaging client starts it. message builds a MESSAGING_EVENT
 * intent carrying a sender, a message id and any key/value pairs, and deliver starts the service
 * through Robolectric and polls until it stops itself. Results are read back from the shadow
 * NotificationManager, from shared preferences (searched by hasEvent), from the shadow
 * AlarmManager and from the posts and commands the server records. The tests fix the order in
 * which notification text is chosen, how task ids become notification ids and extras,
 * acknowledgement of predictive-dial tasks, control messages and storage of a new token.
 */
package com.eldador.tracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.StandInServerTest;
import com.eldador.tracker.ui.MainActivity;
import com.eldador.tracker.util.TaskFormGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;


/** Push messages as the messaging client hands them to GCMIntentService (a MESSAGING_EVENT start). */
@RunWith(LegacyHttpClientRunner.class)
public class PushMessageTest extends StandInServerTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.eldador.tracker", 0);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the pairs two at a time as key then value, so message("body", "hello") adds
     * body=hello; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Intent message(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890").putExtra("google.message_id", "0:1%abc");
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /** Starts the service with the intent, as Android does, and waits until it has stopped itself. */
    static void deliver(Intent intent) throws InterruptedException {
        // create then startCommand(0, 1) follows the platform's order: onCreate, then
        // onStartCommand with start id 1.
        ShadowService service = shadowOf(Robolectric.buildService(GCMIntentService.class, intent)
                .create().startCommand(0, 1).get());
        // Each round sleeps 5 ms and idles the main looper so posted work can run; after 1000
        // rounds (at least 5 s) the loop gives up and the assert below fails.
        for (int i = 0; i < 1000 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("message handled", service.isStoppedBySelf());
    }

    private void register(String account, String device) {
        prefs.edit().putString("USER_NAME", account).putString("DEVICE_NAME", device).commit();
    }

    /**
     * Every stored value is scanned, not one key, so text counts wherever the event log keeps it;
     * String.valueOf also turns non-string values into text.
     */
    private boolean hasEvent(String text) {
        for (Object value : prefs.getAll().values()) {
            if (String.valueOf(value).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private Intent opens(Notification n) {
        // The saved intent of the notification's contentIntent gives the component it opens and
        // its extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void plainMessageShowsFieldlinkNotificationOpeningTheApp() throws Exception {
        deliver(message("body", "hello"));

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Fieldlink", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void taskMessagesOpenTheTaskUnderItsId() throws Exception {
        // A draft form status is set first; after the task messages it must be cleared to the
        // empty string.
        prefs.edit().putString("form_status", "draft").commit();
        // Three tag forms: "#123" gives id 123, "(#45)" gives 45, and "#12a" is not all digits.
        deliver(message("body", "New task #123: fix pump"));
        deliver(message("body", "Reply (#45) ok"));
        deliver(message("body", "New task #12a: check valve"));

        assertEquals("", prefs.getString("form_status", null));
        Notification task = shadowOf(notifications).getNotification(123);
        assertEquals(TaskFormGenerator.class.getName(), opens(task).getComponent().getClassName());
        assertEquals("123", opens(task).getStringExtra("task_id"));
        assertEquals("45", opens(shadowOf(notifications).getNotification(45)).getStringExtra("task_id"));
        for (StatusBarNotification sbn : notifications.getActiveNotifications()) {
            if ("12a".equals(opens(sbn.getNotification()).getStringExtra("task_id"))) {
                // For the non-numeric tag the id must not be its leading digits 12.
                assertNotEquals(12, sbn.getId());
                // The id must lie within 60000 of the current time cast to int, so it comes from
                // the clock.
                assertTrue(Math.abs(sbn.getId() - (int) System.currentTimeMillis()) < 60000);
            }
        }
        // Three distinct ids mean no notification replaced another.
        assertEquals(3, notifications.getActiveNotifications().length);
    }

    @Test
    public void predictiveDialTaskIsAcknowledgedToTheLeadServer() throws Exception {
        register("acme", "dev1");
        // Registering on the server as well makes it accept the acknowledgement; the refused case
        // registers only locally.
        server.register("acme", "dev1");
        prefs.edit().putString("address_server", "http://tracker.example:8080/crm/").commit();
        // Recording the size first means only the post caused by this message is read.
        int before = server.leadPosts.size();

        // The lead id is the last "$$" token before the "(#7)" tag; the post's account_id joins
        // device and account as "dev1_acme".
        deliver(message("message", "Supervisor Message**New task predictive_dial $$Ravi $$L42 (#7)"));

        String post = server.leadPosts.get(before);
        assertTrue(post, post.contains("\"account_id\":\"dev1_acme\"") && post.contains("\"lead_id\":\"L42\"")
                && post.contains("\"message\":\"task_received\""));
        assertTrue(hasEvent("received::Supervisor Message**New task predictive_dial"));
        assertTrue(!hasEvent("Task acknowledgement failed"));
    }

    @Test
    public void refusedAcknowledgementIsLogged() throws Exception {
        // The account exists only on this phone, and the lower-case text below must still be
        // recognised as a predictive-dial task.
        register("nobody", "dev9");
        prefs.edit().putString("address_server", "http://tracker.example:8080/crm/").commit();

        deliver(message("body", "supervisor message**new task predictive_dial $$L1 (#8)"));

        assertTrue(hasEvent("Task acknowledgement failed"));
        assertTrue(hasEvent("(unknown account)"));
    }

    @Test
    public void controlMessagesSetTheAlarmAndAskServerToStartService() throws Exception {
        register("acme", "dev1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each of the three control texts must have the same effect.
        for (String control : new String[]{"start service", "open app now", "Device Rebooted"}) {
            // Commands are cleared per round so get(0) below is this message's command.
            server.commands.clear();
            deliver(message("message", control));

            // Control messages show no notification.
            assertEquals(0, shadowOf(notifications).size());
            // taken off the list: each message must set it again
            assertEquals("com.eldador.intent.action.ALARM_RECEIVER",
                    shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
            // The server command arrives asynchronously, so this waits up to 400 rounds of 10 ms.
            for (int i = 0; i < 400 && server.commands.isEmpty(); i++) {
                Thread.sleep(10);
            }
            // The command names the action, then the account and the device, separated by colons.
            assertEquals("start_service:acme:dev1", server.commands.get(0));
        }
    }

    @Test
    public void newTokenIsStoredAndLogged() throws Exception {
        // A NEW_TOKEN start carries only the token, none of the message extras.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-42"));

        assertEquals("tok-42", prefs.getString("GCM_REG_ID_FCM", null));
        assertTrue(hasEvent("GCM_REG_ID:tok-42"));
    }

    @Test
    public void textIsBodyThenTitleThenMessageThenTheWholeData() throws Exception {
        // Each case drops the field that won in the previous one: body, then title, then message,
        // then none of them.
        String[][] cases = {
                {"body", "b", "title", "t", "message", "m"},
                {"title", "t", "message", "m"},
                {"message", "m"},
                {"site", "x"},
        };
        // With no text field the whole data map is shown; the from and message-id extras do not
        // appear in it.
        String[] shown = {"b", "t", "m", "{site=x}"};
        for (int i = 0; i < cases.length; i++) {
            // Cancelling first makes get(0) this case's notification.
            notifications.cancelAll();
            deliver(message(cases[i]));
            Notification n = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(shown[i], n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
