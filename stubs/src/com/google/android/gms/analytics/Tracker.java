// Stand-in for Google Play services analytics, com.google.android.gms.analytics.Tracker (not served here).
// Analytics is not rebuilt: the tracker takes its settings and the hits and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes the settings of one tracking id and the hits built by {@link HitBuilders}.
 */
public class Tracker {

    Tracker(String trackingId) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setAnonymizeIp(boolean anonymize) {
    }

    public void setAppVersion(String version) {
    }

    public void setScreenName(String screenName) {
    }

    /** Takes the hit; nothing is sent. */
    public void send(Map<String, String> params) {
    }
}
