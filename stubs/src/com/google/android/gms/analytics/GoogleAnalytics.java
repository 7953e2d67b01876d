// Stand-in for Google Play services analytics, com.google.android.gms.analytics.GoogleAnalytics (not served here).
// Analytics is not rebuilt: the trackers it makes take the hits and send them nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The app's analytics instance, which makes {@link Tracker}s.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger() {
        private int mLogLevel;

        @Override
        public void setLogLevel(int level) {
            mLogLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Logger getLogger() {
        return mLogger;
    }
}
