// Stand-in for Google Analytics for Android's GoogleAnalytics (play-services-analytics, not served by any registry here): makes
// Trackers and holds the app opt-out.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    static GoogleAnalytics _instance;

    public boolean _appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
    }
}
