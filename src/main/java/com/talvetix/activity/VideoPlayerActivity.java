/*
 * Plays one video from the intent's data Uri, either directly or after turning an ad server's VAST
 * document into a media link. onCreate builds the views in code, then either calls start or, for
 * an ad tag that is not itself a video link, fetches it with Volley; onResponse runs parseVast and
 * plays the media link, follows a wrapper link up to MAX_WRAPPERS times, or fails. The lifecycle
 * callbacks share _lastPosition and _wasPlaying: onPause and taps record them, onSaveInstanceState
 * stores them, onCreate restores them and start applies them. The player's callbacks end the
 * activity with a result.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.video.SimpleVideoPlayer;
import com.quavaren.video.VideoPlayer;
import com.quavaren.volley.QuavaRenVolley;
import com.radio.station.WAVA.FM.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Plays one video full screen: {@code Intent.ACTION_VIEW} with the video's Uri as data.
 * <ul>
 * <li>{@link #EXTRA_BUTTON_TEXT}: shows a button with this text; pressing it ends with {@link #RESULT_BUTTON}
 * (a preroll's link, which the caller opens).</li>
 * <li>{@link #EXTRA_IS_DFP_AD}: the Uri is an ad server's VAST tag; the ad's media file is played.</li>
 * </ul>
 * The activity finishes when the video ends ({@code RESULT_OK}) or fails ({@code RESULT_CANCELED}).
 */
public class VideoPlayerActivity extends Activity implements VideoPlayer.PlayerCallback, View.OnClickListener,
        Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = "VideoPlayerActivity";

    public static final String EXTRA_BUTTON_TEXT = "com.talvetix.BUTTON_TEXT";
    public static final String EXTRA_IS_DFP_AD = "com.talvetix.IS_DFP_AD";

    /** Result when the user pressed the button */
    public static final int RESULT_BUTTON = 1;

    /** How many VAST wrappers are followed to reach an ad */
    public static final int MAX_WRAPPERS = 3;

    public SimpleVideoPlayer _videoPlayer;
    public ProgressBar _progress;
    public Button _button;
    public RequestQueue _requestQueue;
    /**
     * How many wrapper links onResponse has followed so far; it stops a chain of wrappers.
     */
    public int _wrapperCount;
    /**
     * The position recorded by onPause or a tap and applied by start; 0 means from the beginning.
     */
    public int _lastPosition;
    /**
     * True by default, so a fresh start plays rather than stays paused.
     */
    public boolean _wasPlaying = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // With no data the activity finishes before any view or player is made, which is why
        // onResume, onPause and onDestroy check _videoPlayer for null.
        if (uri == null) {
            Log.e(TAG, "No video to play");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Taps anywhere on the background go to onClick, which pauses or resumes.
        root.setOnClickListener(this);

        _videoPlayer = new SimpleVideoPlayer(this);
        _videoPlayer.addPlayerCallback(this);
        root.addView(_videoPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        _progress = new ProgressBar(this);
        root.addView(_progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        String buttonText = intent.getStringExtra(EXTRA_BUTTON_TEXT);
        if (!TextUtils.isEmpty(buttonText)) {
            _button = new Button(this);
            _button.setText(buttonText);
            _button.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // 24 dp in pixels; for example, a density of 2.0 gives a 48 px margin.
            params.bottomMargin = (int) (24 * getResources().getDisplayMetrics().density);
            root.addView(_button, params);
        }

        setContentView(root);

        // Restores the state written by onSaveInstanceState after a recreation; the keys must
        // match those used there.
        if (savedInstanceState != null) {
            _lastPosition = savedInstanceState.getInt("com.talvetix.LAST_POSITION");
            _wasPlaying = savedInstanceState.getBoolean("com.talvetix.WAS_PLAYING", true);
        }

        // An ad tag that already names a video file is played as is, without fetching it.
        if (intent.getBooleanExtra(EXTRA_IS_DFP_AD, false) && !isVideoLink(uri.toString())) {
            loadAdTag(uri.toString());
        } else {
            start(uri);
        }
    }

    public final void start(Uri uri) {
        Log.d(TAG, "start " + uri);
        _videoPlayer.setVideoUri(uri);
        // Seeks before play so that a recreated activity resumes where it left off.
        if (_lastPosition > 0) {
            _videoPlayer.seekTo(_lastPosition);
        }
        _videoPlayer.play();
        // Playback is started and then paused again, so a video that was paused before recreation
        // comes back at its position but stays paused.
        if (!_wasPlaying) {
            _videoPlayer.pause();
        }
    }

    public static boolean isVideoLink(String link) {
        // For example, a path ending in clip.mp4 gives the extension mp4 and the type video/mp4,
        // so the result is true; a link with no extension gives a null type and false.
        String extension = MimeTypeMap.getFileExtensionFromUrl(link);
        String mimeType = TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/");
    }

    // Fetch the ad server's VAST document
    public final void loadAdTag(String url) {
        Log.d(TAG, "loadAdTag " + url);
        // The queue is made once and reused for wrapper requests; the request tag lets onDestroy
        // cancel whatever is still pending.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, this, this);
        request.setTag(TAG);
        _requestQueue.add(request);
    }

    @Override
    public void onResponse(String response) {
        String[] found = parseVast(response);
        String mediaLink = found[0];
        String wrapperLink = found[1];

        // A media link wins over a wrapper link in the same document.
        if (!TextUtils.isEmpty(mediaLink)) {
            start(Uri.parse(mediaLink));
        } else if (!TextUtils.isEmpty(wrapperLink) && ++_wrapperCount <= MAX_WRAPPERS) {
            loadAdTag(wrapperLink);
        } else {
            Log.e(TAG, "No ad media in the VAST response");
            onError();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Ad tag failed: " + error, error);
        onError();
    }

    /** @return {the ad's video media file link or null, a wrapper's next ad tag link or null} */
    public static String[] parseVast(String vast) {
        String mediaLink = null;
        String wrapperLink = null;
        boolean mp4 = false;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("MediaFile".equals(parser.getName())) {
                    String type = parser.getAttributeValue(null, "type");
                    String link = parser.nextText().trim();
                    // Skips empty links and links whose type is not video; a MediaFile without a
                    // type attribute is still accepted.
                    if (link.isEmpty() || (type != null && !type.startsWith("video/"))) {
                        continue;
                    }
                    // The first mp4 wins, otherwise the first video
                    if (mediaLink == null || (!mp4 && "video/mp4".equals(type))) {
                        // For example, the types video/webm, video/mp4, video/mp4 give the second
                        // link: the first sets mediaLink with mp4 false, the second replaces it
                        // and sets mp4, and the third is ignored.
                        mediaLink = link;
                        mp4 = "video/mp4".equals(type);
                    }
                } else if ("VASTAdTagURI".equals(parser.getName())) {
                    // When several are present, the last VASTAdTagURI in the document is kept.
                    wrapperLink = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            // On a parse error, whatever was found before the error is still returned.
            Log.e(TAG, "Bad VAST document: " + e.getMessage(), e);
        }

        return new String[] { mediaLink, wrapperLink };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does not play while the player has no Uri, as during the loading of an ad tag.
        if (_wasPlaying && _videoPlayer != null && _videoPlayer._uri != null) {
            _videoPlayer.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_videoPlayer != null) {
            // A video that is still preparing counts as playing, so it resumes in onResume.
            _wasPlaying = _videoPlayer.isPlaying() || _videoPlayer.mPlaybackState == SimpleVideoPlayer.PlaybackState.PREPARING;
            // The position is read only while playing; otherwise the value saved by the last tap
            // is kept.
            if (_videoPlayer.isPlaying()) {
                _lastPosition = _videoPlayer.getCurrentPosition();
            }
            _videoPlayer.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.talvetix.LAST_POSITION", _lastPosition);
        outState.putBoolean("com.talvetix.WAS_PLAYING", _wasPlaying);
    }

    @Override
    protected void onDestroy() {
        // Cancelling pending requests keeps onResponse from running after destruction; the
        // callback is removed before the player is released.
        if (_requestQueue != null) {
            _requestQueue.cancelAll(TAG);
            _requestQueue.stop();
        }
        if (_videoPlayer != null) {
            _videoPlayer.removePlayerCallback(this);
            _videoPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The button ends the activity with RESULT_BUTTON; any other tap toggles between pause and
        // play.
        if (v == _button) {
            Log.d(TAG, "button pressed");
            setResult(RESULT_BUTTON);
            finish();
        } else if (_videoPlayer.isPlaying()) {
            _lastPosition = _videoPlayer.getCurrentPosition();
            _videoPlayer.pause();
        } else if (_videoPlayer.mPlaybackState == SimpleVideoPlayer.PlaybackState.PAUSED) {
            _videoPlayer.play();
        }
    }

    @Override
    public void onPrepared() {
        _progress.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onCompleted");
        // Resets the position so that a later restore does not seek to the end.
        _lastPosition = 0;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError() {
        Log.e(TAG, "Video failed: " + getIntent().getData());
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
