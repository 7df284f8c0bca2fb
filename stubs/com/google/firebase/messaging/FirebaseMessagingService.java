// Stand-in for Firebase messaging's service (host service of the phone). The messaging client starts
// it with an intent: action com.google.firebase.MESSAGING_EVENT whose string extras are the message
// (the data pairs, plus the client's own keys: "from", "google.*", "gcm.*", "collapse_key",
// "message_type"; a notification's title is "gcm.notification.title"), or action
// com.google.firebase.messaging.NEW_TOKEN with extra "token". As on the phone, each start is handled
// on a background thread: the message goes to onMessageReceived, a new token to onNewToken; then the
// service stops itself on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-messaging");
        thread.setDaemon(true);
        return thread;
    });

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            public void run() {
                try {
                    handle(intent);
                } finally {
                    main.post(new Runnable() {
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        Map<String, String> data = new HashMap<>();
        String title = null;
        boolean hasNotification = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                    hasNotification = true;
                    if (key.equals("gcm.notification.title")) {
                        title = String.valueOf(value);
                    }
                } else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                        && !key.equals("collapse_key") && !key.equals("message_type")
                        && value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        onMessageReceived(new RemoteMessage(data, hasNotification ? new RemoteMessage.Notification(title) : null));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
