/*
 * Wraps one Adman ad session. It rebuilds the session when new settings arrive, tracks from its
 * events whether an ad is ready, and reports each play request's outcome to a PelrorioListener.
 * setSettings must run first: it creates the Adman, binds the voice module and, when views are
 * allowed and the context is an Activity, a view module, then registers this object for events and
 * starts loading. playAd acts on the last event at once, or sets playWhenLoaded so that
 * onAdmanEvent plays as soon as a ready-type event arrives. Permanent audio focus loss restarts
 * loading, while onDestroy drops the session entirely.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.Type;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.PelrorioSettings;

import java.util.Locale;

public class PelrorioUtil implements AdmanEvent.Listener, AudioManager.OnAudioFocusChangeListener {

    private static final String LOG_TAG = "PelrorioUtil";
    public final Context context;
    public final PelrorioListener listener;
    /**
     * The view module is bound only when this is true and the context is an Activity.
     */
    public final boolean canShowView;
    public Adman adman;
    public AdmanVoice admanVoice;
    public DefaultAdmanView admanView;

    /**
     * The last applied settings. An equal value passed to setSettings skips the rebuild.
     */
    public PelrorioSettings settings;

    /**
     * Set when playAd is called before an ad is loaded. It is consumed by the first event after
     * which adLoaded is true.
     */
    public boolean playWhenLoaded;
    /**
     * Becomes true on AD_READY, CONTENT or STARTED. It is cleared on LOADING_ERROR, when playAd
     * consumes it, and when settings change.
     */
    public boolean adLoaded;

    public AdmanEvent.Type lastEvent;

    public PelrorioUtil(Context context, boolean viewEnabled, PelrorioListener listener) {
        Log.d(LOG_TAG, "created canShowView = " + viewEnabled);
        this.context = context;
        this.canShowView = viewEnabled;
        this.listener = listener;
    }

    @Override
    public final void onAdmanEvent(AdmanEvent event) {
        AdmanEvent.Type eventType = event.type;
        Log.d(LOG_TAG, "onAdmanEvent: " + eventType.name());

        // Stored before the switch so that a playAd call triggered at the end of this method
        // branches on the current event.
        lastEvent = eventType;

        switch (eventType) {
            case AD_READY:
            case CONTENT:
            case STARTED:
                adLoaded = true;
                break;

            case LOADING_ERROR:
                adLoaded = false;
                break;

            // Reports a completed play and immediately requests the next ad, leaving adLoaded
            // unchanged.
            case ALL_COMPLETED:
                if (listener != null) {
                    listener.onPelrorioComplete(true);
                }
                adman.load(false);
                break;

            case RESET:
            case STOPPED:
            case CLICKED:
            case COMPLETED:
            case PAUSED:
            default:
                break;
        }

        // Example: playAd called while loading sets the flag. When AD_READY then arrives, adLoaded
        // turns true, the flag is cleared first so it cannot fire twice, and playAd takes its
        // AD_READY branch.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    @Override
    public final void onAudioFocusChange(int audioFocus) {
        final String status;

        switch (audioFocus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                status = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                status = "AUDIOFOCUS_LOSS";
                // The session is reset and reloaded rather than dropped, so a later playAd can
                // still succeed.
                if (adman != null) {
                    adman.skip();
                    adman.reset();
                    adman.load(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                status = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                status = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            default:
                status = "";
        }
        Log.d(LOG_TAG, "onAudioFocusChange: " + status + " (" + audioFocus + ")");
    }

    /**
     * After this, adman is null and playAd reports false until setSettings builds a new session.
     * admanVoice is cleared only when a session existed.
     */
    public final void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        if (adman != null) {
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
    }

    public final void playAd() {
        // With no session, the caller is told at once that nothing played.
        if (adman == null) {
            Log.d(LOG_TAG, "playAd adman = null");
            if (listener != null) {
                listener.onPelrorioComplete(false);
            }
        } else {
            Log.d(LOG_TAG, "playAd loaded = " + adLoaded);
            if (adLoaded) {
                // Cleared before dispatching, so a second call waits for a new ready event. A last
                // event outside the three ready types consumes the flag without playing or calling
                // the listener.
                adLoaded = false;
                switch (lastEvent) {
                    // AD_READY: allow display, report played, and preload the next ad.
                    case AD_READY:
                        adman.sendCanShow();
                        if (listener != null) {
                            listener.onPelrorioComplete(true);
                        }
                        adman.load(false);
                        break;
                    // CONTENT: report not played, and reload.
                    case CONTENT:
                        if (listener != null) {
                            listener.onPelrorioComplete(false);
                        }
                        adman.load(false);
                        break;
                    // STARTED: allows display and loads with true, but does not call the listener
                    // here; the ALL_COMPLETED path in onAdmanEvent does.
                    case STARTED:
                        adman.sendCanShow();
                        adman.load(true);
                        break;
                    case RESET:
                    case LOADING_ERROR:
                    case STOPPED:
                    case CLICKED:
                    case COMPLETED:
                    case PAUSED:
                    case ALL_COMPLETED:
                    default:
                        break;
                }
            } else {
                playWhenLoaded = true;
            }
        }
    }

    public final void setSettings(PelrorioSettings pelrorioSettings) {
        // Equal settings are a no-op, so an already loaded ad survives repeated calls.
        if (settings != null && settings.equals(pelrorioSettings)) {
            Log.d(LOG_TAG, "setSettings matched existing settings");
        } else {
            Log.d(LOG_TAG, "setSettings new settings: " + pelrorioSettings);
            settings = pelrorioSettings;
            // Tears down the old session. The existing voice and view modules are kept and
            // re-bound to the new Adman.
            if (adman != null) {
                adLoaded = false;
                adman.skip();
                adman.reset();
                adman.unbindModule(admanVoice);
                if (admanView != null) {
                    admanView.close();
                    adman.unbindModule(admanView);
                }
                adman = null;
            }
            try {
                AdmanRequest.Builder builder = new AdmanRequest.Builder();
                // invalid ids throw NumberFormatException, handled below
                builder.siteId = Integer.valueOf(pelrorioSettings.siteId == null ? "bad site id" : pelrorioSettings.siteId);
                builder.playerId = Integer.valueOf(pelrorioSettings.playerId == null ? "bad player id" : pelrorioSettings.playerId);
                // Region defaults to GLOBAL when unset.
                builder.region = (Region) Region.valuesByName.get(pelrorioSettings.region == null ? "GLOBAL" : pelrorioSettings.region);
                // Upper-casing with Locale.US turns e.g. "voice" into "VOICE" whatever the device
                // locale. A null type defaults to VOICE.
                builder.type = Type.valueOf(pelrorioSettings.adType == null ? "VOICE" : pelrorioSettings.adType.toUpperCase(Locale.US));
                AdmanRequest request = builder.build();

                adman = new Adman(context, request);

                if (admanVoice == null) {
                    admanVoice = new AdmanVoice(context);
                }
                adman.bindModule(admanVoice);

                if (canShowView && (context instanceof Activity)) {
                    if (admanView == null) {
                        admanView = new DefaultAdmanView((Activity) context);
                    }
                    adman.bindModule(admanView);
                }

                // Registered after the modules are bound and before load, so events from the first
                // load reach onAdmanEvent.
                adman.dispatcher.addListener(AdmanEvent.TYPE, this, 0);

                adman.load(false);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Error created adman", e);
            }

        }
    }

    /**
     * played is true for AD_READY plays and ALL_COMPLETED, and false when there is no session or
     * the last event was CONTENT.
     */
    public interface PelrorioListener {
        void onPelrorioComplete(boolean played);
    }
}
