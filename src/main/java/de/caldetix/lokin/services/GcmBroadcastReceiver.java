package de.caldetix.lokin.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.caldetix.lokin.helpers.NotificationHelper;

/**
 * Receives the pushes of the push service (GCM) and hands their extras to NotificationHelper,
 * which shows them as notifications. The service's other messages (deleted or failed messages)
 * are not shown.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
        if (extras != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            NotificationHelper.processNotification(context.getApplicationContext(), extras);
        }
    }
}
