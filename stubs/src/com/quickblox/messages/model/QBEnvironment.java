package com.quickblox.messages.model;

/**
 * Stand-in for the QuickBlox Android SDK 2.x push environment (com.quickblox.messages.model.QBEnvironment),
 * which is not served here.
 */
public enum QBEnvironment {
    PRODUCTION
}
