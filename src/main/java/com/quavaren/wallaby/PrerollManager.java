package com.quavaren.wallaby;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseLongArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.Feature;

/**
 * Chooses what plays before a stream from the stream's preroll, and tells its listener.
 * <p>
 * The preroll's "type":
 * <ul>
 * <li>{@link #TYPE_MEDIA}: a file. "settings": "video_link" (a video, with "link", "link_name" and
 * "link_external" for a video with a link button) or "audio_link" (audio, with "action", the text of the dialog
 * shown with it, and "warning", whether that dialog asks first); "confirmation_link" is called once it played (the
 * video with a link button has none).</li>
 * <li>{@link #TYPE_AD_SERVER}: "settings": "ad_link", a server whose JSON answer holds the settings of a
 * {@link #TYPE_MEDIA} preroll.</li>
 * <li>{@link #TYPE_TRITON}: a Triton interstitial, built from the stream's Triton values.</li>
 * <li>{@link #TYPE_DFP_VIDEO}: an ad-manager video; "settings": "ad_tag", its VAST tag.</li>
 * <li>{@link #TYPE_XAPP}: a Xapp voice ad.</li>
 * <li>{@link #TYPE_PELRORIO}: a Pelrorio voice ad (PelrorioUtil).</li>
 * </ul>
 * The preroll's "limit" spaces them: 0 plays it every time, -1 once, n at most once every n minutes.
 */
public final class PrerollManager {

    public static final String TAG = "PrerollManager";

    /** Tag of the preroll requests, which a listener cancels when it stops */
    public static final String REQUEST_TAG = "com.quavaren.wallaby.PrerollManager";

    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_AD_SERVER = 2;
    public static final int TYPE_TRITON = 3;
    public static final int TYPE_DFP_VIDEO = 4;
    public static final int TYPE_XAPP = 5;
    public static final int TYPE_PELRORIO = 8;

    /** When each preroll (by id) last played, in elapsed real time */
    public static final SparseLongArray __lastPlayed = new SparseLongArray();

    public interface PrerollListener {
        /**
         * Plays an audio preroll; when action is set, a dialog shows it (asking first when isWarning).
         */
        void playAudioPreroll(String link, String action, String confirmationLink, boolean isWarning);

        void playVideoPreroll(String videoLink, String confirmationLink);

        /** A video with a button that opens link (outside the app when isExternal). */
        void playVideoWithLinkPreroll(String videoLink, String link, String linkName, boolean isExternal);

        void playXappPreroll();

        void playPelrorio();

        void playTritonInterstitial();

        /** An ad-manager video: videoLink is its VAST tag. */
        void playDfpVideoPreroll(String videoLink);

        /** No preroll: the stream plays now. */
        void playNoPreroll();
    }

    private PrerollManager() {
    }

    public static void doPreroll(Preroll preroll, RequestQueue requestQueue, PrerollListener listener) {
        if (preroll == null) {
            listener.playNoPreroll();
            return;
        }
        if (!isDue(preroll)) {
            Log.d(TAG, "doPreroll: preroll " + preroll._id + " played less than " + preroll._limit + " min ago");
            listener.playNoPreroll();
            return;
        }
        Log.d(TAG, "doPreroll: preroll " + preroll._id + " of type " + preroll._type);
        __lastPlayed.put(preroll._id, SystemClock.elapsedRealtime());

        JsonObject settings = preroll._settings;
        switch (preroll._type) {
            case TYPE_MEDIA:
                playMedia(settings, listener);
                break;
            case TYPE_AD_SERVER:
                requestAd(Feature.getSettingString(settings, "ad_link"), requestQueue, listener);
                break;
            case TYPE_TRITON:
                listener.playTritonInterstitial();
                break;
            case TYPE_DFP_VIDEO: {
                String adTag = Feature.getSettingString(settings, "ad_tag");
                if (TextUtils.isEmpty(adTag)) {
                    adTag = preroll._videoLink;
                }
                if (TextUtils.isEmpty(adTag)) {
                    listener.playNoPreroll();
                } else {
                    listener.playDfpVideoPreroll(adTag);
                }
                break;
            }
            case TYPE_XAPP:
                listener.playXappPreroll();
                break;
            case TYPE_PELRORIO:
                listener.playPelrorio();
                break;
            default:
                Log.w(TAG, "doPreroll: unknown preroll type " + preroll._type);
                listener.playNoPreroll();
        }
    }

    /** Whether the preroll may play now, by its limit. */
    public static boolean isDue(Preroll preroll) {
        int limit = preroll._limit;
        long lastPlayed = __lastPlayed.get(preroll._id, 0L);
        if (limit == 0 || lastPlayed == 0L) {
            return true;
        }
        if (limit < 0) {
            // Once only
            return false;
        }
        return SystemClock.elapsedRealtime() - lastPlayed >= 60000L * limit;
    }

    /** A file preroll from its settings (or an ad server's answer). */
    public static void playMedia(JsonObject settings, PrerollListener listener) {
        String videoLink = Stream.getJsonStringEmptyIsNull(settings, "video_link");
        String audioLink = Stream.getJsonStringEmptyIsNull(settings, "audio_link");
        String confirmationLink = Stream.getJsonStringEmptyIsNull(settings, "confirmation_link");
        if (videoLink != null) {
            String link = Stream.getJsonStringEmptyIsNull(settings, "link");
            if (link != null) {
                listener.playVideoWithLinkPreroll(videoLink, link, Feature.getSettingString(settings, "link_name"),
                        Feature.getSettingBoolean(settings, "link_external", false));
            } else {
                listener.playVideoPreroll(videoLink, confirmationLink);
            }
        } else if (audioLink != null) {
            listener.playAudioPreroll(audioLink, Stream.getJsonStringEmptyIsNull(settings, "action"), confirmationLink,
                    Feature.getSettingBoolean(settings, "warning", false));
        } else {
            listener.playNoPreroll();
        }
    }

    /** Asks an ad server which file to play; no answer means no preroll. */
    public static void requestAd(String adLink, RequestQueue requestQueue, PrerollListener listener) {
        if (TextUtils.isEmpty(adLink) || requestQueue == null) {
            listener.playNoPreroll();
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, adLink, response -> {
            JsonObject settings;
            try {
                JsonElement element = JsonParser.parseString(response);
                settings = element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (JsonParseException | IllegalStateException e) {
                settings = null;
            }
            if (settings == null) {
                Log.e(TAG, "requestAd: no ad in the answer of " + adLink);
                listener.playNoPreroll();
            } else {
                playMedia(settings, listener);
            }
        }, error -> {
            Log.e(TAG, "requestAd: " + adLink + " failed: " + error, error);
            listener.playNoPreroll();
        });
        request.setShouldCache(false);
        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    /** Tells the ad's server that it played (an impression). */
    public static void confirm(String confirmationLink, RequestQueue requestQueue) {
        if (TextUtils.isEmpty(confirmationLink) || requestQueue == null) {
            return;
        }
        Log.d(TAG, "confirm: " + confirmationLink);
        StringRequest request = new StringRequest(Request.Method.GET, confirmationLink,
                response -> Log.d(TAG, "confirmed: " + confirmationLink),
                error -> Log.e(TAG, "confirm: " + confirmationLink + " failed: " + error, error));
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
