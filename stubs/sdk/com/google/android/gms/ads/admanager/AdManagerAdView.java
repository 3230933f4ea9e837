// Stand-in for the Google Mobile Ads SDK's AdManagerAdView (play-services-ads, not served by any registry here): a FrameLayout that
// loads a blank ad and calls the listener's onAdLoaded on the main thread.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends FrameLayout {
    private static final String TAG = "AdManagerAdView";

    public final Handler _handler = new Handler(Looper.getMainLooper());
    public AdSize[] _adSizes;
    public String _adUnitId;
    public AdListener _adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
        _adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        Log.d(TAG, "load blank ad for " + _adUnitId + ", targeting " + request._customTargeting);
        _handler.post(() -> {
            if (_adListener != null) {
                _adListener.onAdLoaded();
            }
        });
    }

    /** Nothing plays in a blank ad, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        _handler.removeCallbacksAndMessages(null);
        _adListener = null;
    }
}
