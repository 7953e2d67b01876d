package com.quickblox.messages;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the QuickBlox Android SDK 2.x push subscription call (com.quickblox.messages.QBMessages),
 * which is not served here. Push delivery is not rebuilt: a subscription for a registration id is
 * taken and answered at once; without a registration id it fails, as the SDK does.
 */
public class QBMessages {

    public static void subscribeToPushNotificationsTask(String registrationId, String deviceId,
                                                        QBEnvironment environment,
                                                        QBEntityCallbackImpl<ArrayList<QBSubscription>> callback) {
        if (registrationId == null || registrationId.isEmpty()) {
            callback.onError(Collections.singletonList("registration id is missing"));
        } else {
            ArrayList<QBSubscription> subscriptions = new ArrayList<>();
            subscriptions.add(new QBSubscription());
            callback.onSuccess(subscriptions, new Bundle());
        }
    }
}
