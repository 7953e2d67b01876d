// Stand-in for Google Play services gcm, com.google.android.gms.gcm.GoogleCloudMessaging (not served here).
// Push is not rebuilt: registering gives a registration id made on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the app for push messages of a sender.
 */
public class GoogleCloudMessaging {

    /** The message type of a push message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Returns a new registration id for the senders. */
    public String register(String... senderIds) throws IOException {
        return "APA91-" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The type of a message the service delivered: its "message_type" extra, a push message without one. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
