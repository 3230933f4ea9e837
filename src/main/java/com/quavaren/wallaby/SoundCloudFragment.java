/*
 * Shows a SoundCloud playlist as a list with an inline audio player. Tracks load through a Volley
 * request, and playback goes through an AudioManager subclass whose callbacks keep the play
 * button, spinner, seek bar and remaining-time label in step with the media session. onAttach
 * reads the feature arguments and any stored OAuth token, onActivityCreated builds the adapter and
 * starts the first load, and onResponse fills the adapter, then either reveals the list or hands
 * the adapter to a ready listener when embedded in a scroller. Adding a favorite first checks or
 * refreshes the token; without a usable token it opens a web login whose result returns through
 * onActivityResult and retries the track held in _sharingTrack.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.ext.JSONObjectKt;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.Formats;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own refresh, click, seek-bar and Volley listener, so it is passed directly
 * to the swipe layout, row buttons, seek bar and track request; ListFeatureInterface lets an
 * embedding host receive the loaded adapter.
 */
public class SoundCloudFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, Response.Listener<List<SoundCloudTrack>>,
        Response.ErrorListener, ListFeatureInterface {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    /**
     * Set through setOnListFeatureReadyListener and notified from onResponse only when
     * _isInScroller is true.
     */
    public ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    /**
     * _preferences is the "soundcloudtoken" file holding the serialized token under a key of the
     * same name; _mainSharedPreferences is the "settings" file that holds the autoplay flag.
     */
    public SharedPreferences _preferences, _mainSharedPreferences;
    /**
     * Restored in onAttach and replaced after a code exchange or refresh; null when nothing usable
     * is stored, which sends addFavorite to the login page.
     */
    public SoundCloudToken _soundCloudToken;
    public SoundCloud _feature;
    public TextView _info;
    public SwipeRefreshLayout _swipeRefreshLayout;
    public TrackAdapter _adapter;
    /**
     * In-flight track-list request; update starts a new one only when this is null or has already
     * delivered, so repeated pulls do not stack requests.
     */
    public SoundCloudTrack.SoundCloudTrackListRequest _trackRequest;
    /**
     * Set by onStop when it cancels a load that had not delivered yet, so onStart loads again.
     */
    private boolean _reloadOnStart;
    public String _trackListUrl;
    /**
     * _isInScroller means no view of its own is built; _isSingleViewMode, set when also the
     * feature limit is negative, trims the list to one track in onResponse.
     */
    public boolean _isSingleViewMode, _isInScroller;

    /**
     * Guards user seeking in onProgressChanged, so the seek bar does nothing before playback of
     * the selected track has been started or found playing or paused.
     */
    public boolean _isMediaInitialized = false; // false if stopped
    /**
     * Seek target applied once when the session reports a playing or transitional state for the
     * selected track, then reset to zero.
     */
    public int _restartPosition = 0;
    public View _progress, _playerView;
    public TextView _title, _time;
    public VolleyProvider _volleyProvider;
    public ShareProvider _shareProvider;
    public FeatureSupportInterface _featureSupport;
    /**
     * Track waiting to be favorited while the user signs in; cleared when the login is cancelled
     * or the token exchange fails.
     */
    public SoundCloudTrack _sharingTrack;
    public SeekBar _seekBar;
    public Button _autoplayButton;
    /**
     * Selected track shown in the player bar; its stream URL is compared with audioManager's
     * current stream to decide whether session events apply to it.
     */
    public SoundCloudTrack _track;
    public ColorableImageButton _playButton;
    public boolean _autoplay;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the seek bar and time label once a second on the main looper while playback is
     * running.
     */
    public final Runnable _playerUpdater = new Runnable() {
        @Override public void run() {
            // Removing itself first means extra posts from showPlaying never leave two tick chains
            // running at once.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Created in onAttach; its overridden callbacks drive the player UI.
     */
    public AudioManager audioManager;

    public SoundCloudFragment() {
        // Layout handed to the base list fragment; onCreateView skips inflating it in scroller
        // mode.
        super(R.layout.fragment_soundcloud);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here rather than in onCreateView so it also exists in scroller
        // mode, where no view is created.
        _adapter = new TrackAdapter();
        setListAdapter(_adapter);

        String emptyText = getString(R.string.feature_feed_empty);
        SpannableString styledText = RichTextUtils.stringWithColor(_feature._colors._foreground, emptyText);
        // _emptyText comes from the base class and is checked because it can be absent.
        if (_emptyText != null) {
            _emptyText.setText(styledText);
        }
        // The first load shows the progress indicator.
        update(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the one addFavorite launches the login with; the extra holds
        // the redirect URI the web page stopped at, and its "code" query parameter is exchanged
        // for a token. Any other result, including a cancel, drops the pending favorite.
        if (requestCode == 7372 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            String uri = data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            Uri parsed = Uri.parse(uri);
            String code = parsed.getQueryParameter("code");
            if (!TextUtils.isEmpty(code)) {
                // The false flag with an authorization code, against true with a refresh token in
                // addFavorite, selects the code-exchange form of the token request.
                Request request = new SoundCloudToken.SoundCloudTokenRequest(getString(R.string.soundcloud_token_url), _feature._clientId, _feature._clientSecret,
                        false, code, new Response.Listener<SoundCloudToken>(){
                    @Override public void onResponse(SoundCloudToken response) {
                        _soundCloudToken = response;

                        // save the new token
                        JSONObject tokenJson = response._jsonObject;
                        // Persisting the JSON lets onAttach restore the token on the next attach.
                        _preferences.edit()
                                .putString("soundcloudtoken", tokenJson.toString())
                                .apply();

                        // retry adding the favorite
                        addFavorite(_sharingTrack);
                    }
                }, new Response.ErrorListener(){
                    @Override public void onErrorResponse(VolleyError error) {
                        Log.e("SoundCloudFragment", "Error getting SoundCloud token: " + error.getMessage(), error);
                        // Clearing the pending track stops a later login result from favoriting it
                        // unasked.
                        _sharingTrack = null;
                    }
                });
                // Tagged with the fragment so onStop's cancelAll(this) drops it.
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            _sharingTrack = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must supply sharing, the Volley queue and feature display; a missing
        // interface is rethrown with a message naming all three.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ShareProvider, VolleyProvider, and FeatureSupportInterface");
        }

        // Arguments carry the feature and the scroller flag; selectTrack builds the same pair for
        // the now-playing broadcast.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // Playlist URL filled from a format resource with the feature's permalink and client id.
        _trackListUrl = getString(R.string.feature_soundcloud_playlist_uri_format, _feature._permalink, _feature._clientId);
        _isSingleViewMode = _isInScroller && _feature._limit < 0;

        // A stored token that fails to parse is logged and left null, and the check below then
        // removes it from storage.
        _preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);
        if (_preferences.contains("soundcloudtoken")) {
            try {
                String tokenString = _preferences.getString("soundcloudtoken", null);
                JSONObject json = new JSONObject(tokenString == null ? "" : tokenString);
                _soundCloudToken = new SoundCloudToken(json);
            } catch (JSONException e) {
                Log.w("SoundCloudFragment", "Exception parsing SoundCloud token: " + e.getMessage(), e);
            }

            // Keeps the token only if it has an access token and either a refresh token or a
            // non-expiring flag; a null flag counts as false here. Otherwise both the field and
            // the stored copy are cleared.
            if (_soundCloudToken == null || JSONObjectKt.optStringNull(_soundCloudToken._jsonObject, "access_token") == null
                    || (JSONObjectKt.optStringNull(_soundCloudToken._jsonObject, "refresh_token") == null && !Boolean.TRUE.equals(_soundCloudToken._isNonExpiring))) {
                _soundCloudToken = null;
                 _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Autoplay defaults to off until the user toggles it with the player's autoplay button.
        _autoplay = _mainSharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);

        audioManager = new AudioManager(context, this, true) {
            // Syncs the player bar with whatever session is already running when the connection
            // comes up.
            @Override public void onConnected() {
                checkMediaStatus();
            }

            // When the session moves to other media, the matching row is selected without
            // restarting playback; if no row's stream URL matches, the bar shows stopped.
            @Override public void onMediaIdChanged() {
                String url = audioManager.getStreamUrl();
                if (url != null && _adapter != null) {
                    String clientId = _feature._clientId;
                    for (int i = 0; i < _adapter.getCount(); ++i) {
                        SoundCloudTrack trackCheck = _adapter.getItem(i);
                        if (trackCheck != null && url.equals(trackCheck.getStreamUrl(clientId))) {
                            selectTrack(i, false);
                            return;
                        }
                    }
                }
                showStopped();
            }

            @Override public void onPlaybackStateChanged(int state) {
                // State changes apply only when the session is playing the selected track; any
                // other stream shows the bar stopped.
                if (_track != null && _track.getStreamUrl(_feature._clientId).equals(audioManager.getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        // Playing marks the media initialized, applies any pending restart seek,
                        // then hides the spinner and starts the ticker.
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        // Transitional states also mark the media initialized and apply the
                        // pending seek, but show the spinner instead of starting the ticker.
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(true);
                            break;
                    }
                } else {
                    showStopped();
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        // getView tags each row button with its track; the last branch serves the share button,
        // the remaining view that registers this fragment as click listener.
        if (view.getId() == R.id.soundCloudSoundCloudButton) {
            SoundCloudTrack track = (SoundCloudTrack) view.getTag();
            showWebsite(track._permalinkUrl);
        } else if (view.getId() == R.id.soundCloudFavorites) {
            addFavorite((SoundCloudTrack) view.getTag());
        } else {
            SoundCloudTrack track = (SoundCloudTrack) view.getTag();
            _shareProvider.shareItem(track);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode no view exists, so _swipeRefreshLayout, _playerView and the player
        // widgets stay null; the display methods check _isInScroller or null before touching them.
        if (_isInScroller) {
            return null;
        }
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // consume touches so they don't reach the views underneath
        v.setOnTouchListener((view, event) -> true);

        FeatureColors colors = _feature._colors;

        int foreground = colors._foreground;
        Resources resources = getResources();

        ListView list = v.findViewById(android.R.id.list);
        // The list divider is drawn in the foreground color, with its height taken from a
        // dimension resource.
        list.setDivider(FeatureColors.createDividerDrawable(resources, foreground,
                FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        TextView title = v.findViewById(R.id.soundCloudTitle);
        _info = v.findViewById(R.id.soundCloudInfo);

        // Title text sits at the bottom, aligned to the start edge or centered horizontally
        // depending on the feature.
        if (_feature._showTitle) {
            title.setBackgroundColor(colors._titleBackground);
            title.setTextColor(colors._titleText);
            title.setText(_feature._name);
            int gravity = Gravity.BOTTOM;
            if (_feature._titleAlignStart) {
                gravity |= Gravity.START;
            } else {
                gravity |= Gravity.CENTER_HORIZONTAL;
            }
            title.setGravity(gravity);
        } else {
            title.setVisibility(View.GONE);
        }

        if (_feature._hasSetInfo) {
            _info.setTextColor(foreground);
        } else {
            _info.setVisibility(View.GONE);
        }

        // The player bar is inflated separately and stays hidden until selectTrack shows it.
        _playerView = inflater.inflate(R.layout.soundcloud_player, container, false);
        _playerView.setVisibility(View.GONE);
        _progress = _playerView.findViewById(R.id.soundCloudPlayerProgress);
        _playButton = _playerView.findViewById(R.id.soundCloudPlayerPlayButton);
        // The button's selected state mirrors playback through showPlaying and showStopped, so a
        // tap while selected pauses; otherwise it plays the selected track, passing the adapter
        // along with it.
        _playButton.setOnClickListener(view -> {
            if (_playButton.isSelected()) {
                audioManager.pause();
            } else if (_track != null) {
                _isMediaInitialized = true;
                audioManager.playSoundCloud(_feature, _track, _adapter);
            }
        });
        _seekBar = _playerView.findViewById(R.id.soundCloudPlayerSeekBar);
        _title = _playerView.findViewById(R.id.soundCloudPlayerTitle);
        _time = _playerView.findViewById(R.id.soundCloudPlayerTime);
        ColorableImageButton soundCloudButton = _playerView.findViewById(R.id.soundCloudPlayerSoundCloudButton);
        soundCloudButton.setOnClickListener(view -> {
            if (_track != null) {
                showWebsite(_track._permalinkUrl);
            }
        });
        ColorableImageButton shareButton = _playerView.findViewById(R.id.soundCloudPlayerShareButton);
        shareButton.setOnClickListener(view -> {
            if (_track != null) {
                _shareProvider.shareItem(_track);
            }
        });
        _autoplayButton = _playerView.findViewById(R.id.soundCloudPlayerAutoplayButton);
        _autoplayButton.setOnClickListener(view -> updateAutoplay(!_autoplay));
        View dividerT = _playerView.findViewById(R.id.soundCloudPlayerDividerTop);
        View dividerB = _playerView.findViewById(R.id.soundCloudPlayerDividerBottom);

        _title.setTextColor(foreground);
        _time.setTextColor(foreground);

        _playButton.setColors(colors);

        soundCloudButton.setColorFilter(_feature._logoColor, PorterDuff.Mode.MULTIPLY);
        if (_feature._hasShare) {
            shareButton.setColors(colors);
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar runs in thousandths of the track duration; onProgressChanged and updateTime
        // convert with the same scale.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        int dividerColor = colors._buttonNormal;
        dividerT.setBackgroundColor(dividerColor);
        dividerB.setBackgroundColor(dividerColor);

        android.content.res.ColorStateList buttonText = colors._buttonText;
        _autoplayButton.setTextColor(buttonText);
        _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        // Called with the current value to set the button's selected state and push the flag to
        // audioManager; nothing is saved because the value is unchanged.
        updateAutoplay(_autoplay);

        // The second child of the autoplay button's container is hidden.
        View autoplaySpacer = ((ViewGroup) _autoplayButton.getParent()).getChildAt(1);
        autoplaySpacer.setVisibility(View.GONE);

        // BOTTOM appends the player after every existing child; otherwise it goes before the last
        // one. With three children that is index 3 versus index 2.
        int listEndPosition = _feature._playerType == SoundCloud.PlayerType.BOTTOM ? v.getChildCount() : v.getChildCount() - 1;
        v.addView(_playerView, listEndPosition, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wraps the whole layout so a pull calls onRefresh; ListFragmentSwipeRefreshLayout decides
        // when the pull may start.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors._background);
        _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error that carries a cached response is treated as a success with that data; if the
        // cached object is not a track list, the underlying cause is logged instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cacheError = (VolleyErrorWithCachedResponse) error;
            try {
                @SuppressWarnings("unchecked") // ClassCastException if not
                        List<SoundCloudTrack> data = (List<SoundCloudTrack>) cacheError.response;
                onResponse(data);
                return;
            } catch (ClassCastException e) {
                Log.e("SoundCloudFragment", "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) cacheError.getCause();
            }
        }
        if (error != null) {
            Log.e("SoundCloudFragment", "Error loading tracks: " + error.getMessage(), error);
        }
        // An empty list still goes through onResponse so the progress indicator clears, the swipe
        // layout is re-enabled and the empty text shows.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onListItemClick(int position) {
        selectTrack(position, true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. With duration 200000 ms and progress 250, the target is 250 ×
        // 200000 / 1000 = 50000 ms; the product is computed as a long.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.duration;
            int position = (int) ((progress * duration) / 1000);
            audioManager.seekTo(position);
            updateTime();
        }
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads a list whose request onStop cancelled before it delivered.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ticker so it does not keep firing while the fragment is stopped.
        _handler.removeCallbacks(_playerUpdater);
        if (_trackRequest != null) {
            // Records whether the load was interrupted before it cancels it; the field is nulled
            // so the next update issues a fresh request.
            _reloadOnStart = !_trackRequest.hasHadResponseDelivered();
            _trackRequest.cancel();
            _trackRequest = null;
        }
        // Drops the token and favorite requests tagged with this fragment.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener readyListener) {
        _readyListener = readyListener;
    }

    /**
     * Three paths: a usable, unexpired token sends the favorite PUT; an expiring token that is
     * past its date or has no known date is refreshed, then this method runs again; with no usable
     * token the track is stored and the login page opens.
     */
    public void addFavorite(final SoundCloudTrack track) {
        if (_soundCloudToken != null) {
            JSONObject json = _soundCloudToken._jsonObject;
            if (JSONObjectKt.optStringNull(json, "access_token") != null
                    && (JSONObjectKt.optStringNull(json, "refresh_token") != null || Boolean.TRUE.equals(_soundCloudToken._isNonExpiring))) {
                // work out from the scope whether the token never expires
                if (_soundCloudToken._isNonExpiring == null) {
                    // Splits the scope on spaces: "read non-expiring" gives true, "read" gives
                    // false. The result is stored on the token, so the scan runs once per token.
                    boolean nonExpiring = false;
                    String scope = json.optString("scope");
                    if (!TextUtils.isEmpty(scope)) {
                        for (String part : scope.split(" ")) {
                            if ("non-expiring".equals(part)) {
                                nonExpiring = true;
                                break;
                            }
                        }
                    }
                    _soundCloudToken._isNonExpiring = nonExpiring;
                }
                // expires_at is read as epoch milliseconds for the Date constructor, defaulting to
                // 0.
                if (!_soundCloudToken._isNonExpiring && _soundCloudToken._expirationDate == null && json.has("expires_at")) {
                    _soundCloudToken._expirationDate = new Date(json.optLong("expires_at", 0L));
                }
                // Non-expiring tokens never refresh; an expiring token refreshes when its date is
                // unknown or already past.
                boolean needsRefresh = !_soundCloudToken._isNonExpiring && (_soundCloudToken._expirationDate == null || _soundCloudToken._expirationDate.before(new Date()));

                if (needsRefresh) {
                    // The true flag with the refresh token selects a refresh. On success the new
                    // token is saved and addFavorite recurses, so the new token passes through the
                    // same checks.
                    Request request = new SoundCloudToken.SoundCloudTokenRequest(getString(R.string.soundcloud_token_url), _feature._clientId, _feature._clientSecret,
                            true, JSONObjectKt.optStringNull(_soundCloudToken._jsonObject, "refresh_token"), new Response.Listener<SoundCloudToken>(){
                        @Override public void onResponse(SoundCloudToken response) {
                            _soundCloudToken = response;

                            // save the new token
                            JSONObject tokenJson = response._jsonObject;
                            _preferences.edit()
                                    .putString("soundcloudtoken", tokenJson.toString())
                                    .apply();

                            // retry adding the favorite
                            addFavorite(track);
                        }
                    }, new Response.ErrorListener(){
                        @Override public void onErrorResponse(VolleyError error) {
                            Log.e("SoundCloudFragment", "Error refreshing SoundCloud token: " + error.getMessage(), error);
                        }
                    });
                    // Tagged with the fragment so onStop's cancelAll drops it.
                    request.setTag(SoundCloudFragment.this);
                    _volleyProvider.getRequestQueue().add(request);
                    return;
                }

                // The favorite URL is filled from a format resource with the track id and the
                // access token.
                String url = getString(R.string.soundcloud_favorite_url_format, track._id,
                        JSONObjectKt.optStringNull(_soundCloudToken._jsonObject, "access_token"));

                // The success callback does nothing, so a completed favorite makes no change on
                // screen; failures are only logged.
                Request request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(Request.Method.PUT, new Response.Listener<SoundCloudTrack>() {
                    @Override
                    public void onResponse(SoundCloudTrack response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SoundCloudFragment", "Error adding favorite: " + error.getMessage(), error);
                    }
                }, url);
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
                return;
            }
        }

        // Remembered so onActivityResult can retry the favorite once the login returns a code.
        _sharingTrack = track;

        String base = getString(R.string.soundcloud_connect_url);
        // Authorization URL built from the connect endpoint with the client id, the app's redirect
        // scheme and a code response type.
        String authUrl = Uri.parse(base).buildUpon()
                .appendQueryParameter("client_id", _feature._clientId)
                .appendQueryParameter("redirect_uri", "quavaren://oauth/soundcloud")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("display", "popup")
                .build().toString();

        FeatureColors colors = _feature._colors;
        // The web page gets the feature colors, the login URL, the redirect URI to watch for and
        // the same extra key that onActivityResult reads the result from.
        Bundle args = WebLinkFragment.createArguments(colors._background, colors._foreground, authUrl,
                "quavaren://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
        // Started from the parent fragment when one is set, otherwise from this fragment; both use
        // request code 7372.
        if (mParentFragment != null) {
            mParentFragment.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), 7372);
        } else {
            startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), 7372);
        }
    }

    /**
     * Runs when the session connects and after each load. If the session is playing the selected
     * track, it shows playing or a spinner; if it is paused, it keeps the seek bar usable and
     * refreshes the time. Otherwise it selects the row whose stream matches, without starting
     * playback.
     */
    public void checkMediaStatus() {
        if (audioManager.mediaSource != AudioManager.MediaSource.SOUNDCLOUD) return;
        String url = audioManager.getStreamUrl();

        if ((_track != null && _track.getStreamUrl(_feature._clientId).equals(url))) {
            if (audioManager.isPlaying()) { // stopped if false
                _isMediaInitialized = true;
                PlaybackStateCompat state = audioManager.playbackState;
                boolean buffering = false;
                // A null state maps to 0, which is STATE_NONE and counts as not buffering.
                switch (state != null ? state.getState() : 0) {
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                    case PlaybackStateCompat.STATE_FAST_FORWARDING:
                    case PlaybackStateCompat.STATE_REWINDING:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                        buffering = true;
                }
                showPlaying(buffering);
            } else {
                // A paused session counts as initialized so seeking still works; a stopped one
                // does not.
                _isMediaInitialized = audioManager.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                }
            }
        } else if (_adapter != null) {
            String clientId = _feature._clientId;
            for (int i = 0; i < _adapter.getCount(); ++i) {
                SoundCloudTrack track = _adapter.getItem(i);
                String streamUrl = track.getStreamUrl(clientId);
                if (url.equals(streamUrl)) {
                    selectTrack(i, false);
                    break;
                }
            }
        }
    }

    /**
     * An empty adapter does nothing, and an out-of-range position falls back to the first track:
     * with 5 rows, position 7 becomes 0. It then fills the player bar, broadcasts now-playing
     * details and, if asked, starts playback.
     */
    public void selectTrack(int position, boolean startPlaying) {
        int count = _adapter.getCount();
        if (count == 0) return;

         if (position >= count || position < 0) {
             position = 0;
         }
        _track = _adapter.getItem(position);

        if (_track == null) return;

        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track._title);
            _time.setText(R.string.video_default_time);
            _seekBar.setProgress(0);
        }

        // Mirrors the arguments onAttach requires, so the broadcast carries what is needed to
        // recreate this fragment.
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", _isInScroller);

        String classname = SoundCloudFragment.class.getName();
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, classname, args, _track._title, _track._title, null);

        if (startPlaying) {
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        }
    }

    /**
     * Buffering shows the spinner without starting the ticker; a real playing state hides the
     * spinner and posts the ticker.
     */
    public void showPlaying(boolean isBuffering) {
        if (_isInScroller) return;
        _playButton.setSelected(true);
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the ticker and shows the bar as stopped; skipped in scroller mode, where these views
     * are not built.
     */
    public void showStopped() {
        if (_isInScroller) return;
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * EXTERNAL opens the URI with an ACTION_VIEW intent and shows an alert if no app can handle
     * it; any other display type hands a WebLinkFragment to the host activity.
     */
    public void showWebsite(String uri) {
        Feature.DetailDisplayType type = _feature._contentDisplayType;
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                startActivity(intent);
            } catch(ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature._colors;
            Fragment fragment = WebLinkFragment.newInstance(colors._background, colors._foreground, uri);

            _featureSupport.showFeatureContentFragment(this, type, fragment);
        }
    }

    /**
     * The progress flag hides the list and disables pull-to-refresh until onResponse restores
     * them; a pull-triggered refresh passes false and keeps the list visible.
     */
    public void update(boolean showProgress) {
        if (!_isInScroller) {
            if (showProgress) {
                if (isResumed()) {
                    setListShown(false, true);
                } else {
                    setListShown(false, false);
                }
                _swipeRefreshLayout.setEnabled(false);
            }
        }

        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            String url = _trackListUrl;
            // The absolute value is used because a negative limit only marks single-view mode; a
            // limit of -3 still requests 3 tracks.
            int limit = Math.abs(_feature._limit);
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(limit, this, this, url);
            _volleyProvider.getRequestQueue().add(_trackRequest);
        }
    }

    /**
     * With position 30000 and duration 120000 ms, the bar moves to 250 and the label shows the
     * 90000 ms that remain. A zero duration leaves both untouched, and the remainder is clamped at
     * zero.
     */
    public void updateTime() {
        if (_isInScroller) return;
        if (_seekBar == null) return;

        long position = audioManager.getPosition();
        long duration = audioManager.duration;
        if (duration > 0) {
            _seekBar.setProgress((int) (position * 1000 / duration));
            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    /**
     * Pushes the flag to audioManager on every call, but writes the "settings" file only when the
     * value changes.
     */
    private void updateAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        audioManager.autoPlay = autoplay;
        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_mainSharedPreferences != null) {
                _mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
            }
        }
    }

    /* Listener */

    @Override
    public void onResponse(List<SoundCloudTrack> trackList) {
        // Clears the adapter, then refills it: a limit of 0 adds every track, single-view mode
        // adds one, and otherwise the first |limit| are added, so a limit of 5 with 12 results
        // shows 5.
        _adapter.clear();
        if (trackList != null) {
            int limit = _isSingleViewMode ? 1 : Math.abs(_feature._limit);
            if (limit == 0) {
                _adapter.addAll(trackList);
            } else {
                for (int i = 0; i < trackList.size() && i < limit; ++i) {
                    SoundCloudTrack track = trackList.get(i);
                    _adapter.add(track);
                }
            }
        }

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }

            // The total comes from the whole response, not the trimmed list. For 3,900,000 ms,
            // hours is 1 and minutes is 65 − 60 = 5, giving "1h 5m"; for 2,700,000 ms it is "45m".
            if (_feature._hasSetInfo) {
                long duration = 0;
                for (SoundCloudTrack track : trackList) {
                    duration += track._duration;
                }
                long hours = TimeUnit.MILLISECONDS.toHours(duration);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
                String durationText = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
                _info.setText(getString(R.string.feature_soundcloud_info_format,
                        trackList.size(),
                        durationText));
            }

            // Posted so the session check runs after this callback returns, against the now-filled
            // adapter.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    checkMediaStatus();
                }
            });
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    /* Internal classes */

    public static class Holder {
        /**
         * Row view holder stored as the row's tag so recycled rows skip the findViewById lookups.
         */
        public TextView title, time, plays, favorites, date;
        public ColorableImageButton shareButton;
        public ImageButton soundCloudButton;
    }

    /**
     * Inner adapter that reads the owning fragment's feature and uses the fragment as the click
     * listener for each row button.
     */
    public class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final String _timeFormat;

        public TrackAdapter() {
            // No layout resource is passed because getView inflates its own row layout.
            super(SoundCloudFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());

            // The format receives the formatted track duration in getView.
            _timeFormat = getString(R.string.feature_soundcloud_time_format);
        }

        @Override
        public Date getDateForItem(int position) {
            // Supplies each track's date through DateAdapterInterface.
            SoundCloudTrack track = getItem(position);
            return track._date;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.soundcloud_list_item, parent, false);
            }

            SoundCloudFragment owner = SoundCloudFragment.this;

            SoundCloud feature = owner._feature;
            TextView title, time, plays, dates, favorites;
            ImageButton soundCloudButton;
            ColorableImageButton shareButton;
            // A recycled row reuses the views and colors set when it was first built.
            if (convertView.getTag() instanceof Holder) {
                Holder holder = (Holder) convertView.getTag();
                title = holder.title;
                time = holder.time;
                plays = holder.plays;
                favorites = holder.favorites;
                dates = holder.date;
                soundCloudButton = holder.soundCloudButton;
                shareButton = holder.shareButton;
            } else {

                // A new row looks up its views, wires its clicks to the fragment and applies
                // colors once, since the feature colors do not change per row.
                Holder holder = new Holder();
                soundCloudButton = convertView.findViewById(R.id.soundCloudSoundCloudButton);
                holder.soundCloudButton = soundCloudButton;
                soundCloudButton.setFocusable(false);
                soundCloudButton.setOnClickListener(owner);

                title = holder.title = convertView.findViewById(R.id.soundCloudTrackTitle);
                time = holder.time = convertView.findViewById(R.id.soundCloudTime);
                plays = holder.plays = convertView.findViewById(R.id.soundCloudPlays);
                favorites = holder.favorites = convertView.findViewById(R.id.soundCloudFavorites);
                favorites.setOnClickListener(owner);
                dates = holder.date = convertView.findViewById(R.id.soundCloudDate);
                shareButton = holder.shareButton = convertView.findViewById(R.id.soundCloudShare);
                shareButton.setFocusable(false);
                shareButton.setOnClickListener(owner);

                FeatureColors colors = feature._colors;
                int foreground = colors._foreground;

                soundCloudButton.setColorFilter(feature._logoColor, PorterDuff.Mode.MULTIPLY);
                title.setTextColor(foreground);
                time.setTextColor(foreground);
                if (feature._hasDate) {
                    dates.setTextColor(foreground);
                } else {
                    dates.setVisibility(View.INVISIBLE);
                }
                if (feature._hasShare) {
                    shareButton.setColors(colors);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }

                plays.setTextColor(foreground);
                // mutate keeps the tint off drawables shared with other views that load the same
                // resource.
                for (Drawable drawable : plays.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                    }
                }

                favorites.setTextColor(foreground);
                for (Drawable drawable : favorites.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.mutate().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                    }
                }

                convertView.setTag(holder);
            }

            SoundCloudTrack item = getItem(position);
            if (item != null) {
                title.setText(item._title);
                time.setText(String.format(Locale.US, _timeFormat, Formats.formatTime(item._duration)));
                plays.setText(String.valueOf(item._playbackCount));
                favorites.setText(String.valueOf(item._favoriteCount));
                dates.setText(DATE_FORMAT.format(item._date));
                // Tags are reset on every bind so onClick reads the track of the row currently
                // shown; the share tag is set only while the button is visible.
                soundCloudButton.setTag(item);
                favorites.setTag(item);
                if (shareButton.getVisibility() == View.VISIBLE) {
                    shareButton.setTag(item);
                }
            }

            return convertView;
        }
    }

    /**
     * The list sits inside the wrapped layout rather than directly under the swipe layout, so this
     * subclass decides whether a pull may start.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // ensureList, from the base class, makes sure mList is resolved. The pull starts when
            // the list is hidden or already scrolled to the top.
            ensureList();
            return mList.getVisibility() == View.VISIBLE && mList.canScrollVertically(-1);
        }
    }
}
