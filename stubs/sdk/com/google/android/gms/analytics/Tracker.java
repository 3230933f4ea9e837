// Stand-in for Google Analytics for Android's Tracker (play-services-analytics, not served by any registry here): logs each hit with
// android.util.Log unless the app opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    public final GoogleAnalytics _analytics;
    public final String _trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        if (!_analytics._appOptOut) {
            Log.d(TAG, _trackingId + " hit " + hit);
        }
    }
}
