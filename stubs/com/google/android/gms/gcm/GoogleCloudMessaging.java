// Stand-in for the old Google Cloud Messaging client (host service of the phone): register(sender)
// returns this app's registration id, the same one on every call of the process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private static final String registrationId = "gcm-" + UUID.randomUUID();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored and no IOException is ever thrown, unlike GCM, which
        // registers over the network.
        return registrationId;
    }
}
