// Stand-in for Firebase messaging's RemoteMessage (host service of the phone), under the member
// names the app calls: a() the message's data map, b() its notification (null when it has none),
// whose a() is the title.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String a() {
            return title;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> a() {
        return data;
    }

    public Notification b() {
        return notification;
    }
}
