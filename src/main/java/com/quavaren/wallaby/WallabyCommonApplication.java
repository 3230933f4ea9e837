/*
 * Sets up the Facebook SDK and the configured push library when the process starts, and holds
 * app-wide objects: the config, feed items passed between screens, and network clients made on
 * first use. The Volley queue is built on the single OkHttp client and the image loader on that
 * queue. Push calls check the provider before touching the push library.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.push.Jacapush;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

/**
 * The app: holds the config that the main activity fetched, the shared network clients, and the push provider that the
 * settings name (R.string.push_provider), started at launch with the app key of R.string.jacapush_app_key.
 */
public class WallabyCommonApplication extends Application implements VolleyProvider, PushManagerInterface,
        AdvertisingIdInterface {

    private static final String TAG = "WallabyCommonApplication";

    /**
     * Null until assigned elsewhere; nothing here sets it.
     */
    public AppConfig appConfig;
    /** Feed items handed from a feed list to AudioFeedActivity */
    public ArrayList<FeedItem> _audioRssFeedItems;
    public OkHttpClient _okHttpClient;
    public RequestQueue _requestQueue;
    public ImageLoader _imageLoader;
    public String _advertisingId;
    public PushProvider _pushProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // what the Facebook SDK's init provider of the merged manifest does, on the settings' app and domain
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.setFacebookDomain(getString(R.string.facebook_domain));
        FacebookSdk.sdkInitialize(this);
        // The resource must name a PushProvider constant exactly; any other text makes valueOf
        // throw IllegalArgumentException and start-up fails.
        _pushProvider = PushProvider.valueOf(getString(R.string.push_provider));
        if (_pushProvider == PushProvider.JACAPUSH) {
            // what the androidx.startup provider of the merged manifest does, once a process
            if (!WorkManager.isInitialized()) {
                WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
            }
            Jacapush.initialize(this, getString(R.string.jacapush_app_key));
        }
    }

    public OkHttpClient getOkHttpClient() {
        // Made on first use and then reused by later calls.
        if (_okHttpClient == null) {
            _okHttpClient = new OkHttpClient();
        }
        return _okHttpClient;
    }

    @Override
    public RequestQueue getRequestQueue() {
        if (_requestQueue == null) {
            // Built on getOkHttpClient, so the queue and other callers share one client.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, getOkHttpClient());
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Uses the shared image cache from QuavaRenVolley together with this app's queue.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // False for any other provider, without calling the push library.
        return _pushProvider == PushProvider.JACAPUSH && Jacapush.getInstance().isEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enable) {
        Log.d(TAG, "setPushMessagingEnabled " + enable);
        // For other providers the call is only logged.
        if (_pushProvider == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(enable);
        }
    }

    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info idInfo) {
        // The id is kept only when ad tracking isn't limited; a null or limited info clears it to
        // null.
        _advertisingId = idInfo == null || idInfo.isLimitAdTrackingEnabled() ? null : idInfo.getId();
    }

    @Override
    public String getAdvertisingId() {
        return _advertisingId;
    }
}
