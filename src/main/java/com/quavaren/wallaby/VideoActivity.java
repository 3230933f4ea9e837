/*
 * Plays a list of feed videos, either through a MediaPlayer drawing on a SurfaceView or through an
 * embedded YouTube player view, with overlay controls tinted by the feature's colors. onCreate
 * reads the launch bundle, which holds either a single media-mode item or a list with a selected
 * index, then restores saved state, styles the views and wires the surface or YouTube listener
 * before requesting audio focus and calling selectItem. For normal files, selectItem rebuilds the
 * MediaPlayer in surfaceCreated and playback starts in onPrepared; for YouTube, playback starts
 * from onReady. MessageHandler, on the main looper, hides the controls, refreshes the seek bar and
 * times while playing, and resizes the surface after layout changes. _wasPlaying, _lastPosition
 * and _wasRestarted are shared by the lifecycle, audio focus and player callbacks to decide
 * whether to resume and where to seek.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.databinding.ActivityVideoBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.talvetix.util.Formats;
import com.radio.station.WAVA.FM.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for audio focus, surface, MediaPlayer, seek bar and YouTube
 * player events, so every callback reads and writes the same fields below; ShareProvider supplies
 * shareItem and getStoreUrl.
 */
@SuppressWarnings("Convert2Diamond")
public class VideoActivity extends AppCompatActivity implements
        AudioManager.OnAudioFocusChangeListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener,
        YTPlayerView.YTPlayerViewListener,
        ShareProvider {
    /**
     * Player parameters passed unchanged to both loadVideoWithUrl and loadVideoWithId in
     * selectItem; the map is static and filled once by the initializer below, so every instance
     * shares it, and controls set to 0 leaves the activity's own overlay as the only transport
     * controls.
     */
    public static final HashMap YT_PLAYER_VARS = new HashMap(5);

    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    /**
     * Built on first use in onCreate and used only for the toolbar configuration there.
     */
    public RequestQueue _requestQueue;
    public CacheImageLoader _imageLoader;

    public AppConfig _appConfig;
    public FavoriteManager _favoriteManager;
    public ShareUtil _shareUtil;
    public SharedPreferences _sharedPreferences;

    /**
     * _item is always _items.get(_selectedIndex) once selectItem has run; _lastPosition is a
     * resume point in milliseconds that onPrepared and onReady consume and then reset to 0.
     */
    public FeedItem _item;
    public int _selectedIndex;
    public int _lastPosition;
    public List<FeedItem> _items;
    public SimpleDateFormat _dateFormat;

    /**
     * Calls such as isPlaying, getDuration and getCurrentPosition are only made while
     * _mediaPlayerPrepared is true; surfaceCreated clears it before prepareAsync and onPrepared
     * sets it.
     */
    public MediaPlayer _mediaPlayer;
    public boolean _mediaPlayerPrepared = false;
    /**
     * Records whether playback is wanted rather than whether it is happening: selectItem and play
     * actions set it, user pauses, permanent focus loss and the end of the list clear it, and
     * focus gain and restored starts read it.
     */
    public boolean _wasPlaying = false;
    /**
     * True after a state restore or onRestart; it makes onPrepared and onReady honour _wasPlaying
     * and _lastPosition instead of starting from scratch, and both clear it once used.
     */
    public boolean _wasRestarted = false;
    /**
     * Last state reported by the YouTube view; UNKNOWN means no video is loaded yet, so play,
     * pause and stop commands to the view are skipped. selectItem resets it and onStateChanged
     * updates it.
     */
    public YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    /**
     * When true, finishing an item advances to the next one; the value is persisted in the
     * settings preferences by setAutoPlay.
     */
    public boolean _autoPlay;

    /**
     * _isShowing tracks whether the overlay controls are visible; _isDragging suppresses progress
     * refreshes while the user holds the seek bar thumb.
     */
    public boolean _isShowing;
    public boolean _isDragging;

    /**
     * selectItem only rebuilds the MediaPlayer itself once the surface exists; before that, the
     * first surfaceCreated callback loads whatever item is current.
     */
    public boolean _surfaceCreated = false;

    /**
     * NORMAL routes playback through _mediaPlayer; YOUTUBE and YOUTUBE_JSON route it through the
     * YouTube view.
     */
    public VideoRssFeed.FileType _fileType;
    /**
     * Message codes used throughout: 1 hides the controls, 2 refreshes progress and reschedules
     * itself, 3 resizes the video surface.
     */
    public final Handler _handler = new MessageHandler(this);


    public ActivityVideoBinding binding;

    @Override
    public final void onCreate(Bundle savedState) {
        Log.d("VideoActivity", "onCreate");
        super.onCreate(savedState);

        binding = ActivityVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Toolbar toolbar = binding.toolbar;
        getDelegate().setSupportActionBar(toolbar);

        // The extras bundle is required; without it onCreate throws instead of showing the error
        // toast used for the other bad-input cases.
        Bundle launchArgs = getIntent().getBundleExtra("com.quavaren.wallaby.Items");
        if(launchArgs == null) throw new IllegalArgumentException("missing args");

        RssFeed feature;
        boolean isMediaMode = launchArgs.getBoolean("com.quavaren.wallaby.MEDIA_MODE");
        // Media mode carries one item plus its feature; a _mediaType of 1 selects the YouTube
        // view, any other value the MediaPlayer.
        if(isMediaMode) {
            // The bundle's class loader must be set before getParcelable so the app's own
            // Parcelable classes can be rebuilt.
            launchArgs.setClassLoader(RssFeed.class.getClassLoader());
            feature = launchArgs.getParcelable("com.quavaren.wallaby.Feature");
            FeedItem mediaItem = launchArgs.getParcelable("com.quavaren.wallaby.Items");
            if(feature == null || mediaItem == null) { finishWithError(); return; }
            _fileType = feature._mediaType == 1 ? VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
            _items = Collections.singletonList(mediaItem);
            _selectedIndex = 0;
        } else {
            launchArgs.setClassLoader(VideoRssFeed.class.getClassLoader());
            feature = launchArgs.getParcelable("com.quavaren.wallaby.Feature");
            if(feature == null) { finishWithError(); return; }
            // In list mode the feature parcel is cast to VideoRssFeed to read its file type.
            _fileType = ((VideoRssFeed)feature).getFileType();

            launchArgs.setClassLoader(FeedItem.class.getClassLoader());
            _items = launchArgs.getParcelableArrayList("com.quavaren.wallaby.Items");
            _selectedIndex = launchArgs.getInt("com.quavaren.wallaby.SelectedIndex", 0);
            if(_items == null || _items.size() == 0) { finishWithError(); return; }
            // A selected index past the end is clamped to the last item, e.g. 3 items with index 5
            // gives 2; a negative index is left for selectItem, which turns it into 0.
            if(_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }
        // Favorites are tracked per feature id, so the favorite button state depends on which
        // feature launched the activity.
        _favoriteManager = FavoriteManager.getInstance(this, feature._id, false);

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
        _appConfig = ((WallabyCommonApplication) getApplication()).appConfig;

        // Saved values override the launch index, and _wasRestarted makes the player resume at the
        // saved position instead of auto-starting from the beginning.
        if(savedState != null) {
            _selectedIndex = savedState.getInt("com.quavaren.wallaby.SelectedIndex");
            _wasPlaying = savedState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
            _lastPosition = savedState.getInt("com.quavaren.wallaby.LAST_POSITION");
            _wasRestarted = true;
        } else {
            _wasRestarted = false;
        }

        if(_requestQueue == null) _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
        if(_imageLoader == null) _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());

        if(_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _appConfig._settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _sharedPreferences);
        }

        // Landscape hides the action bar and sets the window fullscreen; onConfigurationChanged
        // repeats this on rotation.
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        FeatureColors colors = feature._colors;
        // Unset feature colors fall back to black text on a white background.
        int fg = colors._foreground != null ? colors._foreground : Color.BLACK;
        int bg = colors._background != null ? colors._background : Color.WHITE;

        binding.videoMain.setBackgroundColor(bg);
        // MULTIPLY tints the overlay gradients with the background color so they blend into the
        // video area.
        binding.videoTopOverlay.getDrawable().setColorFilter(bg, PorterDuff.Mode.MULTIPLY);
        binding.videoBottomOverlay.getDrawable().setColorFilter(bg, PorterDuff.Mode.MULTIPLY);

        if(feature._titleTag != null && feature._titleTag.isInContent) {
            binding.videoTitle.setTextColor(fg);
        } else {
            binding.videoTitle.setVisibility(View.GONE);
        }

        if(feature._subtitleTag != null && feature._subtitleTag.isInContent) {
            binding.videoSubtitle.setTextColor(fg);
        } else {
            binding.videoSubtitle.setVisibility(View.GONE);
        }

        if(feature._dateTag != null && feature._dateTag.isInContent) {
            // The date format exists only when the date is shown, and selectItem skips setting the
            // date text while it is null.
            _dateFormat = new SimpleDateFormat(feature._dateTag.outputFormat, Locale.getDefault());
            binding.videoDate.setTextColor(fg);
        } else {
            binding.videoDate.setVisibility(View.INVISIBLE);
        }

        // Date and author share a row: if neither is shown both become GONE so the row collapses,
        // while a shown date with no author leaves the author INVISIBLE so the layout keeps its
        // space.
        if(feature._authorTag != null && feature._authorTag.isInContent) {
            binding.videoAuthor.setTextColor(fg);
        } else if(binding.videoDate.getVisibility() == View.INVISIBLE) {
            binding.videoDate.setVisibility(View.GONE);
            binding.videoAuthor.setVisibility(View.GONE);
        } else {
            binding.videoAuthor.setVisibility(View.INVISIBLE);
        }

        binding.videoTime.setTextColor(fg);
        binding.videoTimeRemaining.setTextColor(fg);

        // Media mode has a single item, so the auto-play toggle is hidden; otherwise setAutoPlay
        // sets the label and writes the stored value back.
        if(isMediaMode) {
            binding.videoAutoPlay.setVisibility(View.INVISIBLE);
        } else {
            binding.videoAutoPlay.setTextColor(fg);
            setAutoPlay(_autoPlay);
        }

        binding.videoPlayButton.setColors(colors);
        binding.videoPrevButton.setColors(colors);
        binding.videoNextButton.setColors(colors);

        // Favorites are offered only in list mode and only when the feature enables them.
        if(!isMediaMode && feature._hasFavorite) {
            binding.videoFavoriteButton.setColors(colors);
        } else {
            binding.videoFavoriteButton.setVisibility(View.INVISIBLE);
        }

        if(feature._hasShare) {
            binding.videoShareButton.setColors(colors);
        } else {
            binding.videoShareButton.setVisibility(View.INVISIBLE);
        }

        binding.videoSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in per-mille, 0 to 1000, which onProgressChanged and setProgress
        // convert to and from milliseconds.
        binding.videoSeekBar.setMax(1000);
        binding.videoSeekBar.getThumb().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
        binding.videoSeekBar.getProgressDrawable().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);

        // For normal files, the layout listener posts message 3 only when the container's size
        // actually changes, so updateVideoSize reruns after rotation or layout without firing on
        // every pass.
        if(_fileType == VideoRssFeed.FileType.NORMAL) {
            binding.videoMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public int _height = 0, _width = 0;
                @Override
                public final void onGlobalLayout() {
                    if(binding == null) return;
                    int height = binding.videoMain.getHeight();
                    int width = binding.videoMain.getWidth();
                    if(height == _height && width == _width) return;
                    _height = height;
                    _width = width;
                    // resize video
                    _handler.sendEmptyMessage(3);
                }
            });
            // The surface callback starts playback: surfaceCreated builds and prepares the
            // MediaPlayer for the current item.
            binding.videoSurface.getHolder().addCallback(this);
        } else {
            // For YouTube files the view reports readiness, state changes, errors and touches back
            // through the listener methods below.
            binding.videoYTPlayer.setListener(this);
        }

        // Focus is requested before anything is loaded; if it is refused the activity finishes
        // without playing.
        if(!hasAudioFocus()) {
            finish();
        } else {
            // selectItem forces _wasPlaying to true and _lastPosition to 0, so restored values are
            // kept aside and put back; e.g. a saved position of 42000 ms survives for onPrepared
            // or onReady to seek to.
            boolean restoredWasPlaying = _wasPlaying;
            int restoredLastPosition = _lastPosition;
            selectItem(_selectedIndex);
            if(savedState != null) {
                _wasPlaying = restoredWasPlaying;
                _lastPosition = restoredLastPosition;
            }
        }

        // Each button gets the same listener class with its own selector, 0 to 5 in button order.
        binding.videoPlayButton.setOnClickListener(new VideoActivityLambda2(this, 0));

        binding.videoPrevButton.setOnClickListener(new VideoActivityLambda2(this, 1));

        binding.videoNextButton.setOnClickListener(new VideoActivityLambda2(this, 2));

        binding.videoAutoPlay.setOnClickListener(new VideoActivityLambda2(this, 3));

        binding.videoFavoriteButton.setOnClickListener(new VideoActivityLambda2(this, 4));

        binding.videoShareButton.setOnClickListener(new VideoActivityLambda2(this, 5));
    }

    @Override
    public final void onRestart() {
        Log.d("VideoActivity", "onRestart");
        super.onRestart();
        // Marks a restart so that when the player is prepared again it follows the saved
        // _wasPlaying and _lastPosition rather than auto-starting.
        _wasRestarted = true;
    }

    @Override
    public final void onStart() {
        Log.d("VideoActivity", "onStart");
        super.onStart();
    }

    @Override
    public final void onResume() {
        Log.d("VideoActivity", "onResume");
        super.onResume();
        // Controls are shown with the default 5 second timeout; the setting receiver registered
        // here is unregistered in onPause, so the two calls stay paired.
        showControls();
        AppSettingsCommon.registerSettingChangeReceiverForSetting(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    @Override
    public final void onPause() {
        Log.d("VideoActivity", "onPause");
        super.onPause();
        // pauseVideo stores the position but leaves _wasPlaying untouched, so playback intent
        // survives into onSaveInstanceState and a later restart.
        pauseVideo();
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d("VideoActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The same three keys are read back in onCreate when savedState is present.
        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
    }

    @Override
    public final void onDestroy() {
        Log.d("VideoActivity", "onDestroy");
        super.onDestroy();
        // Pending hide, progress and resize messages are dropped so none of them touches the views
        // after destruction.
        _handler.removeMessages(2);
        _handler.removeMessages(1);
        _handler.removeMessages(3);

        // A stop is sent only when a YouTube video was loaded, since UNKNOWN means the view has no
        // player yet.
        if(_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null);
        }
        if(_mediaPlayer != null) {
            _mediaPlayer.release();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // For normal files, until the MediaPlayer exists every key, volume keys included, is
        // consumed and none reaches default handling.
        if(_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) return true;
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN counts as a press; key repeats and ACTION_UP are consumed by
        // the cases below without acting again.
        boolean isNewPress = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if(!isNewPress) return true;
                if (_fileType == VideoRssFeed.FileType.NORMAL) {
                    // Play starts the MediaPlayer only when it is prepared, currently paused and
                    // audio focus is granted.
                    if(_mediaPlayerPrepared && !_mediaPlayer.isPlaying() && hasAudioFocus()) {
                        _wasPlaying = true;
                        _mediaPlayer.start();
                        updatePausePlay();
                        showControls(5000);
                    }
                } else {
                    // The YouTube view is asked to play only when a video is loaded and it is not
                    // already playing or buffering.
                    if (_playerState != YTPlayerView.PlayerState.PLAYING && _playerState != YTPlayerView.PlayerState.BUFFERING &&
                            _playerState != YTPlayerView.PlayerState.UNKNOWN && hasAudioFocus()) {
                        _wasPlaying = true;
                        binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
                        showControls(5000);
                    }
                }
                return true; // eat this event
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                // Play/pause style keys toggle playback, keep the controls up for 5 seconds and
                // move focus to the play button.
                if(!isNewPress) return true; // eat rest of press sequence
                doPauseResume();
                showControls(5000);
                binding.videoPlayButton.requestFocus();
                return true; // eat this event
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause both just pause and clear _wasPlaying, so a later focus gain does
                // not resume playback.
                if(isNewPress) {
                    _wasPlaying = false;
                    pauseVideo();
                    updatePausePlay();
                    showControls();
                }
                return true; // eat this event
        }
        // Volume keys go straight to the system without showing the controls; any other key shows
        // them for 5 seconds before default handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // let system handle these keys
                return super.dispatchKeyEvent(event);
        }
        showControls(5000);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        showControls();
        // Returning false leaves the touch unconsumed after it has shown the controls.
        return false;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("VideoActivity", "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                // On regaining focus, playback resumes only if it was wanted; the YouTube view
                // resumes only from PAUSED and the MediaPlayer only when prepared and stopped.
                if(_wasPlaying) {
                    if(_playerState == YTPlayerView.PlayerState.PAUSED) {
                        binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
                    }
                    if(_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;
            // Every kind of loss, ducking included, pauses playback, but only permanent loss
            // clears _wasPlaying, so a transient loss resumes on the next gain.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                String loss = "loss";
                switch(focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        loss = "loss transient";
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        loss = "loss can duck";
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        _wasPlaying = false;
                        break;
                }
                Log.d("VideoActivity", "onAudioFocusChange: " + loss);
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d("VideoActivity", "onAudioFocusChange: " + focusChange);
        }
    }

    /**
     * Each call actually requests STREAM_MUSIC focus with this activity as listener, so it both
     * checks and takes focus; any result other than FAILED counts as granted.
     */
    public final boolean hasAudioFocus() {
        if(((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d("VideoActivity", "Check Audio Focus: failed");
            return false;
        } else {
            Log.d("VideoActivity", "Check Audio Focus: granted");
            return true;
        }
    }

    /**
     * Without a support action bar neither the bar nor the window flags are changed.
     */
    public final void enableFullScreen(boolean makeFullScreen) {
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            if (makeFullScreen) {
                ab.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                ab.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Shared exit path for bad launch arguments, MediaPlayer setup or playback errors and YouTube
     * player errors.
     */
    public final void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The selected state of the play button reflects playing; for normal files it is left as is
     * until the MediaPlayer is prepared.
     */
    public final void updatePausePlay() {
        if(_fileType == VideoRssFeed.FileType.NORMAL) {
            if(_mediaPlayer == null || !_mediaPlayerPrepared) return;
            binding.videoPlayButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            binding.videoPlayButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    /**
     * Persists immediately; this is also reached from the setting broadcast, so the label and
     * stored value follow changes made elsewhere.
     */
    public final void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
        binding.videoAutoPlay.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);
        if(_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", autoPlay).apply();
        }
    }

    /**
     * Toggles playback for whichever player is active; pausing a normal file records its position
     * first, while the YouTube pause goes through an asynchronous current-time callback with
     * selector 1.
     */
    public final void doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
        } else {
            // Without a loaded YouTube video there is nothing to toggle, and updatePausePlay is
            // skipped too.
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) return;
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false;
                binding.videoYTPlayer.getCurrentTimeAsDouble(new VideoActivityLambda1(this, 1));
            } else {
                _wasPlaying = true;
                binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
            }
        }
        updatePausePlay();
    }

    /**
     * Both players are checked regardless of _fileType; _wasPlaying is not changed here, so each
     * caller decides whether the pause expresses user intent.
     */
    public final void pauseVideo() {
        if(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            // The YouTube pause happens in a current-time callback with selector 0 rather than
            // immediately.
            binding.videoYTPlayer.getCurrentTimeAsDouble(new VideoActivityLambda1(this, 0));
        }
        if(_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            // The position is captured before pausing so onSaveInstanceState and onPrepared can
            // resume from it.
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    /**
     * Loads _items[index] into the labels and the active player; an out-of-range index wraps to 0,
     * and with 3 items index 0 disables Previous and enables Next.
     */
    public final void selectItem(int index) {
        int size = _items.size();
        if(size == 0) return;
        if(index >= size || index < 0) {
            index = 0;
        }
        _selectedIndex = index;
        _item = _items.get(_selectedIndex);
        binding.videoTitle.setText(_item._title);
        binding.videoSubtitle.setText(_item._subtitle);
        if(_dateFormat != null) {
            binding.videoDate.setText(_item.getDateString(_dateFormat));
        }
        binding.videoAuthor.setText(_item._author);
        binding.videoFavoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        binding.videoPrevButton.setEnabled(index > 0);
        binding.videoNextButton.setEnabled(index < size - 1);
        // A newly selected item is meant to play from its start.
        _wasPlaying = true;
        _lastPosition = 0;
        if(_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // A playing YouTube video is stopped first, and the state goes to UNKNOWN until
            // onStateChanged reports the new video.
            if(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null);
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            // Media links beginning with http are loaded as URLs; anything else is passed as a
            // video id.
            if(_item.getMediaLink().startsWith("http")) {
                Log.d("VideoActivity", "loadVideoWithUrl(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                Log.d("VideoActivity", "loadVideoWithId(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else {
            // The MediaPlayer is rebuilt directly only when the surface already exists; otherwise
            // the surface callback loads the current item when it arrives.
            if(_surfaceCreated) surfaceCreated(binding.videoSurface.getHolder());
        }
    }

    /**
     * The view's selected state decides the toggle direction, and it is flipped to match the
     * favorite list after each change.
     */
    public void onFavoriteClick(@NonNull View v) {
        if(_item == null) return;
        if(v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // keep the controls shown while dragging
        showControls(3600000);
        _isDragging = true;
        // Stopping the progress refresh keeps it from moving the thumb under the user's finger.
        _handler.removeMessages(2);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves on a prepared MediaPlayer seek here, so YouTube drags seek on release
        // instead.
        if(_mediaPlayer == null || !_mediaPlayerPrepared || !fromUser) return;
        long duration = (long) _mediaPlayer.getDuration();
        // Long math avoids int overflow, since duration times 1000 exceeds the int range once a
        // video is longer than about 35.8 minutes; e.g. duration 120000 and progress 250 gives
        // 30000.
        long newPosition = duration * (long)progress / 1000L;
        _mediaPlayer.seekTo((int) newPosition);
        updateTimes((int) newPosition, (int) duration);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // For YouTube the final per-mille progress is handed to the duration callback so the seek
        // happens once on release.
        if(_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            int progress = seekBar.getProgress();
            binding.videoYTPlayer.getDuration(new VideoActivityLambda0(this, progress));
        } else {
            // For normal files, releasing the thumb clears the drag flag, refreshes the bar and
            // restarts the progress loop with message 2.
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(5000);
            _handler.sendEmptyMessage(2);
        }
    }

    /**
     * Also called directly from selectItem; an existing MediaPlayer is reset and reused instead of
     * being recreated.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("VideoActivity", "surfaceCreated");
        _surfaceCreated = true;
        // _item must already be set by selectItem before the first surface callback, since its
        // media link is read here.
        Log.d("VideoActivity", "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());
        if(_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            // Returning true marks the error as handled, so the completion callback is not
            // triggered for it; the activity shows the error toast and finishes.
            _mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("VideoActivity", "MediaPlayer error " + what + " (" + extra + ") playing " + _item.getMediaLink());
                finishWithError();
                return true;
            });
        } catch (IllegalArgumentException e) {
            Log.e("VideoActivity", "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (SecurityException e) {
            Log.e("VideoActivity", "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IllegalStateException e) {
            Log.e("VideoActivity", "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IOException e) {
            Log.e("VideoActivity", "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        }
        _mediaPlayer.setDisplay(surfaceHolder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation is asynchronous and continues in onPrepared.
        _mediaPlayer.prepareAsync();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("VideoActivity", "surfaceChanged");
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("VideoActivity", "surfaceDestroyed");
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        Log.d("VideoActivity", "onPrepared");
        _mediaPlayerPrepared = true;
        updateVideoSize();
        // A fresh start plays at once; after a restore it plays only if it was playing and focus
        // is granted, then seeks to the saved position.
        if(!_wasRestarted) {
            mp.start();
        } else {
            if(_wasPlaying && hasAudioFocus()) {
                mp.start();
            }
            if( _lastPosition > 0) {
                mp.seekTo(_lastPosition);
            }
        }
        _wasRestarted = false;
        // The resume point is consumed once, so later prepares start from the beginning.
        _lastPosition = 0;
        showControls();
    }

    /**
     * Sizes the surface to the video's aspect ratio inside videoMain without cropping.
     */
    public final void updateVideoSize() {
        if(_mediaPlayer == null) return;
        int videoWidth = _mediaPlayer.getVideoWidth();
        int videoHeight = _mediaPlayer.getVideoHeight();
        // Before the video size is known, the height is 0 and the ratio is 0, which takes the
        // pillarbox branch with a width of 0.
        float ratio = videoHeight == 0 ? 0.0f : (float) videoWidth / videoHeight;
        int maxWidth = binding.videoMain.getWidth();
        int maxHeight = binding.videoMain.getHeight();
        float containerRatio = (float)maxWidth / maxHeight;
        ViewGroup.LayoutParams layoutParams = binding.videoSurface.getLayoutParams();

        // E.g. a 1920x1080 video (ratio 1.78) in a 1080x1920 portrait container (ratio 0.56)
        // letterboxes to 1080x607; in a 2400x1080 container (ratio 2.22) it pillarboxes to
        // 1920x1080.
        if(ratio > containerRatio) {
            // letterbox
            layoutParams.width = maxWidth;
            layoutParams.height = (int) ((float) maxWidth / ratio);
        } else {
            // pillarbox
            layoutParams.width = (int) ((float) maxHeight * ratio);
            layoutParams.height = maxHeight;
        }

        binding.videoSurface.setLayoutParams(layoutParams);
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        Log.d("VideoActivity", "onCompletion");
        // With auto-play, the next item is selected unless this was the last one; otherwise
        // playback intent and resume point are cleared.
        if(_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public final void onReady() {
        Log.d("VideoActivity", "onReady");
        // Playback starts for a fresh load, or after a restore only if it was playing, and only
        // with audio focus.
        if(!_wasRestarted || _wasPlaying) {
            if(hasAudioFocus()) {
                _handler.postDelayed(new VideoActivityLambda3(0, this), 10L);
                if (_lastPosition > 0) {
                    // When a resume point exists, a second task carrying it is posted 500 ms after
                    // the first.
                    _handler.postDelayed(new VideoActivityLambda4(_lastPosition, 0, this), 510L);
                }
            }
        }
        _wasRestarted = false;
        _lastPosition = 0;
    }

    /**
     * Stores the new state; ENDED advances like onCompletion but keeps _lastPosition, while other
     * states update the play button and restart the progress loop.
     */
    @Override
    public final void onStateChanged(YTPlayerView.PlayerState state) {
        Log.d("VideoActivity", "onStateChanged: " + state.name());
        _playerState = state;
        if(_playerState == YTPlayerView.PlayerState.ENDED) {
            if(_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            binding.videoPlayButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onTouch() {
        showControls();
    }

    /**
     * Returns the MediaPlayer position in milliseconds for MessageHandler's timing, or 0 while
     * dragging, when unprepared or for YouTube, where the bar is updated through an asynchronous
     * callback.
     */
    public final int setProgress() {
        if(_isDragging) return 0;
        if(_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return 0;
            }

            int position = _mediaPlayer.getCurrentPosition();
            int duration = _mediaPlayer.getDuration();
            if (duration > 0) {
                // E.g. position 45000 of duration 180000 gives 250 per mille; a zero or unknown
                // duration leaves the bar where it is.
                long pos = 1000L * position / duration;
                binding.videoSeekBar.setProgress((int) pos);
            }
            updateTimes(position, duration);

            return position;
        } else {
            binding.videoYTPlayer.getDurationAndPosition(new VideoActivityLambda1(this, 2));
        }
        return 0;
    }

    public final void updateTimes(int currentPosition, int duration) {
        binding.videoTime.setText(Formats.formatTime(currentPosition));
        // Remaining time is clamped at 0 so a position past the reported duration never shows a
        // negative value.
        int timeRemaining = Math.max(duration - currentPosition, 0);
        binding.videoTimeRemaining.setText(Formats.formatTime(timeRemaining));
    }

    public final void showControls() {
        showControls(5000);
    }

    /**
     * Only the first show refreshes progress, moves focus and reveals the bars; later calls only
     * restart the progress loop and push back the hide timer.
     */
    public final void showControls(int timeoutInMs) {
        if(!_isShowing) {
            setProgress();
            binding.videoPlayButton.requestFocus();
            binding.videoControlsTop.setVisibility(View.VISIBLE);
            binding.videoControlsBottom.setVisibility(View.VISIBLE);
        }
        updatePausePlay();
        _handler.sendEmptyMessage(2);
        // A timeout of 0 keeps the controls visible until something else hides them.
        if(timeoutInMs != 0) {
            Message msg = _handler.obtainMessage(1);
            // Clearing queued hide messages before queuing the new one makes each call restart the
            // countdown instead of stacking timers.
            _handler.removeMessages(1);
            _handler.sendMessageDelayed(msg, timeoutInMs);
        }
        _isShowing = true;
    }

    @Override
    public final void onError(YTPlayerView.PlayerError error) {
        Log.e("VideoActivity", "onError: " + error.name());
        finishWithError();
    }

    @Override
    public final void onQualityChanged(YTPlayerView.PlaybackQuality quality) {
        Log.d("VideoActivity", "onQualityChanged: " + quality.name());
    }

    @Override
    public final void shareItem(Shareable item) {
        if(_shareUtil == null) _shareUtil = new ShareUtil(this);
        _shareUtil.shareItem(item);
    }

    @Nullable
    @Override
    public final String getStoreUrl() {
        return _appConfig != null ? _appConfig._settings.storeUrl : null;
    }

    /**
     * Holds the activity weakly so queued delayed messages do not keep a destroyed activity alive;
     * it runs on the main looper so it can touch views.
     */
    public static class MessageHandler extends Handler {

        public final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            super(Looper.getMainLooper());
            _activity = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            VideoActivity video = _activity.get();
            if(video == null) return;
            // For normal files, every message, resize included, is ignored until the MediaPlayer
            // exists.
            if(video._fileType == VideoRssFeed.FileType.NORMAL && video._mediaPlayer == null) return;
            switch(msg.what) {
                case 1: // hide controls
                    video.binding.videoControlsTop.setVisibility(View.INVISIBLE);
                    video.binding.videoControlsBottom.setVisibility(View.INVISIBLE);
                    // Hiding also stops the progress loop, since nothing visible needs refreshing.
                    video._handler.removeMessages(2);
                    video._isShowing = false;
                    break;
                case 2: // show progress
                    removeMessages(2);
                    int position = video.setProgress();
                    // Aligns the next refresh to the next whole second of playback, e.g. position
                    // 45300 gives 700 ms; YouTube positions read as 0 here, giving a flat 1000 ms.
                    int delay = 1000 - (position % 1000);
                    Log.d("VideoActivity", "show progress update in ms: " + delay);
                    // The loop stops rescheduling while dragging or hidden, and also once neither
                    // player is playing or buffering.
                    if(video._isDragging || !video._isShowing) return;
                    boolean playing = video._mediaPlayer != null && video._mediaPlayer.isPlaying();
                    if(!playing) {
                        playing = video._playerState == YTPlayerView.PlayerState.PLAYING || video._playerState == YTPlayerView.PlayerState.BUFFERING;
                    }
                    if(playing) {
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, delay);
                    }
                    break;
                case 3: // resize video
                    video.updateVideoSize();
                    break;
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; a broadcast without a boolean for the
     * auto-play setting is ignored.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Boolean value = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, intent);
            if(value == null) {
                return;
            }
            setAutoPlay(value);
        }
    };
}
