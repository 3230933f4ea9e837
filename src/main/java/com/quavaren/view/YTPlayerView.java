/*
 * Hosts the YouTube iframe player API in this WebView by loading a generated HTML page whose
 * script creates a global YT.Player for one video id. The page's event handlers call the
 * "YTPlayerBridge" JavaScript interface. That interface maps the string codes to the PlayerState,
 * PlaybackQuality and PlayerError enums and posts them to the single listener on the main thread.
 * Callers query the player by evaluating scripts, and PlayerTimeCallback turns the JSON text
 * results into milliseconds. videoIdFromUrl pulls the id out of several link shapes before a load,
 * and touches are reported to the listener without being consumed.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A WebView that plays one YouTube video through the YouTube iframe player API.
 * The page's global {@code player} is the YT.Player, so callers can script it
 * ({@code evaluateJavaScript("player.playVideo();", null)}); the player's events come back
 * through {@link YTPlayerViewListener}. The view stays hidden until a video is loaded.
 */
public class YTPlayerView extends WebView {

    private static final String TAG = "YTPlayerView";

    /**
     * Used both as the page's base URL and as the "origin" player variable, so the page and the
     * player declare the same origin.
     */
    public static final String ORIGIN = "https://www.youtube.com";
    public static final String IFRAME_API = "https://www.youtube.com/iframe_api";

    public enum PlayerState {
        UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, UNKNOWN;

        // YT.PlayerState codes
        public static PlayerState fromCode(String code) {
            // A null code is switched as an empty string, which matches no case, so it yields
            // UNKNOWN instead of throwing NullPointerException.
            switch (code == null ? "" : code) {
                case "-1":
                    return UNSTARTED;
                case "0":
                    return ENDED;
                case "1":
                    return PLAYING;
                case "2":
                    return PAUSED;
                case "3":
                    return BUFFERING;
                case "5":
                    return CUED;
                default:
                    // Any code not listed here maps to UNKNOWN.
                    return UNKNOWN;
            }
        }
    }

    public enum PlaybackQuality {
        SMALL, MEDIUM, LARGE, HD720, HD1080, HIGH_RES, AUTO, DEFAULT, UNKNOWN;

        public static PlaybackQuality fromName(String name) {
            // Handles null the same way as fromCode; names are matched exactly and are
            // case-sensitive.
            switch (name == null ? "" : name) {
                case "small":
                    return SMALL;
                case "medium":
                    return MEDIUM;
                case "large":
                    return LARGE;
                case "hd720":
                    return HD720;
                case "hd1080":
                    return HD1080;
                case "highres":
                    return HIGH_RES;
                case "auto":
                    return AUTO;
                case "default":
                    return DEFAULT;
                default:
                    return UNKNOWN;
            }
        }
    }

    public enum PlayerError {
        INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN;

        // onError codes of the iframe API
        public static PlayerError fromCode(String code) {
            switch (code == null ? "" : code) {
                case "2":
                    return INVALID_PARAM;
                case "5":
                    return HTML5_ERROR;
                case "100":
                    return VIDEO_NOT_FOUND;
                case "101":
                // Two error codes share the NOT_EMBEDDABLE value.
                case "150":
                    return NOT_EMBEDDABLE;
                default:
                    return UNKNOWN;
            }
        }
    }

    public interface YTPlayerViewListener {
        void onReady();

        void onStateChanged(PlayerState state);

        void onQualityChanged(PlaybackQuality quality);

        void onError(PlayerError error);

        void onTouch();
    }

    /**
     * The single listener, read on the main thread by the bridge's posted runnables and by the
     * touch listener; while it is null, events are dropped.
     */
    public YTPlayerViewListener _listener;
    /**
     * Kept only so the bridge's log lines can name the video.
     */
    public String _videoId;
    /**
     * JavascriptInterface methods run on a WebView background thread, so the bridge posts its
     * listener calls through this main-looper handler.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    public YTPlayerView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page start playback from script, such as an autoplay player var or
        // player.playVideo(), without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        setWebChromeClient(new WebChromeClient());
        // The name "YTPlayerBridge" has to match the calls in the script generated by
        // loadVideoWithId.
        addJavascriptInterface(new PlayerBridge(), "YTPlayerBridge");
        setOnTouchListener(new PlayerTouchListener(this));
        setBackgroundColor(Color.BLACK);

        // Nothing to show until a video is loaded (the activity may play plain video underneath)
        setVisibility(GONE);
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    /** Runs a script on the player page; the callback, if any, receives its result as JSON text. */
    public void evaluateJavaScript(String script, ValueCallback<String> callback) {
        evaluateJavascript(script, callback);
    }

    /** Loads a video from a YouTube link (watch?v=, youtu.be/, /embed/, /shorts/, /v/ forms). */
    public void loadVideoWithUrl(String url, Map<String, ?> playerVars) {
        String videoId = videoIdFromUrl(url);
        // A link with no recognizable id loads nothing and reports INVALID_PARAM to the listener
        // synchronously.
        if (TextUtils.isEmpty(videoId)) {
            Log.e(TAG, "No video id in " + url);
            if (_listener != null) {
                _listener.onError(PlayerError.INVALID_PARAM);
            }
            return;
        }
        loadVideoWithId(videoId, playerVars);
    }

    public void loadVideoWithId(String videoId, Map<String, ?> playerVars) {
        _videoId = videoId;

        // Caller vars are copied first and "origin" is put last, so it overrides any caller value;
        // if a put throws, the failure is logged and the page is built with the vars added so far.
        JSONObject vars = new JSONObject();
        try {
            if (playerVars != null) {
                for (Map.Entry<String, ?> entry : playerVars.entrySet()) {
                    vars.put(entry.getKey(), entry.getValue());
                }
            }
            vars.put("origin", ORIGIN);
        } catch (Exception e) {
            Log.e(TAG, "Bad player vars: " + e.getMessage(), e);
        }

        // JSONObject.quote turns the id into an escaped string literal, and vars is written as its
        // JSON text, which is also a valid script object literal. Each handler passes e.data
        // through String() so the bridge always gets a String.
        String html = "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}"
                + "#player{width:100%;height:100%}</style></head><body><div id=\"player\"></div>"
                + "<script src=\"" + IFRAME_API + "\"></script><script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:" + JSONObject.quote(videoId) + ",playerVars:" + vars + ",events:{"
                + "onReady:function(e){YTPlayerBridge.onReady();},"
                + "onStateChange:function(e){YTPlayerBridge.onStateChange(String(e.data));},"
                + "onPlaybackQualityChange:function(e){YTPlayerBridge.onPlaybackQualityChange(String(e.data));},"
                + "onError:function(e){YTPlayerBridge.onError(String(e.data));}}});}"
                + "</script></body></html>";

        setVisibility(VISIBLE);
        // With the origin as base URL, the page's own origin matches the player's origin variable.
        loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", null);
    }

    /** The callback receives an Integer[] {duration, position} in milliseconds, or null. */
    public void getDurationAndPosition(ValueCallback<?> callback) {
        // The result arrives as the array's JSON text, which PlayerTimeCallback mode 0 parses into
        // {duration, position}.
        evaluateJavascript("[player.getDuration(), player.getCurrentTime()];", new PlayerTimeCallback(callback, 0));
    }

    /** The callback receives the position as an Integer in milliseconds (0 when unknown). */
    public void getCurrentTimeAsDouble(ValueCallback<?> callback) {
        // Mode 1 parses the seconds value as a float and multiplies by 1000.
        evaluateJavascript("player.getCurrentTime();", new PlayerTimeCallback(callback, 1));
    }

    /** The callback receives the duration as an Integer in milliseconds (-1 when unknown). */
    public void getDuration(ValueCallback<?> callback) {
        // Rounded in the script so that mode 2 can parse it as an integer; any other result gives
        // -1.
        evaluateJavascript("Math.round(player.getDuration());", new PlayerTimeCallback(callback, 2));
    }

    public static String videoIdFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();

        if (host != null && host.endsWith("youtu.be")) {
            return segments.isEmpty() ? null : segments.get(0);
        }

        // getQueryParameter throws UnsupportedOperationException for opaque URIs, hence the
        // isHierarchical check first.
        String id = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        // The loop stops before the last segment, so i + 1 is always a valid index.
        for (int i = 0; i < segments.size() - 1; i++) {
            String segment = segments.get(i);
            if ("embed".equals(segment) || "shorts".equals(segment) || "v".equals(segment) || "live".equals(segment)) {
                return segments.get(i + 1);
            }
        }

        // Any other link yields its last path segment; null comes back only when the path is
        // empty.
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    // Called by the player page on a WebView thread; events go to the listener on the main thread
    public class PlayerBridge {
        @JavascriptInterface
        public void onReady() {
            _handler.post(() -> {
                Log.d(TAG, "onReady " + _videoId);
                if (_listener != null) {
                    _listener.onReady();
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(String code) {
            // The code is mapped on the bridge thread, and only the resulting enum is passed to
            // the main thread.
            final PlayerState state = PlayerState.fromCode(code);
            _handler.post(() -> {
                if (_listener != null) {
                    _listener.onStateChanged(state);
                }
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String name) {
            final PlaybackQuality quality = PlaybackQuality.fromName(name);
            _handler.post(() -> {
                if (_listener != null) {
                    _listener.onQualityChanged(quality);
                }
            });
        }

        @JavascriptInterface
        public void onError(String code) {
            final PlayerError error = PlayerError.fromCode(code);
            _handler.post(() -> {
                Log.e(TAG, "onError " + code + " for " + _videoId);
                if (_listener != null) {
                    _listener.onError(error);
                }
            });
        }
    }

    public static final class PlayerTouchListener implements View.OnTouchListener
    {
        public final YTPlayerView playerView;

        public PlayerTouchListener(YTPlayerView playerView)
        {
            this.playerView = playerView;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent)
        {
            int action = motionEvent.getActionMasked();

            // Every touch event, not only taps, calls onTouch.
            YTPlayerView.YTPlayerViewListener listener = playerView._listener;
            if (listener != null)
            {
                listener.onTouch();
            }

            if (action == MotionEvent.ACTION_UP)
            {
                // ACTION_UP calls performClick so click listeners and accessibility services see
                // the tap.
                view.performClick();
            }

            // Returning false leaves the event to the WebView, so the page still receives it.
            return false;
        }
    }

    public static final class PlayerTimeCallback implements ValueCallback<String>
    {
        /**
         * Selects the parsing: 0 expects a {duration, position} array, 1 the position alone, and
         * any other value the duration alone.
         */
        public final int classId;
        public final ValueCallback callback;

        public PlayerTimeCallback(ValueCallback callback, int classId)
        {
            this.classId = classId;
            this.callback = callback;
        }

        @Override
        public final void onReceiveValue(String value)
        {
            switch (classId)
            {
                case 0:
                    // Video Progress / Total
                    try
                    {
                        // Example: "[212.5,30.25]" gives duration getInt = 212 (truncated), so
                        // 212000, and position 30.25 * 1000 = 30250; an array of another length or
                        // unparsable text gives null.
                        JSONArray result = new JSONArray(value);
                        if (result.length() == 2)
                        {
                            int duration = (int) (result.getInt(0) * 1000L);
                            int progress = (int) (result.getDouble(1) * 1000L);
                            callback.onReceiveValue(new Integer[]{duration, progress});
                            return;
                        }
                    }
                    catch (JSONException ignored)
                    {
                    }
                    callback.onReceiveValue(null);
                    break;

                case 1:
                    // Video Progress
                    try
                    {
                        // Example: "12.345" gives 12345; text that is not a number gives 0.
                        int progress = (int) (Float.parseFloat(value) * 1000L);
                        callback.onReceiveValue(progress);
                    }
                    catch (NumberFormatException e)
                    {
                        callback.onReceiveValue(0);
                    }
                    break;

                default:
                    // Video Duration
                    try
                    {
                        // Example: "213" gives 213000; anything that is not an integer string
                        // gives -1.
                        int duration = Integer.parseInt(value) * 1000;
                        callback.onReceiveValue(duration);
                    }
                    catch (NumberFormatException e)
                    {
                        callback.onReceiveValue(-1);
                    }
            }
        }
    }
}
