/*
 * Plays one video from a URI on this surface view with a platform MediaPlayer, using a four-value
 * PlaybackState to decide which player calls are allowed. play() on a stopped player creates or
 * resets the MediaPlayer and prepares it asynchronously. onPrepared then applies any seek queued
 * before preparation, and either starts playback or stays PAUSED, depending on whether pause() was
 * called meanwhile. The surface callbacks attach and detach the display separately from
 * preparation, so prepare may run before the surface exists. Completion and error go through two
 * nested listeners that set STOPPED, notify the registered callbacks, and then forward to the
 * optional public listeners.
 */
package com.quavaren.video;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A SurfaceView that plays one video with android.media.MediaPlayer, keeping the video's aspect ratio.
 * The player is prepared as soon as play() is called; the picture joins when the surface is there.
 */
public class SimpleVideoPlayer extends SurfaceView implements VideoPlayer, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "SimpleVideoPlayer";

    public enum PlaybackState {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * Copy-on-write, so a callback can add or remove itself while onPrepared, onCompletion or
     * onError is iterating; addPlayerCallback keeps entries unique.
     */
    public final CopyOnWriteArrayList<VideoPlayer.PlayerCallback> mVideoPlayerCallbacks = new CopyOnWriteArrayList<>();
    /**
     * PLAYING and PAUSED mean the MediaPlayer is prepared; start, pause, seekTo,
     * getCurrentPosition and getDuration are only called on it in those states.
     */
    public PlaybackState mPlaybackState = PlaybackState.STOPPED;
    public MediaPlayer.OnCompletionListener _onCompletionListener;
    public MediaPlayer.OnErrorListener _onErrorListener;

    public MediaPlayer _mediaPlayer;
    public Uri _uri;
    public boolean _surfaceReady;
    /**
     * Read by onPrepared: true starts playback, false leaves the player PAUSED. prepare sets it to
     * true, and pause during PREPARING clears it.
     */
    public boolean _playWhenPrepared;
    /**
     * Position in milliseconds to seek to once prepared, or -1 for none; set by seekTo before
     * preparation and cleared by onPrepared and stop.
     */
    public int _pendingSeek = -1;
    /**
     * Both stay 0 until the player reports a size, and until then onMeasure uses the plain
     * measure-spec sizes.
     */
    public int _videoWidth, _videoHeight;

    public final CompletionListener _completionListener = new CompletionListener(this);
    public final ErrorListener _errorListener = new ErrorListener(this);

    public SimpleVideoPlayer(Context context) {
        this(context, null);
    }

    public SimpleVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void setVideoUri(Uri uri) {
        // Resets any running player so the next play() prepares the new URI from scratch; clearing
        // the size and requesting layout drops the old aspect ratio.
        stop();
        _uri = uri;
        _videoWidth = _videoHeight = 0;
        requestLayout();
    }

    @Override
    public void play() {
        if (_uri == null) {
            Log.w(TAG, "play: no video");
            return;
        }

        // PAUSED resumes without preparing again, while PREPARING only records the wish to play so
        // onPrepared can act on it.
        switch (mPlaybackState) {
            case PLAYING:
                return;
            case PAUSED:
                _mediaPlayer.start();
                mPlaybackState = PlaybackState.PLAYING;
                return;
            case PREPARING:
                _playWhenPrepared = true;
                return;
            case STOPPED:
            default:
                prepare();
        }
    }

    public final void prepare() {
        // One MediaPlayer is reused across videos. Listeners and audio attributes are set only
        // when it is created and survive later resets, and reset returns it to the idle state that
        // setDataSource needs.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnVideoSizeChangedListener(this);
            _mediaPlayer.setOnCompletionListener(_completionListener);
            _mediaPlayer.setOnErrorListener(_errorListener);
            _mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
        } else {
            _mediaPlayer.reset();
        }

        Log.d(TAG, "prepare " + _uri);
        // Set before prepareAsync so that a pause() arriving before onPrepared can still clear it.
        _playWhenPrepared = true;
        mPlaybackState = PlaybackState.PREPARING;
        try {
            _mediaPlayer.setDataSource(getContext(), _uri);
            // Without a surface, the display is attached later in surfaceCreated, so sound may
            // start before the picture.
            if (_surfaceReady) {
                _mediaPlayer.setDisplay(getHolder());
            }
            _mediaPlayer.setScreenOnWhilePlaying(true);
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Can't play " + _uri + ": " + e.getMessage(), e);
            // A setup failure takes the same path as a player error: the state becomes STOPPED and
            // every callback gets onError.
            _errorListener.onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        // The seek comes before start, so playback begins at the queued position.
        if (_pendingSeek >= 0) {
            mp.seekTo(_pendingSeek);
            _pendingSeek = -1;
        }

        if (_playWhenPrepared) {
            mp.start();
            mPlaybackState = PlaybackState.PLAYING;
        } else {
            mPlaybackState = PlaybackState.PAUSED;
        }

        for (VideoPlayer.PlayerCallback playerCallback : mVideoPlayerCallbacks) {
            playerCallback.onPrepared();
        }
    }

    @Override
    public void pause() {
        if (mPlaybackState == PlaybackState.PLAYING) {
            _mediaPlayer.pause();
            mPlaybackState = PlaybackState.PAUSED;
        } else if (mPlaybackState == PlaybackState.PREPARING) {
            _playWhenPrepared = false;
        }
    }

    @Override
    public void stop() {
        // Only a player that is not STOPPED needs a reset; release nulls _mediaPlayer, so the null
        // check also covers a released player.
        if (_mediaPlayer != null && mPlaybackState != PlaybackState.STOPPED) {
            _mediaPlayer.reset();
        }
        mPlaybackState = PlaybackState.STOPPED;
        _pendingSeek = -1;
    }

    @Override
    public void release() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        mPlaybackState = PlaybackState.STOPPED;
    }

    @Override
    public boolean isPlaying() {
        return mPlaybackState == PlaybackState.PLAYING;
    }

    @Override
    public int getCurrentPosition() {
        // Outside PLAYING and PAUSED the player may be unprepared or null, so fixed values are
        // returned: position 0 here and duration -1 below.
        return mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.PAUSED
                ? _mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.PAUSED
                ? _mediaPlayer.getDuration() : -1;
    }

    @Override
    public void seekTo(int positionMs) {
        if (mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.PAUSED) {
            _mediaPlayer.seekTo(positionMs);
        } else {
            // Queued for onPrepared, because the player cannot seek before it is prepared.
            _pendingSeek = positionMs;
        }
    }

    @Override
    public void addPlayerCallback(VideoPlayer.PlayerCallback callback) {
        if (!mVideoPlayerCallbacks.contains(callback)) {
            mVideoPlayerCallbacks.add(callback);
        }
    }

    @Override
    public void removePlayerCallback(VideoPlayer.PlayerCallback callback) {
        mVideoPlayerCallbacks.remove(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceReady = true;
        // Attaches only while a prepare is running or done; a stopped player gets the display in
        // its next prepare.
        if (_mediaPlayer != null && mPlaybackState != PlaybackState.STOPPED) {
            _mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceReady = false;
        if (_mediaPlayer != null) {
            // The player has to let go of the display before the surface goes away.
            _mediaPlayer.setDisplay(null);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        _videoWidth = width;
        _videoHeight = height;
        requestLayout();
    }

    // Fit the video's aspect ratio inside the space given
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(_videoWidth, widthMeasureSpec);
        int height = getDefaultSize(_videoHeight, heightMeasureSpec);

        if (_videoWidth > 0 && _videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying in long, avoiding both division and int
            // overflow. Example: a 1920x1080 video in a 1000x1000 box gives 1920*1000 > 1000*1080,
            // so the height becomes 1000*1080/1920 = 562 and the width stays 1000.
            if ((long) _videoWidth * height > (long) width * _videoHeight) {
                height = (int) ((long) width * _videoHeight / _videoWidth);
            } else {
                width = (int) ((long) height * _videoWidth / _videoHeight);
            }
        }

        setMeasuredDimension(width, height);
    }

    static class CompletionListener implements MediaPlayer.OnCompletionListener {
    	private final SimpleVideoPlayer _player;

    	public CompletionListener(SimpleVideoPlayer player) {
    		_player = player;
    	}

    	@Override
    	public final void onCompletion(MediaPlayer mp) {
    		// Returns the player to idle with the display attached again; with STOPPED set, the
    		// next play() prepares from the start.
    		mp.reset();
    		mp.setDisplay(_player.getHolder());
    		_player.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;

    		for (VideoPlayer.PlayerCallback playerCallback : _player.mVideoPlayerCallbacks) {
    			playerCallback.onCompleted();
    		}

    		MediaPlayer.OnCompletionListener onCompletionListener = _player._onCompletionListener;
    		if (onCompletionListener != null) {
    			onCompletionListener.onCompletion(mp);
    		}
    	}
    }

    static class ErrorListener implements MediaPlayer.OnErrorListener {
    	private final SimpleVideoPlayer _player;

    	public ErrorListener(SimpleVideoPlayer player) {
    		_player = player;
    	}

    	@Override
    	public final boolean onError(MediaPlayer mp, int what, int extra) {			
    		_player.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;

    		for (VideoPlayer.PlayerCallback playerCallback : _player.mVideoPlayerCallbacks) {
    			playerCallback.onError();
    		}

    		MediaPlayer.OnErrorListener onErrorListener = _player._onErrorListener;
    		if (onErrorListener != null) {
    			onErrorListener.onError(mp, what, extra);
    		}

    		// Returning true tells MediaPlayer the error is handled, so it does not also call the
    		// completion listener.
    		return true;
    	}
    }
}
