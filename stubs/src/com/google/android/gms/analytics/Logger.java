// Stand-in for Google Play services analytics, com.google.android.gms.analytics.Logger (not served here).
package com.google.android.gms.analytics;

/**
 * The analytics log, of which the app only sets the level.
 */
public interface Logger {

    void setLogLevel(int level);
}
