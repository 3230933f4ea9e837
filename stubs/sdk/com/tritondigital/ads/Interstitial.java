// Stand-in for the Triton Digital SDK's Interstitial (not served by any registry): load(adRequest) shows a blank ad, that is it
// reports the ad shown and then closed, on the main thread.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Interstitial {
    private static final String TAG = "Interstitial";

    public interface InterstitialListener {
        void onInterstitialShown(Interstitial interstitial);

        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int errorCode);
    }

    public final Context _context;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public InterstitialListener _listener;

    public Interstitial(Context context) {
        _context = context;
    }

    public void setListener(InterstitialListener listener) {
        _listener = listener;
    }

    /** @param adRequest the ad request URL built by AdRequestBuilder */
    public void load(String adRequest) {
        Log.d(TAG, "load " + adRequest);
        _handler.post(() -> {
            if (_listener != null) {
                _listener.onInterstitialShown(this);
            }
            if (_listener != null) {
                _listener.onInterstitialClosed(this);
            }
        });
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }
}
