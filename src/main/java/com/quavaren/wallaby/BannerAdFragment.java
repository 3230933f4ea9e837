/*
 * Shows one banner ad inside a FrameLayout built in code, with the ad view chosen by the feature's
 * provider. GOOGLE gets an AdManagerAdView, any other non-null provider gets a script-enabled
 * WebView, and no provider leaves the container hidden. loadAd runs once the view exists. Each
 * finished load (banner success or failure, or WebView page finished) schedules the next reload
 * through one shared runnable on the main handler. onPause and onDestroyView cancel that runnable,
 * so no reload fires while the fragment is paused or gone. Taps on web ads are sent by openAdLink
 * to an in-app fragment or an outside activity.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Locale;
import java.util.Map;

/**
 * A banner ad of the BANNER_AD feature. The GOOGLE provider shows an ad manager banner: provider_settings gives
 * "ad_unit_id", "ad_size" ("300, 250", "320, 320" or else a 320x50 banner, as the player's banners) and
 * "custom_targeting" (an object of key/value pairs). The web providers (OPEN_X, LIVE_247) load the ad tag at
 * provider_settings "url" in a WebView, whose clicks open the ad's link. The ad reloads every refresh_rate seconds
 * when that is set; height (dp) fixes the banner's height.
 */
public class BannerAdFragment extends Fragment {

    private static final String TAG = "BannerAdFragment";

    /**
     * Read from the arguments in onAttach, which throws if it is missing, so later methods treat
     * it as non-null.
     */
    public BannerAd _feature;
    public FeatureSupportInterface _featureSupport;
    /**
     * Optional: set only when the host implements EventTrackerInterface, and ad clicks are logged
     * only then.
     */
    public EventTrackerInterface _eventTracker;
    public FrameLayout _container;
    public AdManagerAdView _adView;
    public WebView _webView;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in loadAd, scheduleRefresh, onPause and
     * onDestroyView cancels exactly the pending reload.
     */
    public final Runnable _refreshRunnable = this::loadAd;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host has to implement FeatureSupportInterface; the exception thrown here names the
        // context.
        try {
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface");
        }
        if (context instanceof EventTrackerInterface) {
            _eventTracker = (EventTrackerInterface) context;
        }
        Bundle args = getArguments();
        _feature = args != null ? args.getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.feature");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        _container = new FrameLayout(context);
        FeatureColors colors = _feature._colors;
        _container.setBackgroundColor(colors._background);
        // Height in dp converted to pixels, for example 50 dp at density 2.0 gives 100 px; zero or
        // a negative value means wrap content.
        int height = _feature._height > 0
                ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _feature._height,
                getResources().getDisplayMetrics()))
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        _container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (_feature._adProvider == BannerAd.AdProvider.GOOGLE) {
            _adView = new AdManagerAdView(context);
            _adView.setAdUnitId(getProviderSetting("ad_unit_id"));
            String size = getProviderSetting("ad_size");
            // Exact string match including the comma and space; any other value, null included,
            // gives the standard banner size.
            if ("300, 250".equals(size)) {
                _adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            } else if ("320, 320".equals(size)) {
                _adView.setAdSizes(new AdSize(320, 320));
            } else {
                _adView.setAdSizes(AdSize.BANNER);
            }
            _adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Banner loaded for " + _feature._name);
                    // Ad callbacks can arrive after onDestroyView has nulled _container, hence the
                    // check.
                    if (_container != null) {
                        _container.setVisibility(View.VISIBLE);
                    }
                    // A reload is scheduled after success and failure alike, so a failed banner is
                    // retried at the refresh rate.
                    scheduleRefresh();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.w(TAG, "Banner failed for " + _feature._name + ": " + error.getMessage());
                    // With a fixed height the container keeps its space in the layout; with wrap
                    // content it is hidden until a later load succeeds.
                    if (_container != null && _feature._height <= 0) {
                        _container.setVisibility(View.GONE);
                    }
                    scheduleRefresh();
                }
            });
            _container.addView(_adView, adParams);
        } else if (_feature._adProvider != null) {
            _webView = new WebView(context);
            _webView.setBackgroundColor(Color.TRANSPARENT);
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every navigation from the ad page, redirects included, is cancelled by
                    // returning true and treated as a click.
                    openAdLink(request.getUrl().toString());
                    return true;
                }

                // The deprecated String overload covers WebView versions that call it instead of
                // the request overload.
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openAdLink(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The refresh timer starts when the ad page finishes loading.
                    scheduleRefresh();
                }
            });
            // The WebView fills a fixed-height container and wraps its content otherwise.
            _container.addView(_webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            Log.e(TAG, "Banner ad feature " + _feature._name + " has no known provider");
            // No view is added, so loadAd does nothing because both ad fields stay null.
            _container.setVisibility(View.GONE);
        }
        return _container;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load happens here; onResume only schedules reloads.
        loadAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_adView != null) {
            _adView.resume();
        }
        if (_webView != null) {
            _webView.onResume();
        }
        // Restarts the reload timer that onPause cancelled; with no refresh rate this only clears
        // callbacks.
        scheduleRefresh();
    }

    @Override
    public void onPause() {
        _handler.removeCallbacks(_refreshRunnable);
        if (_adView != null) {
            _adView.pause();
        }
        if (_webView != null) {
            _webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        _handler.removeCallbacks(_refreshRunnable);
        if (_adView != null) {
            // Fields are nulled after destroy so that later lifecycle calls and loadAd skip the
            // destroyed views.
            _adView.destroy();
            _adView = null;
        }
        if (_webView != null) {
            _webView.destroy();
            _webView = null;
        }
        _container = null;
        super.onDestroyView();
    }

    public String getProviderSetting(String name) {
        JsonObject settings = _feature._providerSettings;
        // Returns null when the feature has no provider_settings.
        return settings != null ? Feature.getSettingString(settings, name) : null;
    }

    /** Loads (or reloads) the banner. */
    public void loadAd() {
        // Cancels any pending reload so that a direct call is not followed by a second load
        // shortly after.
        _handler.removeCallbacks(_refreshRunnable);
        if (_adView != null) {
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            JsonObject settings = _feature._providerSettings;
            JsonObject targeting = settings != null ? Feature.getSettingsObject(settings, "custom_targeting") : null;
            if (targeting != null) {
                for (Map.Entry<String, JsonElement> entry : targeting.entrySet()) {
                    // Only primitive values (string, number, boolean) are sent, as strings;
                    // objects, arrays and JSON null are skipped.
                    if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                        builder.addCustomTargeting(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            _adView.loadAd(builder.build());
        } else if (_webView != null) {
            String url = getProviderSetting("url");
            if (!TextUtils.isEmpty(url)) {
                _webView.loadUrl(url);
            } else {
                Log.e(TAG, "Banner ad feature " + _feature._name + " has no ad url");
            }
        }
    }

    /** Reloads the banner after the refresh rate, if the feature sets one, while the banner is shown. */
    public void scheduleRefresh() {
        _handler.removeCallbacks(_refreshRunnable);
        // Example: a refresh rate of 30 posts the reload after 30000 ms; the isResumed check keeps
        // a late load callback from posting while paused.
        if (_feature._refreshRate > 0 && isResumed()) {
            _handler.postDelayed(_refreshRunnable, _feature._refreshRate * 1000L);
        }
    }

    /** Opens the link of a tapped web banner, in the app or outside it as the feature's content display says. */
    public void openAdLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (_eventTracker != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.AD_CLICK, _feature._name);
        }
        Feature.DetailDisplayType displayType = _feature._contentDisplayType;
        // Opens in the app only for display types other than EXTERNAL and for links starting with
        // "http" in any case; other schemes go to startActivity.
        if (displayType != null && displayType != Feature.DetailDisplayType.EXTERNAL
                && url.toLowerCase(Locale.US).startsWith("http")) {
            FeatureColors colors = _feature._colors;
            _featureSupport.showFeatureContentFragment(this, displayType,
                    WebLinkFragment.newInstance(colors._background, colors._foreground, url));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the link, an alert dialog is shown instead.
            AlertDialogFragment.newInstance(0, R.string.feature_banner_ad_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }
}
