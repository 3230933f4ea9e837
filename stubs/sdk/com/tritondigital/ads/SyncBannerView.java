// Stand-in for the Triton Digital SDK's SyncBannerView (not served by any registry): the banner synchronised with the stream's ad cue
// points; loadCuePoint loads a blank banner and reports it loaded, a null cue point clears the banner.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebView;

public class SyncBannerView extends BannerView {
    private static final String TAG = "SyncBannerView";

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadCuePoint(Bundle cuePoint) {
        if (cuePoint == null) {
            Log.d(TAG, "clear");
            if (l != null) {
                l.loadUrl("about:blank");
            }
            if (_listener != null) {
                _listener.onBannerCleared(this);
            }
            return;
        }
        if (l == null) {
            l = new WebView(getContext());
            addView(l, new LayoutParams(dp(_width), dp(_height), Gravity.CENTER));
        }
        Log.d(TAG, "load blank banner " + _width + "x" + _height);
        l.loadUrl("about:blank");
        // a blank banner has nothing to wait for: reported loaded on the main thread, as the SDK reports
        post(() -> {
            if (_listener != null) {
                _listener.onBannerLoaded(this);
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
