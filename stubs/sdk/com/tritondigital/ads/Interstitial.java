// Stand-in for the Triton Digital SDK's Interstitial (not served by any registry): load(adRequest) asks the ad server for the
// VAST of the request; when it holds an ad, a blank ad is shown, that is it reports the ad shown and then closed, otherwise
// an error (1 no ad, 2 the request failed), on the main thread.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        new Thread(() -> {
            int error;
            try {
                error = fetch(adRequest).contains("<MediaFile") ? 0 : 1;
            } catch (IOException e) {
                Log.e(TAG, "load " + adRequest + " failed: " + e);
                error = 2;
            }
            int errorCode = error;
            _handler.post(() -> {
                if (_listener != null && errorCode != 0) {
                    _listener.onInterstitialError(this, errorCode);
                    return;
                }
                if (_listener != null) {
                    _listener.onInterstitialShown(this);
                }
                if (_listener != null) {
                    _listener.onInterstitialClosed(this);
                }
            });
        }).start();
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    public void release() {
        _handler.removeCallbacksAndMessages(null);
        _listener = null;
    }
}
