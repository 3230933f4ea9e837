package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.data.SplashAdSettings;

/**
 * The rules of the launch (splash) ad of the config's settings: whether it has something to show, whether it may be
 * shown now (Wi-Fi only, at most once in limitHours), and when it was last shown.
 */
public final class AdUtil {

    private static final String TAG = "AdUtil";
    static final String PREFERENCES = "settings";
    static final String KEY_SPLASH_AD_SHOWN = "com.quavaren.wallaby.SPLASH_AD_SHOWN";

    private AdUtil() {
    }

    /** Whether the splash ad has an ad unit, a video or an image to show. */
    public static boolean hasSplashAdContent(SplashAdSettings splashAd) {
        SplashAdSettings.InternalSettings settings = splashAd == null ? null : splashAd.settings;
        return settings != null && (!TextUtils.isEmpty(settings.adUnit) || !TextUtils.isEmpty(settings.videoLink)
                || !TextUtils.isEmpty(settings.imageLink));
    }

    /** Whether the splash ad is to be shown now. */
    public static boolean shouldShowSplashAd(Context context, SplashAdSettings splashAd) {
        if (!hasSplashAdContent(splashAd)) {
            return false;
        }
        if (splashAd.isWifiOnly() && !isOnWifi(context)) {
            Log.d(TAG, "splash ad is for Wi-Fi only");
            return false;
        }
        if (splashAd.limitHours > 0) {
            long shown = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getLong(KEY_SPLASH_AD_SHOWN, 0);
            long elapsed = System.currentTimeMillis() - shown;
            if (elapsed >= 0 && elapsed < splashAd.limitHours * 3600000L) {
                Log.d(TAG, "splash ad shown " + elapsed / 60000 + " minutes ago, limit " + splashAd.limitHours + " hours");
                return false;
            }
        }
        return true;
    }

    /** Records that the splash ad has been shown, for its limitHours. */
    public static void setSplashAdShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putLong(KEY_SPLASH_AD_SHOWN, System.currentTimeMillis()).apply();
    }

    public static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
