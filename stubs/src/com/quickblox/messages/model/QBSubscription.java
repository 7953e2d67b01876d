package com.quickblox.messages.model;

/**
 * Stand-in for the QuickBlox Android SDK 2.x push subscription (com.quickblox.messages.model.QBSubscription),
 * which is not served here; the app uses it as a type only.
 */
public class QBSubscription {
}
