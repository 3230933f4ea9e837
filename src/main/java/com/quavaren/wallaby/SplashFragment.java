/*
 * Shows one piece of content chosen in onCreateView, by precedence: ad unit, then video, then
 * image. With no settings it schedules completion right away. onResume records the showing once
 * through AdUtil, arms a timeout and starts the video or ad. onPause disarms the timeout and
 * pauses them, and onDestroyView releases them. Timeout, video end or error, ad failure, close
 * button and link taps all go through complete, which runs once, removes the fragment and tells
 * the host. The main-looper handler carries both the timeout and the deferred completion.
 */
package com.quavaren.wallaby;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SplashAdSettings;

/**
 * The launch ad of the config's settings (AppConfig.Settings.splashAd), full screen over the app: an ad-manager ad of
 * its ad unit, else its video, else its image (a tap opens its link), with a button to its web link and a close
 * button. It ends after its timeout in seconds (a video: at its end), on close or when its ad fails; then it removes
 * itself and tells its host, the parent fragment or activity implementing {@link SplashAdListener}.
 * Whether to show it at all: {@link AdUtil#shouldShowSplashAd}.
 */
public class SplashFragment extends Fragment {

    private static final String TAG = "SplashFragment";
    public static final String ARG_SPLASH_AD = "com.quavaren.wallaby.SPLASH_AD";
    /** Seconds an ad or image stays when the settings give no timeout. */
    public static final int DEFAULT_TIMEOUT = 5;

    /** The host of the splash: told once the splash is over. */
    public interface SplashAdListener {
        void onSplashAdComplete();
    }

    /**
     * Read again from the arguments on each attach, so it is restored after re-creation.
     */
    public SplashAdSettings _splashAd;
    /**
     * The context if it provides images, else its application context, else null; with null the
     * image is never loaded.
     */
    public VolleyProvider _volleyProvider;
    /**
     * Set only when an ad unit is given; destroyed and cleared in onDestroyView.
     */
    public AdManagerAdView _adView;
    /**
     * Set only when the video is the content; stopped and cleared in onDestroyView.
     */
    public VideoView _videoView;
    /**
     * Limits AdUtil.setSplashAdShown to this instance's first resume.
     */
    public boolean _isShown;
    /**
     * Set by complete; afterwards onResume does nothing and complete returns at once.
     */
    public boolean _isComplete;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so onPause can remove exactly the pending timeout.
     */
    public final Runnable _timeoutRunnable = this::complete;

    public static SplashFragment newInstance(SplashAdSettings splashAd) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_SPLASH_AD, splashAd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = context instanceof VolleyProvider ? (VolleyProvider) context
                : context.getApplicationContext() instanceof VolleyProvider
                ? (VolleyProvider) context.getApplicationContext() : null;
        Bundle args = getArguments();
        _splashAd = args != null ? args.getParcelable(ARG_SPLASH_AD) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        // the app below gets no touches while the splash shows
        root.setClickable(true);

        SplashAdSettings.InternalSettings settings = _splashAd != null ? _splashAd.settings : null;
        if (settings == null) {
            Log.w(TAG, "no splash ad settings");
            // Deferred to the main loop, so the fragment is not removed while it is still creating
            // its view.
            _handler.post(this::complete);
            return root;
        }

        View content = null;
        // Only the first non-empty source is shown. An ad leaves content null, so the tap-to-open
        // link below applies only to a video or an image.
        if (!TextUtils.isEmpty(settings.adUnit)) {
            _adView = new AdManagerAdView(context);
            _adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            _adView.setAdUnitId(settings.adUnit);
            _adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "splash ad loaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.w(TAG, "splash ad failed: " + error.getMessage());
                    // A failed ad ends the splash at once instead of waiting for the timeout.
                    complete();
                }
            });
            root.addView(_adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            _adView.loadAd(new AdManagerAdRequest.Builder().build());
        } else if (!TextUtils.isEmpty(settings.videoLink)) {
            _videoView = new VideoView(context);
            _videoView.setVideoURI(Uri.parse(settings.videoLink));
            _videoView.setOnCompletionListener(mp -> complete());
            _videoView.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "splash video failed: " + what + "/" + extra);
                complete();
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener.
                return true;
            });
            root.addView(_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content = _videoView;
        } else if (!TextUtils.isEmpty(settings.imageLink)) {
            NetworkImageView image = new NetworkImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Without a provider the image view stays empty and the splash lasts only until its
            // timeout or close.
            if (_volleyProvider != null) {
                image.setImageUrl(settings.imageLink, _volleyProvider.getImageLoader());
            }
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            content = image;
        }

        if (content != null && !TextUtils.isEmpty(settings.link)) {
            String link = settings.link;
            content.setOnClickListener(v -> openLink(link));
        }

        if (!TextUtils.isEmpty(settings.webLink)) {
            Button webButton = new Button(context);
            // Falls back to showing the URL itself when no label is given.
            webButton.setText(TextUtils.isEmpty(settings.webLinkText) ? settings.webLink : settings.webLinkText);
            String webLink = settings.webLink;
            webButton.setOnClickListener(v -> openLink(webLink));
            root.addView(webButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // The button shows only an icon, so the platform's cancel text serves as its accessibility
        // label.
        closeButton.setContentDescription(getText(android.R.string.cancel));
        closeButton.setOnClickListener(v -> complete());
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_isComplete) {
            return;
        }
        if (!_isShown) {
            _isShown = true;
            AdUtil.setSplashAdShown(requireContext());
        }
        // With timeout 0 an image gets 5 s, but a video gets no timer and ends only by its end,
        // error or close. With timeout 8 a video is cut off after 8 s, even mid-play.
        int timeout = _splashAd != null && _splashAd.settings != null ? _splashAd.settings.timeout : 0;
        if (timeout <= 0 && _videoView == null) {
            timeout = DEFAULT_TIMEOUT;
        }
        if (timeout > 0) {
            // Armed with the full timeout on every resume, since onPause removed it; time already
            // shown is not subtracted.
            _handler.postDelayed(_timeoutRunnable, timeout * 1000L);
        }
        if (_videoView != null) {
            _videoView.start();
        }
        if (_adView != null) {
            _adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_timeoutRunnable);
        if (_videoView != null) {
            _videoView.pause();
        }
        if (_adView != null) {
            _adView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every pending callback, including a completion posted from onCreateView.
        _handler.removeCallbacksAndMessages(null);
        if (_videoView != null) {
            _videoView.stopPlayback();
            _videoView = null;
        }
        if (_adView != null) {
            _adView.destroy();
            _adView = null;
        }
    }

    /** Ends the splash (once): removes this fragment and tells the host. */
    public void complete() {
        if (_isComplete) {
            return;
        }
        _isComplete = true;
        // Drops the timeout so it cannot fire after another ending path.
        _handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "splash ad complete");

        // The host is found before removal, while getParentFragment and getActivity still return
        // it.
        SplashAdListener listener = getParentFragment() instanceof SplashAdListener
                ? (SplashAdListener) getParentFragment()
                : getActivity() instanceof SplashAdListener ? (SplashAdListener) getActivity() : null;
        if (isAdded()) {
            FragmentManager manager = getParentFragmentManager();
            // After the state is saved a plain commit throws IllegalStateException, so that case
            // commits allowing state loss. The removal can then be lost if the host is re-created.
            if (manager.isStateSaved()) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                manager.beginTransaction().remove(this).commit();
            }
        }
        // The host is told even when the fragment was no longer added, as long as one was found.
        if (listener != null) {
            listener.onSplashAdComplete();
        }
    }

    /** Ends the splash and opens an ad's link in the browser. */
    public void openLink(String link) {
        // Taken before complete, which removes the fragment; this context is still used to start
        // the link's activity.
        Context context = getContext();
        complete();
        if (context == null) {
            return;
        }
        try {
            // NEW_TASK lets the start work even when the context is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + link);
        }
    }
}
