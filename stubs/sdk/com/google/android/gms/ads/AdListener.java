// Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads, not served by any registry here): ad view callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
